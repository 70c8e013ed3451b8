/*
 * Resolves a received message's file attachment to a local path and a remote URL, queues a
 * DownloadTask, and mirrors the task's lifecycle onto the message. The callback moves the attach
 * status to transferring at start and reports progress against the total the task announces. On
 * finish, failure or cancel it clears the uuid from transferringUuids, records the final status
 * and completes msgTask with 200 or 400. The status is written to the database only when the
 * message has a row, and observers are told of every change.
 */
package com.netease.nimlib.message;

import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.net.nos.download.DownloadCallback;
import com.netease.nimlib.net.nos.url.NosUrlHelper;
import com.netease.nimlib.net.nos.url.ThumbMode;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.transfer.file.download.DownloadManager;
import com.netease.nimlib.transfer.file.download.DownloadTask;

import java.io.File;

/**
 * Downloads the file of a received message to its attachment's path (a file named by its MD5 in
 * the app's files folder when it has none), keeping the message's attachment status.
 */
public final class AttachmentDownloader {
    private AttachmentDownloader() {
    }

    /**
     * The size of the thumbnails of images.
     */
    public static final class Options {
        /**
         * Read only when a thumbnail is asked for. With thumb false, download never touches
         * options, so it may be null.
         */
        public int thumbWidth = 200;
        public int thumbHeight = 200;
    }

    /**
     * Starts the download; thumb asks for the image's thumbnail, written beside the path with
     * ".thumb" added. Null when the message has no file URL to fetch (its task then fails with 414).
     */
    public static DownloadTask download(final IMMessageImpl msg, boolean thumb, final MsgTask msgTask, Options options) {
        // A non-file attachment, or one without a URL, ends here before anything is added to the
        // registry, so no status change or notification happens.
        if (!(msg.getAttachment() instanceof FileAttachment)
                || TextUtils.isEmpty(((FileAttachment) msg.getAttachment()).getUrl())) {
            msgTask.setCode(414).execute();
            return null;
        }
        final FileAttachment file = (FileAttachment) msg.getAttachment();
        // A missing path is filled in on the attachment itself, so the chosen location stays with
        // the message. For example, MD5 abc with extension jpg gives abc.jpg in the files folder;
        // without an MD5 the uuid names the file.
        if (TextUtils.isEmpty(file.getPath())) {
            String name = file.getMd5() != null ? file.getMd5() : msg.getUuid();
            if (!TextUtils.isEmpty(file.getExtension())) {
                name += "." + file.getExtension();
            }
            file.setPath(new File(NimClient.getContext().getFilesDir(), name).getPath());
        }
        String url = NosUrlHelper.build(file.getUrl(), NimClient.getConfig().appKey);
        String path = file.getPath();
        if (thumb) {
            url += "?" + NosUrlHelper.build(ThumbMode.Internal, options.thumbWidth, options.thumbHeight);
            path += ".thumb";
        }
        // The uuid is added before the task is queued, and end removes it on every outcome path.
        MessageAttachmentRegistry.getInstance().transferringUuids.add(msg.getUuid());
        DownloadTask task = new DownloadTask(url, path, new DownloadCallback() {
            // Holds the size from setTotal so each progress event can report it; it stays 0 until
            // setTotal is called.
            private long total;

            @Override
            public void onStart() {
                setStatus(AttachStatusEnum.transferring);
            }

            @Override
            public void setTotal(long total) {
                this.total = total;
            }

            @Override
            public void onProgress(long transferred) {
                EventDispatcher.notifyProgress(msg.getUuid(), transferred, total);
            }

            @Override
            public void onFinish() {
                end(AttachStatusEnum.transferred, 200);
            }

            @Override
            public void onFail() {
                end(AttachStatusEnum.fail, 400);
            }

            @Override
            public void onCancel() {
                end(AttachStatusEnum.fail, 400);
            }

            private void end(AttachStatusEnum status, int code) {
                MessageAttachmentRegistry.getInstance().transferringUuids.remove(msg.getUuid());
                setStatus(status);
                msgTask.setCode(code).execute();
            }

            private void setStatus(AttachStatusEnum status) {
                msg.setAttachStatus(status);
                if (msg.dbId > 0) {
                    MessageDao.updateMessage(msg, msg.getStatus());
                }
                EventDispatcher.notifyMsgStatus(msg);
            }
        });
        DownloadManager.getInstance().add(task);
        return task;
    }
}
