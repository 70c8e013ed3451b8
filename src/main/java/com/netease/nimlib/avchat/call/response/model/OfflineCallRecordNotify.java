package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.biz.response.common.ProtoListResponse;

/**
 * Pushed at login with the call records made while offline: property maps, 10 the record's JSON,
 * 12 its id, acknowledged with (9, 11).
 */
@ProtocolInfo(serviceId = 9, commandId = "18")
public class OfflineCallRecordNotify extends ProtoListResponse {
}
