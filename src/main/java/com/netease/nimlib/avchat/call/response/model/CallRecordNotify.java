/*
 * Reads the body of a pushed call record into a property map, from which the record's JSON in
 * field 10 is later read. When isSuccess() is false the body is skipped and record stays null.
 */
package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Pushed with one call record: a property map, 10 the record's JSON.
 */
@ProtocolInfo(serviceId = 9, commandId = "17")
public class CallRecordNotify extends ResponseData {
    public ProtoMessageBuilder record;

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        if (isSuccess()) {
            // A fresh builder for each packet, filled in place by reader.read.
            record = new ProtoMessageBuilder();
            reader.read(record);
        }
        return reader;
    }
}
