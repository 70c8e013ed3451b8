/*
 * Declares the audio/video call API as an abstract class whose getInstance hands out the object
 * held by a holder nested in AVChatManagerImpl, so callers share it rather than construct their
 * own. Session operations such as calling, accepting, hanging up, room handling and audio/video
 * switch requests deliver results through an AVChatCallback typed to the result, while local media
 * and device controls return booleans or nothing. Events arrive through observe methods taking a
 * register flag, and checkPermission is static and needs no instance.
 */
package com.netease.nimlib.sdk.avchat;

import android.content.Context;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatTimeOutEvent;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOptionalConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoRender;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.List;

public abstract class AVChatManager {

    /**
     * Reads the static INSTANCE field of AVChatManagerImpl.SingletonHolder on each call, so
     * repeated calls return the same object unless that field changes.
     */
    public static AVChatManager getInstance() { return AVChatManagerImpl.SingletonHolder.INSTANCE; }

    /**
     * Starts an outgoing session to account; the callback is typed AVChatData, the same type
     * joinRoom yields and incoming-call observers receive.
     */
    public abstract void call(final String account,
                              final AVChatType callTypeEnum,
                              final AVChatOptionalConfig config,
                              final AVChatNotifyOption notifyOption,
                              final AVChatCallback<AVChatData> callback);

    /**
     * Neither accept nor hangUp names a peer, so the implementation must track which session they
     * apply to.
     */
    public abstract void accept(final AVChatOptionalConfig config, final AVChatCallback<Void> callback);

    public abstract void hangUp(final AVChatCallback<Void> callback);

    /**
     * createRoom yields AVChatChannelInfo while joinRoom yields AVChatData; joining names the room
     * and call type again rather than reusing the created info.
     */
    public abstract void createRoom(final String roomName,
                                    final String extraInfo,
                                    final AVChatCallback<AVChatChannelInfo> callback);

    public abstract void joinRoom(final String roomName,
                                  final AVChatType callTypeEnum,
                                  final AVChatOptionalConfig config,
                                  final AVChatCallback<AVChatData> callback);

    public abstract void leaveRoom(final AVChatCallback<Void> callback);

    public abstract void setParameters(final AVChatParameters parameters);

    public abstract AVChatParameters getParameters(final AVChatParameters defaultParameters);

    public abstract void requestSwitchToVideo(final AVChatCallback<Void> callback);

    public abstract void requestSwitchToAudio(final AVChatCallback<Void> callback);

    /**
     * agree carries the yes/no answer to a switch-to-video request; no matching ack method is
     * declared for switching to audio.
     */
    public abstract void ackSwitchToVideo(final boolean agree, final AVChatCallback<Void> callback);

    public abstract boolean startLocalRecord();

    public abstract boolean stopLocalRecord();

    public abstract boolean enableAudienceRole(final boolean yes);

    public abstract boolean isAudienceRole();

    public abstract boolean isLocalAudioMuted();

    public abstract boolean isLocalVideoMuted();

    public abstract void muteLocalAudio(final boolean mute);

    public abstract void muteLocalVideo(final boolean mute);

    public abstract void setSpeaker(final boolean on);

    public abstract boolean speakerEnabled();

    public abstract boolean isLocalRecording();

    public abstract void muteRemoteAudio(final String account, final boolean mute);

    public abstract void muteRemoteVideo(final String account, final boolean mute);

    public abstract boolean isRemoteAudioMuted(final String account);

    public abstract boolean isRemoteVideoMuted(final String account);

    /**
     * Binds a render to account; renderMode is a raw int, so its accepted values come from the
     * implementation.
     */
    public abstract boolean setupVideoRender(final String account, final AVChatVideoRender render,
                                             final boolean isLocal, final int renderMode);

    public abstract void switchCamera();

    public abstract boolean hasMultipleCameras();

    /**
     * Independent of getInstance: forwards the context to IRtcEngine.checkPermission and returns
     * its list unchanged.
     */
    public static List<String> checkPermission(final Context context) {
        return IRtcEngine.checkPermission(context);
    }

    /**
     * The boolean here is the immediate return; AVChatStateObserver declares onTakeSnapshotResult,
     * with success and file, for the snapshot outcome.
     */
    public abstract boolean takeSnapshot(final String account);

    public abstract boolean startLive();

    public abstract boolean stopLive();

    /**
     * Every observe method takes an observer plus a register flag; only observeAVChatState takes
     * an AVChatStateObserver instead of a generic Observer.
     */
    public abstract void observeIncomingCall(final Observer<AVChatData> observer, final boolean register);

    public abstract void observeAVChatState(final AVChatStateObserver observer, final boolean register);

    public abstract void observeCalleeAckNotification(final Observer<AVChatCalleeAckEvent> observer,
                                                      final boolean register);

    public abstract void observeOnlineAckNotification(final Observer<AVChatOnlineAckEvent> observer,
                                                      final boolean register);

    public abstract void observeHangUpNotification(final Observer<AVChatCommonEvent> observer,
                                                   final boolean register);

    public abstract void observeControlNotification(final Observer<AVChatControlEvent> observer,
                                                    final boolean register);

    public abstract void observeTimeoutNotification(final Observer<AVChatTimeOutEvent> observer,
                                                    final boolean register);

    public abstract void observeAutoHangUpForLocalPhone(final Observer<Integer> observer, final boolean register);
}
