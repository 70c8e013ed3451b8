/*
 * Gathers sessions through add and packs them as a count followed by one property map per session.
 * The requests are sent on the shared service id of SendMessageTask.
 */
package com.netease.nimlib.msg.task.message;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes sessions from the account's recent sessions on the server (service 7, command 10): a
 * list of {1 session type, 2 session}.
 */
public final class ClearSessionTask extends BaseRequest {
    public static final byte COMMAND_ID = 10;

    private final List<ProtoMessageBuilder> sessions = new ArrayList<>();

    public void add(String sessionId, SessionTypeEnum sessionType) {
        // Duplicates are not removed, so adding the same session twice sends it twice.
        sessions.add(new ProtoMessageBuilder().put(1, sessionType.getValue()).put(2, sessionId));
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
        // The count comes first so the reader knows how many maps follow. With no sessions added,
        // only a count of 0 is sent.
        ProtoWriter writer = new ProtoWriter().put(sessions.size());
        for (ProtoMessageBuilder session : sessions) {
            writer.put(session);
        }
        return writer;
    }
}
