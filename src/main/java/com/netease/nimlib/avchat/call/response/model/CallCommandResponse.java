package com.netease.nimlib.avchat.call.response.model;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reply to answer (4), hang-up (6) and control (8): the code only, no body.
 */
@ProtocolInfo(serviceId = 9, commandId = "4,6,8")
public class CallCommandResponse extends ResponseData {
}
