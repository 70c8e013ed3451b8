/*
 * Decodes the other-clients notice and applies it to OtherClients according to its op.
 */
package com.netease.nimlib.core.auth;

import com.netease.nimlib.core.LoginSession;
import com.netease.nimlib.core.OtherClients;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.session.OnlineClientInfo;

import java.util.ArrayList;

/**
 * What the server tells the core side about the logged-in account: its other clients. Their
 * notice is service 1, command 3, body {@code byte op, u32 count, propmap...}: op 1 is the whole
 * list (sent after each login), 2 clients that came online, 3 clients that went offline.
 */
public final class Authenticator {
    /**
     * Command id of the other-clients notice within service 1.
     */
    public static final byte OTHER_CLIENTS_COMMAND = 3;

    final LoginSession session;

    public Authenticator(LoginSession session) {
        this.session = session;
    }

    public final void onOtherClients(ResponseData.Notification notification) {
        // Read in wire order: the op byte, then the count, then that many property maps, each
        // parsed into an OnlineClientInfo.
        byte op = notification.body.readByte();
        int count = notification.body.readInt();
        ArrayList<OnlineClientInfo> clients = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ProtoMessageBuilder properties = new ProtoMessageBuilder();
            notification.body.read(properties);
            clients.add(OnlineClientInfo.parseFrom(properties));
        }
        // Any op other than 1 or 2 is treated as a removal, including unknown values.
        if (op == 1) {
            OtherClients.setClients(clients);
        } else if (op == 2) {
            OtherClients.updateClients(clients);
        } else {
            OtherClients.removeClients(clients);
        }
    }

    /**
     * Forgets the account's other clients.
     */
    public final void reset() {
        // Flushes to the UI only if clients were pending.
        OtherClients.clearClients();
    }
}
