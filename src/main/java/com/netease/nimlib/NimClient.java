/*
 * Keeps the application context, the init options and the login info in volatile statics. init
 * sets all three together, and later reads need no locking. initAccountData passes the stored
 * context to the onLogin of every registered plugin, so it should run after init. Before init, the
 * context is still null when passed.
 */
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The SDK's state in this process: the application context, the options given at init and the
 * login info of the current account.
 */
public final class NimClient {
    private static volatile Context context;
    private static volatile SDKOptions config;
    private static volatile LoginInfo loginInfo;

    private NimClient() {
    }

    public static void init(Context appContext, LoginInfo info, SDKOptions options) {
        context = appContext;
        config = options;
        loginInfo = info;
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getConfig() {
        return config;
    }

    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public static void setLoginInfo(LoginInfo info) {
        loginInfo = info;
    }

    /**
     * The current account, or null when no login info is kept.
     */
    public static String getAccount() {
        // The field is read into a local once, so a concurrent setLoginInfo(null) between the null
        // check and the call can't cause an NPE.
        LoginInfo info = loginInfo;
        return info == null ? null : info.getAccount();
    }

    /**
     * Runs once the account's data is open: the plugins set up their own data for the account.
     */
    public static void initAccountData() {
        // Plugins are called in registry order on the calling thread; an exception in one stops
        // the loop for the plugins after it.
        for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
            plugin.onLogin(context);
        }
    }
}
