/*
 * Routes service responses by their type. History replies are unpacked, stored if asked, and
 * returned as the result. A multiport-config reply saves a preference. Message-service replies and
 * pushes are switched on their command id. Replies to this client's own requests finish through
 * notifyResult. Pushes have no request, so they update local storage and dispatch to observers
 * instead. getRequest returns the task a reply answers, so that task's fields (the sent message,
 * the persist flag, the config properties) drive the handling.
 */
package com.netease.nimlib.msg.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.settings.MultiportConfigRequest;
import com.netease.nimlib.message.AttachmentUploader;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageConverter;
import com.netease.nimlib.message.MessageDao;
import com.netease.nimlib.message.receipt.ReceiptHandler;
import com.netease.nimlib.msg.response.MsgResponse;
import com.netease.nimlib.msg.response.MultiportConfigResponse;
import com.netease.nimlib.msg.response.PullHistoryResponse;
import com.netease.nimlib.msg.task.message.CustomNotificationTask;
import com.netease.nimlib.msg.task.message.PullHistoryTask;
import com.netease.nimlib.msg.task.message.RevokeMessageTask;
import com.netease.nimlib.msg.task.message.SendMessageTask;
import com.netease.nimlib.msg.task.message.SendReceiptTask;
import com.netease.nimlib.msg.task.voice.VoiceRecognitionTask;
import com.netease.nimlib.notification.MessageNotifier;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.session.SdkPreferences;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The replies and pushes of the message service (7) and of the account settings (5).
 */
public final class MsgResponseHandler extends ResponseHandler {
    @Override
    public void handle(ResponseData response) {
        if (response instanceof PullHistoryResponse) {
            onHistory((PullHistoryResponse) response);
        } else if (response instanceof MultiportConfigResponse) {
            if (response.isSuccess()) {
                MultiportConfigRequest request = (MultiportConfigRequest) getRequest(response);
                // The preference is saved as true only when property 1 of the request equals 1;
                // any other value saves false. A failed reply leaves the preference as it was.
                SdkPreferences.saveDonopConfigTag(request.properties.getInteger(1) == 1);
            }
            // The caller is notified even when the reply fails, with a null result.
            notifyResult(response, null);
        } else if (response instanceof MsgResponse) {
            onMessageService((MsgResponse) response);
        }
    }

    private void onMessageService(MsgResponse response) {
        ProtoMessageBuilder properties = response.properties;
        switch (response.getCommandId()) {
            case SendMessageTask.COMMAND_ID:
                IMMessageImpl sent = ((SendMessageTask) getRequest(response)).message;
                // On success, the server's id and time overwrite the message's local ones. On
                // failure they are left as they were.
                if (response.isSuccess()) {
                    sent.serverId = properties.getLong(SendMessageTask.TAG_SERVER_ID);
                    sent.time = properties.getLong(SendMessageTask.TAG_TIME);
                }
                // AttachmentUploader.onSent runs before the caller is notified, the same call
                // UploadCallback makes when an upload fails.
                AttachmentUploader.onSent(sent, response.isSuccess());
                notifyResult(response, null);
                break;
            case SendMessageTask.PUSH_COMMAND_ID:
                // A pushed message has no request waiting for it, so there is no notifyResult.
                onReceive(SendMessageTask.unpack(properties));
                break;
            case SendReceiptTask.PUSH_COMMAND_ID:
                // The receipt's session is the sending account. ReceiptHandler drops the receipt
                // if one as late is already cached.
                ReceiptHandler.instance.onReceive(new MessageReceipt(properties.getString(SendMessageTask.TAG_FROM),
                        properties.getLong(SendMessageTask.TAG_TIME)));
                break;
            case CustomNotificationTask.COMMAND_ID:
                // sendCustomNotification's own request task completes the call.
                break;
            case CustomNotificationTask.PUSH_COMMAND_ID:
                // Only the push reaches observers, turned into a CustomNotification by
                // toNotification.
                ObserverDispatcher.dispatch("MsgServiceObserver/observeCustomNotification", toNotification(properties));
                break;
            case RevokeMessageTask.COMMAND_ID:
                // Only a successful revoke deletes locally, and it deletes the request's own
                // message, not one taken from the reply.
                if (response.isSuccess()) {
                    deleteLocal(((RevokeMessageTask) getRequest(response)).message);
                }
                notifyResult(response, null);
                break;
            case RevokeMessageTask.PUSH_COMMAND_ID:
                // A revoke pushed by the server is deleted locally before observers are told.
                IMMessageImpl revoked = SendMessageTask.unpack(properties);
                deleteLocal(revoked);
                ObserverDispatcher.dispatch("MsgServiceObserver/observeRevokeMessage", revoked);
                break;
            case VoiceRecognitionTask.COMMAND_ID:
                // The recognized text is in property 1 and becomes the call's result.
                notifyResult(response, properties.getString(1));
                break;
            default:
                // Other commands of the service only complete their request, with a null result.
                notifyResult(response, null);
                break;
        }
    }

    /**
     * A message from another account (or from another client of this one): stored, counted in its
     * recent contact, handed to the receive observers and shown in the status bar when configured.
     */
    private static void onReceive(IMMessageImpl msg) {
        // Ignored messages are neither stored nor dispatched.
        if (MessageConverter.isIgnored(msg)) {
            return;
        }
        // Order here: store the message, rebuild and announce its recent contact, then hand it to
        // the receive observers.
        MessageDao.saveMessage(msg);
        EventDispatcher.notifyRecentContactUpdate(MessageConverter.buildLocalRecent(msg));
        EventDispatcher.notifyReceiveMessages(Collections.singletonList(msg));
        // A message this account sent from another client unpacks as Out and never raises a
        // status-bar notification.
        if (msg.getDirect() == MsgDirectionEnum.In && MessageNotifier.isStatusBarConfigured()) {
            MessageNotifier.getInstance().showNotification(msg, msg.getFromAccount(), 1);
        }
    }

    private void onHistory(PullHistoryResponse response) {
        List<IMMessage> messages = new ArrayList<>();
        // Items are unpacked in reply order, and the returned list keeps that order.
        for (ProtoMessageBuilder item : response.items) {
            IMMessageImpl msg = SendMessageTask.unpack(item);
            // The persist flag of the original request decides whether each message is stored; the
            // list is returned either way.
            if (((PullHistoryTask) getRequest(response)).persist) {
                MessageDao.saveMessage(msg);
            }
            messages.add(msg);
        }
        // An empty reply gives an empty list, not null.
        notifyResult(response, messages);
    }

    private static void deleteLocal(IMMessageImpl msg) {
        // Both the revoke reply and the revoke push come through here, so either path leaves the
        // same local state.
        MessageDao.deleteMessage(msg);
        MessageConverter.removeRecent(msg);
    }

    /**
     * The notification of a push: 1 100 P2P / 101 team, 2 receiver, 3 sender, 4 time, 5 content,
     * 7 set when offline receivers get it too, 8 push text, 9 push payload (JSON).
     */
    private static CustomNotification toNotification(ProtoMessageBuilder properties) {
        CustomNotification notification = new CustomNotification();
        // Any value in property 1 other than 101 is treated as P2P.
        boolean team = properties.getInteger(1) == 101;
        notification.setSessionType(team ? SessionTypeEnum.Team : SessionTypeEnum.P2P);
        notification.setFromAccount(properties.getString(3));
        // A team notification's session is the team in property 2. A P2P notification's session is
        // the sender in property 3, since property 2 there is the receiver.
        notification.setSessionId(team ? properties.getString(2) : properties.getString(3));
        notification.setTime(properties.getLong(4));
        notification.setContent(properties.getString(5));
        // Only whether property 7 is present matters; its value is never read. If it is absent,
        // the notification is marked online-only.
        notification.setSendToOnlineUserOnly(!properties.has(7));
        notification.setApnsText(properties.getString(8));
        // Without property 9 the push payload stays unset.
        if (properties.has(9)) {
            notification.setPushPayload(MessageConverter.jsonToMap(properties.getString(9)));
        }
        return notification;
    }
}
