package com.netease.nim.hotfix.net.error;

/**
 * http错误结果
 *
 */
public final class ErrorResult extends Exception {

    /** 错误码 */
    private int code;

    /** 错误返回值 */
    private String msg;

    /**
     * 初始化
     *
     * @param code 错误码
     * @param msg  错误返回值
     */
    public ErrorResult(int code, String msg) {
        // super() is not given msg, so getMessage() returns null; read the text with getMsg().
        this.code = code;
        this.msg = msg;
    }

    /**
     * @return 错误码
     */
    public final int getCode() {
        return this.code;
    }

    /**
     * @return 错误返回值
     */
    public final String getMsg() {
        return this.msg;
    }

    @Override
    public final String toString() {
        // For example, code 404 with msg "Not Found" gives "code=404, msg=Not Found".
        return "code=" + this.code + ", " + "msg=" + this.msg;
    }
}
