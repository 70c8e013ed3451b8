/*
 * Carries the patch query reply: the inherited code and msg plus the patch info, which is null
 * when there is no new patch.
 */
package com.netease.nim.hotfix.core.model;

import com.netease.nim.hotfix.sdk.PatchInfo;

/**
 * 补丁查询应答，data为空表示没有新补丁
 */
public class PatchResponse extends Response {

    public PatchInfo data;

    @Override
    public String toString() {
        return "PatchResponse{code=" + code + ", msg='" + msg + '\'' + ", data=" + data + '}';
    }
}
