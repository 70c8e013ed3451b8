/*
 * Runs the two steps of a patch check as messages on the looper it was created on: requesting
 * patch info from the server, then getting the patch file. The download step reads the patchInfo
 * that HotfixService stores before it sends BEGIN_DOWNLOAD_PATCH_FILE, so that field must be set
 * first. A patch file already on disk is resumed with a Range header when short, reused when its
 * MD5 matches, and deleted and fetched again otherwise.
 */
package com.netease.nim.hotfix.core;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.nim.hotfix.log.HotfixLogger;
import com.netease.nim.hotfix.net.HttpClient;
import com.netease.nim.hotfix.net.param.RequestParams;
import com.netease.nim.hotfix.net.request.RequestFactory;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

final class HotfixHandler extends Handler {
    static final int REQUEST_INFO_FROM_SERVER = 0x01;
    static final int BEGIN_DOWNLOAD_PATCH_FILE = 0x02;

    /**
     * Supplies both the PatchApi callback target and the patchInfo read when the download message
     * is handled.
     */
    private HotfixService service;

    HotfixHandler(HotfixService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case REQUEST_INFO_FROM_SERVER:
                PatchApi.requestPatchInfo(TinkerPatchManager.getInstance().getAppInfo(), new PatchApi(service));
                break;

            case BEGIN_DOWNLOAD_PATCH_FILE:
                // Without a patch info or a URL the message is dropped and nothing is reported.
                if (service.patchInfo != null && !TextUtils.isEmpty(service.patchInfo.url)) {
                    boolean exist = false;
                    // Target is the patch directory plus the patch key plus ".apk"; a file already
                    // at this path decides between resume, reuse and a fresh download.
                    String savePath = TinkerPatchManager.getInstance().getPatchDirectory()
                            .concat(service.patchInfo.toKey()).concat(".apk");
                    String url = service.patchInfo.url;
                    String md5 = service.patchInfo.md5;
                    int fileSize = service.patchInfo.fileSize;
                    PatchDownloadCallback patchDownloadCallback = new PatchDownloadCallback(service, savePath, md5);
                    File file = new File(savePath);
                    RequestParams headerSet = new RequestParams();
                    if (file.exists()) {
                        // A partial file of 1000 bytes with fileSize 5000 sends "bytes=1000-4999",
                        // and DownloadCallback appends the rest.
                        if (file.length() < fileSize) {
                            // resume the partial download from where it stopped
                            headerSet.put("RANGE" , new StringBuilder("bytes=").append(file.length()).append("-").append(fileSize - 1).toString());
                        } else {
                            // A file at or past the expected size is checked by MD5; on a mismatch
                            // it is deleted, so the request below carries no Range header and
                            // writes a whole new file.
                            String oldMd5 = SharePatchFileUtil.getMD5(file);
                            if (md5.equals(oldMd5)) {
                                exist = true;
                            } else {
                                file.delete();
                                HotfixLogger.info(new StringBuilder("delete old patch file, path=").append(file.getAbsolutePath()).toString());
                            }
                        }
                    }

                    if (!exist) {
                        // With no file on disk, or after a delete, headerSet stays empty and the
                        // full file is requested.
                        HttpClient.executeDownload(RequestFactory.buildGetRequest(url, null, headerSet), new HotfixLogger(patchDownloadCallback, savePath));
                    } else {
                        HotfixLogger.info(new StringBuilder("patch file has exists, md5 check ok, saved path=").append(savePath).append(", begin to load...").toString());
                        PatchApi.reportDownloadResult(0, null);
                        TinkerPatchManager.getInstance().loadPatch(savePath, md5);
                    }
                }
                break;

            default:
                break;
        }
    }
}
