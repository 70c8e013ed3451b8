/*
 * Holds a server reply's status code and message; only code 200 counts as success.
 */
package com.netease.nim.hotfix.core.model;

public class Response {

    public int code;

    public String msg;

    /**
     * 判断是否成功
     */
    public boolean isSuccess() {
        return code == 200;
    }

    public String getErrorInFo(){
        // For example, code 404 with msg "not found" gives "code=404, msg=not found".
        return "code="+code+", msg="+msg;
    }
}
