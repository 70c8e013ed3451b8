/*
 * Mutable options for SDK setup; DEFAULT is one shared instance that holds the field defaults
 * shown here.
 */
package com.netease.nim.hotfix.sdk;

/**
 * SDK初始化时使用的配置
 */

public class SDKOptions {

    public static final SDKOptions DEFAULT = new SDKOptions();

    // 热更新服务器地址
    public String hotfixServerAddress = null;

    // 允许自动重启应用程序
    public boolean allowAutoRestartApp = true;

    // 输出调试日志
    public boolean outputDebugLog = false;
}
