/*
 * Carries a voice-to-text request whose body the caller builds in full; the task only supplies the
 * message service id, its command and that body.
 */
package com.netease.nimlib.msg.task.voice;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.msg.task.message.SendMessageTask;

/**
 * Asks the server for the text of a voice recording (service 7, command 11): {0 format, 1 sample
 * rate, 2 URL of the uploaded file, 3 duration in ms}. The reply is {1 text}.
 */
public final class VoiceRecognitionTask extends BaseRequest {
    public static final byte COMMAND_ID = 11;

    /**
     * Must be set before packRequest, which writes it exactly as given; filling the listed tags is
     * left to the caller.
     */
    public ProtoMessageBuilder body;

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
        return new ProtoWriter().put(body);
    }
}
