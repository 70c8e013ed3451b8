/*
 * Lets the app subscribe to message events: incoming batches, status changes, recent-contact
 * updates and deletions, read receipts, custom notifications and revokes. A register value of true
 * adds the observer and false removes it.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.service.ServiceInterface;

import java.util.List;

/**
 * Message observer hooks. Each takes the observer and a register flag.
 */
@ServiceInterface
public interface MsgServiceObserver {
    /**
     * Received messages arrive as a list, so one callback may carry several messages.
     */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    /**
     * A message whose status or attachment status changed.
     */
    void observeMsgStatus(Observer<IMMessage> observer, boolean register);

    void observeRecentContact(Observer<RecentContact> observer, boolean register);

    /**
     * The deleted recent contact, or null when all were deleted.
     */
    void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register);

    void observeMessageReceipt(Observer<List<MessageReceipt>> observer, boolean register);

    void observeCustomNotification(Observer<CustomNotification> observer, boolean register);

    /**
     * A message that its sender revoked; it is gone from the local store.
     */
    void observeRevokeMessage(Observer<IMMessage> observer, boolean register);
}
