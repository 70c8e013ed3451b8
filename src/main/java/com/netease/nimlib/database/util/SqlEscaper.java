/*
 * Prepares strings for SQL text that is built by concatenation. escape doubles single quotes, and
 * escapeLike builds on it to make LIKE wildcards literal, using '/' as the escape character.
 */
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

    /**
     * The quoted LIKE pattern, with its ESCAPE clause, that matches text containing the value as
     * it is: '%' and '_' in the value match only themselves.
     */
    public static String escapeLike(String value) {
        // Slashes are doubled before % and _ get theirs, so a slash already in the value is not
        // read as an escape. For example, 50%_a'b becomes '%50/%/_a''b%' escape '/'.
        String literal = escape(value).replace("/", "//").replace("%", "/%").replace("_", "/_");
        return "'%" + literal + "%' escape '/'";
    }
}
