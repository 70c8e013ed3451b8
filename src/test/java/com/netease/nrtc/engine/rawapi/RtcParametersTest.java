/*
 * Sets valid integer, string and boolean values and reads them back. It then feeds NRtcParameters
 * an unknown key, a value of the wrong kind, a refused integer and an unknown string option, and
 * expects each one to be refused. assertRejected demands both an IllegalArgumentException and that
 * the key is still absent afterwards, so a refused value never half-lands.
 */
package com.netease.nrtc.engine.rawapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.nrtc.sdk.NRtcParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks every parameter passes through on its way from NRtcParameters to the engine. */
@RunWith(RobolectricTestRunner.class)
public class RtcParametersTest {

    /**
     * Both checks are needed: a setter that stored the value and then threw would pass the try
     * block alone.
     */
    private static void assertRejected(NRtcParameters p, String key, Object value) {
        try {
            p.setObject(key, value);
            fail(key + "=" + value + " accepted");
        } catch (IllegalArgumentException expected) {
            // rejected as it should be
        }
        assertFalse(p.containsKey(key));
    }

    @Test
    public void valuesAreCheckedAgainstTheKeySpec() {
        NRtcParameters p = new NRtcParameters();
        p.setInteger(NRtcParameters.KEY_VIDEO_FRAME_RATE, 15);
        p.setString(NRtcParameters.KEY_VIDEO_ENCODER_MODE, NRtcParameters.MEDIA_CODEC_SOFTWARE);
        p.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        assertEquals(15, p.getInteger(NRtcParameters.KEY_VIDEO_FRAME_RATE));
        assertEquals(NRtcParameters.MEDIA_CODEC_SOFTWARE, p.getString(NRtcParameters.KEY_VIDEO_ENCODER_MODE));
        assertTrue(p.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE));

        assertRejected(p, "key_no_such_thing", 1);
        // A numeric string is not accepted for the max bitrate.
        assertRejected(p, NRtcParameters.KEY_VIDEO_MAX_BITRATE, "1000");
        // The rotation key refuses 90 even though it is an integer.
        assertRejected(p, NRtcParameters.KEY_DEVICE_DEFAULT_ROTATION, 90);
        assertRejected(p, NRtcParameters.KEY_VIDEO_DECODER_MODE, "media_codec_fast");
    }
}
