/*
 * Handles the offline call-record push. Each item's JSON is parsed and stored and its id is
 * collected. After the whole batch is stored, one sync ack carrying every id goes out on service
 * 9, command 11. A failed push stores nothing and sends no ack.
 */
package com.netease.nimlib.avchat.callevent.handler;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordStore;
import com.netease.nimlib.avchat.call.response.model.OfflineCallRecordNotify;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.common.SyncAckRequest;
import com.netease.nimlib.biz.response.common.ProtoListResponse;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OfflineRecordSyncHandler extends ResponseHandler {
    @Override
    public final void handle(ResponseData responseData) {
        // ProtoListResponse reads no items on failure, so there would be nothing to store or
        // acknowledge.
        if (!responseData.isSuccess()) {
            return;
        }
        // Each list item carries one record in field 10 and its id in field 12.
        ProtoListResponse listResponse = (OfflineCallRecordNotify) responseData;
        // Sized to the item count, since exactly one id is added for each item.
        List ids = new ArrayList<>(listResponse.items.size());
        Iterator<ProtoMessageBuilder> it = listResponse.items.iterator();
        while (it.hasNext()) {
            ProtoMessageBuilder next = it.next();
            // Records from this batch are saved with the extra flag set to true, unlike the
            // single-record path.
            CallRecordStore.save(CallRecord.parse(next.getString(10)), true);
            // Ids are gathered so the whole batch is acknowledged in one request.
            ids.add(Long.valueOf(next.getLong(12)));
        }
        // acknowledge the received records
        if (!ids.isEmpty()) {
            // No ack is sent for an empty batch. The ids sent are exactly the field 12 values of
            // the items received.
            SyncAckRequest ackRequest = new SyncAckRequest();
            // SyncAckRequest builds its header from these fields, and getHeader caches the header
            // on its first call. So both ids must be set before the request is sent.
            ackRequest.serviceId = 9;
            ackRequest.commandId = 11;
            ackRequest.ids = ids;
            SessionManager.getInstance().send(ackRequest, RequestPriority.NORMAL);
        }
    }
}
