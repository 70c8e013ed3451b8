package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMapReader;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The IM stand-in's audio/video call commands (service 9; the layouts are on the SDK's request
 * classes in avchat/call/request and its response classes in avchat/call/response). It keeps the
 * calls and the rooms and forwards between the parties:
 * <ul>
 * <li>1 invite: 11001 when no callee is online (the call ends unanswered at once); else a chat id,
 * media uids for all, the media configuration (turn and proxy addresses: this server's loopback
 * address, as the channel-info stand-in gives) and the callees still called; each callee gets push
 * 2, or the caller gets control push 9 BUSY for a callee already in a call;</li>
 * <li>3 keep calling: push 2 again to the callees that haven't answered; the reply lists them;</li>
 * <li>4 answer: ack, push 5 to the caller, push 12 to the callee's other clients;</li>
 * <li>6 hang up: ack, push 7 to the other parties; 8 control: ack, push 9 to the other parties
 * (BUSY also ends the call for its sender);</li>
 * <li>13 create room (417 when it exists), 14 join room (404 when missing; media uid kept per
 * account), 16 uid query: ack and push 15 with the accounts of the uids in the room;</li>
 * <li>a call that ends unanswered by an offline callee leaves that callee a record, pushed with
 * its id at each login of the callee (18, sent at every login, with no records too) until 11 acks
 * it; 11 gets no reply;</li>
 * <li>17: when a call that a callee's client answered or rejected ends, the callee's other clients
 * get its record.</li>
 * </ul>
 * A record is the JSON that the SDK's CallRecord reads.
 */
final class ImCallCommands {
    private static final byte SERVICE = 9;
    private static final byte BUSY = 9;

    /** A 1:1 call: its parties, their media uids and who is still called. */
    private static final class Call {
        long chatId;
        byte type;
        long timetag;
        String caller;
        final Map<String, Long> uids = new LinkedHashMap<>();
        final List<String> pending = new ArrayList<>();
        final List<String> parties = new ArrayList<>();
        ProtoMessageBuilder options;
        /** The callee's client that answered, and the record state its answer gave. */
        ImServer.Client answerer;
        String state = "Missed";
    }

    private static final class Room {
        long channelId;
        long chatId;
        final Map<String, Long> uids = new LinkedHashMap<>();
    }

    private static final Map<Long, Call> calls = new HashMap<>();
    private static final Map<String, Room> rooms = new HashMap<>();
    private static final AtomicLong ids = new AtomicLong(100000);
    /** The records of calls that accounts missed while offline: account, record id, record. */
    private static final Map<String, Map<Long, String>> missed = new HashMap<>();

    private ImCallCommands() {
    }

    static synchronized void install() {
        calls.clear();
        rooms.clear();
        missed.clear();
        ImServer.register(SERVICE, 1, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                invite(from, header, body);
            }
        });
        ImServer.register(SERVICE, 3, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                keepCalling(from, header, body);
            }
        });
        ImServer.register(SERVICE, 4, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                answer(from, header, body);
            }
        });
        ImServer.register(SERVICE, 6, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                long chatId = body.readLong();
                from.reply(header, 200, null);
                forward(from.account, chatId, 7, new ProtoWriter().put(chatId).put(from.account).put(System.currentTimeMillis()));
                end(chatId, from.account);
            }
        });
        ImServer.register(SERVICE, 8, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                long chatId = body.readLong();
                byte command = body.readByte();
                from.reply(header, 200, null);
                forward(from.account, chatId, 9, new ProtoWriter().put(chatId).put(from.account).put(command));
                if (command == BUSY) {
                    end(chatId, from.account);
                }
            }
        });
        ImServer.register(SERVICE, 11, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                // the client has the records it acknowledges: dropped here, nothing to answer
                acked(from.account, ProtoUtil.readLongList(body));
            }
        });
        ImServer.register(SERVICE, 13, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                createRoom(from, header, body);
            }
        });
        ImServer.register(SERVICE, 14, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                joinRoom(from, header, body);
            }
        });
        ImServer.register(SERVICE, 16, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                queryUids(from, header, body);
            }
        });
    }

    private static synchronized void invite(ImServer.Client from, Header header, ProtoReader body) {
        byte type = body.readByte();
        List<String> callees = ProtoUtil.readStringList(body);
        body.readString("utf-8");
        body.readString("utf-8");
        ProtoMessageBuilder options = new ProtoMessageBuilder();
        if (body.toByteBuffer().hasRemaining()) {
            body.read(options);
        }
        boolean online = false;
        for (String callee : callees) {
            online |= isOnline(callee);
        }
        Call call = new Call();
        call.chatId = ids.incrementAndGet();
        call.type = type;
        call.timetag = System.currentTimeMillis();
        call.caller = from.account;
        call.options = options;
        call.parties.add(from.account);
        call.uids.put(from.account, ids.incrementAndGet());
        List<String> busy = new ArrayList<>();
        for (String callee : callees) {
            call.uids.put(callee, ids.incrementAndGet());
            if (inCall(callee)) {
                busy.add(callee);
            } else {
                call.parties.add(callee);
                call.pending.add(callee);
            }
        }
        if (!online) {
            keepMissed(call);
            from.reply(header, 11001, null);
            return;
        }
        if (!call.pending.isEmpty()) {
            calls.put(call.chatId, call);
        }
        ProtoMapReader map = new ProtoMapReader();
        map.map.putAll(call.uids);
        ProtoWriter reply = new ProtoWriter().put(call.chatId).put(call.timetag).put(call.uids.get(from.account))
                .put(channelConfig(from)).put("").put(map).put(serverInfo());
        ProtoUtil.writeList(reply, new ArrayList<>(call.pending));
        from.reply(header, 200, reply);
        for (String callee : call.pending) {
            ImServer.deliver(callee, push(2), incoming(call, callee, from));
        }
        for (String callee : busy) {
            // the caller hears a callee in another call as that callee's BUSY command
            ImServer.deliver(from.account, push(9), new ProtoWriter().put(call.chatId).put(callee).put(BUSY));
        }
    }

    private static synchronized void keepCalling(ImServer.Client from, Header header, ProtoReader body) {
        body.readByte();
        ProtoUtil.readStringList(body);
        Call call = calls.get(body.readLong());
        List<String> pending = call != null ? new ArrayList<>(call.pending) : new ArrayList<String>();
        ProtoWriter reply = new ProtoWriter();
        ProtoUtil.writeList(reply, pending);
        from.reply(header, 200, reply);
        for (String callee : pending) {
            ImServer.deliver(callee, push(2), incoming(call, callee, from));
        }
    }

    private static synchronized void answer(ImServer.Client from, Header header, ProtoReader body) {
        body.readString("utf-8");
        long chatId = body.readLong();
        byte type = body.readByte();
        boolean accept = body.readBool();
        Call call = calls.get(chatId);
        if (call == null || !call.pending.remove(from.account)) {
            from.reply(header, 404, null);
            return;
        }
        from.reply(header, 200, null);
        call.answerer = from;
        call.state = accept ? "Success" : "Rejected";
        ImServer.deliver(call.caller, push(5), new ProtoWriter().put(chatId).put(from.account).put(type).put(accept));
        ImServer.deliverToOthers(from, push(12), new ProtoWriter().put(chatId).put(type)
                .put(System.currentTimeMillis()).put(from.info.getInteger(3)).put(accept));
        if (!accept) {
            end(chatId, from.account);
        }
    }

    private static synchronized void createRoom(ImServer.Client from, Header header, ProtoReader body) {
        String name = body.readString("utf-8");
        body.readString("utf-8");
        if (rooms.containsKey(name)) {
            from.reply(header, 417, null);
            return;
        }
        Room room = new Room();
        room.channelId = ids.incrementAndGet();
        room.chatId = ids.incrementAndGet();
        rooms.put(name, room);
        from.reply(header, 200, new ProtoWriter().put(room.channelId));
    }

    private static synchronized void joinRoom(ImServer.Client from, Header header, ProtoReader body) {
        Room room = rooms.get(body.readString("utf-8"));
        if (room == null) {
            from.reply(header, 404, null);
            return;
        }
        if (!room.uids.containsKey(from.account)) {
            room.uids.put(from.account, ids.incrementAndGet());
        }
        ProtoMapReader map = new ProtoMapReader();
        map.map.putAll(room.uids);
        from.reply(header, 200, new ProtoWriter().put(room.chatId).put(System.currentTimeMillis()).put(map)
                .put(channelConfig(from)).put(serverInfo()));
    }

    private static synchronized void queryUids(ImServer.Client from, Header header, ProtoReader body) {
        Room room = rooms.get(body.readString("utf-8"));
        List<Long> uids = ProtoUtil.readLongList(body);
        from.reply(header, 200, null);
        ProtoMapReader map = new ProtoMapReader();
        if (room != null) {
            for (Map.Entry<String, Long> entry : room.uids.entrySet()) {
                if (uids.contains(entry.getValue())) {
                    map.map.put(entry.getKey(), entry.getValue());
                }
            }
        }
        from.send(push(15), new ProtoWriter().put(System.currentTimeMillis()).put(map));
    }

    /** Push 2 to a callee: the layout CallInfoResponse reads. */
    private static ProtoWriter incoming(Call call, String callee, ImServer.Client caller) {
        ProtoMapReader map = new ProtoMapReader();
        map.map.putAll(call.uids);
        return new ProtoWriter().put(call.chatId).put(call.type).put(call.timetag).put(call.caller)
                .put(System.currentTimeMillis()).put(call.uids.get(callee)).put(channelConfig(caller))
                .put(serverInfo()).put(map).put("").put("").put(call.options).put("").put(false);
    }

    /** Sends the push to every party of the call but the sender. */
    private static synchronized void forward(String sender, long chatId, int commandId, ProtoWriter body) {
        Call call = calls.get(chatId);
        if (call == null) {
            return;
        }
        for (String party : call.parties) {
            if (!party.equals(sender)) {
                ImServer.deliver(party, push(commandId), body);
            }
        }
    }

    /** The account leaves the call; the call ends when it has one party left. */
    private static synchronized void end(long chatId, String account) {
        Call call = calls.get(chatId);
        if (call == null) {
            return;
        }
        call.parties.remove(account);
        call.pending.remove(account);
        if (call.parties.size() < 2) {
            calls.remove(chatId);
            keepMissed(call);
            if (call.answerer != null) {
                ImServer.deliverToOthers(call.answerer, push(17), new ProtoWriter().put(new ProtoMessageBuilder().put(10, record(call))));
            }
        }
    }

    /** Keeps the record of the ended call for each callee that is still called and offline. */
    private static void keepMissed(Call call) {
        for (String callee : call.pending) {
            if (!isOnline(callee)) {
                Map<Long, String> records = missed.get(callee);
                if (records == null) {
                    records = new LinkedHashMap<>();
                    missed.put(callee, records);
                }
                records.put(ids.incrementAndGet(), record(call));
            }
        }
    }

    /** Push 18 to a client that has logged in: the records its account missed, field 10 the record, 12 its id. */
    static synchronized void login(ImServer.Client client) {
        Map<Long, String> records = missed.get(client.account);
        ProtoWriter body = new ProtoWriter().put(records == null ? 0 : records.size());
        if (records != null) {
            for (Map.Entry<Long, String> record : records.entrySet()) {
                body.put(new ProtoMessageBuilder().put(10, record.getValue()).put(12, record.getKey()));
            }
        }
        client.send(push(18), body);
    }

    private static synchronized void acked(String account, List<Long> recordIds) {
        Map<Long, String> records = missed.get(account);
        if (records != null) {
            records.keySet().removeAll(recordIds);
        }
    }

    /** The record of the call as it ends: {"id":101, type, chatId, state, duration (s, from the start), time, members}. */
    private static String record(Call call) {
        long duration = call.state.equals("Success") ? (System.currentTimeMillis() - call.timetag) / 1000 : 0;
        return "{\"id\":101,\"type\":" + call.type + ",\"chatId\":" + call.chatId + ",\"state\":\"" + call.state
                + "\",\"duration\":" + duration + ",\"time\":" + call.timetag
                + ",\"members\":[\"" + String.join("\",\"", call.uids.keySet()) + "\"]}";
    }

    private static boolean inCall(String account) {
        for (Call call : calls.values()) {
            if (call.parties.contains(account)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOnline(String account) {
        for (ImServer.Client client : ImServer.clients) {
            if (account.equals(client.account)) {
                return true;
            }
        }
        return false;
    }

    private static Header push(int commandId) {
        return new Header(SERVICE, (byte) commandId);
    }

    /** The media servers: this server's own loopback address (the media engine's stand-in carries the media). */
    private static String channelConfig(ImServer.Client client) {
        String address = "\"" + client.socket.getLocalAddress().getHostAddress() + ":" + client.socket.getLocalPort() + "\"";
        return "{\"turnaddrs\":[[" + address + "]],\"proxyaddrs\":[" + address + "]}";
    }

    private static String serverInfo() {
        return "{\"net\":{\"p2p\":false,\"record\":true}}";
    }
}
