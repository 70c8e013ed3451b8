/*
 * Checks that an observer registered through the proxy from NIMClient.getService receives events
 * dispatched under its own service and method name, and stops receiving them once it unregisters
 * itself from inside its own callback.
 */
package com.netease.nimlib.service;

import static org.junit.Assert.assertEquals;

import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** NIMClient.getService: observer services. */
public class ServiceProxyTest {

    @Test
    public void observerServiceDeliversUntilTheObserverUnregisters() {
        final List<StatusCode> seen = new ArrayList<>();
        final AuthServiceObserver service = NIMClient.getService(AuthServiceObserver.class);
        service.observeOnlineStatus(new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode status) {
                seen.add(status);
                // Unregistering from within onEvent must take effect before the next dispatch;
                // otherwise LOGINED would also be recorded and the final assertion would fail.
                service.observeOnlineStatus(this, false);
            }
        }, true);

        ObserverDispatcher.dispatch("AuthServiceObserver/observeOnlineStatus", StatusCode.KICKOUT);
        ObserverDispatcher.dispatch("AuthServiceObserver/observeOnlineStatus", StatusCode.LOGINED);
        // Another method of the same service must not reach this observer, even though the payload
        // type matches.
        ObserverDispatcher.dispatch("AuthServiceObserver/observeOtherClients", StatusCode.LOGINED);

        assertEquals(Collections.singletonList(StatusCode.KICKOUT), seen);
    }
}
