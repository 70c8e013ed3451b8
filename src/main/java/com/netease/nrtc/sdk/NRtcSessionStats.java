package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.common.statistics.TrafficStat;
import com.netease.nrtc.sdk.common.statistics.VoiceStatTX;

import java.util.HashMap;
import java.util.Map;

/**
 * NRtc 回话统计
 */
public class NRtcSessionStats {

    /**
     * 音频通话统计信息（发送方)，当调用leaveChannel成功后，回调该函数
     */
    public VoiceStatTX voiceStatTX = new VoiceStatTX();


    /**
     * 音频通话统计信息(接收方)，当调用leaveChannel成功后，回调该函数
     */
    public Map voiceStatRX = new HashMap<>();;

    /**
     * 收发流量的统计
     */
    public TrafficStat trafficStat = new TrafficStat();;
}
