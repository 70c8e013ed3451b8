package com.netease.nimlib.msg.response;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * The reply to MultiportConfigRequest.
 */
@ProtocolInfo(serviceId = 5, commandId = "1")
public class MultiportConfigResponse extends ResponseData {
}
