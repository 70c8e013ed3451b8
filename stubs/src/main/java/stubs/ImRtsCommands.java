package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.rts.net.protocol.response.model.TunInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The IM stand-in's real-time session commands (service 10; bodies as documented on the SDK's
 * rts request and response classes). It keeps the open channels and forwards between the caller and
 * the callee:
 * <ul>
 * <li>1 start: makes a channel with a tunnel uid for each side and the servers of each tunnel asked
 * for (this machine), pushes 2 (incoming) to the callee's clients, and answers with the channel and,
 * when the callee has no client logged in, the callee as the account to keep calling;</li>
 * <li>10 keep calling: pushes 2 to the callees that have come online since, answers with those still
 * offline;</li>
 * <li>3 answer: pushes 4 to the caller and 5 (with the answering client's type) to the callee's other
 * clients; a reject ends the channel;</li>
 * <li>6 hang up: pushes 7 to the peer and ends the channel; 8 control: pushes 9 to the peer.</li>
 * </ul>
 * A channel the stand-in does not hold is answered with 404.
 */
final class ImRtsCommands {
    private static final int SERVICE = 10;
    private static final AtomicLong ids = new AtomicLong(1000);
    private static final Map<Long, Channel> channels = new HashMap<>();

    private static final class Channel {
        long id;
        String sessionId;
        String caller;
        String callee;
        final Map<String, Long> uids = new HashMap<>();
        final List<Integer> tunTypes = new ArrayList<>();
        final Set<String> called = new HashSet<>();
        TunInfo tunInfo;

        String peer(String account) {
            return account.equals(caller) ? callee : caller;
        }
    }

    static void install() {
        ImServer.register(SERVICE, 1, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                Channel channel = new Channel();
                channel.id = ids.incrementAndGet();
                channel.caller = from.account;
                channel.callee = body.readString("utf-8");
                channel.sessionId = body.readString("utf-8");
                int count = body.readInt();
                for (int i = 0; i < count; i++) {
                    channel.tunTypes.add(body.readInt());
                }
                channel.uids.put(channel.caller, ids.incrementAndGet());
                channel.uids.put(channel.callee, ids.incrementAndGet());
                channel.tunInfo = new TunInfo();
                channel.tunInfo.address = from.socket.getLocalAddress().getHostAddress() + ":" + from.socket.getLocalPort();
                channel.tunInfo.turn.add(Collections.singletonList(channel.tunInfo.address));
                synchronized (channels) {
                    channels.put(channel.id, channel);
                }
                List<String> keepCalling = new ArrayList<>();
                if (!call(channel)) {
                    keepCalling.add(channel.callee);
                }
                from.reply(header, 200, channelBody(new ProtoWriter(), channel, channel.caller, keepCalling));
            }
        });
        ImServer.register(SERVICE, 10, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                Channel channel = channel(body.readLong());
                List<String> accounts = ProtoUtil.readStringList(body);
                if (channel == null) {
                    from.reply(header, 404, null);
                    return;
                }
                List<String> offline = new ArrayList<>();
                for (String account : accounts) {
                    if (account.equals(channel.callee) && !call(channel)) {
                        offline.add(account);
                    }
                }
                ProtoWriter reply = new ProtoWriter();
                ProtoUtil.writeList(reply, offline);
                from.reply(header, 200, reply);
            }
        });
        ImServer.register(SERVICE, 3, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                Channel channel = channel(body.readLong());
                boolean accept = body.readBool();
                if (channel == null) {
                    from.reply(header, 404, null);
                    return;
                }
                if (!accept) {
                    end(channel);
                }
                from.reply(header, 200, null);
                ImServer.deliver(channel.caller, new Header((byte) SERVICE, (byte) 4),
                        new ProtoWriter().put(channel.id).put(from.account).put(accept));
                ImServer.deliverToOthers(from, new Header((byte) SERVICE, (byte) 5),
                        new ProtoWriter().put(channel.id).put(from.info.getInteger(3)).put(accept));
            }
        });
        ImServer.register(SERVICE, 6, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                Channel channel = channel(body.readLong());
                if (channel == null) {
                    from.reply(header, 404, null);
                    return;
                }
                end(channel);
                from.reply(header, 200, null);
                ImServer.deliver(channel.peer(from.account), new Header((byte) SERVICE, (byte) 7),
                        new ProtoWriter().put(channel.id).put(from.account));
            }
        });
        ImServer.register(SERVICE, 8, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                Channel channel = channel(body.readLong());
                String commandInfo = body.readString("utf-8");
                if (channel == null) {
                    from.reply(header, 404, null);
                    return;
                }
                from.reply(header, 200, null);
                ImServer.deliver(channel.peer(from.account), new Header((byte) SERVICE, (byte) 9),
                        new ProtoWriter().put(channel.id).put(from.account).put(commandInfo));
            }
        });
    }

    private static Channel channel(long id) {
        synchronized (channels) {
            return channels.get(id);
        }
    }

    private static void end(Channel channel) {
        synchronized (channels) {
            channels.remove(channel.id);
        }
    }

    /**
     * Pushes the incoming session to the callee once; false while the callee has no client.
     */
    private static synchronized boolean call(Channel channel) {
        if (channel.called.contains(channel.callee)) {
            return true;
        }
        ProtoWriter push = new ProtoWriter().put(channel.sessionId).put(channel.caller);
        if (!ImServer.deliver(channel.callee, new Header((byte) SERVICE, (byte) 2),
                channelBody(push, channel, channel.callee, Collections.<String>emptyList()))) {
            return false;
        }
        channel.called.add(channel.callee);
        return true;
    }

    /**
     * The channel as the given account sees it (its own uid).
     */
    private static ProtoWriter channelBody(ProtoWriter writer, Channel channel, String account, List<String> keepCalling) {
        writer.put(channel.id).put(channel.uids.get(account).longValue());
        ProtoMapReader uids = new ProtoMapReader();
        uids.map = channel.uids;
        writer.put(uids);
        ProtoUtil.writeList(writer, keepCalling);
        writer.put(channel.tunTypes.size());
        for (Integer type : channel.tunTypes) {
            writer.put(type.intValue()).put(channel.tunInfo);
        }
        return writer.put("{}");
    }
}
