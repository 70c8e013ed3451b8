/*
 * Delivers core-side reports to the UI side. send round-trips each parcel through pass, then
 * updates AppState, informs SessionManager or notifies observers according to the code. flush
 * takes a snapshot of the other clients into a Bundle and reports it as code 4. pass is shared
 * with MessageSender, so both directions use the same write-then-read step.
 */
package com.netease.nimlib.support;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.nimlib.AppState;
import com.netease.nimlib.core.OtherClients;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.session.OnlineClientInfo;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.support.parcel.ChunkedPacket;
import com.netease.nimlib.support.parcel.LoginStatus;
import com.netease.nimlib.support.parcel.TaggedText;

import java.util.ArrayList;

/**
 * The core side's link to the UI side. Both sides run in this process: each parcel is written to a
 * Parcel and read back, as it would cross between processes, and handed to the UI side on the
 * calling thread. What the codes carry:
 * <ul>
 * <li>1, a Bundle with the LoginStatus "status": the online status, and the login result it follows
 * from (result code not 0);</li>
 * <li>2, a TaggedText: the app's custom tag, with each login result;</li>
 * <li>4, a Bundle with the list "clients": the account's other clients;</li>
 * <li>13, a ChunkedPacket: a received packet, in chunks.</li>
 * </ul>
 */
public final class Reporter {
    private Reporter() {
    }

    public static void send(int what, Parcelable data) {
        Object received = pass(data);
        switch (what) {
            case 1: {
                // Relies on pass having set the Bundle's class loader, so the LoginStatus can be
                // read out.
                LoginStatus status = (LoginStatus) ((Bundle) received).getSerializable("status");
                // The status is stored before the login result and the observers run, so both see
                // the new status.
                AppState.setStatus(status.status);
                if (status.resultCode != 0) {
                    // The int is cast to short, so a code above 32767 wraps; for example, 40000
                    // becomes -25536.
                    SessionManager.getInstance().onLoginResult((short) status.resultCode);
                }
                // Observers get only the status, under the same key ServiceProxy uses to register
                // observers of AuthServiceObserver.observeOnlineStatus.
                ObserverDispatcher.dispatch(AuthServiceObserver.class.getSimpleName() + "/observeOnlineStatus", status.status);
                break;
            }
            case 4: {
                // Unchecked cast: the list is whatever was put under "clients", as flush does.
                @SuppressWarnings("unchecked")
                ArrayList<OnlineClientInfo> clients = (ArrayList<OnlineClientInfo>) ((Bundle) received).getSerializable("clients");
                SessionManager.notifyOtherClients(clients);
                break;
            }
            case 13: {
                ChunkedPacket packet = (ChunkedPacket) received;
                // Null until the last chunk of a packet has arrived.
                if (packet != null) {
                    // Rebuilds a Notification from the header and a reader over the joined body,
                    // and hands it to SessionManager for routing.
                    SessionManager.getInstance().dispatch(new ResponseData.Notification(packet.getHeader(), new ProtoReader(packet.body)));
                }
                break;
            }
            default:
                // Code 2 lands here, and its tag is only logged; any other payload under an
                // unknown code is dropped.
                if (received instanceof TaggedText) {
                    Logger.debug("ui", "login result, tag=" + ((TaggedText) received).text);
                }
                break;
        }
    }

    /**
     * Reports the account's other clients as OtherClients holds them now.
     */
    public static void flush() {
        ArrayList<OnlineClientInfo> clients;
        // The copy is taken under the OtherClients class lock, so the report is not a live view of
        // the shared list; a null list becomes an empty one.
        synchronized (OtherClients.class) {
            clients = OtherClients.clients == null
                    ? new ArrayList<OnlineClientInfo>() : new ArrayList<>(OtherClients.clients);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("clients", clients);
        send(4, bundle);
    }

    /**
     * The parcel as the other side reads it (null for a chunk that does not end its packet).
     */
    static Object pass(Parcelable data) {
        // The Parcel comes from the pool and is returned in finally, even when reading throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(data, 0);
            // Position is reset to 0 so the read starts at what was just written.
            parcel.setDataPosition(0);
            // Read with this class's loader so the SDK's parcel classes resolve.
            Object received = parcel.readParcelable(Reporter.class.getClassLoader());
            // A Bundle read back needs a class loader for its contents; setting it here lets
            // callers read the serialized values out.
            if (received instanceof Bundle) {
                ((Bundle) received).setClassLoader(Reporter.class.getClassLoader());
            }
            return received;
        } finally {
            parcel.recycle();
        }
    }
}
