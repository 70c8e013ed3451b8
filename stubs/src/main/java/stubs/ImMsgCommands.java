package stubs;

import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.core.request.settings.MultiportConfigRequest;
import com.netease.nimlib.msg.task.message.ClearSessionTask;
import com.netease.nimlib.msg.task.message.CustomNotificationTask;
import com.netease.nimlib.msg.task.message.PullHistoryTask;
import com.netease.nimlib.msg.task.message.RevokeMessageTask;
import com.netease.nimlib.msg.task.message.SendMessageTask;
import com.netease.nimlib.msg.task.message.SendReceiptTask;
import com.netease.nimlib.msg.task.voice.VoiceRecognitionTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM stand-in's message service (7) and account settings (5); the bodies are the SDK's own
 * request classes' (see each task's comment). It keeps every message it acks for history, forwards
 * P2P messages, receipts, custom notifications and revokes to the receiving account's logged-in
 * clients (it keeps no teams: team messages are kept and acked but reach nobody), and answers a
 * voice-to-text request with a stand-in transcript that tells the uploaded file's name, size,
 * sample rate and duration (the file comes from NosServer). The multiport push setting is kept by
 * account.
 */
final class ImMsgCommands {
    private static final List<ProtoMessageBuilder> history = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> multiportPush = new ConcurrentHashMap<>();
    private static long lastServerId;
    private static long lastTime;

    private ImMsgCommands() {
    }

    static void install() {
        ImServer.register(SendMessageTask.SERVICE_ID, SendMessageTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                ProtoMessageBuilder msg = read(body);
                long serverId;
                long time;
                synchronized (ImMsgCommands.class) {
                    serverId = ++lastServerId;
                    time = lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
                }
                msg.put(SendMessageTask.TAG_FROM, from.account)
                        .put(SendMessageTask.TAG_SERVER_ID, serverId)
                        .put(SendMessageTask.TAG_TIME, time);
                history.add(msg);
                from.reply(header, 200, new ProtoWriter().put(new ProtoMessageBuilder()
                        .put(SendMessageTask.TAG_SERVER_ID, serverId)
                        .put(SendMessageTask.TAG_TIME, time)));
                if (msg.getInteger(SendMessageTask.TAG_SESSION_TYPE) == 0) {
                    push(msg.getString(SendMessageTask.TAG_TO), SendMessageTask.PUSH_COMMAND_ID, msg);
                }
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, PullHistoryTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                ProtoMessageBuilder query = read(body);
                final boolean oldestFirst = query.getInteger(7) == 1;
                long end = query.getLong(4) == 0 ? Long.MAX_VALUE : query.getLong(4);
                List<ProtoMessageBuilder> found = new ArrayList<>();
                for (ProtoMessageBuilder msg : history) {
                    long time = msg.getLong(SendMessageTask.TAG_TIME);
                    if (inSession(msg, from.account, query.getInteger(1), query.getString(2))
                            && time >= query.getLong(3) && time <= end
                            && msg.getLong(SendMessageTask.TAG_SERVER_ID) != query.getLong(5)) {
                        found.add(msg);
                    }
                }
                Collections.sort(found, new Comparator<ProtoMessageBuilder>() {
                    @Override
                    public int compare(ProtoMessageBuilder a, ProtoMessageBuilder b) {
                        int order = Long.compare(a.getLong(SendMessageTask.TAG_TIME), b.getLong(SendMessageTask.TAG_TIME));
                        return oldestFirst ? order : -order;
                    }
                });
                List<ProtoMessageBuilder> page = found.subList(0, Math.min(found.size(), query.getInteger(6)));
                ProtoWriter reply = new ProtoWriter().put(page.size());
                for (ProtoMessageBuilder msg : page) {
                    reply.put(msg);
                }
                from.reply(header, 200, reply);
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, SendReceiptTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                ProtoMessageBuilder receipt = read(body);
                from.reply(header, 200, null);
                push(receipt.getString(SendMessageTask.TAG_TO), SendReceiptTask.PUSH_COMMAND_ID, new ProtoMessageBuilder()
                        .put(SendMessageTask.TAG_FROM, from.account)
                        .put(SendMessageTask.TAG_TIME, receipt.getLong(SendMessageTask.TAG_TIME)));
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, CustomNotificationTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                ProtoMessageBuilder notification = read(body).put(3, from.account).put(4, System.currentTimeMillis());
                from.reply(header, 200, null);
                if (notification.getInteger(1) == 100) {
                    push(notification.getString(2), CustomNotificationTask.PUSH_COMMAND_ID, notification);
                }
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, RevokeMessageTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                long serverId = read(body).getLong(SendMessageTask.TAG_SERVER_ID);
                for (ProtoMessageBuilder msg : history) {
                    if (msg.getLong(SendMessageTask.TAG_SERVER_ID) == serverId
                            && from.account.equals(msg.getString(SendMessageTask.TAG_FROM))) {
                        history.remove(msg);
                        from.reply(header, 200, null);
                        if (msg.getInteger(SendMessageTask.TAG_SESSION_TYPE) == 0) {
                            push(msg.getString(SendMessageTask.TAG_TO), RevokeMessageTask.PUSH_COMMAND_ID, msg);
                        }
                        return;
                    }
                }
                // Not a kept message of this account.
                from.reply(header, 404, null);
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, ClearSessionTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                // The stand-in keeps no recent sessions: there is nothing to drop.
                from.reply(header, 200, null);
            }
        });
        ImServer.register(SendMessageTask.SERVICE_ID, VoiceRecognitionTask.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                ProtoMessageBuilder voice = read(body);
                String url = voice.getString(2);
                byte[] file = url == null ? null : NosServer.file(url);
                if (file == null) {
                    from.reply(header, 404, null);
                    return;
                }
                String name = url.substring(url.lastIndexOf('/') + 1);
                // A real voice-to-text service answers with the words recognized in the audio;
                // this stub never reads the audio. It answers with a line built from the file's
                // name, its length in bytes, the given sample rate and the given duration.
                String text = "[stand-in transcript] " + name + ", " + file.length + " bytes, " + voice.getString(1)
                        + " Hz, " + voice.getLong(3) + " ms";
                from.reply(header, 200, new ProtoWriter().put(new ProtoMessageBuilder().put(1, text)));
            }
        });
        ImServer.register(MultiportConfigRequest.SERVICE_ID, MultiportConfigRequest.COMMAND_ID, new ImServer.Command() {
            @Override
            public void handle(ImServer.Client from, Header header, ProtoReader body) {
                int open = read(body).getInteger(1);
                if (open != 1 && open != 2) {
                    from.reply(header, 414, null);
                    return;
                }
                multiportPush.put(from.account, open);
                from.reply(header, 200, null);
            }
        });
    }

    private static ProtoMessageBuilder read(ProtoReader body) {
        ProtoMessageBuilder properties = new ProtoMessageBuilder();
        body.read(properties);
        return properties;
    }

    private static void push(String account, byte commandId, ProtoMessageBuilder properties) {
        ImServer.deliver(account, new Header(SendMessageTask.SERVICE_ID, commandId), new ProtoWriter().put(properties));
    }

    /** Whether a kept message belongs to the account's session with the peer (P2P) or team. */
    private static boolean inSession(ProtoMessageBuilder msg, String account, int sessionType, String sessionId) {
        if (msg.getInteger(SendMessageTask.TAG_SESSION_TYPE) != sessionType) {
            return false;
        }
        String to = msg.getString(SendMessageTask.TAG_TO);
        if (sessionType != 0) {
            return sessionId.equals(to);
        }
        String sender = msg.getString(SendMessageTask.TAG_FROM);
        return account.equals(sender) && sessionId.equals(to) || sessionId.equals(sender) && account.equals(to);
    }
}
