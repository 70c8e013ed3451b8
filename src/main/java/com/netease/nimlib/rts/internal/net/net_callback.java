package com.netease.nimlib.rts.internal.net;

/**
 * Callbacks of the data tunnel's native library, called on its own thread. Each returns 0.
 */
public interface net_callback {
    int cb_login(auth_result result);

    int cb_connected();

    int cb_user_join(user_info info);

    int cb_user_leave(long uid, int reason);

    int cb_data_recv(byte[] data, int length, long ts, long uid);

    int cb_error_callback(int code);

    int cb_peer_disconnected();

    int cb_server_disconnected();

    int cb_logout_finish_callback();
}
