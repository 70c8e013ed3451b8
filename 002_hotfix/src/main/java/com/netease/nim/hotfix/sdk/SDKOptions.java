package com.netease.nim.hotfix.sdk;

public class SDKOptions {
    /**
     * DEFAULT is a single mutable instance, so changing its fields affects every user of it.
     */
    public static final SDKOptions DEFAULT = new SDKOptions();

    // 热修复服务器配置地址
    public String hotfixServerAddress = null;
    // 补丁安装后是否自动重启APP
    public boolean allowAutoRestartApp = true;
}
