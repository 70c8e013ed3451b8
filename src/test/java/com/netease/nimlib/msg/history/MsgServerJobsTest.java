/*
 * Runs MsgService end to end: each test starts ImServer with alice and bob accounts plus
 * NosServer, logs the SDK in as alice, and connects bob as a RawClient that sends protocol
 * requests and reads pushes directly. All SDK message observers feed one blocking queue. Tests
 * wait on that queue with next() or next(Class) for statuses, received lists, receipts,
 * notifications and revokes. Outgoing messages come from outgoing(), and each SDK future is read
 * through ImTestSupport.result, which tests compare against "ok", a numeric code or a returned
 * value. tearDown undoes setUp in reverse order: observers, then login, then the raw client and
 * both servers.
 */
package com.netease.nimlib.msg.history;

import static com.netease.nimlib.ImTestSupport.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.msg.task.message.CustomNotificationTask;
import com.netease.nimlib.msg.task.message.RevokeMessageTask;
import com.netease.nimlib.msg.task.message.SendMessageTask;
import com.netease.nimlib.msg.task.message.SendReceiptTask;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.nos.NosService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.ImServer;
import stubs.NosServer;

/**
 * The message service's server jobs, logged in as alice against the IM and file stand-ins, with bob
 * as a raw client of the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgServerJobsTest {
    /**
     * Shared between the SDK's callback threads, which add to it, and the test thread, which waits
     * on it, so it has to be a blocking, thread-safe queue.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * One untyped observer is registered for all five event kinds, so events of different kinds
     * keep their relative order in the single queue and tests pick out what they need by type.
     */
    private final Observer<Object> recorder = new Observer<Object>() {
        @Override
        public void onEvent(Object event) {
            events.add(event);
        }
    };
    private MsgService service;
    private RawClient bob;

    @Before
    public void setUp() throws Exception {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("alice", "secret");
        accounts.put("bob", "secret");
        // Port 0 lets the server choose a free port; the returned value is the real one, and it is
        // passed both to the SDK setup and to bob's RawClient.
        int port = ImServer.start(0, accounts);
        int nos = NosServer.start(0);
        // Both servers' ports go to ImTestSupport.init before any login takes place.
        ImTestSupport.init(port, nos);
        ImTestSupport.login("alice", "secret");
        // Registered before bob connects or any test step runs, so no event from the test itself
        // can be missed.
        observe(true);
        service = NIMClient.getService(MsgService.class);
        // Bob bypasses the SDK, so tests see exactly what alice's actions push to him and can
        // inject raw requests as him.
        bob = RawClient.login(port, "bob", 7);
    }

    @After
    public void tearDown() throws IOException {
        // Unregistering with the same flag setUp used, then logging out and stopping servers,
        // mirrors setUp in reverse.
        observe(false);
        NIMClient.getService(AuthService.class).logout();
        bob.close();
        ImServer.stop();
        NosServer.stop();
    }

    /**
     * The observe methods each take their own typed Observer while recorder is Observer<Object>,
     * so raw casts are used and the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private void observe(boolean register) {
        MsgServiceObserver observers = NIMClient.getService(MsgServiceObserver.class);
        observers.observeReceiveMessage((Observer) recorder, register);
        observers.observeMsgStatus((Observer) recorder, register);
        observers.observeMessageReceipt((Observer) recorder, register);
        observers.observeCustomNotification((Observer) recorder, register);
        observers.observeRevokeMessage((Observer) recorder, register);
    }

    /**
     * Waiting, and how long to wait, is left to ImTestSupport.next.
     */
    private Object next() throws InterruptedException {
        return ImTestSupport.next(events);
    }

    /** The next event of the type, skipping others (recent contacts, statuses). */
    private <T> T next(Class<T> type) throws InterruptedException {
        // Events of other types are dropped for good, so a later call can no longer see them; if
        // the wanted type never comes, the loop ends only when ImTestSupport.next gives up. Note
        // that received messages and receipts both arrive as List, so next(List.class) cannot tell
        // them apart.
        while (true) {
            Object event = next();
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
    }

    /**
     * A fresh random UUID keeps every message distinct in the local store; tests then override
     * session id, time or direction where they need to, and file messages pass null content.
     */
    private static IMMessageImpl outgoing(MsgTypeEnum type, String content) {
        IMMessageImpl msg = new IMMessageImpl();
        msg.setUuid(UUID.randomUUID().toString());
        msg.setSessionId("bob");
        msg.setSessionType(SessionTypeEnum.P2P);
        msg.setFromAccount("alice");
        msg.setMsgType(type);
        msg.setContent(content);
        return msg;
    }

    /** Bob sends a text to alice and gets its server id. */
    private long bobSends(String content) throws Exception {
        // Session type 0 and these SendMessageTask tags make up the raw wire form of a P2P text
        // from bob to alice.
        ProtoMessageBuilder msg = new ProtoMessageBuilder()
                .put(SendMessageTask.TAG_SESSION_TYPE, 0)
                .put(SendMessageTask.TAG_TO, "alice")
                .put(SendMessageTask.TAG_MSG_TYPE, MsgTypeEnum.text.getValue())
                .put(SendMessageTask.TAG_CONTENT, content)
                .put(SendMessageTask.TAG_UUID, UUID.randomUUID().toString());
        // The server id is read from the properties of the server's reply to bob's request.
        return RawClient.properties(bob.request(SendMessageTask.SERVICE_ID, SendMessageTask.COMMAND_ID,
                new ProtoWriter().put(msg))).getLong(SendMessageTask.TAG_SERVER_ID);
    }

    @Test
    public void aSentTextReachesThePeerAndItsAckMarksItSent() throws Exception {
        IMMessageImpl msg = outgoing(MsgTypeEnum.text, "hello bob");
        assertEquals("ok", result(service.sendMessage(msg, false)));

        // Bob's raw client receives alice's text as a push, with alice as sender.
        ProtoMessageBuilder push = RawClient.properties(bob.next(SendMessageTask.SERVICE_ID, SendMessageTask.PUSH_COMMAND_ID));
        assertEquals("hello bob", push.getString(SendMessageTask.TAG_CONTENT));
        assertEquals("alice", push.getString(SendMessageTask.TAG_FROM));
        // The status observer reports the message as success once the server's ack is in.
        assertEquals(MsgStatusEnum.success, next(IMMessage.class).getStatus());
        IMMessageImpl stored = (IMMessageImpl) service.queryMessageListByUuidBlock(Collections.singletonList(msg.getUuid())).get(0);
        assertEquals(MsgStatusEnum.success, stored.getStatus());
        // The stored copy takes its server id and time from the server, and they equal the values
        // bob was given, so both sides agree on the message.
        assertEquals(push.getLong(SendMessageTask.TAG_SERVER_ID), stored.serverId);
        assertEquals(push.getLong(SendMessageTask.TAG_TIME), stored.getTime());
    }

    @Test
    public void aFileMessageIsSentWithTheUrlOfItsUploadedFile() throws Exception {
        // Five known bytes let the uploaded copy be compared byte for byte.
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        FileAttachment attachment = new FileAttachment();
        attachment.setPath(file.getPath());
        attachment.setSize(file.length());
        IMMessageImpl msg = outgoing(MsgTypeEnum.file, null);
        msg.setAttachment(attachment);
        assertEquals("ok", result(service.sendMessage(msg, false)));

        ProtoMessageBuilder push = RawClient.properties(bob.next(SendMessageTask.SERVICE_ID, SendMessageTask.PUSH_COMMAND_ID));
        // The attachment travels as a JSON string; only its "url" field is checked.
        String url = new JSONObject(push.getString(SendMessageTask.TAG_ATTACH)).getString("url");
        assertEquals(attachment.getUrl(), url);
        // The test never sets the extension, so the send derives "jpg" from the file's ".jpg"
        // suffix.
        assertEquals("jpg", attachment.getExtension());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, NosServer.file(url));
    }

    @Test
    public void aFileThatFailsToUploadFailsItsMessageAndTheNextFilesGoUpWhole() throws Exception {
        FileAttachment attachment = new FileAttachment();
        // The path points into the app's files dir at a file that is never created, so the upload
        // has nothing to read.
        attachment.setPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt").getPath());
        IMMessageImpl msg = outgoing(MsgTypeEnum.file, null);
        msg.setAttachment(attachment);
        // The failed upload makes the send's result code 400 instead of "ok", and the message
        // status, attach status and stored copy all become fail.
        assertEquals(400, result(service.sendMessage(msg, false)));
        assertEquals(MsgStatusEnum.fail, next(IMMessage.class).getStatus());
        assertEquals(AttachStatusEnum.fail, msg.getAttachStatus());
        IMMessage stored = service.queryMessageListByUuidBlock(Collections.singletonList(msg.getUuid())).get(0);
        assertEquals(MsgStatusEnum.fail, stored.getStatus());

        // Two more uploads, with contents {1,1} and then {2,2}, must each arrive intact, showing
        // the failure left nothing behind that spoils later uploads.
        for (byte b = 1; b <= 2; b++) {
            File file = File.createTempFile("next", ".txt");
            Files.write(file.toPath(), new byte[]{b, b});
            FileAttachment next = new FileAttachment();
            next.setPath(file.getPath());
            IMMessageImpl sent = outgoing(MsgTypeEnum.file, null);
            sent.setAttachment(next);
            assertEquals("ok", result(service.sendMessage(sent, false)));
            assertArrayEquals(new byte[]{b, b}, NosServer.file(next.getUrl()));
        }
    }

    @Test
    public void aSentMessageDatesItsRecentContactWithTheAcksTime() throws Exception {
        // A second recent contact, carla, is dated at 1000 ms, far older than bob's, so bob must
        // sort first.
        IMMessageImpl older = outgoing(MsgTypeEnum.text, "earlier");
        older.setSessionId("carla");
        older.time = 1000;
        service.saveMessageToLocal(older, false);
        IMMessageImpl msg = outgoing(MsgTypeEnum.text, "now");
        assertEquals("ok", result(service.sendMessage(msg, false)));

        List<RecentContact> recents = service.queryRecentContactsBlock();
        // Recent contacts come newest first. With carla at 1000 and bob at roughly the current
        // millis, bob is at index 0, and his time equals the message time the ack set.
        assertEquals("bob", recents.get(0).getContactId());
        assertEquals(msg.getTime(), recents.get(0).getTime());
    }

    @Test
    public void aReceivedMessageIsStoredAndObservedAndReadReceiptsGoBothWays() throws Exception {
        bobSends("hi alice");
        // Alice's receive observer delivers a List; its first element is bob's text.
        IMMessage received = (IMMessage) next(List.class).get(0);
        assertEquals("hi alice", received.getContent());
        assertEquals("bob", received.getSessionId());
        assertEquals(MsgDirectionEnum.In, received.getDirect());
        // A query by the received UUID finds exactly one message, so the incoming message was
        // stored.
        assertEquals(1, service.queryMessageListByUuidBlock(Collections.singletonList(received.getUuid())).size());

        // A receipt for a message alice sent herself is refused: the future's result is an
        // IllegalArgumentException rather than a code.
        assertTrue(result(service.sendMessageReceipt("bob", outgoing(MsgTypeEnum.text, "mine"))) instanceof IllegalArgumentException);
        assertEquals("ok", result(service.sendMessageReceipt("bob", received)));
        ProtoMessageBuilder receipt = RawClient.properties(bob.next(SendMessageTask.SERVICE_ID, SendReceiptTask.PUSH_COMMAND_ID));
        assertEquals("alice", receipt.getString(SendMessageTask.TAG_FROM));
        // The receipt pushed to bob carries the time of the message being acknowledged.
        assertEquals(received.getTime(), receipt.getLong(SendMessageTask.TAG_TIME));

        // Bob sends alice a read receipt with time 1234.
        bob.request(SendMessageTask.SERVICE_ID, SendReceiptTask.COMMAND_ID, new ProtoWriter().put(new ProtoMessageBuilder()
                .put(SendMessageTask.TAG_TO, "alice").put(SendMessageTask.TAG_TIME, 1234L)));
        Object receipts = next();
        // Skips events until a List whose first element is a MessageReceipt, since
        // next(List.class) would also accept a list of received messages.
        while (!(receipts instanceof List && ((List<?>) receipts).get(0) instanceof MessageReceipt)) {
            receipts = next();
        }
        MessageReceipt fromBob = (MessageReceipt) ((List<?>) receipts).get(0);
        assertEquals("bob", fromBob.getSessionId());
        assertEquals(1234L, fromBob.getTime());
    }

    @Test
    public void pullHistoryGivesTheSessionsMessagesBeforeTheAnchorNewestFirst() throws Exception {
        bobSends("one");
        bobSends("two");
        bobSends("three");
        // Content is null, since only the anchor's session and time matter; one minute ahead of
        // now puts all three of bob's texts before it.
        IMMessageImpl anchor = outgoing(MsgTypeEnum.text, null);
        anchor.time = System.currentTimeMillis() + 60000;

        // A limit of 2 gives the two newest before the anchor, "three" then "two", leaving "one"
        // out.
        List<?> pulled = (List<?>) result(service.pullMessageHistory(anchor, 2, false));
        assertEquals(2, pulled.size());
        assertEquals("three", ((IMMessage) pulled.get(0)).getContent());
        assertEquals("two", ((IMMessage) pulled.get(1)).getContent());
        assertEquals(MsgDirectionEnum.In, ((IMMessage) pulled.get(0)).getDirect());
    }

    @Test
    public void customNotificationsGoBothWays() throws Exception {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId("bob");
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setContent("typing");
        assertEquals("ok", result(service.sendCustomNotification(notification)));
        ProtoMessageBuilder push = RawClient.properties(bob.next(SendMessageTask.SERVICE_ID, CustomNotificationTask.PUSH_COMMAND_ID));
        // The push is read by raw tag numbers: the assertions show tag 5 holds the content and tag
        // 3 the sender.
        assertEquals("typing", push.getString(5));
        assertEquals("alice", push.getString(3));

        // Bob's notification to alice is built from raw tag numbers; the SDK must turn it into a
        // CustomNotification with content "ping", session bob, and isSendToOnlineUserOnly false.
        bob.request(SendMessageTask.SERVICE_ID, CustomNotificationTask.COMMAND_ID, new ProtoWriter().put(
                new ProtoMessageBuilder().put(1, 100).put(2, "alice").put(5, "ping").put(7, 1)));
        CustomNotification fromBob = next(CustomNotification.class);
        assertEquals("ping", fromBob.getContent());
        assertEquals("bob", fromBob.getSessionId());
        assertEquals(false, fromBob.isSendToOnlineUserOnly());
    }

    @Test
    public void revokeDropsTheMessageOnBothSidesAndAnUnsentOneIsRefused() throws Exception {
        IMMessageImpl unsent = outgoing(MsgTypeEnum.text, "draft");
        // A message that was never sent is refused with code 414, and nothing reaches bob.
        assertEquals(414, result(service.revokeMessage(unsent)));

        IMMessageImpl msg = outgoing(MsgTypeEnum.text, "oops");
        assertEquals("ok", result(service.sendMessage(msg, false)));
        // Revoking a sent message pushes a revoke carrying its UUID to bob and removes alice's
        // local copy.
        assertEquals("ok", result(service.revokeMessage(msg)));
        ProtoMessageBuilder revoked = RawClient.properties(bob.next(SendMessageTask.SERVICE_ID, RevokeMessageTask.PUSH_COMMAND_ID));
        assertEquals(msg.getUuid(), revoked.getString(SendMessageTask.TAG_UUID));
        assertEquals(0, service.queryMessageListByUuidBlock(Collections.singletonList(msg.getUuid())).size());

        long serverId = bobSends("sorry");
        // The received message is read first so its local UUID can go into bob's revoke request.
        IMMessage received = (IMMessage) next(List.class).get(0);
        bob.request(SendMessageTask.SERVICE_ID, RevokeMessageTask.COMMAND_ID, new ProtoWriter().put(new ProtoMessageBuilder()
                .put(SendMessageTask.TAG_SERVER_ID, serverId).put(SendMessageTask.TAG_SESSION_TYPE, 0)
                .put(SendMessageTask.TAG_TO, "alice").put(SendMessageTask.TAG_FROM, "bob")
                .put(SendMessageTask.TAG_MSG_TYPE, 0).put(SendMessageTask.TAG_UUID, received.getUuid())));
        // The revoke observer hands over the revoked message as an IMMessage, and its UUID must
        // match the one alice received; the local copy is gone afterwards.
        assertEquals(received.getUuid(), next(IMMessage.class).getUuid());
        assertEquals(0, service.queryMessageListByUuidBlock(Collections.singletonList(received.getUuid())).size());
    }

    @Test
    public void voiceToTextUploadsTheRecordingAndReturnsTheServersText() throws Exception {
        File voice = File.createTempFile("voice", ".aac");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            // An ADTS header: sync word, frequency index 4 (44100 Hz), then a few payload bytes.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) 0x80, 0, 0x1F, (byte) 0xFC, 9, 9, 9});
        }
        // The first argument is null; the server's text must name the ".aac" file, its 10 bytes,
        // the 44100 Hz rate from the header, and the 1500 ms duration passed here.
        String text = (String) result(service.transVoiceToText(null, voice.getPath(), 1500));
        assertTrue(text, text.endsWith(".aac, 10 bytes, 44100 Hz, 1500 ms"));
    }

    @Test
    public void downloadAttachmentFetchesTheFileOfAReceivedMessage() throws Exception {
        File source = File.createTempFile("doc", ".txt");
        Files.write(source.toPath(), "the file".getBytes("UTF-8"));
        // The file is uploaded through NosService first, so the message below can carry a server
        // URL as a received message would.
        String url = (String) result(NIMClient.getService(NosService.class).upload(source, null));
        FileAttachment attachment = new FileAttachment();
        attachment.setUrl(url);
        attachment.setExtension("txt");
        IMMessageImpl msg = outgoing(MsgTypeEnum.file, null);
        // Direction In with only a URL and extension makes this look like a received message whose
        // file is not yet local.
        msg.setDirect(MsgDirectionEnum.In);
        msg.setAttachment(attachment);

        assertEquals("ok", result(service.downloadAttachment(msg, false)));
        // The download fills in the attachment's path; the file written there holds the uploaded
        // text and the status becomes transferred.
        assertEquals("the file", new String(Files.readAllBytes(new File(attachment.getPath()).toPath()), "UTF-8"));
        assertEquals(AttachStatusEnum.transferred, msg.getAttachStatus());
    }
}
