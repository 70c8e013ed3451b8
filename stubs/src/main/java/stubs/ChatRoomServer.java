package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoUtil;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the chat-room server, which can't be had. It speaks the SDK's frame format (see
 * ProtoWriter) over TCP on 127.0.0.1, one thread a connection, with the bodies that the SDK's
 * RoomRequest lists (service 13). It keeps rooms, each with its info, members and their roles
 * (the creator, roles given with {@link #setRole}, guests otherwise), its message history and its
 * sub-rooms. A connection enters one room (command 2) as one account; then it may send messages
 * (kept, acked and pushed to the room's other members), page the online members, read members by
 * account, change its own member, read or change the room's info (changes only for the creator
 * and admins, else 403), read the history, enter and use sub-rooms, exit (4) or log out (12).
 * Other commands before an enter get 403, an unknown room 404. {@link #kick} puts a member out
 * with a push (command 3); {@link #disconnect} cuts a member's link, {@link #deleteRoom} those of
 * a room it takes away. Replies echo the request's ids
 * and serial id; pushes use serial id 0.
 */
public final class ChatRoomServer {
    static final int CREATOR = 1;
    static final int ADMIN = 2;
    static final int GUEST = -2;

    private static final Map<String, Room> rooms = new HashMap<>();
    private static ServerSocket server;

    /** Starts the server on 127.0.0.1 (any free port for 0) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = FrameConnection.listen(port, "ChatRoomServer", new FrameConnection.Factory() {
                @Override
                public FrameConnection open(Socket socket) {
                    return new Connection(socket);
                }
            });
        }
        return server.getLocalPort();
    }

    /** Closes the server and its members' connections, and forgets the rooms. */
    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
            }
            server = null;
        }
        for (Room room : rooms.values()) {
            for (Connection connection : room.connections()) {
                connection.close();
            }
        }
        rooms.clear();
    }

    /** "127.0.0.1:port" of the running server, or null: what the IM stand-in hands out as a room's address. */
    public static synchronized String address() {
        return server == null ? null : "127.0.0.1:" + server.getLocalPort();
    }

    static synchronized Room room(String roomId) {
        return roomId == null ? null : rooms.get(roomId);
    }

    /** Opens a room; its creator is a member with the role CREATOR. */
    public static synchronized void createRoom(String roomId, String name, String creator) {
        Room room = new Room(roomId, name, creator);
        room.member(creator).type = CREATOR;
        rooms.put(roomId, room);
    }

    /** Takes the room away; its members' links are cut. */
    public static void deleteRoom(String roomId) {
        Room room;
        synchronized (ChatRoomServer.class) {
            room = rooms.remove(roomId);
        }
        for (Connection connection : room.connections()) {
            connection.close();
        }
    }

    /** Gives the account a role in the room (a MemberType value: 2 admin, 0 normal...). */
    public static void setRole(String roomId, String account, int type) {
        Room room = room(roomId);
        synchronized (room) {
            room.member(account).type = type;
        }
    }

    /** Puts the account out of the room: a kick push (reason, extension), then its link is closed; false when it isn't in. */
    public static boolean kick(String roomId, String account, int reason, String extension) {
        Room room = room(roomId);
        Connection connection;
        synchronized (room) {
            Member member = room.members.get(account);
            connection = member == null ? null : member.connection;
            if (connection == null) {
                return false;
            }
            room.leave(member);
        }
        connection.send(new Header((byte) 13, (byte) 3), new ProtoWriter().put(reason).put(extension));
        connection.close();
        return true;
    }

    /** Cuts the account's link to the room, as a broken network would; false when it has none. */
    public static boolean disconnect(String roomId, String account) {
        Room room = room(roomId);
        Connection connection;
        synchronized (room) {
            Member member = room.members.get(account);
            connection = member == null ? null : member.connection;
        }
        if (connection == null) {
            return false;
        }
        connection.close();
        return true;
    }

    static final class Member {
        final String account;
        int type = GUEST;
        String nick;
        String avatar;
        String extension;
        long enterTime;
        Connection connection;

        Member(String account) {
            this.account = account;
        }

        ProtoMessageBuilder toProperties(String roomId) {
            return new ProtoMessageBuilder().put(1, roomId).put(2, account).put(3, type).put(5, nick)
                    .put(6, avatar).put(7, extension).put(8, connection != null ? 1 : 0).put(10, enterTime)
                    .put(14, 1);
        }
    }

    static final class Room {
        final String id;
        final String creator;
        final ProtoMessageBuilder info = new ProtoMessageBuilder();
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<ProtoMessageBuilder> history = new ArrayList<>();
        /** Sub-room id to its members' accounts and their tokens. */
        final Map<String, Map<String, String>> subRooms = new HashMap<>();
        long lastServerId;
        int sessions;

        Room(String id, String name, String creator) {
            this.id = id;
            this.creator = creator;
            info.put(3, name);
        }

        Member member(String account) {
            Member member = members.get(account);
            if (member == null) {
                member = new Member(account);
                members.put(account, member);
            }
            return member;
        }

        /** The online members' connections, to close outside the room's lock (closing leaves the room). */
        synchronized List<Connection> connections() {
            List<Connection> connections = new ArrayList<>();
            for (Member member : members.values()) {
                if (member.connection != null) {
                    connections.add(member.connection);
                }
            }
            return connections;
        }

        /** The member goes offline; a guest is forgotten, with its sub-rooms. */
        void leave(Member member) {
            member.connection = null;
            for (Map<String, String> subRoom : subRooms.values()) {
                subRoom.remove(member.account);
            }
            if (member.type == GUEST) {
                members.remove(member.account);
            }
        }

        ProtoMessageBuilder infoProperties() {
            int online = 0;
            for (Member member : members.values()) {
                online += member.connection != null ? 1 : 0;
            }
            return new ProtoMessageBuilder().put(1, id).put(3, info.getString(3)).put(4, info.getString(4))
                    .put(5, info.getString(5)).put(100, creator).put(9, 1).put(12, info.getString(12))
                    .put(101, online).put(102, 0);
        }
    }

    /** One connection: after its enter, one account in one room. */
    static final class Connection extends FrameConnection {
        private Room room;
        private Member member;

        Connection(Socket socket) {
            super(socket);
        }

        @Override
        void handle(Header header, ProtoReader body) {
            if (header.serviceId == 1 && header.commandId == 1) {
                reply(header, 200, null);
            } else if (header.serviceId != 13) {
                reply(header, 404, null);
            } else if (header.commandId == 2) {
                enter(header, body);
            } else if (member == null) {
                reply(header, 403, null);
            } else {
                synchronized (room) {
                    command(header, body);
                }
            }
        }

        private void enter(Header header, ProtoReader body) {
            ProtoMessageBuilder properties = new ProtoMessageBuilder();
            body.read(properties);
            Room entered = room(properties.getString(1));
            String account = properties.getString(2);
            if (entered == null || account == null) {
                reply(header, 404, null);
                return;
            }
            ProtoWriter answer;
            synchronized (entered) {
                Member in = entered.member(account);
                if (in.connection != null && in.connection != this) {
                    in.connection.close();
                }
                in.connection = this;
                in.enterTime = System.currentTimeMillis();
                if (properties.has(5)) {
                    in.nick = properties.getString(5);
                }
                if (properties.has(6)) {
                    in.avatar = properties.getString(6);
                }
                room = entered;
                member = in;
                answer = new ProtoWriter().put(entered.infoProperties()).put(in.toProperties(entered.id));
            }
            reply(header, 200, answer);
        }

        /** A command of an entered member, with its room locked. */
        private void command(Header header, ProtoReader body) {
            switch (header.commandId) {
                case 4:
                case 12:
                    room.leave(member);
                    member = null;
                    reply(header, 200, null);
                    break;
                case 5:
                    sendMessage(header, body);
                    break;
                case 8:
                    long time = body.readLong();
                    int limit = body.readInt();
                    List<Member> online = new ArrayList<>();
                    for (Member each : room.members.values()) {
                        if (each.connection != null && (time == 0 || each.enterTime < time)) {
                            online.add(each);
                        }
                    }
                    Collections.sort(online, new Comparator<Member>() {
                        @Override
                        public int compare(Member a, Member b) {
                            return Long.compare(b.enterTime, a.enterTime);
                        }
                    });
                    List<ProtoMessageBuilder> page = new ArrayList<>();
                    for (Member each : online.subList(0, Math.min(limit, online.size()))) {
                        page.add(each.toProperties(room.id));
                    }
                    reply(header, 200, list(page));
                    break;
                case 9:
                    long start = body.readLong();
                    int count = body.readInt();
                    List<ProtoMessageBuilder> messages = new ArrayList<>();
                    for (int i = room.history.size() - 1; i >= 0 && messages.size() < count; i--) {
                        if (start == 0 || room.history.get(i).getLong(5) < start) {
                            messages.add(room.history.get(i));
                        }
                    }
                    reply(header, 200, list(messages));
                    break;
                case 11:
                    ProtoMessageBuilder change = new ProtoMessageBuilder();
                    body.read(change);
                    member.nick = change.has(5) ? change.getString(5) : member.nick;
                    member.avatar = change.has(6) ? change.getString(6) : member.avatar;
                    member.extension = change.has(7) ? change.getString(7) : member.extension;
                    reply(header, 200, new ProtoWriter().put(member.toProperties(room.id)));
                    break;
                case 13:
                    ProtoMessageBuilder update = new ProtoMessageBuilder();
                    body.read(update);
                    boolean changes = update.has(3) || update.has(4) || update.has(5) || update.has(12);
                    if (changes && member.type != CREATOR && member.type != ADMIN) {
                        reply(header, 403, null);
                        break;
                    }
                    for (int tag : new int[]{3, 4, 5, 12}) {
                        room.info.put(tag, update.getString(tag));
                    }
                    reply(header, 200, new ProtoWriter().put(room.infoProperties()));
                    break;
                case 16:
                    List<ProtoMessageBuilder> found = new ArrayList<>();
                    for (String account : ProtoUtil.readStringList(body)) {
                        Member each = room.members.get(account);
                        if (each != null) {
                            found.add(each.toProperties(room.id));
                        }
                    }
                    reply(header, 200, list(found));
                    break;
                default:
                    subRoom(header, body.readString("utf-8"));
            }
        }

        private void sendMessage(Header header, ProtoReader body) {
            ProtoMessageBuilder sent = new ProtoMessageBuilder();
            body.read(sent);
            long now = System.currentTimeMillis();
            ProtoMessageBuilder kept = new ProtoMessageBuilder().put(1, room.id).put(2, sent.getString(2))
                    .put(3, sent.getInteger(3)).put(4, sent.getString(4)).put(5, now).put(20, ++room.lastServerId)
                    .put(21, member.account).put(22, member.nick);
            room.history.add(kept);
            for (Member each : room.members.values()) {
                if (each != member && each.connection != null) {
                    each.connection.send(new Header((byte) 13, (byte) 6), new ProtoWriter().put(kept));
                }
            }
            reply(header, 200, new ProtoWriter().put(new ProtoMessageBuilder().put(20, kept.getLong(20))
                    .put(21, member.account).put(22, member.nick).put(5, now)));
        }

        /** Sub-rooms: 20 enter, 21 auth (id and token), 22 session (a new id), 24 exit; 403 for one not entered. */
        private void subRoom(Header header, String subRoomId) {
            Map<String, String> subRoom = room.subRooms.get(subRoomId);
            if (header.commandId == 20) {
                if (subRoom == null) {
                    subRoom = new HashMap<>();
                    room.subRooms.put(subRoomId, subRoom);
                }
                subRoom.put(member.account, UUID.randomUUID().toString());
                reply(header, 200, null);
            } else if (subRoom == null || !subRoom.containsKey(member.account)) {
                reply(header, 403, null);
            } else if (header.commandId == 21) {
                reply(header, 200, new ProtoWriter().put(subRoomId).put(subRoom.get(member.account)));
            } else if (header.commandId == 22) {
                reply(header, 200, new ProtoWriter().put(subRoomId + "#" + ++room.sessions));
            } else if (header.commandId == 24) {
                subRoom.remove(member.account);
                reply(header, 200, null);
            } else {
                reply(header, 404, null);
            }
        }

        private static ProtoWriter list(List<ProtoMessageBuilder> items) {
            ProtoWriter writer = new ProtoWriter().put(items.size());
            for (ProtoMessageBuilder item : items) {
                writer.put(item);
            }
            return writer;
        }

        /** Closes the socket; a member still on it goes offline. */
        @Override
        void close() {
            super.close();
            Room in = room;
            if (in != null) {
                synchronized (in) {
                    if (member != null && member.connection == this) {
                        in.leave(member);
                    }
                }
            }
        }
    }
}
