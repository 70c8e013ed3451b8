/*
 * Asks the server to create a named channel as service 9, command 13, and is used by
 * AVChatServiceImpl.createChannelByName. packRequest writes the channel name and then the alias,
 * which is the reverse of the field declarations but matches the constructor's argument order.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

public final class CreateChannelRequest extends BaseRequest {
    private String channelAlias;
    private String channelName;

    public CreateChannelRequest(String channelName, String channelAlias) {
        this.channelName = channelName;
        this.channelAlias = channelAlias;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 13;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        os.put(this.channelName);
        os.put(this.channelAlias);
        return os;
    }
}
