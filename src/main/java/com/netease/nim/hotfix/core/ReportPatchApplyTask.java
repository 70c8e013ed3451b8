/*
 * Sends the patch apply statistics report, step 1, with the stored code and message when run.
 */
package com.netease.nim.hotfix.core;

final class ReportPatchApplyTask implements Runnable {
    private int code;
    private String msg;

    ReportPatchApplyTask(int c, String err) {
        code = c;
        msg = err;
    }

    @Override
    public final void run() {
        PatchApi.reportPatchApply(code, msg, new ReportPatchApplyCallback(this));
    }
}
