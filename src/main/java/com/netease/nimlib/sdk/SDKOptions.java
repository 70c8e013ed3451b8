package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

/**
 * The options an app hands to {@link NIMClient#init}; the SDK reads them back through
 * NimClient.getConfig().
 */
public class SDKOptions {
    /**
     * The version of this SDK, sent at login.
     */
    public final String sdkVersion = "1.0";

    public String appKey;

    /**
     * The servers to use; the IM link connects to its defaultLink ("host:port").
     */
    public ServerAddresses serverAddresses;

    /**
     * The app's version, sent at login; init fills in the package's version name when unset.
     */
    public String appVersion;

    /**
     * A client type of the app's own, sent at login when set.
     */
    public Integer customClientType;

    /**
     * A tag of the app's own that the core side hands back with each login result.
     */
    public String customTag;

    /**
     * Extra login data, dropped at logout.
     */
    public String loginExtras;

    /**
     * Leaves the stored roaming-message time as it is.
     */
    public boolean skipRoamingTime;

    /**
     * Sends a hash of the sender's account with each message.
     */
    public boolean needAccountHash;

    /**
     * Status-bar notifications of incoming messages; null shows none.
     */
    public StatusBarNotificationConfig statusBarNotificationConfig;

    public boolean messageNotifyEnabled = true;

    public NimStrings nimStrings;

    public UserInfoProvider userInfoProvider;

    public MessageNotifierCustomization messageNotifierCustomization;
}
