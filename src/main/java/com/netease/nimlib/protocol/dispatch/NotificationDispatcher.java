/*
 * Receives each notification on the calling thread and hands it to the executor, so routing runs
 * off the caller, in the executor's order. The two login packets are matched by service and
 * command id first; everything else is split and reported.
 */
package com.netease.nimlib.protocol.dispatch;

import com.netease.nimlib.common.task.TaskExecutor;
import com.netease.nimlib.core.ConnectionCore;
import com.netease.nimlib.core.auth.Authenticator;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.support.Reporter;
import com.netease.nimlib.support.parcel.ChunkedPacket;

/**
 * Routes the packets the link receives, on the core's executor: the login reply to the core, the
 * notice of the account's other clients to its authenticator, every other packet to the UI side as
 * chunked parcels (what 13).
 */
public final class NotificationDispatcher {
    private final TaskExecutor executor;

    public NotificationDispatcher(TaskExecutor executor) {
        this.executor = executor;
    }

    public final void dispatch(final ResponseData.Notification notification) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The login reply is checked first, and only its response code reaches the core.
                if (notification.header.serviceId == LoginRequest.SERVICE_ID
                        && notification.header.commandId == LoginRequest.COMMAND_ID) {
                    ConnectionCore.getInstance().onLoginResult(notification.header.responseCode);
                    return;
                }
                // Read again for each packet, so the current session's authenticator gets the
                // notice.
                Authenticator authenticator = ConnectionCore.getInstance().loginSession.authenticator;
                if (notification.header.serviceId == LoginRequest.SERVICE_ID
                        && notification.header.commandId == Authenticator.OTHER_CLIENTS_COMMAND) {
                    // Without an authenticator, the other-clients notice is dropped, not forwarded
                    // to the UI.
                    if (authenticator != null) {
                        authenticator.onOtherClients(notification);
                    }
                    return;
                }
                // Each chunk is reported on its own, in the order split returns them.
                for (ChunkedPacket chunk : ChunkedPacket.ChunkCodec.split(new ChunkedPacket(notification))) {
                    Reporter.send(13, chunk);
                }
            }
        });
    }
}
