/*
 * Builds the request that switches pushing on or off while a desktop client is online. The map is
 * fixed at construction, and packRequest writes it as the only body item. ProtoWriter.put returns
 * a ProtoWriter, and packRequest hands that straight back to the caller.
 */
package com.netease.nimlib.core.request.settings;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

/**
 * Sets whether pushes go on while a desktop client is online (service 5, the account settings,
 * command 1): {1 1 open, 2 closed}. The reply has no body.
 */
public final class MultiportConfigRequest extends BaseRequest {
    public static final byte SERVICE_ID = 5;
    public static final byte COMMAND_ID = 1;

    public final ProtoMessageBuilder properties;

    public MultiportConfigRequest(ProtoMessageBuilder properties) {
        this.properties = properties;
    }

    @Override
    public byte getServiceId() {
        return SERVICE_ID;
    }

    @Override
    public byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public ProtoWriter packRequest() {
        return new ProtoWriter().put(properties);
    }
}
