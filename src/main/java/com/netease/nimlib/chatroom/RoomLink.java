/*
 * Owns one chat room's Connector and passes its callbacks on to ChatRoomCore: link state changes,
 * pushed notifications and idleness. The retry Runnable runs on ChatRoomCore's handler. It shares
 * attempts, state and cancelled with reconnect() across threads, which is why those fields are
 * volatile.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.core.net.Connector;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;

/**
 * The link of one chat room: a Connector to the room's server (frames as on the IM link), and
 * its reconnection. Each reconnect() tries again after 1, 2, 4... s (at most 32 s): it connects,
 * or enters again when the link is up. Cancelling stops it and closes the room.
 */
public final class RoomLink implements Connector.Callback {
    final String roomId;
    final EnterChatRoomData data;
    final Connector connector;
    /**
     * The request that the server's pushes, which answer none, are handled under: it names the room.
     */
    final BaseRequest pushRequest;
    volatile int state;
    volatile int attempts;
    volatile boolean cancelled;

    final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // State 2 sends the enter again through ChatRoomCore.login; any other state opens the
            // connection first.
            if (state == 2) {
                ChatRoomCore.Holder.INSTANCE.login(RoomLink.this);
            } else {
                connector.connect();
            }
        }
    };

    RoomLink(EnterChatRoomData data, String address) {
        this.roomId = data.getRoomId();
        this.data = data;
        ServerAddresses addresses = new ServerAddresses();
        // Only the default link is set, so the Connector knows just this one room server.
        addresses.defaultLink = address;
        this.connector = new Connector(this, addresses);
        this.pushRequest = new RoomRequest(roomId, (byte) 0, null);
    }

    /**
     * Schedules the next try; false once cancelled.
     */
    public boolean reconnect() {
        if (cancelled) {
            return false;
        }
        // The shift is capped at 5: attempts 0 gives 1000 ms, 3 gives 8000 ms, and 5 or more gives
        // 32000 ms. attempts counts up only after the delay is taken.
        long delay = 1000L << Math.min(attempts, 5);
        attempts++;
        ChatRoomCore.Holder.INSTANCE.handler.postDelayed(retry, delay);
        return true;
    }

    public void cancel() {
        ChatRoomCore.Holder.INSTANCE.closeRoom(roomId, false);
    }

    @Override
    public void onConnectionChanged(int state) {
        ChatRoomCore.Holder.INSTANCE.onLinkChanged(this, state);
    }

    @Override
    public void onNotification(ResponseData.Notification notification) {
        ChatRoomCore.Holder.INSTANCE.receive(this, notification);
    }

    @Override
    public void onIdle() {
        // An idle link is closed; nothing in this method reconnects it.
        connector.disconnect();
    }
}
