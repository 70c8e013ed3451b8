/*
 * Parses a JSON configuration string into public fields: groups of TURN addresses, proxy
 * addresses, network switches, a record flag, and audio and video bitrate rules for each network
 * type. parseConfig is the single entry point. It sets a field only when its key is present and
 * not null, so any section missing from the JSON keeps the values from an earlier call. Video and
 * audio entries are first gathered into maps keyed by network name, and then copied onto the
 * option objects under a fixed set of keys. A parse error stops the work partway, prints the stack
 * trace and returns false, and fields assigned before the error keep their new values.
 */
package com.netease.nimlib.avchat.util;

import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RtcConfigParser {
    /**
     * Each inner list is one group of TURN address strings.
     */
    public List<List<String>> turnAddrs;
    public List<String> proxyAddrs;

    public boolean recordEnabled = false;
    public RtcConfig.AudioOptionalParam audioOptions;
    public RtcConfig.VideoOptionalParam videoOptions;

    public RtcConfig.NetOptionalParam netOptions;

    public RtcConfigParser() {
    }

    /**
     * Maps "force" to 0, "upper" to 1 and "lower" to 2. Any other text falls back to 0, the same
     * as "force"; for example "Upper" gives 0 because the match is case-sensitive.
     */
    private static int parseOperation(String op) {
        byte matched = -1;
        switch(op) {
            case "force":
                matched = 0;
                break;
            case "lower":
                matched = 2;
                break;
            case "upper":
                matched = 1;
                break;
            default:
                break;
        }

        switch(matched) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Returns true only when every section present in the JSON parsed without an exception.
     */
    public final boolean parseConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // isNull is true both for a missing key and for a JSON null, so either one skips the
            // section.
            if(!root.isNull("turnaddrs")) {
                JSONArray turnArray = root.getJSONArray("turnaddrs");
                ArrayList turnList = new ArrayList();

                for(int i = 0; i < turnArray.length(); ++i) {
                    ArrayList group = new ArrayList();
                    JSONArray groupArray = turnArray.getJSONArray(i);

                    for(int j = 0; j < groupArray.length(); ++j) {
                        group.add(groupArray.getString(j));
                    }

                    // Empty inner arrays are dropped; for example [[],["a","b"]] gives one group.
                    // If every group is empty, turnAddrs keeps its earlier value.
                    if(group.size() > 0) {
                        turnList.add(group);
                    }
                }

                if(turnList.size() > 0) {
                    this.turnAddrs = turnList;
                }
            }

            if(!root.isNull("proxyaddrs")) {
                ArrayList proxyList = new ArrayList();
                JSONArray proxyArray = root.getJSONArray("proxyaddrs");

                for(int i = 0; i < proxyArray.length(); ++i) {
                    proxyList.add(proxyArray.getString(i));
                }

                if(proxyList.size() > 0) {
                    this.proxyAddrs = proxyList;
                }
            }

            if(!root.isNull("net")) {
                JSONObject net = root.getJSONObject("net");
                // A new object replaces netOptions whenever "net" is present, so a p2p or dtunnel
                // value from an earlier call is lost if this JSON leaves it out.
                this.netOptions = new RtcConfig.NetOptionalParam();
                if(!net.isNull("p2p")) {
                    this.netOptions.p2p = new RtcConfig.NetOptionalParam.P2PStatus();
                    this.netOptions.p2p.enable = net.getBoolean("p2p");
                }

                if(!net.isNull("dtunnel")) {
                    this.netOptions.dTunnel = new RtcConfig.NetOptionalParam.DTunnel();
                    this.netOptions.dTunnel.enable = net.getBoolean("dtunnel");
                }

                if(!net.isNull("record")) {
                    this.recordEnabled = net.getBoolean("record");
                }
            }

            // Maps "video" and "audio" to inner maps, and each inner map goes from network name to
            // its CodecBitrate.
            HashMap bitrates = new HashMap();

            Map codecMap;
            int index;
            JSONArray entries;
            if(!root.isNull("video")) {
                entries = root.getJSONArray("video");
                codecMap = new HashMap();

                for(index = 0; index < entries.length(); ++index) {
                    JSONObject entry;
                    // getJSONObject throws for an element that is not an object, so one bad
                    // element aborts the whole parse.
                    if((entry = entries.getJSONObject(index)) != null) {
                        RtcConfig.CodecBitrate bitrate;
                        (bitrate = new RtcConfig.CodecBitrate()).operation = parseOperation(entry.getString("op"));
                        bitrate.value = entry.getInt("rate");
                        // An entry that lacks "op", "rate" or "net" throws. A later entry with the
                        // same "net" replaces the earlier one.
                        codecMap.put(entry.getString("net"), bitrate);
                    }
                }

                bitrates.put("video", codecMap);
            }

            if(!root.isNull("audio")) {
                entries = root.getJSONArray("audio");
                codecMap = new HashMap();

                for(index = 0; index < entries.length(); ++index) {
                    JSONObject entry;
                    if((entry = entries.getJSONObject(index)) != null) {
                        RtcConfig.CodecBitrate bitrate;
                        (bitrate = new RtcConfig.CodecBitrate()).operation = parseOperation(entry.getString("op"));
                        bitrate.value = entry.getInt("rate");
                        codecMap.put(entry.getString("net"), bitrate);
                    }
                }

                bitrates.put("audio", codecMap);
            }

            codecMap = (Map)bitrates.get("video");
            Map audioMap = (Map)bitrates.get("audio");
            if(codecMap != null) {
                // The option objects are created once and then reused, so a network missing from
                // this JSON keeps the bitrate set by an earlier call.
                if(this.videoOptions == null) {
                    this.videoOptions = new RtcConfig.VideoOptionalParam();
                }

                // Only "cellular", "ethernet" and "wifi" are read for video; other network names
                // are parsed and then ignored.
                if(codecMap.containsKey("cellular")) {
                    this.videoOptions.bitrateCellular = (RtcConfig.CodecBitrate)codecMap.get("cellular");
                }

                if(codecMap.containsKey("ethernet")) {
                    this.videoOptions.bitrateEthernet = (RtcConfig.CodecBitrate)codecMap.get("ethernet");
                }

                if(codecMap.containsKey("wifi")) {
                    this.videoOptions.bitrateWifi = (RtcConfig.CodecBitrate)codecMap.get("wifi");
                }
            }

            if(audioMap != null) {
                if(this.audioOptions == null) {
                    this.audioOptions = new RtcConfig.AudioOptionalParam();
                }

                // Audio reads "2g", "3g", "4g" and "wifi" instead, so a "cellular" audio entry is
                // ignored.
                if(audioMap.containsKey("2g")) {
                    this.audioOptions.bitrate_2g = (RtcConfig.CodecBitrate)audioMap.get("2g");
                }

                if(audioMap.containsKey("3g")) {
                    this.audioOptions.bitrate_3g = (RtcConfig.CodecBitrate)audioMap.get("3g");
                }

                if(audioMap.containsKey("4g")) {
                    this.audioOptions.bitrate_4g = (RtcConfig.CodecBitrate)audioMap.get("4g");
                }

                if(audioMap.containsKey("wifi")) {
                    this.audioOptions.bitrate_wifi = (RtcConfig.CodecBitrate)audioMap.get("wifi");
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
