/*
 * Carries what a response callback needs: the ResultCallback plus either the class to map JSON
 * into or the file path to download to.
 */
package com.netease.nim.hotfix.http.callback;

public class RequestHolder {

    public ResultCallback callback = null;
    public Class<?> responseClass = null;
    public String filePath = null;

    public RequestHolder(ResultCallback callback, Class<?> responseClass) {
        this.callback = callback;
        this.responseClass = responseClass;
    }

    public RequestHolder(ResultCallback callback, String filePath) {
        this.callback = callback;
        this.filePath = filePath;
    }
}
