/*
 * Uploads and downloads files through the NOS transfer layer. It reports each transfer's status
 * through EventDispatcher and completes the caller's MsgTask with a URL, a null result or an error
 * code. Both methods build a NosTransferInfo and hand a callback to a transfer engine:
 * FileTransferHub for uploads, DownloadManager for downloads. Each wraps the engine's task in an
 * AbortableFutureImpl whose abort removes or cancels that task. The callbacks update the shared
 * info object and send a status event before executing the task, so listeners see the final status
 * before the caller gets the result.
 */
package com.netease.nimlib.msg.history;

import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.encrypt.Md5Util;
import com.netease.nimlib.service.AbortableFutureImpl;
import com.netease.nimlib.service.BaseMsgService;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.net.nos.download.DownloadCallback;
import com.netease.nimlib.transfer.file.download.DownloadManager;
import com.netease.nimlib.transfer.file.download.DownloadTask;
import com.netease.nimlib.net.nos.upload.FileTransferCallback;
import com.netease.nimlib.net.nos.upload.FileTransferHub;
import com.netease.nimlib.net.nos.upload.worker.UploadWorker;
import com.netease.nimlib.net.nos.url.NosUrlHelper;
import com.netease.nimlib.net.nos.url.ThumbMode;
import com.netease.nimlib.util.FileExtensions;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.nimlib.sdk.nos.constant.NosTransferStatus;
import com.netease.nimlib.sdk.nos.model.NosThumbParam;
import com.netease.nimlib.sdk.nos.model.NosTransferInfo;

import java.io.File;

public class NosServiceImpl extends BaseMsgService implements NosService {
    @Override
    public AbortableFuture upload(final File file, String extension) {
        final NosTransferInfo info = new NosTransferInfo();
        info.setPath(file.getPath());
        info.setSize(file.length());
        // The MD5 of the file content is computed on the calling thread before the transfer is
        // queued, and it is passed to the hub with the path and extension.
        info.setMd5(Md5Util.getFileMd5(file.getPath()));
        info.setTransferType(NosTransferInfo.TransferType.UPLOAD);
        // A null or empty extension falls back to one derived from the file name; a non-empty one
        // is used as given.
        info.setExtension(TextUtils.isEmpty(extension) ? FileExtensions.getExtension(file.getName()) : extension);
        // Every callback below completes this one task, so the caller's future resolves exactly
        // through these paths.
        final MsgTask task = getMsgTask();
        info.setStatus(NosTransferStatus.transferring);
        // Listeners hear that the transfer is in progress before the hub is even asked to start
        // it.
        EventDispatcher.notifyTransfer(info);
        final String path = info.getPath();
        FileTransferHub hub = FileTransferHub.Holder.getInstance();
        FileTransferCallback callback = new FileTransferCallback() {
            // This is the shared failure path: mark info failed, notify, then complete the task
            // with the given code.
            private void fail(int code) {
                info.setStatus(NosTransferStatus.fail);
                EventDispatcher.notifyTransfer(info);
                task.setCode(code).execute();
            }

            @Override
            public final void onSuccess(String url) {
                info.setStatus(NosTransferStatus.transferred);
                EventDispatcher.notifyTransfer(info);
                task.setResult(url).execute();
            }

            @Override
            public final void onFailure() {
                // The failure without a code, which abort also uses for a queued task, maps to
                // code 400.
                fail(400);
            }

            @Override
            public final void onProgress(long transferred, long total) {
                // Upload progress is keyed by the local file path, whereas download progress is
                // keyed by URL.
                EventDispatcher.notifyProgress(info.getPath(), transferred, total);
            }

            @Override
            public final void onFailure(int code) {
                fail(code);
            }
        };
        // The returned task is the handle abort uses, both to find the entry in the hub's pending
        // queue and to reach its worker once it is running.
        final FileTransferHub.TransferTask transferTask = hub.upload(path, info.getMd5(), info.getExtension(), task, callback);
        return new AbortableFutureImpl<Runnable>(transferTask) {
            @Override
            public final boolean abort() {
                // A task that is still queued is dropped from the queue and fails as a cancelled
                // running one does.
                synchronized (hub.pendingTasks) {
                    // Check and remove happen under the pendingTasks lock, so they act as one step
                    // against any other code locking the same collection.
                    if (hub.pendingTasks.contains(transferTask)) {
                        hub.pendingTasks.remove(transferTask);
                        callback.onFailure();
                        return false;
                    }
                }
                // A running task has its worker cancelled
                if (transferTask.worker != null) {
                    // A task that is neither pending nor has a worker is left untouched by abort.
                    UploadWorker worker = transferTask.worker;
                    Logger.i(UploadWorker.TAG, "uploading is canceling");
                    worker.request.cancel();
                }
                return false;
            }
        };
    }

    @Override
    public AbortableFuture<Void> download(String resourceUrl, NosThumbParam nosThumbParam, String path) {
        final NosTransferInfo info = new NosTransferInfo();
        info.setUrl(resourceUrl);
        info.setPath(path);
        info.setTransferType(NosTransferInfo.TransferType.DOWNLOAD);
        final MsgTask task = getMsgTask();
        DownloadTask downloadTask = null;
        // The URL actually fetched is built from the stored URL and the app key; info keeps the
        // original URL unless a thumbnail is requested.
        String url = NosUrlHelper.build(info.getUrl(), NimClient.getConfig().appKey);
        // A null or empty URL or target path starts nothing, and the method returns null without
        // completing the task.
        if (!(TextUtils.isEmpty(url) || TextUtils.isEmpty(path))) {
            // An existing file at path counts as already downloaded: the task succeeds at once
            // with a null result, no status events fire, and because no DownloadTask is made the
            // method returns null.
            if (new File(path).exists()) {
                task.setResult(null).execute();
            } else {
                if (nosThumbParam != null) {
                    ThumbMode thumbMode;
                    // Internal and External map to their ThumbMode counterparts; any other thumb
                    // value falls back to Crop.
                    switch (nosThumbParam.thumb) {
                        case Internal:
                            thumbMode = ThumbMode.Internal;
                            break;
                        case External:
                            thumbMode = ThumbMode.External;
                            break;
                        default:
                            thumbMode = ThumbMode.Crop;
                            break;
                    }
                    // Thumbnail settings are appended as a query after "?", and info is updated so
                    // that status events carry this thumbnail URL.
                    url = url + "?" + NosUrlHelper.build(thumbMode, nosThumbParam.width, nosThumbParam.height);
                    info.setUrl(url);
                }
                final String downloadUrl = url;
                DownloadCallback callback = new DownloadCallback() {
                    // This holds the size reported through setTotal; progress events that arrive
                    // before setTotal report a total of 0.
                    private long total;

                    @Override
                    public final void onStart() {
                        info.setStatus(NosTransferStatus.transferring);
                        EventDispatcher.notifyTransfer(info);
                    }

                    @Override
                    public final void onProgress(long transferred) {
                        // Download progress is keyed by the full download URL, including any
                        // thumbnail query, so listeners must match on that exact string.
                        EventDispatcher.notifyProgress(downloadUrl, transferred, this.total);
                    }

                    @Override
                    public final void onFinish() {
                        info.setStatus(NosTransferStatus.transferred);
                        EventDispatcher.notifyTransfer(info);
                        // Success carries no value; the downloaded file at path is the result.
                        task.setResult(null).execute();
                    }

                    @Override
                    public final void onFail() {
                        info.setStatus(NosTransferStatus.fail);
                        EventDispatcher.notifyTransfer(info);
                        // A failed download completes the task as a failed upload does.
                        task.setCode(400).execute();
                    }

                    @Override
                    public final void onCancel() {
                        info.setStatus(NosTransferStatus.fail);
                        EventDispatcher.notifyTransfer(info);
                        // An aborted download fails its task as an aborted upload does.
                        task.setCode(400).execute();
                    }

                    @Override
                    public final void setTotal(long total) {
                        this.total = total;
                    }
                };
                downloadTask = new DownloadTask(downloadUrl, path, callback);
                DownloadManager.getInstance().add(downloadTask);
            }
        }
        if (downloadTask == null) {
            return null;
        }
        return new AbortableFutureImpl<DownloadTask>(downloadTask) {
            @Override
            public final boolean abort() {
                // Abort only asks the DownloadManager to remove job; the task is completed, if at
                // all, by the download callbacks.
                DownloadManager.getInstance().remove(job);
                return false;
            }
        };
    }
}
