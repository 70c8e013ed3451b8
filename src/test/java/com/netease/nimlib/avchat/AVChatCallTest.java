/*
 * Tests 1:1 call signalling through AVChatManager, where the SDK's user is alice and the peers are
 * RawClients logged in to ImServer. Peers send call requests and read the packets meant for them
 * by service 9 and a command id, and nextResponse decodes each packet. The strings passed to await
 * pair a label given to callback, or an observer's prefix, with the outcome. idleFor covers the
 * waits behind call timeouts and the broken-link limit. Call records are read back through
 * MsgService as messages whose uuid holds the chat id.
 */
package com.netease.nimlib.avchat;

import static com.netease.nimlib.ImTestSupport.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.netease.nimlib.ImTestSupport;
import com.netease.nimlib.ImTestSupport.RawClient;
import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.call.request.CallAnswerRequest;
import com.netease.nimlib.avchat.call.request.CallInviteRequest;
import com.netease.nimlib.avchat.call.request.HangUpRequest;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.response.model.CallInviteResponse;
import com.netease.nimlib.avchat.call.response.model.CalleeAckResponse;
import com.netease.nimlib.avchat.call.response.model.ControlNotify;
import com.netease.nimlib.avchat.call.response.model.HangUpNotify;
import com.netease.nimlib.avchat.call.response.model.OfflineCallRecordNotify;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ImServer;

/** 1:1 call signalling through AVChatManager, the peers being raw clients of the IM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AVChatCallTest extends CallTestBase {

    /**
     * Sends a video invite from the raw client and requires the reply (9/1) to carry 200; that
     * reply holds the chat id and uid used later.
     */
    private CallInviteResponse invite(RawClient from, String to) throws Exception {
        from.send(new CallInviteRequest(Collections.singletonList(to), (byte) AVChatType.VIDEO.getValue(), null));
        CallInviteResponse reply = from.nextResponse(9, 1);
        assertEquals(200, reply.getResponseCode());
        return reply;
    }

    /** The call records in the session with the peer, newest first, as MsgService reads them; waits for one at least. */
    @SuppressWarnings("unchecked")
    private static List<IMMessage> records(String peer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<IMMessage> records;
        do {
            // Asks for up to 50 messages from time 0 and repeats until one appears or 10 s pass,
            // so the list can still be empty on return.
            records = (List<IMMessage>) result(NIMClient.getService(MsgService.class).queryMessageList(peer, SessionTypeEnum.P2P, 0, 50));
        } while (records.isEmpty() && System.currentTimeMillis() < end);
        return records;
    }

    /** The record of the call in the session with the peer, which has a finished status. */
    private static CallRecord record(String peer, long chatId) throws InterruptedException {
        for (IMMessage message : records(peer)) {
            // A call record's message uuid is "avchat-" followed by the chat id. The method
            // returns null if no record matches.
            if (message.getUuid().equals("avchat-" + chatId)) {
                assertEquals(MsgStatusEnum.success, message.getStatus());
                return (CallRecord) message.getAttachment();
            }
        }
        return null;
    }

    @Test
    public void callAcceptedByThePeerStartsTheMediaAndThePeerHangsUp() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        // The callee receives the invite as 9/2, naming the caller, the call type and the chat id.
        CallInfoResponse invite = bob.nextResponse(9, 2);
        assertEquals("alice", invite.account);
        assertEquals(AVChatType.AUDIO.getValue(), invite.chatType);
        await("call ok");

        bob.send(new CallAnswerRequest("alice", invite.chatType, invite.chatId, true));
        await("ack CALLEE_ACK_AGREE ready true");
        // the audio file comes first
        await("state onJoinedChannel 200 " + invite.chatId + "-" + invite.accountUidMap.get("alice") + ".aac");
        peerMedia(invite.chatId, invite.uid, false);
        await("state onUserJoined bob");
        await("state onCallEstablished");

        bob.send(new HangUpRequest(invite.chatId));
        await("hang up bob");
        assertNull(impl().session);
        // A hang-up from the peer clears the session and stores a record with state Success.
        assertEquals(AVChatRecordState.Success, record("bob", invite.chatId).getState());
    }

    @Test
    public void incomingCallAcceptedAndHungUp() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        CallInviteResponse call = invite(bob, "alice");
        await("incoming bob VIDEO");

        manager.accept(null, callback("accept"));
        // Accepting sends the caller a 9/5 ack with agreed true that names alice.
        CalleeAckResponse ack = bob.nextResponse(9, 5);
        assertTrue(ack.agreed);
        assertEquals("alice", ack.account);
        await("accept ok");
        await("state onJoinedChannel 200");
        peerMedia(call.chatId, call.uid, false);
        await("state onCallEstablished");

        manager.hangUp(callback("hang up"));
        // The peer receives the hang-up as 9/7, naming alice and the chat id.
        HangUpNotify bye = bob.nextResponse(9, 7);
        assertEquals("alice", bye.account);
        assertEquals(call.chatId, bye.chatId);
        await("hang up ok");
        assertNull(impl().session);
    }

    @Test
    public void hangingUpAnUnansweredIncomingCallRejectsIt() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        CallInviteResponse call = invite(bob, "alice");
        await("incoming bob");

        manager.hangUp(callback("hang up"));
        // An unanswered incoming call is declined with an ack whose agreed is false, not with a
        // hang-up, and its record says Rejected.
        CalleeAckResponse ack = bob.nextResponse(9, 5);
        assertFalse(ack.agreed);
        await("hang up ok");
        assertNull(impl().session);
        assertEquals(AVChatRecordState.Rejected, record("bob", call.chatId).getState());
    }

    @Test
    public void calleeRejectsTheCall() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.VIDEO, null, null, callback("call"));
        CallInfoResponse invite = bob.nextResponse(9, 2);
        await("call ok");
        bob.send(new CallAnswerRequest("alice", invite.chatType, invite.chatId, false));
        await("ack CALLEE_ACK_REJECT ready false");
        assertNull(impl().session);
    }

    @Test
    public void callingAnOfflineAccountFails() throws Exception {
        // bob never logged in, so the call is expected to fail with 11001 and leave no session.
        manager.call("bob", AVChatType.VIDEO, null, null, callback("call"));
        await("call failed 11001");
        assertNull(impl().session);
    }

    @Test
    public void callingAnAccountInACallGetsBusyFromTheServer() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        invite(bob, "alice");
        await("incoming bob");
        RawClient carol = RawClient.login(port, "carol", 1);
        CallInviteResponse second = invite(carol, "alice");
        // alice already has bob's call ringing, so carol's invite draws a BUSY control packet
        // (9/9) from alice and the session stays with bob.
        ControlNotify busy = carol.nextResponse(9, 9);
        assertEquals(second.chatId, busy.chatId);
        assertEquals("alice", busy.account);
        assertEquals(AVChatControlCommand.BUSY.getValue(), busy.command);
        assertEquals("bob", impl().session.getAccount());
    }

    @Test
    public void calleeInAnotherCallIsBusyForTheCaller() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        RawClient carol = RawClient.login(port, "carol", 1);
        invite(carol, "bob");
        // bob is already being called by carol, so the call is accepted and then answered by a
        // busy ack, which clears the session.
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        await("call ok");
        await("ack CALLEE_ACK_BUSY");
        assertNull(impl().session);
    }

    @Test
    public void keepCallingRepeatsTheInviteToTheUnansweredCallee() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        CallInfoResponse first = bob.nextResponse(9, 2);
        await("call ok");
        // Within 5 s of idle time the invite reaches the callee again, with the same chat id.
        idleFor(5000);
        CallInfoResponse again = bob.nextResponse(9, 2);
        assertEquals(first.chatId, again.chatId);
    }

    @Test
    public void unansweredOutgoingCallTimesOutAndHangsUp() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        CallInfoResponse invite = bob.nextResponse(9, 2);
        await("call ok");
        // After 45 s without an answer the call times out and sends the callee a hang-up for its
        // chat id.
        idleFor(45000);
        await("timeout OUTGOING_TIMEOUT");
        assertEquals(invite.chatId, bob.<HangUpNotify>nextResponse(9, 7).chatId);
        assertNull(impl().session);
    }

    @Test
    public void unansweredIncomingCallTimesOut() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        invite(bob, "alice");
        await("incoming bob");
        idleFor(45000);
        await("timeout INCOMING_TIMEOUT");
        assertNull(impl().session);
    }

    @Test
    public void answerOnAnotherClientEndsTheCallHere() throws Exception {
        RawClient other = RawClient.login(port, "alice", 4);
        RawClient bob = RawClient.login(port, "bob", 1);
        CallInviteResponse call = invite(bob, "alice");
        await("incoming bob");
        other.send(new CallAnswerRequest("bob", (byte) AVChatType.VIDEO.getValue(), call.chatId, true));
        // alice's client of type 4 answered, so the SDK reports the online ack with that type and
        // drops its own session.
        await("online ack CALLEE_ONLINE_CLIENT_ACK_AGREE 4");
        assertNull(impl().session);
    }

    @Test
    public void callRecordsReadBackAndTheOfflineCalleeGetsItsMissedCallAtLogin() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        CallInfoResponse invite = bob.nextResponse(9, 2);
        await("call ok");
        bob.send(new CallAnswerRequest("alice", invite.chatType, invite.chatId, true));
        await("ack CALLEE_ACK_AGREE");
        // the call lasts a second
        Thread.sleep(Math.max(0, invite.timetag + 1000 - System.currentTimeMillis()));
        manager.hangUp(callback("hang up"));
        await("hang up ok");
        // carol is offline, so this call fails and leaves her a missed call to sync at her next
        // login.
        manager.call("carol", AVChatType.VIDEO, null, null, callback("call carol"));
        await("call carol failed 11001");

        CallRecord answered = record("bob", invite.chatId);
        assertEquals(AVChatRecordState.Success, answered.getState());
        assertEquals(Arrays.asList("alice", "bob"), answered.members);
        assertTrue(answered.getDuration() >= 1);

        NIMClient.getService(AuthService.class).logout();
        ImTestSupport.login("carol", "secret");
        IMMessage synced = records("alice").get(0);
        assertEquals(MsgStatusEnum.success, synced.getStatus());
        CallRecord missed = (CallRecord) synced.getAttachment();
        assertEquals(AVChatRecordState.Missed, missed.getState());
        assertEquals(AVChatType.VIDEO, missed.chatType);
        assertEquals(Arrays.asList("alice", "carol"), missed.members);
        assertEquals(0, missed.getDuration());
        // acked by the SDK, the record is not synced again
        long end = System.currentTimeMillis() + 10000;
        OfflineCallRecordNotify sync;
        // Each fresh raw login as carol receives a 9/18 sync. The loop repeats until it comes back
        // empty or 10 s pass, because the SDK's ack may reach the server after the first try.
        do {
            RawClient carol = RawClient.login(port, "carol", 1);
            sync = carol.nextResponse(9, 18);
            carol.close();
        } while (!sync.items.isEmpty() && System.currentTimeMillis() < end);
        assertTrue(sync.items.isEmpty());
    }

    @Test
    public void theCalleesOtherClientGetsTheRecordWhenTheCallEnds() throws Exception {
        // alice logs out so the SDK can later log in as carol.
        NIMClient.getService(AuthService.class).logout();
        RawClient bob = RawClient.login(port, "bob", 1);
        RawClient carol = RawClient.login(port, "carol", 1);
        CallInviteResponse call = invite(bob, "carol");
        carol.send(new CallAnswerRequest("bob", (byte) AVChatType.VIDEO.getValue(), call.chatId, true));
        // Waiting for bob's 9/5 ack makes sure the answer reached the server before carol's SDK
        // client logs in.
        bob.nextResponse(9, 5);
        // carol's SDK client logs in after the answer: the call never rang there
        ImTestSupport.login("carol", "secret");
        bob.send(new HangUpRequest(call.chatId));
        CallRecord record = record("bob", call.chatId);
        assertEquals(AVChatRecordState.Success, record.getState());
        assertEquals(Arrays.asList("bob", "carol"), record.members);
    }

    @Test
    public void hangingUpBeforeTheCallIsAnsweredHangsUpTheServersChat() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        // hangUp runs straight after call, but the callee still gets the invite first and then the
        // hang-up for the same chat.
        manager.hangUp(callback("hang up"));
        CallInfoResponse invite = bob.nextResponse(9, 2);
        assertEquals(invite.chatId, bob.<HangUpNotify>nextResponse(9, 7).chatId);
        // The abort path calls neither callback.
        assertTrue(lines.toString(), lines.isEmpty());
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        // The next call gets a fresh chat id.
        assertTrue(invite.chatId != bob.<CallInfoResponse>nextResponse(9, 2).chatId);
        await("call ok");
    }

    @Test
    public void aLinkLostForLongerThan30sEndsTheCall() throws Exception {
        RawClient bob = RawClient.login(port, "bob", 1);
        invite(bob, "alice");
        await("incoming bob");
        manager.accept(null, callback("accept"));
        await("accept ok");
        // registered after the manager's observer, so it hears each status after the manager
        Observer<StatusCode> statuses = new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode status) {
                lines.add("status " + status);
            }
        };
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statuses, true);
        ImServer.stop();
        await("status UNLOGIN");
        // The link is restored after 29 s, and 2 more idle seconds then pass without a timeout
        // line, so a link lost for under 30 s keeps the call.
        idleFor(29000);
        port = ImServer.start(0, tokens);
        // The restarted server has a new port, so the SDK's config must point at it before logging
        // in again.
        NimClient.getConfig().serverAddresses.defaultLink = "127.0.0.1:" + port;
        ImTestSupport.login("alice", "secret");
        idleFor(2000);
        assertFalse(has("timeout"));

        // Cleared so that the next await matches a new UNLOGIN line, not the earlier one.
        lines.clear();
        ImServer.stop();
        await("status UNLOGIN");
        // This time 30 s pass without the link, which ends the call with NET_BROKEN_TIMEOUT.
        idleFor(30000);
        await("timeout NET_BROKEN_TIMEOUT");
        assertNull(impl().session);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statuses, false);
    }

    @Test
    public void thePhoneRingingDuringACallHangsItUp() throws Exception {
        manager.observeAutoHangUpForLocalPhone(new Observer<Integer>() {
            @Override
            public void onEvent(Integer code) {
                lines.add("local phone " + code);
            }
        }, true);
        RawClient bob = RawClient.login(port, "bob", 1);
        manager.call("bob", AVChatType.AUDIO, null, null, callback("call"));
        CallInfoResponse invite = bob.nextResponse(9, 2);
        await("call ok");
        // A ringing phone during the call sends the callee a hang-up and gives the local-phone
        // observer code 3.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertEquals(invite.chatId, bob.<HangUpNotify>nextResponse(9, 7).chatId);
        await("local phone 3");
        assertNull(impl().session);
    }

    @Test
    public void anIncomingCallWhileThePhoneIsOffHookGetsBusy() throws Exception {
        // With the phone already off hook, an invite is answered BUSY (9/9) and no incoming line
        // or session appears.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        RawClient bob = RawClient.login(port, "bob", 1);
        CallInviteResponse call = invite(bob, "alice");
        ControlNotify busy = bob.nextResponse(9, 9);
        assertEquals(call.chatId, busy.chatId);
        assertEquals(AVChatControlCommand.BUSY.getValue(), busy.command);
        assertFalse(has("incoming"));
        assertNull(impl().session);
    }
}
