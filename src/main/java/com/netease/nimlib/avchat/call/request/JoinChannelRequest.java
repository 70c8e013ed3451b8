/*
 * Joins a channel by name. The body is the name followed by a property message whose only key, 1,
 * holds the enabled flag. The public aborted flag starts false and is set by the future that
 * AVChatServiceImpl.joinChannelByName returns when that future is aborted.
 */
package com.netease.nimlib.avchat.call.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

public final class JoinChannelRequest extends BaseRequest {
    /**
     * Public and mutable so the abort hook in joinChannelByName can mark it; the constructor sets
     * it to false.
     */
    public boolean aborted;
    private boolean enabled;
    private String channelName;

    public JoinChannelRequest(String channelName, boolean enabled) {
        this.channelName = channelName;
        this.enabled = enabled;
        this.aborted = false;
    }

    @Override
    public final byte getCommandId() {
        return (byte) 14;
    }

    @Override
    public final byte getServiceId() {
        return (byte) 9;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter os = new ProtoWriter();
        os.put(this.channelName);
        ProtoMessageBuilder optionsBuilder = new ProtoMessageBuilder();
        // Option key 1 carries the live-mode flag as 1 or 0, not as a boolean.
        optionsBuilder.put(1, this.enabled ? 1 : 0);
        os.put(optionsBuilder);
        return os;
    }
}
