/*
 * Lists the events the native library reports back to Java once Netlib.init registers an
 * implementation, which here is NetEngine.
 */
package com.netease.nrtc.net;

public interface net_callback {

    /**
     * Most methods return an int to the native side; NetEngine returns 0 except for the
     * send-frequency event, whose value comes from its listener.
     */
    int cb_login(final String info);
    int cb_connected(final String info);
    int cb_user_join(final long clientid, final String info);
    int cb_user_leave(final long clientid, final int type);
    int cb_p2p_state(final int result);
    int cb_video_recv(final byte[] data, final long remoteUid, final int frameType, final int length, final int unused);
    int cb_audio_recv(final byte[] data, final long remoteUid, final int timestamp, final int length);
    int cb_voice_disrecv_callback();
    int cb_server_disconnected();
    int cb_peer_disconnected();
    int cb_netstate_change(final long clientid, final int status);
    int cb_mode_change(final int new_mode);
    int cb_audio_key_change(final long unused1, final int unused2);
    int cb_video_key_change(final long unused1, final int unused2);
    int cb_send_frequency_change_callback(final int frequency_levels);
    int cb_protocal_incompatible(final int message);
    int cb_other_net_change(final int type);
    int cb_logout_finish_callback();
    int cb_app_notify_recv(final byte[] buf, final long session);

    int cb_video_sendrate_change(final int gateway_rate);
    int cb_audio_sendrate_change(final int rate);
    int cb_app_data_recv(final byte[] buf, final long session, final int type, final int timstamp);

    /**
     * The two live-stream results return nothing.
     */
    void cb_start_live(final int retCode);
    void cb_stop_live(final int retCode);
}
