/*
 * Sends packets through ChunkedPacket's split and a Parcel round trip, then checks that the
 * rebuilt packet keeps its header, label and body. The helper carry writes each chunk to its own
 * Parcel and reads it back through CREATOR. CREATOR yields null until the last chunk completes the
 * packet, so chunks must be fed in the order split returns them.
 */
package com.netease.nimlib.support.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.login.LoginRequest;
import com.netease.nimlib.protocol.response.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Packets cross a Parcel in 128 KiB chunks and come back whole. */
@RunWith(RobolectricTestRunner.class)
public class ChunkedPacketTest {

    /**
     * Fails unless split returns exactly expectedChunks pieces and only the final read produces a
     * packet; returns that reassembled packet.
     */
    private static ChunkedPacket carry(ChunkedPacket packet, int expectedChunks) {
        List<ChunkedPacket> chunks = ChunkedPacket.ChunkCodec.split(packet);
        assertEquals(expectedChunks, chunks.size());
        ChunkedPacket whole = null;
        for (int i = 0; i < chunks.size(); i++) {
            Parcel parcel = Parcel.obtain();
            chunks.get(i).writeToParcel(parcel, 0);
            // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel
            // just wrote.
            parcel.setDataPosition(0);
            whole = ChunkedPacket.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            if (i < chunks.size() - 1) {
                assertNull(whole);
            }
        }
        assertNotNull(whole);
        return whole;
    }

    @Test
    public void requestOver128KiBIsReassembled() {
        // 300000 one-byte characters are more than two 128 KiB (131072-byte) chunks can hold, so
        // the request needs a third; the trailing 'z' shows the end of the string survived
        // reassembly.
        char[] chars = new char[300000];
        Arrays.fill(chars, 'a');
        chars[299999] = 'z';
        String big = new String(chars);
        LoginRequest request = new LoginRequest();
        request.properties = new ProtoMessageBuilder().put(1000, big).put(109, 5L);
        request.getHeader().serialId = 1500;

        ChunkedPacket whole = carry(new ChunkedPacket(request), 3);
        Header header = whole.getHeader();
        assertEquals(LoginRequest.SERVICE_ID, header.serviceId);
        assertEquals(LoginRequest.COMMAND_ID, header.commandId);
        assertEquals(1500, header.serialId);
        ProtoMessageBuilder properties = new ProtoMessageBuilder();
        // The body carries only the properties, so reading them from the reassembled body checks
        // both the long string and the long value.
        new ProtoReader(whole.body).read(properties);
        assertEquals(big, properties.getString(1000));
        assertEquals(5L, properties.getLong(109));
    }

    @Test
    public void responseWithoutBodyKeepsHeaderAndLabel() {
        Header header = new Header((byte) 9, (byte) 6);
        header.serialId = 1200;
        header.responseCode = 417;
        header.tag = "room-1";
        // A null body still travels as one chunk, and the header's tag comes back as the packet's
        // label.
        ResponseData.Notification packet = new ResponseData.Notification(header, null);

        ChunkedPacket whole = carry(new ChunkedPacket(packet), 1);
        assertEquals("room-1", whole.label);
        assertEquals(417, whole.getHeader().responseCode);
        assertEquals(1200, whole.getHeader().serialId);
        assertEquals(0, whole.body.remaining());
    }
}
