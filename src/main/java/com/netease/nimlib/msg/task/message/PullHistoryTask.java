/*
 * Holds the parameters of one history pull and packs them into a single property map. When the
 * reply comes back, MsgResponseHandler reads persist from this task to decide whether to store
 * each pulled message. The other fields are used only for packing.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Pulls a session's messages from the server (service 7, command 3): {1 session type, 2 session,
 * 3 from time, 4 to time (0: now), 5 server id of the anchor, left out, 6 limit, 7 1 for oldest
 * first}. The reply is the list of the messages' property maps (see SendMessageTask).
 */
public final class PullHistoryTask extends BaseRequest {
    public static final byte COMMAND_ID = 3;

    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final long startTime;
    private final long endTime;
    private final long anchorServerId;
    private final int limit;
    private final boolean reverse;

    /**
     * Whether the pulled messages are stored.
     */
    public final boolean persist;

    /**
     * All parameters are stored as given, with no range or null checks.
     */
    public PullHistoryTask(String sessionId, SessionTypeEnum sessionType, long startTime, long endTime,
                           long anchorServerId, int limit, boolean reverse, boolean persist) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.anchorServerId = anchorServerId;
        this.limit = limit;
        this.reverse = reverse;
        this.persist = persist;
    }

    @Override
    public byte getServiceId() {
        return SendMessageTask.SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public ProtoWriter packRequest() {
        // Every field is always put, including a zero anchor or a zero end time. For example,
        // reverse true with limit 50 packs 50 under 6 and 1 under 7.
        return new ProtoWriter().put(new ProtoMessageBuilder()
                .put(1, sessionType.getValue())
                .put(2, sessionId)
                .put(3, startTime)
                .put(4, endTime)
                .put(5, anchorServerId)
                .put(6, limit)
                .put(7, reverse ? 1 : 0));
    }
}
