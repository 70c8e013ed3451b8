/*
 * Entry point the UI side calls with a code and a parcel. send first round-trips the parcel
 * through Reporter.pass, so it travels as it would between processes. It then acts on the core's
 * login session or connector directly on the calling thread.
 */
package com.netease.nimlib.support;

import android.content.Context;
import android.os.Parcelable;

import com.netease.nimlib.AppState;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.core.ConnectionCore;
import com.netease.nimlib.core.LoginSession;
import com.netease.nimlib.core.ShutdownTask;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.support.parcel.ChunkedPacket;
import com.netease.nimlib.support.parcel.TaggedText;

/**
 * The UI side's link to the core side, in this process: each parcel is written to a Parcel and
 * read back (see Reporter), then handed to the core on the calling thread. What the codes carry:
 * <ul>
 * <li>1, a TaggedText with the account: log in with the login info now kept;</li>
 * <li>2, a TaggedText flag: the network came back (true) or went (false);</li>
 * <li>3, a TaggedText: log out, which shuts the core down and starts it again;</li>
 * <li>13, a ChunkedPacket: a request to send as it is, serial id included.</li>
 * </ul>
 */
public final class MessageSender {

    /**
     * The UI side is linked to the core side once it has its sender.
     */
    public MessageSender(Context context) {
        // Only marks the link as up; the context is not used.
        AppState.setUiConnected(true);
    }

    public final void send(int what, Parcelable data) {
        // Decoded before the switch for every code, even those whose payload is ignored, such as 1
        // and 3.
        Object received = Reporter.pass(data);
        ConnectionCore core = ConnectionCore.getInstance();
        LoginSession session = core.loginSession;
        switch (what) {
            case 1:
                // The parcel's account is not read; the login uses the info NimClient holds, with
                // false where the reconnect in case 2 passes true.
                session.login(NimClient.getLoginInfo(), false);
                break;
            case 2:
                // A network that comes back while logged out logs in again with the kept info.
                StatusCode status = AppState.getStatus();
                // For example, flag true with saved login info and status NET_BROKEN logs in
                // again, while flag false or any other status does nothing.
                if (((TaggedText) received).isFlag() && LoginSession.hasLoginInfo()
                        && (status == StatusCode.UNLOGIN || status == StatusCode.NET_BROKEN)) {
                    session.login(NimClient.getLoginInfo(), true);
                }
                break;
            case 3:
                // The shutdown finishes on this thread before the status is set to UNLOGIN.
                new ShutdownTask(core).run();
                session.setStatus(StatusCode.UNLOGIN);
                break;
            case 13:
                // Null until the last chunk of a packet has arrived.
                if (received != null) {
                    // Sent as it was received, with the serial id the packet already carries.
                    core.connector.send((ChunkedPacket) received);
                }
                break;
            // Other codes are decoded and then dropped.
            default:
                break;
        }
    }
}
