/*
 * Builds ServerConfig from channel-info JSON bodies. It checks which fields a success body fills,
 * that an error code needs only its description, and that a success body missing required parts
 * throws JSONException rather than producing a partial config.
 */
package com.netease.nrtc.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The channel-info answer that a join turns into the engine's config. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @Test
    public void successCarriesChannelTokenServersAndOptions() throws Exception {
        // The second, empty TURN list is dropped; the "upper" op becomes operation 1; a rate
        // tagged "wifi" lands in bitrate_wifi; and with no "video" key, videoOptionalParam stays
        // null.
        ServerConfig config = new ServerConfig("{\"code\":200,\"cid\":9000000001,\"token\":\"tk\","
                + "\"turnaddrs\":[[\"127.0.0.1:3478\",\"127.0.0.1:3479\"],[]],\"proxyaddrs\":[\"127.0.0.1:8080\"],"
                + "\"net\":{\"p2p\":false,\"record\":true},"
                + "\"audio\":[{\"op\":\"upper\",\"rate\":18000,\"net\":\"wifi\"}]}");
        assertEquals(200, config.code);
        // 9000000001 is beyond the int range, so the channel id must be read as a long.
        assertEquals(9000000001L, config.channelId);
        assertEquals("tk", config.token);
        assertEquals(Collections.singletonList(Arrays.asList("127.0.0.1:3478", "127.0.0.1:3479")), config.turn);
        assertEquals(Collections.singletonList("127.0.0.1:8080"), config.proxy);
        assertTrue(config.recordEnabled);
        assertEquals(false, config.netOptionalParam.p2p.enable);
        assertEquals(18000, config.audioOptionalParam.bitrate_wifi.value);
        assertEquals(1, config.audioOptionalParam.bitrate_wifi.operation);
        assertNull(config.videoOptionalParam);
    }

    @Test
    public void errorCodeNeedsNoChannel() throws Exception {
        // No cid or token is given: with a non-200 code the constructor does not throw, and it
        // carries desc into message.
        ServerConfig config = new ServerConfig("{\"code\":417,\"desc\":\"checksum mismatch\"}");
        assertEquals(417, config.code);
        assertEquals("checksum mismatch", config.message);
    }

    @Test
    public void successWithoutTokenOrBrokenBodyFails() {
        // Three bodies: code 200 with no token, text that is not JSON, and turnaddrs given as a
        // number rather than an array.
        for (String body : new String[]{"{\"code\":200,\"cid\":1}", "<html>", "{\"code\":200,\"cid\":1,\"token\":\"t\",\"turnaddrs\":3}"}) {
            try {
                new ServerConfig(body);
                fail("accepted " + body);
            } catch (JSONException expected) {
                // the join reports error -3
            }
        }
    }
}
