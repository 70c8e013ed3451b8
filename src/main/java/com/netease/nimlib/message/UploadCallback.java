/*
 * Handles the result of uploading one message's file. On success it stores the URL on the
 * attachment, marks the attachment transferred and sends the message through AttachmentUploader
 * with the saved fromHash, resend flag and task. On failure it marks the attachment failed,
 * reports the message as not sent and runs the task with the error code. Progress is forwarded
 * under the file's local path.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.net.nos.upload.FileTransferCallback;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;

/**
 * The upload of a message's file: once it has its URL the message is sent; a failed upload fails
 * the message and its task.
 */
public final class UploadCallback implements FileTransferCallback {
    private final IMMessageImpl msg;
    private final FileAttachment file;
    private final long fromHash;
    private final boolean resend;
    private final MsgTask msgTask;

    /**
     * The constructor only stores its arguments, so they can be passed on to
     * AttachmentUploader.sendMessage or to the task when the upload ends.
     */
    public UploadCallback(IMMessageImpl msg, FileAttachment file, long fromHash, boolean resend, MsgTask msgTask) {
        this.msg = msg;
        this.file = file;
        this.fromHash = fromHash;
        this.resend = resend;
        this.msgTask = msgTask;
    }

    @Override
    public void onSuccess(String url) {
        // The URL and the transferred status are recorded before the send, so the message that
        // goes out refers to the uploaded file.
        file.setUrl(url);
        msg.setAttachStatus(AttachStatusEnum.transferred);
        AttachmentUploader.sendMessage(msg, fromHash, resend, msgTask);
    }

    @Override
    public void onFailure() {
        // A failure that has no code is reported as 400.
        onFailure(400);
    }

    @Override
    public void onFailure(int code) {
        msg.setAttachStatus(AttachStatusEnum.fail);
        // The message is marked as not sent before the task runs.
        AttachmentUploader.onSent(msg, false);
        // The code is set before execute, so the task finishes with the upload's error code.
        msgTask.setCode(code).execute();
    }

    @Override
    public void onProgress(long transferred, long total) {
        // Upload progress is keyed by the local file path, as for NosService uploads.
        EventDispatcher.notifyProgress(file.getPath(), transferred, total);
    }
}
