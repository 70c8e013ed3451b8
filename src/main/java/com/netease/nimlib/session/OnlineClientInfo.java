/*
 * Represents one logged-in client, filled only through parseFrom from numbered packet properties
 * and exposed read-only through the OnlineClient getters. Identity rests on accountId alone, so
 * equals and hashCode agree, and hash sets or maps keep one entry per account even when client
 * type or login time differ.
 */
package com.netease.nimlib.session;

import android.text.TextUtils;

import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.auth.OnlineClient;

public final class OnlineClientInfo implements OnlineClient {
    private static final long serialVersionUID = 1L;
    private int clientType;
    private String os;
    private long loginTime;
    private String clientIp;
    private String deviceInfo;
    /**
     * The only public field, so callers can change it after parsing; changing it while the object
     * sits in a hash set or map breaks lookup, since hashCode reads it.
     */
    public String accountId;

    public OnlineClientInfo() {
    }

    /**
     * Equality uses accountId alone. Two null ids count as equal, and all other fields are
     * ignored.
     */
    @Override
    public final boolean equals(Object obj) {
        if(obj != null && obj instanceof OnlineClientInfo) {
            OnlineClientInfo that = (OnlineClientInfo)obj;
            return TextUtils.equals(this.accountId, that.accountId);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Keeps the equals contract: null ids all hash to 0, matching TextUtils.equals treating
        // two nulls as equal.
        return accountId == null ? 0 : accountId.hashCode();
    }

    @Override
    public final String getOs() {
        return os;
    }

    @Override
    public final int getClientType() {
        return clientType;
    }

    @Override
    public final long getLoginTime() {
        return loginTime;
    }

    @Override
    public final String getClientIp() {
        return clientIp;
    }

    /**
     * Builds an instance from the numbered properties of a protocol packet.
     */
    public static OnlineClientInfo parseFrom(ProtoMessageBuilder proto) {
        OnlineClientInfo onlineClientInfo = new OnlineClientInfo();
        onlineClientInfo.clientType = proto.getInteger(3);
        onlineClientInfo.os = proto.getString(4);
        onlineClientInfo.loginTime = proto.getLong(109);
        onlineClientInfo.clientIp = proto.getString(103);
        onlineClientInfo.deviceInfo = proto.getString(102);
        onlineClientInfo.accountId = proto.getString(13);
        return onlineClientInfo;
    }
}
