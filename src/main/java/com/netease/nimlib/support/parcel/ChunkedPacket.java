/*
 * Carries one protocol message, a marshalled header plus a body, across a Parcel. Bodies larger
 * than 128 KiB are split into several parcelable chunks and joined again on the receiving side.
 * The sender builds a packet from a request or notification, calls ChunkCodec.split, and writes
 * each chunk. On reading, CREATOR passes each parcel to readFrom, which returns a packet only once
 * its whole body has arrived and holds partial ones in a static map keyed by sequenceId.
 * Continuation chunks must arrive after their first chunk and in order, because their bytes are
 * appended.
 */
package com.netease.nimlib.support.parcel;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.protocol.response.ResponseData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChunkedPacket implements Parcelable
{
    /**
     * Shared by every chunk of one message, so the reader can match continuation chunks to their
     * first chunk.
     */
    public int sequenceId;

    public String label;

    /**
     * Marshalled header bytes, set only on the first chunk; continuation chunks write a 0 size and
     * read back a null payload.
     */
    private ByteBuffer payload;

    /**
     * Full body length, set by split on the first chunk and left 0 on continuation chunks;
     * readFrom uses a non-zero value to recognise a first chunk.
     */
    private int totalLength;

    public ByteBuffer body;

    /**
     * Marshals the header into payload now, and getHeader parses it back later; a null packRequest
     * result gives an empty body.
     */
    public ChunkedPacket(BaseRequest packet)
    {
        sequenceId = SequenceGenerator.next();
        ProtoWriter header = new ProtoWriter();
        packet.getHeader().marshal(header);
        payload = header.getBuffer();
        ProtoWriter bodyWriter;
        if ((bodyWriter = packet.packRequest()) != null)
        {
            body = bodyWriter.getBuffer();
        } else
        {
            body = ByteBuffer.allocate(0);
        }
    }

    /**
     * Works like the request constructor but also keeps the header's tag as label, which only the
     * first chunk carries.
     */
    public ChunkedPacket(ResponseData.Notification data)
    {
        sequenceId = SequenceGenerator.next();
        ProtoWriter header = new ProtoWriter();
        data.header.marshal(header);
        payload = header.getBuffer();

        if (data.body != null)
        {
            body = data.body.toByteBuffer();
        } else
        {
            body = ByteBuffer.allocate(0);
        }
        label = data.header.tag;
    }

    public final int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags)
    {
        ChunkCodec.writeTo(dest, this);
    }

    public static final Creator<ChunkedPacket> CREATOR = new Creator<ChunkedPacket>()
    {
        @Override
        public final ChunkedPacket createFromParcel(Parcel in)
        {
            // Null is returned for every chunk except the one that completes a message.
            ChunkedPacket chunkedPacket = ChunkCodec.readFrom(in);
            if (chunkedPacket != null)
            {
                // After reading, position sits at the end of the received bytes, and flip makes
                // them readable from 0.
                chunkedPacket.body.flip();
            }
            return chunkedPacket;
        }


        @Override
        public final ChunkedPacket[] newArray(int size)
        {
            return new ChunkedPacket[size];
        }
    };


    /**
     * Parses payload anew on each call and returns null when there is no payload.
     */
    public final Header getHeader()
    {
        if (payload != null)
        {
            Header header = new Header();
            header.unmarshal(new ProtoReader(payload));
            return header;
        }
        else
        {
            return null;
        }
    }

    /**
     * A process-wide atomic counter, so ids stay unique across threads until the int wraps; the
     * first id is 1.
     */
    private static final class SequenceGenerator
    {
        private static AtomicInteger counter = new AtomicInteger(0);

        public static int next()
        {
            return counter.incrementAndGet();
        }
    }

    /**
     * Used for chunks built by split and readFrom, which set their fields directly.
     */
    private ChunkedPacket()
    {

    }

    public static final class ChunkCodec
    {
        /**
         * Holds partly received messages by sequenceId and is shared by every readFrom call in the
         * process; an entry is removed only when its message completes.
         */
        private static SparseArray<ChunkedPacket> pending = new SparseArray<ChunkedPacket>();

        public static List<ChunkedPacket> split(ChunkedPacket packet)
        {
            packet.totalLength = packet.body.remaining();
            // Ceiling division by 128 KiB: a 300000-byte body gives 299999/131072+1 = 3 chunks,
            // and an empty body gives 0+1 = 1 because -1/131072 truncates to 0.
            int chunkNum = (packet.totalLength - 1) / (1024 * 128) + 1;
            List<ChunkedPacket> chunks = new ArrayList<ChunkedPacket>(chunkNum);

            // The packet itself is the first chunk and keeps header, label and totalLength; each
            // other chunk gets only the sequenceId and its own view of the shared body.
            chunks.add(packet);
            for (int i = 1; i < chunkNum; i++)
            {
                ChunkedPacket chunk = new ChunkedPacket();
                chunk.sequenceId = packet.sequenceId;
                chunk.body = packet.body.duplicate();
                // Chunk i starts i*128 KiB past the original position, and writeTo writes at most
                // 128 KiB of it, so chunks do not overlap.
                chunk.body.position(packet.body.position() + i * (1024 * 128));
                chunks.add(chunk);
            }

            return chunks;
        }

        static ChunkedPacket readFrom(Parcel in)
        {
            ChunkedPacket chunkedPacket = new ChunkedPacket();
            chunkedPacket.sequenceId = in.readInt();
            chunkedPacket.label = in.readString();
            // Fields are read in exactly the order writeTo writes them.
            int payloadSize = in.readInt();
            if (payloadSize > 0)
            {
                chunkedPacket.payload = ByteBuffer.wrap(in.createByteArray());
            }
            chunkedPacket.totalLength = in.readInt();
            int bodySize = in.readInt();
            if (bodySize > 0)
            {
                byte[] bytes = in.createByteArray();
                if (chunkedPacket.totalLength > 0)
                {
                    // The whole body came in one chunk, so the position is moved to the end and
                    // isComplete sees it as done.
                    if (chunkedPacket.totalLength == bodySize)
                    {
                        chunkedPacket.body = ByteBuffer.wrap(bytes);
                        chunkedPacket.body.position(bodySize);
                    } else
                    {
                        // This is the first chunk of a larger body, so a full-size buffer receives
                        // it, leaving position at bodySize for later appends.
                        chunkedPacket.body = ByteBuffer.allocate(chunkedPacket.totalLength);
                        chunkedPacket.body.put(bytes);
                    }
                } else
                {
                    // A continuation chunk becomes a read view over its own bytes, which are
                    // appended to the pending buffer below.
                    chunkedPacket.body = ByteBuffer.wrap(bytes, 0, bodySize);
                }
            } else
            {
                // An empty body has capacity 0, which isComplete treats as complete.
                chunkedPacket.body = ByteBuffer.allocate(0);
            }

            if (isComplete(chunkedPacket))
            {
                return chunkedPacket;
            } else
            {
                if (chunkedPacket.totalLength > 0)
                {
                    pending.put(chunkedPacket.sequenceId, chunkedPacket);
                } else
                {
                    ChunkedPacket pendingChunk = pending.get(chunkedPacket.sequenceId);
                    if (pendingChunk != null)
                    {
                        // Appends at the pending buffer's position; a continuation chunk with no
                        // pending first chunk is dropped and null is returned.
                        pendingChunk.body.put(chunkedPacket.body);
                        if (isComplete(pendingChunk))
                        {
                            pending.remove(pendingChunk.sequenceId);
                            return pendingChunk;
                        }
                    }
                }
            }
            return null;
        }

        static void writeTo(Parcel dest, ChunkedPacket chunk)
        {
            dest.writeInt(chunk.sequenceId);
            dest.writeString(chunk.label);
            if (chunk.payload != null && chunk.payload.remaining() > 0)
            {
                dest.writeInt(chunk.payload.limit());
                dest.writeByteArray(chunk.payload.array(), 0, chunk.payload.limit());
            } else
            {
                dest.writeInt(0);
            }
            dest.writeInt(chunk.totalLength);
            if (chunk.body.remaining() > 0)
            {
                // For example, a 300000-byte body writes 131072 bytes in the first chunk, and the
                // third chunk starts at 262144 with 37856 bytes left.
                int length = Math.min(chunk.body.remaining(), 1024 * 128);
                dest.writeInt(length);
                // Before Honeycomb the slice is copied into a new array first; otherwise the array
                // is written straight from its position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    dest.writeByteArray(chunk.body.array(), chunk.body.position(), length);
                } else
                {
                    byte[] bytes = new byte[length];
                    System.arraycopy(chunk.body.array(), chunk.body.position(), bytes, 0, length);
                    dest.writeByteArray(bytes);
                }
            } else
            {
                dest.writeInt(0);
            }
        }

        /**
         * A message is done when its body is empty, or when a first chunk's buffer has been filled
         * up to totalLength.
         */
        private static boolean isComplete(ChunkedPacket chunkedPacket)
        {
            return chunkedPacket.body.capacity() == 0
                || chunkedPacket.totalLength > 0 && chunkedPacket.body.position() == chunkedPacket.totalLength;
        }
    }
}
