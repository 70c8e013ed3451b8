/*
 * Statistics snapshot returned by IRtcEngine.getStatistic, with traffic totals, sending voice
 * stats and a map of receiving voice stats keyed by a Long. All three fields start non-null, and
 * toString reads each of them, and each map value, without checking for null.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.statistics.TrafficStat;
import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;
import com.netease.nrtc.sdk.common.statistics.VoiceStatTX;

import java.util.HashMap;
import java.util.Map;

public class RtcStatistic {
    public VoiceStatTX voiceStatTX = new VoiceStatTX();
    public Map<Long, VoiceStatRX> voiceStatRXMap = new HashMap<>();
    public TrafficStat trafficStat = new TrafficStat();

    /**
     * Builds a single line in the form Traffic=>{rx:R tx:T}#VoERX=>{[c:K g:G o:O
     * f:F]...}#VoETX=>{receive:record:N}; an empty map gives #VoERX=>{}.
     */
    public String toString() {
        StringBuilder sbSt = new StringBuilder();

        sbSt.append("Traffic=>{rx:").append(trafficStat.RX).append(" ");
        sbSt.append("tx:").append(trafficStat.TX).append("}");

        sbSt.append("#VoERX=>{");
        // Keys print as "c:". HashMap gives entries in no fixed order.
        for (Map.Entry<Long, VoiceStatRX> entry : voiceStatRXMap.entrySet()) {
            sbSt.append("[c:").append(entry.getKey()).append(" ");
            sbSt.append("g:").append(entry.getValue().gap).append(" ");
            sbSt.append("o:").append(entry.getValue().out).append(" ");
            sbSt.append("f:").append(entry.getValue().freeze).append("]");
        }
        sbSt.append("}");

        sbSt.append("#VoETX=>{receive:");
        sbSt.append("record:").append(voiceStatTX.record).append("}");

        return sbSt.toString();
    }
}
