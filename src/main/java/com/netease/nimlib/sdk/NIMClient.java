/*
 * Starts the SDK from the application context. It fills in default options and the app version,
 * initialises the core and lets every registered plugin set up. It then starts the session and
 * connection sides and tells the plugins they started. Plugins see onInit before either side runs
 * and onStart only after both have started. getService then hands out service objects through the
 * proxy.
 */
package com.netease.nimlib.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.core.ConnectionCore;
import com.netease.nimlib.plugin.SdkPlugin;
import com.netease.nimlib.plugin.SdkPluginRegistry;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.service.ServiceProxy;
import com.netease.nimlib.session.SessionManager;

/**
 * The SDK's entry: init once in the application's onCreate, then get the services.
 */
public final class NIMClient {
    private NIMClient() {
    }

    /**
     * Keeps the context, the options (null for the defaults) and the login info of an earlier
     * login to log in again with (or null), sets up the plugins and starts the SDK.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        // Everything below gets the application context, not the caller's, whichever context was
        // passed in.
        Context appContext = context.getApplicationContext();
        if (options == null) {
            options = new SDKOptions();
        }
        if (options.appVersion == null) {
            try {
                options.appVersion = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package leaves an empty version rather than null, so a later init with
                // the same options object skips the lookup.
                options.appVersion = "";
            }
        }
        NimClient.init(appContext, info, options);
        for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
            plugin.onInit(appContext);
        }
        // The UI side, then the core side, which logs in by itself when login info is given.
        SessionManager.getInstance().start();
        ConnectionCore.getInstance().start(appContext);
        for (SdkPlugin plugin : SdkPluginRegistry.getInstance().plugins) {
            plugin.onStart(appContext);
        }
    }

    /**
     * The service for the interface; the same object on every call.
     */
    public static <T> T getService(Class<T> service) {
        return ServiceProxy.getService(service);
    }
}
