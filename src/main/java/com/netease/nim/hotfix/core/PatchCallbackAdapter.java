/*
 * Bridges the network layer's ResponseCallback to the SDK's PatchInfoCallback. A completed request
 * whose PatchResponse reports success hands its data to onSuccess. A server-side failure code and
 * a transport ErrorResult both end in onFailed with a code and message, so callers see one failure
 * path.
 */
package com.netease.nim.hotfix.core;

import com.netease.nim.hotfix.core.model.PatchResponse;
import com.netease.nim.hotfix.net.callback.ResponseCallback;
import com.netease.nim.hotfix.net.error.ErrorResult;
import com.netease.nim.hotfix.sdk.PatchInfoCallback;

final class PatchCallbackAdapter implements ResponseCallback {
    private PatchInfoCallback callback;

    PatchCallbackAdapter(TinkerPatchManager manager, PatchInfoCallback patchInfoCallback) {
        this.callback = patchInfoCallback;
    }

    @Override
    public final void onSuccess(Object result) {
        // The cast assumes the request that owns this adapter always completes with a
        // PatchResponse.
        PatchResponse patchResponse = (PatchResponse) result;
        if (patchResponse.isSuccess()) {
            this.callback.onSuccess(patchResponse.data);
        } else {
            this.callback.onFailed(patchResponse.code, patchResponse.msg);
        }
    }

    @Override
    public final void onFailure(ErrorResult errorResult) {
        this.callback.onFailed(errorResult.getCode(), errorResult.getMsg());
    }
}
