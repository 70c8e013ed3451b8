/*
 * One constant for each side of a session that nobody answered.
 */
package com.netease.nimlib.sdk.rts.constant;

/**
 * A session that nobody answered in time, on the calling or on the called side.
 */
public enum RTSTimeOutEvent {
    OUTGOING_TIMEOUT,
    INCOMING_TIMEOUT
}
