package com.netease.nimlib.sdk.uinfo.model;

/**
 * A user as the app knows it (see UserInfoProvider.getUserInfo).
 */
public interface UserInfo {
}
