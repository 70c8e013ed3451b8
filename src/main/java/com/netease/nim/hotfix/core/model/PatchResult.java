/*
 * Holds a failure code and message that the patch process saved, stamped with the time of the save
 * in ms.
 */
package com.netease.nim.hotfix.core.model;

import java.io.Serializable;

/**
 * 补丁进程保存的应用失败结果，time为保存时的毫秒时间
 */
public class PatchResult implements Serializable {

    public int code;

    public String msg;

    public long time;
}
