/*
 * Packs the request that opens a session: the callee's account, the session id generated by the
 * caller, then the tunnel types.
 */
package com.netease.nimlib.rts.protocol.packet.request.impl;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;

import java.util.List;

/**
 * Starts a session with an account (service 10, command 1):
 * {@code string account | string sessionId | u32 count | int tunType...} (RTSTunType ordinals).
 * Answered by RtsCreateResponse; the callee gets RtsJoinResponse (command 2).
 */
public final class RtsStartRequest extends BaseRequest {
    private final String account;
    private final List<RTSTunType> tunTypes;
    private final String sessionId;
    /**
     * Set when the caller aborts before the answer; the answer's channel is then hung up.
     */
    public boolean aborted;

    public RtsStartRequest(String account, List<RTSTunType> tunTypes, String sessionId) {
        this.account = account;
        this.tunTypes = tunTypes;
        this.sessionId = sessionId;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 10;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 1;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        os.put(account);
        os.put(sessionId);
        // The count comes first so the receiver knows how many ints follow; for example, two
        // tunnel types write 2 and then two ordinals.
        os.put(tunTypes.size());
        for (RTSTunType type : tunTypes) {
            // The ordinals are the wire values, so reordering the RTSTunType constants changes
            // what the server receives.
            os.put(type.ordinal());
        }
        return os;
    }
}
