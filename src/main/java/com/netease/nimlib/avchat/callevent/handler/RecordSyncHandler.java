/*
 * Saves a call record pushed by the server: failed responses are dropped, otherwise the string at
 * key 10 of the notify's record is parsed by CallRecord.parse and saved through CallRecordStore.
 */
package com.netease.nimlib.avchat.callevent.handler;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordStore;
import com.netease.nimlib.avchat.call.response.model.CallRecordNotify;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;

public final class RecordSyncHandler extends ResponseHandler {
    @Override
    public final void handle(ResponseData responseData) {
        if (!responseData.isSuccess()) {
            return;
        }
        CallRecordStore.save(CallRecord.parse(((CallRecordNotify) responseData).record.getString(10)));
    }
}
