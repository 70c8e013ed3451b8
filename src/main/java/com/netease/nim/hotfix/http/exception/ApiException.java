/*
 * Pairs a ResponseCode value with an optional message for the error paths of JsonCallback and
 * DownloadCallback.
 */
package com.netease.nim.hotfix.http.exception;

/**
 * API异常信息
 */
public class ApiException extends Exception {

    private int code;
    private String message;

    /**
     * The superclass message is not set, so getMessage() returns null; read getErrorMessage()
     * instead.
     */
    public ApiException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getErrorMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("code=");
        builder.append(getCode());
        builder.append(", ");
        builder.append("msg=");
        builder.append(getErrorMessage());
        return builder.toString();
    }
}
