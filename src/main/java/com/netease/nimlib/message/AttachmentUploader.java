/*
 * Finishes the send path of a message. prepare fills in the attachment's MD5, and sendMessage
 * wraps a SendMessageTask in a RequestTask and hands it to SessionManager with the caller's
 * MsgTask attached. onSent then settles the outcome: it writes the final status, drops the uuid
 * from MessageAttachmentRegistry, and updates the session's recent contact only if this message is
 * still its latest.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.encrypt.Md5Util;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.msg.task.message.SendMessageTask;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.session.task.RequestTask;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.util.FileExtensions;

/**
 * The send of a message once its file, if any, is uploaded: the request to the server, and the
 * message's status when it ends.
 */
public final class AttachmentUploader {
    private AttachmentUploader() {
    }

    public static String guessExtension(FileAttachment file) {
        return FileExtensions.getExtension(file.getPath());
    }

    /**
     * Fills in the MD5 of the message's file.
     */
    public static void prepare(IMMessageImpl msg) {
        // The attachment must be a FileAttachment or the cast throws. An unreadable file leaves
        // the MD5 null.
        FileAttachment file = (FileAttachment) msg.getAttachment();
        file.setMd5(Md5Util.getFileMd5(file.getPath()));
    }

    /**
     * Sends the message; the server's ack (MsgResponseHandler) or a failure ends it.
     */
    public static void sendMessage(final IMMessageImpl msg, long fromHash, boolean resend, MsgTask msgTask) {
        SendMessageTask request = new SendMessageTask(msg, fromHash);
        request.invocation = msgTask;
        SessionManager.getInstance().send(new RequestTask(request, RequestPriority.NORMAL) {
            @Override
            public void onFailed(short code) {
                // The message is settled as failed before the base handler sees the code, so its
                // status and the registry are already updated when that handler runs.
                onSent(msg, false);
                super.onFailed(code);
            }
        });
    }

    /**
     * Stores the message's final status, takes it off the messages in flight and tells the
     * status and recent-contact observers; the recent contact takes the time the ack gave.
     */
    public static void onSent(IMMessageImpl msg, boolean success) {
        msg.setStatus(success ? MsgStatusEnum.success : MsgStatusEnum.fail);
        MessageDao.updateMessage(msg, msg.getStatus());
        // Removing the uuid ends the sending state, so refreshRecent no longer turns a stored fail
        // into sending.
        MessageAttachmentRegistry.getInstance().remove(msg.getUuid());
        EventDispatcher.notifyMsgStatus(msg);
        RecentContactImpl recent = MessageDao.findRecent(msg.getSessionId(), msg.getSessionType());
        // If a newer message has become the session's latest, the recent contact is left as it is
        // and no recent update is sent.
        if (recent != null && msg.getUuid().equals(recent.getRecentMessageId())) {
            recent.setMsgStatus(msg.getStatus());
            recent.time = msg.getTime();
            MessageDao.saveRecent(recent);
            EventDispatcher.notifyRecentContactUpdate(recent);
        }
    }
}
