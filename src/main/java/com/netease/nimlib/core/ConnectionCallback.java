/*
 * Turns connector events into login-session updates for the core it was built with. Each
 * connection change is queued on the core's executor, which ConnectionCore creates with
 * TaskExecutor.SINGLE_THREAD. On a disconnect, a pending first login is settled and a status is
 * set. On a connect with stored login info, a login request is built, sent and given a 30-second
 * timeout. Notifications pass straight to the core's dispatcher, and an idle notice disconnects
 * the connector. The only state the class holds is the core reference; it reads and writes that
 * core's shared LoginSession.
 */
package com.netease.nimlib.core;

import android.os.Build;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.core.net.Connector;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.util.DeviceInfo;
import com.netease.nimlib.util.NetworkUtils;

final class ConnectionCallback implements Connector.Callback {

    /**
     * The core whose executor, session, connector and dispatcher every callback uses; it is set
     * once in the constructor.
     */
    final ConnectionCore core;

    ConnectionCallback(ConnectionCore core) {
        this.core = core;
    }

    @Override
    public final void onConnectionChanged(final int state) {
        // The work runs as a task on the core's executor, the same executor the notification
        // dispatcher is built with, rather than on the connector's calling thread.
        core.executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The session is read when the task runs, not when the event arrives.
                    LoginSession session = core.loginSession;
                    // Only states 0 and 2 are handled; any other state falls through the switch
                    // and does nothing.
                    switch (state) {
                        // 与服务器的连接被断开
                        case 0: {
                            Logger.debug("core", "on connection changed to DISCONNECTED");
                            boolean networkConnected = NetworkUtils.isNetworkConnected(session.context);
                            Logger.i("core", "on connection broken, network connected=" + networkConnected);
                            // A drop before the first login result ends that login with 415, as a
                            // request that could not be sent. This comes before the status, which
                            // lets the UI side start a new login.
                            if (!session.firstLoginDone) {
                                core.onLoginResult(415);
                            }
                            // A drop while the device network is still connected is reported as
                            // UNLOGIN; with no network it becomes NET_BROKEN.
                            session.setStatus(networkConnected ? StatusCode.UNLOGIN : StatusCode.NET_BROKEN);
                            break;
                        }
                        // 与服务器的连接已建立
                        case 2: {
                            Logger.debug("core", "on connection changed to CONNECTED");
                            // Without stored login info, a connect sends nothing and leaves the
                            // status unchanged.
                            if (LoginSession.hasLoginInfo()) {
                                session.setStatus(StatusCode.LOGINING);
                                // The request is kept on the session so that onLoginResult can
                                // clear it when the result arrives.
                                session.loginRequest = new LoginRequest();
                                ProtoMessageBuilder builder = new ProtoMessageBuilder();
                                // The client type is sent only when the config sets a custom one.
                                if (NimClient.getConfig().customClientType != null) {
                                    builder.put(1, NimClient.getConfig().customClientType.intValue());
                                }
                                builder.put(3, 1);
                                builder.put(19, NimClient.getLoginInfo().getAccount());
                                builder.put(18, NimClient.getConfig().appKey);
                                builder.put(1000, NimClient.getLoginInfo().getToken());
                                builder.put(6, 29);
                                builder.put(25, NimClient.getConfig().sdkVersion);
                                builder.put(9, 1);
                                builder.put(26, NimClient.getConfig().appVersion);
                                builder.put(4, Build.VERSION.RELEASE);
                                // PrefsStore.getDeviceId creates and stores a random UUID on first
                                // use, so this value stays the same across logins.
                                builder.put(13, PrefsStore.getDeviceId());
                                String macAddress = NetworkUtils.getMacAddress(session.context);
                                // The optional device values are added only when non-empty, so
                                // their keys are absent rather than holding an empty string.
                                if (!TextUtils.isEmpty(macAddress)) {
                                    builder.put(5, macAddress);
                                }
                                builder.put(14, NetworkUtils.getOperatorName(session.context));
                                builder.put(27, Build.MODEL);
                                String androidId = DeviceInfo.getAndroidId();
                                if (!TextUtils.isEmpty(androidId)) {
                                    builder.put(28, androidId);
                                }
                                String imei = DeviceInfo.getImei();
                                if (!TextUtils.isEmpty(imei)) {
                                    builder.put(29, imei);
                                }
                                // 依次尝试 IMEI、Android ID、序列号、MAC 地址，均不可用时生成新的 ID
                                String uniqueId;
                                // The assignments inside the condition stop at the first source
                                // that yields a usable value. For example, an empty IMEI and a
                                // non-empty Android ID not equal to the listed value leave
                                // uniqueId set to that Android ID.
                                if (((uniqueId = DeviceInfo.getImei()) == null || uniqueId.equals(""))
                                        && ((uniqueId = DeviceInfo.getAndroidId()) == null
                                        || uniqueId.toLowerCase().equals("9774d56d682e549c") || uniqueId.equals(""))
                                        && (uniqueId = Build.SERIAL) == null
                                        && ((uniqueId = NetworkUtils.getMacAddress(NimClient.getContext())) == null
                                        || uniqueId.equals(""))) {
                                    uniqueId = DeviceInfo.generateId();
                                }
                                builder.put(31, uniqueId);
                                // This flag is sent on every attempt until some login result has
                                // arrived and set firstLoginDone.
                                if (!session.firstLoginDone) {
                                    builder.put(8, 1);
                                }
                                int networkType;
                                // NetworkUtils' type codes are remapped: 1, 2 and 3 keep their
                                // values, 10 becomes 4, and any other code becomes -1.
                                switch (NetworkUtils.getNetworkType(session.context)) {
                                    case 1:
                                        networkType = 1;
                                        break;
                                    case 2:
                                        networkType = 2;
                                        break;
                                    case 3:
                                        networkType = 3;
                                        break;
                                    case 10:
                                        networkType = 4;
                                        break;
                                    default:
                                        networkType = -1;
                                        break;
                                }
                                builder.put(16, networkType);
                                session.loginRequest.properties = builder;
                                // sendRequest stamps the header with the next sequence number
                                // before handing the request to the connector.
                                ConnectionCore.getInstance().sendRequest(session.loginRequest);
                                // Any earlier timeout is removed before a new one is posted, so
                                // one timer is pending per attempt; onLoginResult removes it again
                                // when a result arrives.
                                session.getHandler().removeCallbacks(session.loginTimeoutTask);
                                session.getHandler().postDelayed(session.loginTimeoutTask, 30000L);
                            }
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable is logged and swallowed, so a failure partway leaves whatever
                    // status was already set.
                    Logger.debug("core", "handle connection change error", e);
                }
            }
        });
    }

    @Override
    public final void onNotification(ResponseData.Notification notification) {
        // The notification is not queued here; the dispatcher was constructed with the core's
        // executor.
        core.dispatchNotification(notification);
    }

    @Override
    public final void onIdle() {
        // An idle notice disconnects the core's connector.
        core.connector.disconnect();
    }
}
