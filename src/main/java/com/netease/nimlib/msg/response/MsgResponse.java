/*
 * Reads the body of message-service replies and pushes into one property map, which the handlers
 * read by tag.
 */
package com.netease.nimlib.msg.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * A reply or push of the message service whose body is one property map, or nothing.
 */
@ProtocolInfo(serviceId = 7, commandId = "1,2,4,5,6,7,8,9,10,11")
public class MsgResponse extends ResponseData {
    /**
     * Empty when the body is.
     */
    public ProtoMessageBuilder properties = new ProtoMessageBuilder();

    @Override
    public ProtoReader unpackBody(ProtoReader reader) {
        // A failed reply or an empty body leaves properties as the empty map, so handlers read
        // from that map rather than null.
        if (isSuccess() && reader.toByteBuffer().hasRemaining()) {
            reader.read(properties);
        }
        return reader;
    }
}
