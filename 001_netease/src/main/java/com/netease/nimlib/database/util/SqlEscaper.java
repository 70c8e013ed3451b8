package com.netease.nimlib.database.util;

/**
 * Makes a value safe to place between single quotes in SQL text.
 */
public final class SqlEscaper {
    private SqlEscaper() {
    }

    /**
     * Doubles each single quote; null becomes "".
     */
    public static String escape(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
