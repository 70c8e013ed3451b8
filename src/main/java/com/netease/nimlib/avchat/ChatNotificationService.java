/*
 * Declares registration for the call notifications sent by the IM server: callee answers,
 * hang-ups, control commands, online acks and the mapping from accounts to media uids. Each method
 * takes an observer and a register flag that chooses between adding and removing it.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.Map;

/**
 * The call notifications from the IM server, to the call manager's observers.
 */
public interface ChatNotificationService {
    void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register);

    void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register);

    void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register);

    void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register);

    void observeUserAccountUidMappingNotification(Observer<Map<String, Long>> observer, boolean register);
}
