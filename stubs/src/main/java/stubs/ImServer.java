package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM server, which can't be had. It speaks the SDK's own frame format (see
 * ProtoWriter) over TCP on 127.0.0.1, one thread a connection (FrameConnection), and keeps the logged-in clients:
 * <ul>
 * <li>login (service 1, command 2, a property map: 19 account, 1000 token, 3 client type, 4 os,
 * 13 device id, 27 model): code 200 for an account and token it was started with, else 302;</li>
 * <li>heartbeat (1, 1): answered with code 200;</li>
 * <li>other clients (1, 3, sent): {@code byte op, u32 count, propmap...} with 3 client type, 4 os,
 * 13 device id, 102 device, 103 ip, 109 login time; op 1 is the whole list after a login, 2 a client
 * of the same account that logged in, 3 one that left; then the call records the account missed
 * (ImCallCommands);</li>
 * <li>any other command goes to the handler registered for it ({@link #register}), which may
 * forward packets to another logged-in account with {@link #deliver}. A command with no handler
 * gets no reply.</li>
 * </ul>
 * Replies echo the request's ids and serial id; pushes use serial id 0.
 */
public final class ImServer {

    /** Handles one command from a client. */
    public interface Command {
        void handle(Client from, Header header, ProtoReader body) throws IOException;
    }

    private static final Map<Integer, Command> commands = new HashMap<>();
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    private static Map<String, String> tokens;
    private static ServerSocket server;

    /** Starts the server on 127.0.0.1 (any free port for 0), accepting the given account→token logins, and returns its port. */
    public static synchronized int start(int port, Map<String, String> accountTokens) throws IOException {
        ImCallCommands.install();
        ImMsgCommands.install();
        ImRtsCommands.install();
        ImChatRoomCommands.install();
        if (server == null) {
            tokens = new HashMap<>(accountTokens);
            server = FrameConnection.listen(port, "ImServer", new FrameConnection.Factory() {
                @Override
                public FrameConnection open(Socket socket) {
                    return new Client(socket);
                }
            });
        }
        return server.getLocalPort();
    }

    /** Closes the server and every client connection. */
    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
            }
            server = null;
        }
        for (Client client : clients) {
            client.close();
        }
    }

    public static synchronized void register(int serviceId, int commandId, Command command) {
        commands.put(serviceId << 8 | commandId, command);
    }

    /** Sends a push (serial id 0) to every logged-in client of the account; false when it has none. */
    public static boolean deliver(String account, Header header, ProtoWriter body) {
        boolean any = false;
        for (Client client : clients) {
            if (account.equals(client.account)) {
                client.send(header, body);
                any = true;
            }
        }
        return any;
    }

    /** Sends a push to the other logged-in clients of the sender's account. */
    static void deliverToOthers(Client from, Header header, ProtoWriter body) {
        for (Client other : clients) {
            if (other != from && from.account.equals(other.account)) {
                other.send(header, body);
            }
        }
    }

    /** One connection; its account is set once it has logged in. */
    public static final class Client extends FrameConnection {
        public volatile String account;
        ProtoMessageBuilder info;

        Client(Socket socket) {
            super(socket);
        }

        @Override
        void handle(Header header, ProtoReader body) throws IOException {
            if (header.serviceId == 1 && header.commandId == 2) {
                login(header, body);
            } else if (header.serviceId == 1 && header.commandId == 1) {
                reply(header, 200, null);
            } else {
                Command command;
                synchronized (ImServer.class) {
                    command = commands.get(header.serviceId << 8 | header.commandId);
                }
                if (command != null) {
                    command.handle(this, header, body);
                }
            }
        }

        private void login(Header header, ProtoReader body) {
            ProtoMessageBuilder login = new ProtoMessageBuilder();
            body.read(login);
            String name = login.getString(19);
            String token = login.getString(1000);
            if (name == null || token == null || !token.equals(tokens.get(name))) {
                reply(header, 302, null);
                return;
            }
            info = new ProtoMessageBuilder()
                    .put(3, login.getInteger(3))
                    .put(4, login.getString(4))
                    .put(13, login.getString(13))
                    .put(102, login.getString(27))
                    .put(103, socket.getInetAddress().getHostAddress())
                    .put(109, System.currentTimeMillis());
            List<ProtoMessageBuilder> others = new ArrayList<>();
            for (Client other : clients) {
                if (name.equals(other.account)) {
                    others.add(other.info);
                }
            }
            account = name;
            // Listed before the reply, so that a stop() right after the login closes this client too.
            clients.add(this);
            reply(header, 200, null);
            send(otherClientsHeader(), otherClients(1, others));
            deliverToOthers(this, otherClientsHeader(), otherClients(2, Collections.singletonList(info)));
            ImCallCommands.login(this);
        }

        @Override
        void close() {
            super.close();
            if (clients.remove(this)) {
                deliverToOthers(this, otherClientsHeader(), otherClients(3, Collections.singletonList(info)));
            }
        }
    }

    private static Header otherClientsHeader() {
        return new Header((byte) 1, (byte) 3);
    }

    private static ProtoWriter otherClients(int op, List<ProtoMessageBuilder> list) {
        ProtoWriter writer = new ProtoWriter().put((byte) op).put(list.size());
        for (ProtoMessageBuilder client : list) {
            writer.put(client);
        }
        return writer;
    }
}
