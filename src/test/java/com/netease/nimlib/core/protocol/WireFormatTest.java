/*
 * Checks the IM link's wire format by writing values with ProtoWriter and reading them back with
 * ProtoReader. Nothing here reads values by name, so each read call must match the write at the
 * same position. The first test round-trips primitives, property maps, string maps and lists. The
 * others frame a header with a body, check that a short frame is left in the buffer unread, and
 * decode frames into the response classes registered for their service and command, falling back
 * to ResponseData.
 */
package com.netease.nimlib.core.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.avchat.call.request.CallInviteRequest;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.response.UidMappingResponse;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The IM link's wire format: primitives, maps, header and frames, read back as written. */
public class WireFormatTest {

    @Test
    public void primitivesMapsAndListsReadBackInOrder() {
        ProtoMessageBuilder props = new ProtoMessageBuilder();
        // put returns the builder, so calls chain. Key 4 is given a null string and is expected to
        // be absent after reading.
        props.put(1, 7).put(1000, "token").put(109, 1234567890123L).put(4, (String) null);
        ProtoMapReader uids = new ProtoMapReader();
        uids.map.put("alice", 11L);
        uids.map.put("bob", -2L);

        ProtoWriter writer = new ProtoWriter();
        // The null string is read back as an empty string.
        writer.put((byte) -5).put(true).put(false).put(70000).put(Long.MIN_VALUE).put("中文 text").put((String) null);
        writer.put(props).put(uids);
        ProtoUtil.writeList(writer, Arrays.asList("x", "yz"));
        ProtoUtil.writeList(writer, Arrays.asList(3L, 4L));
        // "skipped" is later consumed by ProtoUtil.skip without being read, which leaves "last"
        // next in the buffer.
        writer.put("skipped").put("last");

        ProtoReader reader = new ProtoReader(writer.getBuffer());
        assertEquals(-5, reader.readByte());
        assertTrue(reader.readBool());
        assertFalse(reader.readBool());
        assertEquals(70000, reader.readInt());
        assertEquals(Long.MIN_VALUE, reader.readLong());
        assertEquals("中文 text", reader.readString("utf-8"));
        assertEquals("", reader.readString("utf-8"));
        ProtoMessageBuilder readProps = new ProtoMessageBuilder();
        reader.read(readProps);
        assertEquals(7, readProps.getInteger(1));
        assertEquals("token", readProps.getString(1000));
        assertEquals(1234567890123L, readProps.getLong(109));
        assertFalse(readProps.has(4));
        // A key that was never written reads back as 0.
        assertEquals(0, readProps.getInteger(3));
        ProtoMapReader readUids = new ProtoMapReader();
        reader.read(readUids);
        assertEquals(uids.map, readUids.map);
        assertEquals(Arrays.asList("x", "yz"), ProtoUtil.readStringList(reader));
        assertEquals(Arrays.asList(3L, 4L), ProtoUtil.readLongList(reader));
        ProtoUtil.skip(reader);
        assertEquals("last", reader.readString("utf-8"));
        // Nothing remains, which shows every written byte was consumed by the matching reads.
        assertEquals(0, reader.toByteBuffer().remaining());
    }

    @Test
    public void requestFrameCarriesHeaderAndBody() {
        AVChatNotifyOption option = new AVChatNotifyOption();
        option.apnsInuse = true;
        option.apnsContent = "call";
        CallInviteRequest request = new CallInviteRequest(Arrays.asList("bob"), (byte) 2, option);
        request.getHeader().serialId = 1001;
        // Joins the header and the packed request body into a single buffer.
        ByteBuffer frame = ProtoWriter.frame(request.getHeader(), request.packRequest().getBuffer());

        // A frame cut short is left in place until the rest arrives.
        ByteBuffer partial = ByteBuffer.wrap(frame.array(), 0, frame.limit() - 1);
        assertNull(ProtoReader.readFrame(partial));
        // The position stays at 0, so the caller can add more bytes and call readFrame again.
        assertEquals(0, partial.position());

        ResponseData.Notification packet = ProtoReader.readFrame(frame);
        // A complete frame is consumed exactly, leaving the buffer ready for the next frame.
        assertEquals(0, frame.remaining());
        // A CallInviteRequest goes out as service 9, command 1, with the serial id set above.
        assertEquals(9, packet.header.serviceId);
        assertEquals(1, packet.header.commandId);
        assertEquals(1001, packet.header.serialId);
        ProtoReader body = packet.body;
        // The body holds the byte passed to the constructor, then the account list, then two
        // fields that are skipped, then the notify option's properties.
        assertEquals(2, body.readByte());
        assertEquals(Arrays.asList("bob"), ProtoUtil.readStringList(body));
        ProtoUtil.skip(body);
        ProtoUtil.skip(body);
        ProtoMessageBuilder props = new ProtoMessageBuilder();
        body.read(props);
        // apnsInuse true is written as the string "1" under key 1, and the content goes under key
        // 4; key 5 is never written.
        assertEquals("1", props.getString(1));
        assertEquals("call", props.getString(4));
        assertFalse(props.has(5));
    }

    @Test
    public void framesAreReadIntoTheirRegisteredResponseClass() {
        // Registration decides which class decode builds for a given service and command.
        ResponseData.register(UidMappingResponse.class);
        ResponseData.register(CallInfoResponse.class);
        ProtoMapReader uids = new ProtoMapReader();
        uids.map.put("alice", 42L);
        ProtoWriter body = new ProtoWriter().put(99L).put(uids);
        // Service 9, command 15 is expected to decode as UidMappingResponse, and its body is read
        // into the mapping.
        Header push = new Header((byte) 9, (byte) 15);
        push.responseCode = 200;
        Header failed = new Header((byte) 9, (byte) 2);
        failed.responseCode = 404;
        failed.serialId = -3;
        // Service 120 has no registered class, so decode falls back to ResponseData itself.
        Header unknown = new Header((byte) 120, (byte) 1);

        // The three frames are written back to back into one buffer, and flip readies it for
        // reading, so readFrame takes them off one at a time.
        ByteBuffer stream = ByteBuffer.allocate(256);
        stream.put(ProtoWriter.frame(push, body.getBuffer())).put(ProtoWriter.frame(failed, null))
                .put(ProtoWriter.frame(unknown, null)).flip();

        ResponseData mapping = ResponseData.decode(ProtoReader.readFrame(stream));
        assertSame(UidMappingResponse.class, mapping.getClass());
        assertEquals(Long.valueOf(42L), ((UidMappingResponse) mapping).uidMap.get("alice"));
        assertTrue(mapping.isSuccess());

        // A failed push keeps its code and serial id and reads no fields.
        ResponseData info = ResponseData.decode(ProtoReader.readFrame(stream));
        assertSame(CallInfoResponse.class, info.getClass());
        // Code 404 marks the response as not successful, so CallInfoResponse's fields stay unread
        // and account stays null.
        assertFalse(info.isSuccess());
        assertEquals(404, info.getResponseCode());
        assertEquals(-3, info.getSerialId());
        assertNull(((CallInfoResponse) info).account);

        assertSame(ResponseData.class, ResponseData.decode(ProtoReader.readFrame(stream)).getClass());
        // All three frames have been consumed, so there is nothing left to read.
        assertNull(ProtoReader.readFrame(stream));
    }
}
