/*
 * Builds the login request sent under service 1, command 2. packRequest writes the properties map
 * as the whole body, so the caller must fill properties before the request is packed; whatever the
 * map holds at that moment is what goes out.
 */
package com.netease.nimlib.core.request.login;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

/**
 * The login request: one property map. Its reply carries the same ids and the login result code.
 */
public final class LoginRequest extends BaseRequest {
    public static final byte SERVICE_ID = 1;
    public static final byte COMMAND_ID = 2;

    public ProtoMessageBuilder properties;

    @Override
    public final byte getServiceId() {
        return SERVICE_ID;
    }

    @Override
    public final byte getCommandId() {
        return COMMAND_ID;
    }

    @Override
    public final ProtoWriter packRequest() {
        ProtoWriter writer = new ProtoWriter();
        writer.put(properties);
        return writer;
    }
}
