/*
 * Callback interface the app implements so status-bar notifications can use its own data: the SDK
 * asks it per account or per team for user data, icons and a display name.
 */
package com.netease.nimlib.sdk.uinfo;

import android.graphics.Bitmap;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

/**
 * The app's user data that the status-bar notifications show; set it as SDKOptions.userInfoProvider.
 */
public interface UserInfoProvider {
    /**
     * The app's data of the account, or null when the app doesn't know it.
     */
    UserInfo getUserInfo(String account);

    /**
     * The avatar that a known user gets when getAvatarForMessageNotifier gives none.
     */
    int getDefaultIconResId();

    /**
     * Icon for the team's notifications, looked up by team id.
     */
    Bitmap getTeamIcon(String teamId);

    /**
     * The account's avatar for its message notifications; when this gives none,
     * getDefaultIconResId supplies the avatar for a known user.
     */
    Bitmap getAvatarForMessageNotifier(String account);

    /**
     * The sender's name in a notification; null or "" leaves it to the SDK.
     */
    String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType);
}
