/*
 * Logs in as alice against a local ImServer and checks the message service's local store: saving,
 * queries by time, type and anchor, search, recent contacts, deleting and clearing, unread counts,
 * attachments and the incoming-message filter. One observer is registered for received messages,
 * recent contacts and recent-contact deletion, and it feeds a single queue, so tests read the
 * events in the order the SDK posts them. The helpers build P2P text messages and save them,
 * taking the recent-contact event each save produces. That way later reads of the queue see only
 * the events under test. tearDown unregisters the observer, logs out and stops the server.
 */
package com.netease.nimlib.message;

import static com.netease.nimlib.ImTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.core.protocol.Header;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.msg.task.message.SendMessageTask;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.sdk.team.model.IMMessageFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.ImServer;

/**
 * The message service's local store, logged in against the IM stand-in: save, queries, search,
 * recent contacts, delete and clear, unread counts, attachments and the observers they drive.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMessagesTest {
    /**
     * One queue shared by all three observer streams, so the relative order of different kinds of
     * event is asserted too.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Observer<Object> eventObserver = new Observer<Object>() {
        @Override
        public void onEvent(Object event) {
            // LinkedBlockingQueue rejects null, so a null event is queued as the marker "deleted
            // all"; clearMsgDatabase produces exactly that marker.
            events.add(event == null ? "deleted all" : event);
        }
    };
    private MsgService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // alice is the only account the server accepts, and the login happens before the services
        // are fetched.
        int port = ImServer.start(0, Collections.singletonMap("alice", "secret"));
        ImTestSupport.init(port, 0);
        ImTestSupport.login("alice", "secret");
        service = NIMClient.getService(MsgService.class);
        MsgServiceObserver observers = NIMClient.getService(MsgServiceObserver.class);
        // A raw Observer cast lets the single Observer<Object> fit three differently typed observe
        // methods, which is why unchecked warnings are suppressed.
        observers.observeReceiveMessage((Observer) eventObserver, true);
        observers.observeRecentContact((Observer) eventObserver, true);
        observers.observeRecentContactDeleted((Observer) eventObserver, true);
    }

    @After
    @SuppressWarnings("unchecked")
    public void tearDown() {
        MsgServiceObserver observers = NIMClient.getService(MsgServiceObserver.class);
        observers.observeReceiveMessage((Observer) eventObserver, false);
        observers.observeRecentContact((Observer) eventObserver, false);
        observers.observeRecentContactDeleted((Observer) eventObserver, false);
        NIMClient.getService(AuthService.class).logout();
        ImServer.stop();
    }

    private Object next() throws InterruptedException {
        return ImTestSupport.next(events);
    }

    /**
     * Builds a successful P2P text message. An incoming message's sender is the session peer, an
     * outgoing one's is alice, and time is set on the field directly.
     */
    private static IMMessageImpl message(String uuid, String session, MsgDirectionEnum direct, long time, String content) {
        IMMessageImpl msg = new IMMessageImpl();
        msg.setUuid(uuid);
        msg.setSessionId(session);
        msg.setSessionType(SessionTypeEnum.P2P);
        msg.setFromAccount(direct == MsgDirectionEnum.In ? session : "alice");
        msg.setDirect(direct);
        msg.setMsgType(MsgTypeEnum.text);
        msg.setContent(content);
        msg.setStatus(MsgStatusEnum.success);
        msg.time = time;
        return msg;
    }

    /** Saves without events and drops the recent-contact events of the save. */
    private void save(IMMessageImpl... messages) throws InterruptedException {
        for (IMMessageImpl msg : messages) {
            // Passing false saves without a receive event, but each save still posts one
            // RecentContact event, which is taken here.
            service.saveMessageToLocal(msg, false);
            assertTrue(next() instanceof RecentContact);
        }
    }

    /** The contents of a list of messages. */
    private static List<String> contents(Object messages) {
        // The argument is an Object because callers pass the result of an async call straight in.
        List<String> contents = new ArrayList<>();
        for (Object msg : (List<?>) messages) {
            contents.add(((IMMessage) msg).getContent());
        }
        return contents;
    }

    @Test
    public void savedMessageReachesTheObserversAndReadsBackByUuid() throws Exception {
        IMMessageImpl msg = message("u1", "bob", MsgDirectionEnum.In, 100, "hi");
        // Passing true also posts the receive event, and the recent-contact event is queued ahead
        // of it.
        service.saveMessageToLocal(msg, true);
        RecentContact recent = (RecentContact) next();
        assertEquals("bob", recent.getContactId());
        assertEquals("hi", recent.getContent());
        // An incoming message saved outside an open chat counts as one unread.
        assertEquals(1, recent.getUnreadCount());
        assertEquals(Collections.singletonList(msg), next());

        List<IMMessage> found = (List<IMMessage>) result(service.queryMessageListByUuid(Collections.singletonList("u1")));
        assertEquals(1, found.size());
        IMMessage read = found.get(0);
        assertEquals("bob", read.getSessionId());
        assertEquals("hi", read.getContent());
        assertEquals(100, read.getTime());
        assertEquals(MsgDirectionEnum.In, read.getDirect());
        assertEquals(MsgStatusEnum.success, read.getStatus());
    }

    @Test
    public void queriesReadTheSessionByTimeTypeAndAnchor() throws Exception {
        IMMessageImpl[] msgs = new IMMessageImpl[5];
        for (int i = 0; i < 5; i++) {
            // Times are 10, 20, 30, 40 and 50; the odd indexes u1 and u3 are made images.
            msgs[i] = message("u" + i, "bob", MsgDirectionEnum.Out, 10 * (i + 1), "m" + i);
            if (i % 2 == 1) {
                msgs[i].setMsgType(MsgTypeEnum.image);
            }
        }
        save(msgs);
        // carol's message at 25 falls between bob's times and checks that queries keep to bob's
        // session.
        save(message("c1", "carol", MsgDirectionEnum.Out, 25, "other"));

        // A time of 0 returns the whole session, newest first, up to the limit of 10.
        assertEquals(Arrays.asList("m4", "m3", "m2", "m1", "m0"), contents(result(service.queryMessageList("bob", SessionTypeEnum.P2P, 0, 10))));
        // With time 40 only older messages come back: m3 at 40 is left out, and the limit of 2
        // stops after m2 at 30 and m1 at 20.
        assertEquals(Arrays.asList("m2", "m1"), contents(result(service.queryMessageList("bob", SessionTypeEnum.P2P, 40, 2))));
        // Image messages before the anchor m4 at 50: m3 at 40, then m1 at 20.
        assertEquals(Arrays.asList("m3", "m1"), contents(result(service.queryMessageListByType(MsgTypeEnum.image, msgs[4], 10))));

        // The stored anchor itself is left out; reverse puts the oldest first.
        assertEquals(Arrays.asList("m1", "m0"), contents(result(service.queryMessageListEx(msgs[2], QueryDirectionEnum.QUERY_OLD, 2, false))));
        assertEquals(Arrays.asList("m4", "m3"), contents(result(service.queryMessageListEx(msgs[2], QueryDirectionEnum.QUERY_NEW, 5, false))));
        assertEquals(Arrays.asList("m3", "m4"), contents(result(service.queryMessageListEx(msgs[2], QueryDirectionEnum.QUERY_NEW, 5, true))));
        // An anchor that is not stored keeps the messages at its time.
        IMMessageImpl unstored = message("x", "bob", MsgDirectionEnum.Out, 30, "");
        // m2 shares the unstored anchor's time of 30, so it is included, whereas with the stored
        // m2 as anchor it was left out.
        assertEquals(Arrays.asList("m2", "m1"), contents(result(service.queryMessageListEx(unstored, QueryDirectionEnum.QUERY_OLD, 2, false))));
    }

    @Test
    public void searchMatchesEveryWordAndTakesWildcardsLiterally() throws Exception {
        save(message("b1", "bob", MsgDirectionEnum.In, 10, "hello world"),
                message("b2", "bob", MsgDirectionEnum.Out, 20, "world says hello"),
                message("b3", "bob", MsgDirectionEnum.Out, 30, "100% sure"),
                message("c1", "carol", MsgDirectionEnum.In, 40, "hello there"),
                message("c2", "carol", MsgDirectionEnum.In, 50, "1000 sure"));

        // Sessions with a match are listed newest first, so carol (match at 40) comes before bob
        // (latest match at 20). Bob's count is 2 and his text is his newest match.
        List<MsgIndexRecord> sessions = service.searchAllSessionBlock("hello", 10);
        assertEquals(2, sessions.size());
        assertEquals("carol", sessions.get(0).getSessionId());
        assertEquals(1, sessions.get(0).getCount());
        assertEquals("bob", sessions.get(1).getSessionId());
        assertEquals(2, sessions.get(1).getCount());
        assertEquals("world says hello", sessions.get(1).getText());
        assertEquals("hello", sessions.get(1).getQuery());

        // Both of bob's messages contain both words; the newest, at 20, comes first.
        List<MsgIndexRecord> inBob = service.searchSessionBlock("world hello", SessionTypeEnum.P2P, "bob");
        assertEquals(2, inBob.size());
        assertEquals(20, inBob.get(0).getTime());

        // "1000 sure" is not returned, so % is matched as a character and not as a wildcard.
        assertEquals(Collections.singletonList("100% sure"),
                contents(result(service.searchAllMessageHistory("100%", null, 0, 10))));
        // The expected list holds carol's "hello there", which has the word, and bob's own "hello
        // world", which does not but was sent by bob; carol's message at 50 lies past time 45.
        // Results are newest first.
        assertEquals(Arrays.asList("hello there", "hello world"),
                contents(result(service.searchAllMessageHistory("there", Collections.singletonList("bob"), 45, 10))));
        assertEquals(Collections.singletonList("hello world"),
                contents(result(service.searchMessageHistory("hello", null, message("x", "bob", MsgDirectionEnum.In, 15, ""), 10))));
    }

    @Test
    public void recentContactsAreListedUpdatedAndDeleted() throws Exception {
        save(message("b1", "bob", MsgDirectionEnum.Out, 10, "to bob"),
                message("c1", "carol", MsgDirectionEnum.Out, 20, "to carol"));
        List<RecentContact> recents = service.queryRecentContactsBlock();
        // carol's message at 20 is newer than bob's at 10, so carol is listed first.
        assertEquals("carol", recents.get(0).getContactId());
        assertEquals("bob", recents.get(1).getContactId());
        assertEquals("to bob", recents.get(1).getContent());

        // A message saved at a time older than the recent contact leaves it as it is.
        service.saveMessageToLocalEx(message("b0", "bob", MsgDirectionEnum.Out, 1, "older"), false, 5);
        service.saveMessageToLocalEx(message("b2", "bob", MsgDirectionEnum.Out, 1, "newer"), false, 30);
        RecentContact bob = (RecentContact) next();
        assertEquals("newer", bob.getContent());
        assertEquals(30, bob.getTime());

        bob.setTag(7);
        bob.setExtension(Collections.<String, Object>singletonMap("top", true));
        // The tag and extension are written to the store; bob, now at 30, is listed ahead of carol
        // at 20.
        service.updateRecent(bob);
        List<RecentContact> listed = (List<RecentContact>) result(service.queryRecentContacts());
        assertEquals("bob", listed.get(0).getContactId());
        assertEquals(7, listed.get(0).getTag());
        assertEquals(true, listed.get(0).getExtension().get("top"));

        // The deletion event carries the removed contact.
        service.deleteRecentContact2("carol", SessionTypeEnum.P2P);
        assertEquals("carol", ((RecentContact) next()).getContactId());
        recents = service.queryRecentContactsBlock();
        assertEquals(1, recents.size());
        assertEquals("bob", recents.get(0).getContactId());
    }

    @Test
    public void deletingAndClearingUpdateTheRecentContacts() throws Exception {
        save(message("b1", "bob", MsgDirectionEnum.In, 10, "first"),
                message("b2", "bob", MsgDirectionEnum.In, 20, "second"),
                message("c1", "carol", MsgDirectionEnum.Out, 30, "to carol"));

        // A new instance with b2's uuid removes the stored message. Bob's recent contact falls
        // back to "first", and the unread count stays at 2.
        service.deleteChattingHistory(message("b2", "bob", MsgDirectionEnum.In, 20, "second"));
        RecentContact bob = (RecentContact) next();
        assertEquals("first", bob.getContent());
        assertEquals(2, bob.getUnreadCount());

        // Clearing leaves bob's recent contact in place with no content and 0 unread, so two
        // contacts remain.
        service.clearChattingHistory("bob", SessionTypeEnum.P2P);
        bob = (RecentContact) next();
        assertNull(bob.getContent());
        assertEquals(0, bob.getUnreadCount());
        assertTrue(service.queryMessageListByUuidBlock(Arrays.asList("b1", "b2")).isEmpty());
        assertEquals(2, service.queryRecentContactsBlock().size());

        // Clearing the whole database posts the null event, which is read as the marker.
        service.clearMsgDatabase(true);
        assertEquals("deleted all", next());
        assertTrue(service.queryRecentContactsBlock().isEmpty());
        assertTrue(service.queryMessageListByUuidBlock(Collections.singletonList("c1")).isEmpty());
    }

    @Test
    public void receivedMessagesCountAsUnreadUntilTheirSessionIsOnScreen() throws Exception {
        save(message("b1", "bob", MsgDirectionEnum.In, 10, "1"),
                message("b2", "bob", MsgDirectionEnum.In, 20, "2"),
                message("a1", "bob", MsgDirectionEnum.Out, 25, "mine"),
                message("c1", "carol", MsgDirectionEnum.In, 30, "3"));
        // b1, b2 and c1 are incoming and unread; the outgoing a1 does not count.
        assertEquals(3, service.getTotalUnreadCount());

        // Opening bob's session resets his unread count to 0 and posts that update. b3, saved
        // while the session is open, adds no unread, so the 1 left is carol's.
        service.setChattingAccount("bob", SessionTypeEnum.P2P);
        assertEquals(0, ((RecentContact) next()).getUnreadCount());
        save(message("b3", "bob", MsgDirectionEnum.In, 40, "seen"));
        assertEquals(1, service.getTotalUnreadCount());

        // An empty account leaves the open session before carol's unread count is cleared.
        service.setChattingAccount("", SessionTypeEnum.P2P);
        service.clearUnreadCount("carol", SessionTypeEnum.P2P);
        assertEquals("carol", ((RecentContact) next()).getContactId());
        assertEquals(0, service.getTotalUnreadCount());
    }

    @Test
    public void attachmentsReadBackThroughTheirParsers() throws Exception {
        IMMessageImpl image = message("i1", "bob", MsgDirectionEnum.In, 10, "");
        image.setMsgType(MsgTypeEnum.image);
        FileAttachment file = new FileAttachment();
        file.setPath("/sdcard/a.jpg");
        file.setSize(42);
        file.setUrl("http://127.0.0.1/a.jpg");
        file.setExtension("jpg");
        image.setAttachment(file);
        final IMMessageImpl custom = message("x1", "bob", MsgDirectionEnum.In, 20, "");
        custom.setMsgType(MsgTypeEnum.custom);
        custom.setAttachment(new Card("{\"card\":\"bob\"}"));
        // The parser is registered before the messages are read back, so the custom attachment is
        // rebuilt as a Card from its stored JSON.
        service.registerCustomAttachmentParser(new MsgAttachmentParser() {
            @Override
            public MsgAttachment parse(String attach) {
                return new Card(attach);
            }
        });
        save(image, custom);

        List<IMMessage> read = service.queryMessageListByUuidBlock(Arrays.asList("i1", "x1"));
        FileAttachment readFile = (FileAttachment) read.get(0).getAttachment();
        assertEquals("/sdcard/a.jpg", readFile.getPath());
        assertEquals(42, readFile.getSize());
        assertEquals("http://127.0.0.1/a.jpg", readFile.getUrl());
        assertEquals("jpg", readFile.getExtension());
        // Card returns its JSON unchanged, so the stored text is compared as written.
        assertEquals("{\"card\":\"bob\"}", read.get(1).getAttachment().toJson(false));

        // The attachment is changed after the save, and updateIMMessageStatus stores both the new
        // status and the new URL.
        file.setUrl("http://127.0.0.1/b.jpg");
        image.setStatus(MsgStatusEnum.fail);
        service.updateIMMessageStatus(image);
        IMMessage updated = service.queryMessageListByUuidBlock(Collections.singletonList("i1")).get(0);
        assertEquals(MsgStatusEnum.fail, updated.getStatus());
        assertEquals("http://127.0.0.1/b.jpg", ((FileAttachment) updated.getAttachment()).getUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFilterKeepsReceivedMessagesOutOfTheStoreAndTheObservers() throws Exception {
        service.registerIMMessageFilter(new IMMessageFilter() {
            @Override
            public boolean shouldIgnore(IMMessage message) {
                // Only a message whose content is exactly "spam" is ignored.
                return "spam".equals(message.getContent());
            }
        });
        try {
            for (String[] pushed : new String[][]{{"r1", "spam"}, {"r2", "hi"}}) {
                // Built as an outgoing message in session alice and then given bob as sender, and
                // pushed to alice as a message-service push.
                IMMessageImpl msg = message(pushed[0], "alice", MsgDirectionEnum.Out, 10, pushed[1]);
                msg.setFromAccount("bob");
                ImServer.deliver("alice", new Header(SendMessageTask.SERVICE_ID, SendMessageTask.PUSH_COMMAND_ID),
                        new ProtoWriter().put(SendMessageTask.pack(msg)));
            }
            // Only "hi" produces a recent-contact event and a receive event; r1 never reaches the
            // observers.
            assertEquals("hi", ((RecentContact) next()).getContent());
            assertEquals(Collections.singletonList("hi"), contents(next()));
            // Querying both uuids returns only r2, so the filtered r1 was never stored.
            assertEquals(Collections.singletonList("hi"), contents(service.queryMessageListByUuidBlock(Arrays.asList("r1", "r2"))));
        } finally {
            // Clearing the filter in finally keeps it from affecting later tests, even when an
            // assertion fails.
            service.registerIMMessageFilter(null);
        }
    }

    /** An app's own attachment. */
    private static final class Card implements MsgAttachment {
        private final String json;

        Card(String json) {
            this.json = json;
        }

        @Override
        public String toJson(boolean send) {
            return json;
        }
    }
}
