/*
 * Describes one chat-room request as service 13, a command id and a prebuilt body. packRequest
 * returns that body as given and packs nothing itself. The same command constants also name the
 * @ProtocolInfo of the response classes, so a request and its reply share one id.
 */
package com.netease.nimlib.chatroom.request;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;

/**
 * A request of a chat room: service 13, on the room's own link, except ADDRESS, which goes to the
 * IM server. The command ids are declared here once; the response classes name them too.
 * Bodies (positional, see ProtoWriter; a message, member or room is a property map):
 * <pre>
 * ADDRESS        roomId                  -> list of "host:port" strings
 * ENTER          propmap {1 roomId, 2 account, 5 nick, 6 avatar} -> room propmap, member propmap
 * EXIT, LOGOUT   -                       -> -
 * SEND_MESSAGE   message propmap         -> ack propmap {20 serverId, 21 from, 22 fromNick, 5 time}
 * MEMBER_PAGE    long time, int limit    -> u32 count, member propmap...
 * HISTORY        long startTime, int limit -> u32 count, message propmap...
 * MEMBER_UPDATE  member propmap {5 nick, 6 avatar, 7 ext} -> member propmap
 * ROOM_INFO      room propmap of changes (empty to read) -> room propmap
 * MEMBER_LIST    list of accounts        -> u32 count, member propmap...
 * SUB_ROOM_*     subRoomId               -> -; AUTH: key, value; SESSION: session id
 * </pre>
 * The server pushes KICK (int reason, string extension) and INBOUND_MESSAGE (message propmap).
 */
public final class RoomRequest extends BaseRequest {
    /**
     * These must stay compile-time constants. The response classes build their annotation values
     * as "" + a constant, which Java allows only for constant expressions.
     */
    public static final byte SERVICE_ID = 13;
    public static final byte ADDRESS = 1;
    public static final byte ENTER = 2;
    public static final byte KICK = 3;
    public static final byte EXIT = 4;
    public static final byte SEND_MESSAGE = 5;
    public static final byte INBOUND_MESSAGE = 6;
    public static final byte MEMBER_PAGE = 8;
    public static final byte HISTORY = 9;
    public static final byte MEMBER_UPDATE = 11;
    public static final byte LOGOUT = 12;
    public static final byte ROOM_INFO = 13;
    /**
     * MEMBER_EXIT, NOTIFY, ROOM_STATUS and MEMBER_STATUS have response classes with no body.
     */
    public static final byte MEMBER_EXIT = 14;
    public static final byte NOTIFY = 15;
    public static final byte MEMBER_LIST = 16;
    public static final byte ROOM_STATUS = 17;
    public static final byte MEMBER_STATUS = 19;
    public static final byte SUB_ROOM_ENTER = 20;
    public static final byte SUB_ROOM_AUTH = 21;
    public static final byte SUB_ROOM_SESSION = 22;
    public static final byte SUB_ROOM_CLOSE = 24;

    private final byte commandId;
    /**
     * May be null, as in RoomLink's pushRequest, which carries command 0 and only names the room.
     */
    private final ProtoWriter body;

    public RoomRequest(String roomId, byte commandId, ProtoWriter body) {
        // roomId is a field inherited from BaseRequest.
        this.roomId = roomId;
        this.commandId = commandId;
        this.body = body;
    }

    @Override
    public final byte getServiceId() {
        return SERVICE_ID;
    }

    @Override
    public final byte getCommandId() {
        return commandId;
    }

    @Override
    public final ProtoWriter packRequest() {
        return body;
    }
}
