/*
 * Holds one session's setup as taken from the server's answers, and the session and its callers
 * read it. getTunInfo returns null for a tunnel type that has no entry in the map.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.rts.net.protocol.response.model.TunInfo;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session as the server set it up: its channel, the accounts' tunnel uids, the tunnels and their
 * servers, and, on the calling side, the callees still being called.
 */
public class ChatInfo {
    public String sessionId;
    /**
     * The other side: the caller of an incoming session, the callee of an outgoing one.
     */
    public String account;
    public String localAccount;
    public long channelId;
    public long uid;
    public Map<String, Long> accountUidMap = new HashMap<>();
    /**
     * Has no initial value, unlike the other collections, so it is null until something sets it.
     */
    public List<String> keepCallingAccounts;
    public List<RTSTunType> tunTypes = new ArrayList<>();
    public Map<RTSTunType, TunInfo> tunInfos = new HashMap<>();
    public String extendConfig;

    public String getSessionId() {
        return sessionId;
    }

    public String getAccount() {
        return account;
    }

    public List<RTSTunType> getTunTypes() {
        return tunTypes;
    }

    public TunInfo getTunInfo(RTSTunType type) {
        return tunInfos.get(type);
    }
}
