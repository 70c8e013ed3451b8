/*
 * Passed to queryMessageListEx and pullMessageHistoryEx to choose which side of the anchor is
 * read.
 */
package com.netease.nimlib.sdk.msg.model;

/**
 * Which side of the anchor a query reads: older or newer messages.
 */
public enum QueryDirectionEnum {
    QUERY_OLD,
    QUERY_NEW
}
