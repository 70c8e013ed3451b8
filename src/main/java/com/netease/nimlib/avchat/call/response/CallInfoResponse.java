/*
 * Decodes the call information received under service 9, command 2 and exposes it as public
 * fields. unpackBody reads a fixed sequence of longs, a byte, strings, a string-to-long map and a
 * property message, but only when the response reports success. Otherwise every field keeps its
 * default and options stays null. toNotifyOption turns the stored property message back into an
 * AVChatNotifyOption using the same numeric keys that CallInviteRequest writes.
 */
package com.netease.nimlib.avchat.call.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.Map;

@ProtocolInfo(serviceId = 9, commandId = "2")
public class CallInfoResponse extends ResponseData {
    public String channelName;
    public long chatId;
    public byte chatType;
    public long timetag;
    public String account;
    public String extra;
    public long recordTime;
    public long uid;
    public String channelConfig;
    public String serverInfo;
    public Map<String, Long> accountUidMap;
    /**
     * Filled in unpackBody. It stays null when the response failed, and then toNotifyOption
     * returns an AVChatNotifyOption with only its defaults.
     */
    private ProtoMessageBuilder options;
    /**
     * The last value read from the body.
     */
    private boolean offline;

    /**
     * True for a call the server kept while this client was offline: it only gets a record.
     */
    public final boolean isOffline() {
        return offline;
    }

    /**
     * Sets only the keys that are present, so an absent key leaves the default of a new
     * AVChatNotifyOption. Keys 1 to 3 are read as strings and parsed: "1" gives true, while "0" or
     * any other number gives false.
     */
    public final AVChatNotifyOption toNotifyOption() {
        AVChatNotifyOption notifyOption = new AVChatNotifyOption();
        try {
            if (this.options != null) {
                if (this.options.has(1)) {
                    notifyOption.apnsInuse = Integer.parseInt(this.options.getString(1)) == 1;
                }
                if (this.options.has(2)) {
                    notifyOption.apnsBadge = Integer.parseInt(this.options.getString(2)) == 1;
                }
                if (this.options.has(3)) {
                    notifyOption.apnsWithPrefix = Integer.parseInt(this.options.getString(3)) == 1;
                }
                if (this.options.has(5)) {
                    notifyOption.extendMessage = this.options.getString(5);
                }
                if (this.options.has(4)) {
                    notifyOption.apnsContent = this.options.getString(4);
                }
                if (this.options.has(6)) {
                    notifyOption.apnsPayload = this.options.getString(6);
                }
                if (this.options.has(7)) {
                    notifyOption.pushSound = this.options.getString(7);
                }
            }
            return notifyOption;
        } catch (Exception e) {
            return notifyOption;
        }
    }

    @Override
    public final ProtoReader unpackBody(ProtoReader reader) {
        // The values are read strictly in sequence, so adding, removing or reordering one read
        // shifts every value after it.
        if (isSuccess()) {
            this.chatId = reader.readLong();
            this.chatType = reader.readByte();
            this.timetag = reader.readLong();
            this.account = reader.readString("utf-8");
            this.recordTime = reader.readLong();
            // The callee's own media uid and the media configuration sit between the record time
            // and the uid map.
            this.uid = reader.readLong();
            this.channelConfig = reader.readString("utf-8");
            this.serverInfo = reader.readString("utf-8");
            ProtoMapReader uidMapReader = new ProtoMapReader();
            // ProtoMapReader fills its map from the reader, and that map is stored as-is in
            // accountUidMap.
            reader.read(uidMapReader);
            this.accountUidMap = uidMapReader.map;
            this.channelName = reader.readString("utf-8");
            // One string between the channel name and the options is read and discarded so the
            // options start at the right position.
            reader.readString("utf-8");
            this.options = new ProtoMessageBuilder();
            reader.read(this.options);
            this.extra = reader.readString("utf-8");
            this.offline = reader.readBool();
        }
        return null;
    }
}
