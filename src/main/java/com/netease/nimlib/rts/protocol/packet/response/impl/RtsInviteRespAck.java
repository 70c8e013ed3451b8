package com.netease.nimlib.rts.protocol.packet.response.impl;

import com.netease.nimlib.biz.response.ProtocolInfo;
import com.netease.nimlib.protocol.response.ResponseData;

/**
 * Reply to RtsAnswerRequest; no body.
 */
@ProtocolInfo(serviceId = 10, commandId = "3")
public class RtsInviteRespAck extends ResponseData {
}
