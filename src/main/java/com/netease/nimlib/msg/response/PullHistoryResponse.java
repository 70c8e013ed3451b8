package com.netease.nimlib.msg.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.biz.response.common.ProtoListResponse;

/**
 * The messages a history pull found, as property maps.
 */
@ProtocolInfo(serviceId = 7, commandId = "3")
public class PullHistoryResponse extends ProtoListResponse {
}
