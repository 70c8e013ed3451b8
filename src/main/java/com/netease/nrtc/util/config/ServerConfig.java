package com.netease.nrtc.util.config;

import com.netease.nimlib.avchat.util.RtcConfigParser;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The channel-info server's answer, a JSON object:
 * <pre>
 * {"code":200, "desc":"...", "cid":123, "token":"...",
 *  "turnaddrs":[["ip:port",...],...], "proxyaddrs":["ip:port",...],
 *  "net":{"p2p":true, "dtunnel":false, "record":true},
 *  "video":[{"op":"force|upper|lower", "rate":600, "net":"wifi|cellular|ethernet"}],
 *  "audio":[{"op":"...", "rate":20, "net":"2g|3g|4g|wifi"}]}
 * </pre>
 * Only code is required; when it is 200, cid and token are required too. The server and media
 * options use the same keys as the call config (RtcConfigParser).
 */
public class ServerConfig {
    public int code;
    public String message;
    public long channelId;
    public String token;
    public List<String> proxy;
    public List<List<String>> turn;
    public RtcConfig.AudioOptionalParam audioOptionalParam;
    public RtcConfig.NetOptionalParam netOptionalParam;
    public RtcConfig.VideoOptionalParam videoOptionalParam;
    public boolean recordEnabled;

    public ServerConfig(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        code = root.getInt("code");
        message = root.optString("desc");
        if (code != 200) {
            return;
        }
        channelId = root.getLong("cid");
        token = root.getString("token");

        RtcConfigParser parser = new RtcConfigParser();
        if (!parser.parseConfig(body)) {
            throw new JSONException("bad channel options");
        }
        proxy = parser.proxyAddrs;
        turn = parser.turnAddrs;
        audioOptionalParam = parser.audioOptions;
        netOptionalParam = parser.netOptions;
        videoOptionalParam = parser.videoOptions;
        recordEnabled = parser.recordEnabled;
    }
}
