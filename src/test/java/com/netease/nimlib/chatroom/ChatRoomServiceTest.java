/*
 * Drives ChatRoomService end to end against the ImServer and ChatRoomServer stubs on local ports:
 * enter, reconnect after a dropped link, refusal, kick, logout, members, room info, messages and
 * sub-rooms. setUp starts both servers, creates a room unique to the test, and registers the three
 * observers before logging alice in; tearDown undoes this in reverse. The observers feed two
 * queues that tests read in order with next or nextAfterDelay, so the assertions also check the
 * order of statuses and events. bob and carol are RawClient sockets that send wire-format requests
 * themselves, so tests can see the room from another member's side.
 */
package com.netease.nimlib.chatroom;

import static com.netease.nimlib.ImTestSupport.next;
import static com.netease.nimlib.ImTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.core.protocol.pack.ProtoReader;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.constant.MemberType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.util.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ChatRoomServer;
import stubs.ImServer;

/**
 * The chat-room jobs through ChatRoomService, logged in as alice against the IM and chat-room
 * stand-ins; bob is a member that speaks the wire format himself. Each test has a room of its own,
 * created by alice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomServiceTest {
    /**
     * Shared by all tests of the class and bumped once per setUp, giving room1, room2 and so on,
     * so each test creates a room of its own.
     */
    private static final AtomicInteger rooms = new AtomicInteger();

    /**
     * Holds status values for the current room only.
     */
    private final BlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
    /**
     * Kick events and message lists share one queue, so a test reading it sees them in arrival
     * order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private String room;
    private ChatRoomService service;

    private final Observer<ChatRoomStatusChangeData> statusObserver = new Observer<ChatRoomStatusChangeData>() {
        @Override
        public void onEvent(ChatRoomStatusChangeData data) {
            // Compared with the room field when the event comes, so after a test reassigns room
            // only the new room's statuses are queued.
            if (data.roomId.equals(room)) {
                statuses.add(data.status);
            }
        }
    };
    private final Observer<ChatRoomKickOutEvent> kickObserver = new Observer<ChatRoomKickOutEvent>() {
        @Override
        public void onEvent(ChatRoomKickOutEvent event) {
            events.add(event);
        }
    };
    private final Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            events.add(messages);
        }
    };

    @Before
    public void setUp() throws Exception {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("alice", "a");
        // Port 0 picks a free port, which start returns; the server knows only alice, with
        // password "a".
        int port = ImServer.start(0, accounts);
        ChatRoomServer.start(0);
        room = "room" + rooms.incrementAndGet();
        // alice is the creator, which enter() later sees as MemberType.CREATOR.
        ChatRoomServer.createRoom(room, "Lobby", "alice");
        ImTestSupport.init(port, 0);
        // Registered before login and before any enter, so the first statuses of an enter are not
        // missed.
        NIMClient.getService(ChatRoomServiceObserver.class).observeOnlineStatus(statusObserver, true);
        NIMClient.getService(ChatRoomServiceObserver.class).observeKickOutEvent(kickObserver, true);
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(messageObserver, true);
        ImTestSupport.login("alice", "a");
        service = NIMClient.getService(ChatRoomService.class);
    }

    @After
    public void tearDown() {
        NIMClient.getService(ChatRoomServiceObserver.class).observeOnlineStatus(statusObserver, false);
        NIMClient.getService(ChatRoomServiceObserver.class).observeKickOutEvent(kickObserver, false);
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(messageObserver, false);
        // Called whether the test left the room already or never entered it.
        service.exitChatRoom(room);
        NIMClient.getService(AuthService.class).logout();
        ChatRoomServer.stop();
        ImServer.stop();
    }

    /**
     * The next value; while none comes, Android's clock moves on (by itself it stands still under
     * Robolectric), for what waits on a handler's delay.
     */
    private static Object nextAfterDelay(BlockingQueue<Object> queue) throws InterruptedException {
        // Up to 50 rounds of a 200 ms poll, moving the Android clock 500 ms after each empty one,
        // 25 s of clock time in all, before a last wait through next.
        for (int i = 0; i < 50; i++) {
            Object value = queue.poll(200, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        return next(queue);
    }

    /** The room's link goes away (the handlers close it just after telling the status). */
    private static void assertClosed(String room) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s until the manager holds no reconnector for the room.
        while (ChatRoomManager.Holder.INSTANCE.getReconnector(room) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(null, ChatRoomManager.Holder.INSTANCE.getReconnector(room));
    }

    private EnterChatRoomResultData enter() throws InterruptedException {
        EnterChatRoomData data = new EnterChatRoomData(room);
        data.setNick("Alice");
        // After the enter's result, the next two statuses must be LOGINING then LOGINED.
        Object result = result(service.enterChatRoom(data));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        return (EnterChatRoomResultData) result;
    }

    @Test
    public void enterGivesTheRoomAndMemberAndComesBackAfterTheLinkDrops() throws Exception {
        EnterChatRoomResultData result = enter();
        assertEquals("Lobby", result.getRoomInfo().getName());
        assertEquals("alice", result.getRoomInfo().getCreator());
        // Only alice has entered, so the online count is 1.
        assertEquals(1, result.getRoomInfo().getOnlineUserCount());
        assertEquals(MemberType.CREATOR, result.getMember().getMemberType());
        assertEquals("Alice", result.getMember().getNick());
        assertEquals(room, result.getMember().getRoomId());

        // The server drops alice's link to this room; the call is asserted to return true.
        assertTrue(ChatRoomServer.disconnect(room, "alice"));
        assertEquals(StatusCode.NET_BROKEN, next(statuses));
        // The renewed enter comes after a handler delay, so the Android clock has to be moved on.
        assertEquals(StatusCode.LOGINING, nextAfterDelay(statuses));
        assertEquals(StatusCode.LOGINED, next(statuses));
        assertEquals("Lobby", ((ChatRoomInfo) result(service.fetchRoomInfo(room))).getName());
    }

    @Test
    public void aRoomGoneWhenTheLinkComesBackIsClosedInsteadOfTriedAgain() throws Exception {
        enter();
        // Deleting the room also breaks alice's link, as the NET_BROKEN that follows shows.
        ChatRoomServer.deleteRoom(room);
        assertEquals(StatusCode.NET_BROKEN, next(statuses));
        // The enter again is refused (404) for good.
        assertEquals(StatusCode.LOGINING, nextAfterDelay(statuses));
        assertEquals(StatusCode.UNLOGIN, next(statuses));
        assertClosed(room);
    }

    @Test
    public void enteringARoomTheImServerDoesNotKnowFailsWith404() throws Exception {
        // room is set before the call so statusObserver keeps this room's statuses; no room of
        // this id was created.
        room = "nowhere";
        // The failed enter's result is the code 404 rather than a result object.
        assertEquals(404, result(service.enterChatRoom(new EnterChatRoomData(room))));
        assertEquals(StatusCode.LOGINING, next(statuses));
        assertEquals(StatusCode.UNLOGIN, next(statuses));
        assertClosed(room);
    }

    @Test
    public void exitLeavesTheRoomForItsOtherMembers() throws Exception {
        enter();
        // bob enters through his own socket; asked for both names and filtered to those online,
        // the members are [alice, bob].
        RawClient bob = member(room, "bob");
        assertEquals("[alice, bob]", accounts(members(bob, "alice", "bob")));
        service.exitChatRoom(room);
        long deadline = System.currentTimeMillis() + 10000;
        // The exit reaches the server asynchronously, so this polls up to 10 s until bob sees only
        // himself online.
        while (!accounts(members(bob, "alice", "bob")).equals("[bob]") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // alice, the creator, stays a member of the room, offline.
        assertEquals("[bob]", accounts(members(bob, "alice", "bob")));
        bob.close();
    }

    @Test
    public void aKickClosesTheRoomWithTheKickersReason() throws Exception {
        enter();
        // Reason 5 and extension "spam" must reach the kick event unchanged.
        assertTrue(ChatRoomServer.kick(room, "alice", 5, "spam"));
        ChatRoomKickOutEvent event = (ChatRoomKickOutEvent) next(events);
        assertEquals(room, event.getRoomId());
        assertEquals(5, event.getReason());
        assertEquals("spam", event.getExtension());
        assertEquals(StatusCode.KICKOUT, next(statuses));
        // Checked at once, without the polling assertClosed does: by the time KICKOUT is seen the
        // reconnector must be gone.
        assertEquals(null, ChatRoomManager.Holder.INSTANCE.getReconnector(room));
    }

    @Test
    public void loggingOutOfTheAccountLogsOutOfTheRooms() throws Exception {
        enter();
        NIMClient.getService(AuthService.class).logout();
        assertEquals(StatusCode.UNLOGIN, next(statuses));
        assertClosed(room);
    }

    @Test
    public void membersComeByPageAndByIdAndAliceChangesHerOwn() throws Exception {
        enter();
        // carol gets the admin role without entering, so she is a member but offline.
        ChatRoomServer.setRole(room, "carol", MemberType.ADMIN.getValue());
        RawClient bob = member(room, "bob");

        // A page from 0 with limit 1 returns bob, who entered last; a page from bob's enter time
        // then returns only alice, so the list runs from later to earlier and leaves out the
        // member at the given time.
        List<ChatRoomMember> page = (List<ChatRoomMember>) result(service.fetchRoomMembers(room, 0, 1));
        assertEquals("[bob]", accounts(page));
        assertEquals(MemberType.GUEST, page.get(0).getMemberType());
        assertEquals(room, page.get(0).getRoomId());
        page = (List<ChatRoomMember>) result(service.fetchRoomMembers(room, page.get(0).getEnterTime(), 10));
        assertEquals("[alice]", accounts(page));

        // zed is no member and is simply left out of the answer.
        List<ChatRoomMember> byId = (List<ChatRoomMember>) result(service.fetchRoomMembersByIds(room, Arrays.asList("carol", "zed")));
        assertEquals("[carol]", accounts(byId));
        assertEquals(MemberType.ADMIN, byId.get(0).getMemberType());
        assertFalse(byId.get(0).isOnline());

        // The change sets only the room, the nick and the extension.
        ChatRoomMember change = new ChatRoomMember();
        change.setRoomId(room);
        change.setNick("Al");
        change.setExtension(Collections.<String, Object>singletonMap("level", "gold"));
        ChatRoomMember updated = (ChatRoomMember) result(service.updateMyRoomRole(change));
        assertEquals("Al", updated.getNick());
        assertEquals("gold", updated.getExtension().get("level"));
        // From his socket bob reads alice's record, whose property 5 must hold the new nick.
        assertEquals("Al", members(bob, "alice").get(0).getString(5));
        bob.close();
    }

    @Test
    public void roomInfoIsReadAndChangedByItsCreatorOnly() throws Exception {
        enter();
        ChatRoomInfo change = new ChatRoomInfo();
        change.setRoomId(room);
        change.setAnnouncement("welcome");
        ChatRoomInfo updated = (ChatRoomInfo) result(service.updateRoomInfo(change));
        assertEquals("welcome", updated.getAnnouncement());
        assertEquals("Lobby", updated.getName());
        assertEquals("welcome", ((ChatRoomInfo) result(service.fetchRoomInfo(room))).getAnnouncement());

        // In a room of carol's, alice is a guest.
        service.exitChatRoom(room);
        // A new room id, created by carol, so alice enters it as a guest.
        room = room + "-carol";
        ChatRoomServer.createRoom(room, "Carol's", "carol");
        enter();
        change.setRoomId(room);
        // As a guest alice is refused with 403, and the announcement stays unset.
        assertEquals(403, result(service.updateRoomInfo(change)));
        assertEquals(null, ((ChatRoomInfo) result(service.fetchRoomInfo(room))).getAnnouncement());
    }

    @Test
    public void aSentMessageIsAckedFilledInAndKeptInTheHistory() throws Exception {
        enter();
        RawClient bob = member(room, "bob");
        IMMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(room, "hello");
        // The result is "ok", and the ack fills in the same message object that was sent.
        assertEquals("ok", result(service.sendMessage(message)));
        ChatRoomMessage sent = (ChatRoomMessage) message;
        assertEquals(MsgStatusEnum.success, sent.getStatus());
        // The first message in this fresh room gets server id 1.
        assertEquals(1, sent.serverId);
        assertEquals("alice", sent.getFromAccount());
        assertEquals("Alice", sent.getFromNick());
        // bob's socket receives the message as a (13, 6) packet whose property 4 carries the text.
        assertEquals("hello", RawClient.properties(bob.next(13, 6)).getString(4));

        send(bob, "hi alice");
        // From time 0 with limit 10 the history holds both messages, bob's later reply first and
        // alice's message second.
        List<IMMessage> history = (List<IMMessage>) result(service.pullMessageHistory(room, 0, 10));
        assertEquals(2, history.size());
        assertEquals("hi alice", history.get(0).getContent());
        assertEquals(MsgDirectionEnum.In, history.get(0).getDirect());
        assertEquals(message.getUuid(), history.get(1).getUuid());
        assertEquals(MsgDirectionEnum.Out, history.get(1).getDirect());
        // Pulling from the time of the older message returns nothing, so messages at that exact
        // time are left out.
        history = (List<IMMessage>) result(service.pullMessageHistory(room, history.get(1).getTime(), 10));
        assertEquals(0, history.size());
        member(room, "carol");  // bob and carol stay: the tear-down stops the stand-in with two guests online
    }

    @Test
    public void messagesThatComeTogetherReachTheObserversInOneBatch() throws Exception {
        enter();
        RawClient bob = member(room, "bob");
        send(bob, "one");
        send(bob, "two");
        send(bob, "three");
        List<IMMessage> first = (List<IMMessage>) next(events);
        assertEquals("one", first.get(0).getContent());
        // The three may come in one list or in two; when the first holds fewer than three, the
        // rest is expected as one more list after the delay.
        List<IMMessage> rest = first.size() == 3 ? Collections.<IMMessage>emptyList() : (List<IMMessage>) nextAfterDelay(events);
        assertEquals(3, first.size() + rest.size());
        assertEquals("three", rest.isEmpty() ? first.get(2).getContent() : rest.get(rest.size() - 1).getContent());
        // At least one list holds more than one message, so they are not delivered one by one.
        assertTrue("one batch a message", first.size() > 1 || rest.size() > 1);
        assertEquals(MsgDirectionEnum.In, first.get(0).getDirect());
        assertEquals("bob", first.get(0).getFromAccount());
        bob.close();
    }

    @Test
    public void aSubRoomIsEnteredAuthedGivenSessionsAndLeft() throws Exception {
        enter();
        // Before alice enters the sub-room, its auth is refused with 403.
        assertEquals(403, result(service.fetchSubRoomAuth(room, "stage")));
        assertEquals("ok", result(service.enterSubRoom(room, "stage")));
        Entry<String, String> auth = (Entry<String, String>) result(service.fetchSubRoomAuth(room, "stage"));
        assertEquals("stage", auth.key);
        assertFalse(auth.value.isEmpty());
        // Session names count up from 1 for the sub-room: stage#1, then stage#2.
        assertEquals("stage#1", result(service.createSubRoomSession(room, "stage")));
        assertEquals("stage#2", result(service.createSubRoomSession(room, "stage")));
        assertEquals("ok", result(service.exitSubRoom(room, "stage")));
        // After the exit, creating a session is refused again.
        assertEquals(403, result(service.createSubRoomSession(room, "stage")));
    }

    /** The accounts of the members; of the raw ones, those online. */
    private static String accounts(List<?> members) {
        List<String> names = new ArrayList<>();
        for (Object member : members) {
            if (member instanceof ChatRoomMember) {
                names.add(((ChatRoomMember) member).getAccount());
            } else if (((ProtoMessageBuilder) member).getInteger(8) == 1) {
                names.add(((ProtoMessageBuilder) member).getString(2));
            }
        }
        return names.toString();
    }

    /** A member of the room on a socket of its own, speaking the wire format. */
    private static RawClient member(String room, String account) throws Exception {
        // The port is the part after the colon in the server's "host:port" address.
        RawClient member = new RawClient(Integer.parseInt(ChatRoomServer.address().split(":")[1]));
        // The request carries the room at property 1 and the account at property 2; the member
        // counts as entered only on reply code 200.
        assertEquals(200, member.request(13, 2, new ProtoWriter().put(new ProtoMessageBuilder().put(1, room).put(2, account)))
                .header.responseCode);
        return member;
    }

    /** The members among the accounts, online or not. */
    private static List<ProtoMessageBuilder> members(RawClient member, String... accounts) throws Exception {
        // The body is the number of accounts, followed by each account.
        ProtoWriter body = new ProtoWriter().put(accounts.length);
        for (String account : accounts) {
            body.put(account);
        }
        ProtoReader reply = member.request(13, 16, body).body;
        List<ProtoMessageBuilder> members = new ArrayList<>();
        // The reply starts with a count, followed by that many property records.
        for (int i = reply.readInt(); i > 0; i--) {
            ProtoMessageBuilder properties = new ProtoMessageBuilder();
            reply.read(properties);
            members.add(properties);
        }
        return members;
    }

    private static void send(RawClient member, String text) throws Exception {
        // The message's property 2 is the text with "-uuid" added, property 3 is 0 and property 4
        // is the text.
        member.request(13, 5, new ProtoWriter().put(new ProtoMessageBuilder().put(2, text + "-uuid").put(3, 0).put(4, text)));
    }
}
