/*
 * Implements the call service by building the request classes above, attaching the current message
 * task as their invocation and handing them to the SessionManager singleton. Answering and hanging
 * up also change the local call record: they look it up in CallRecordCache by chat id, modify it
 * and write it through CallRecordStore.save. call and joinChannelByName return an abortable future
 * wrapping their request. Every other sending method returns null, and queryUserAccountUidMapping
 * returns nothing.
 */
package com.netease.nimlib.avchat.call.service;

import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.CallRecordStore;
import com.netease.nimlib.avchat.ChannelInfoImpl;
import com.netease.nimlib.avchat.ChatCallService;
import com.netease.nimlib.avchat.ChatSession;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.avchat.call.request.CallAnswerRequest;
import com.netease.nimlib.avchat.call.request.CallInviteRequest;
import com.netease.nimlib.avchat.call.request.ControlCommandRequest;
import com.netease.nimlib.avchat.call.request.CreateChannelRequest;
import com.netease.nimlib.avchat.call.request.HangUpRequest;
import com.netease.nimlib.avchat.call.request.JoinChannelRequest;
import com.netease.nimlib.avchat.call.request.KeepCallingRequest;
import com.netease.nimlib.avchat.call.request.UidMappingQueryRequest;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.service.AbortableFutureImpl;
import com.netease.nimlib.service.BaseMsgService;

import java.util.ArrayList;
import java.util.List;

public class AVChatServiceImpl extends BaseMsgService implements ChatCallService {
    @Override
    public AbortableFuture<ChatSession> call(String account, final AVChatType type, AVChatNotifyOption notifyOption) {
        // A one-to-one call is sent as an invite list holding a single account.
        List<String> accounts = new ArrayList<>(1);
        accounts.add(account);
        final CallInviteRequest request = new CallInviteRequest(accounts, (byte) type.getValue(), notifyOption);
        // Every method here sets invocation to the task from getMsgTask before passing the request
        // to send.
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return new AbortableFutureImpl<CallInviteRequest>(request) {
            // Abort only marks the request as aborted and returns false; nothing else is done
            // here.
            @Override
            public final boolean abort() {
                request.aborted = true;
                return false;
            }
        };
    }

    @Override
    public InvocationFuture<Void> reject(ChatSession chatSession) {
        // A null session is ignored: nothing is sent and null is returned.
        if (chatSession != null) {
            CallAnswerRequest answerRequest = new CallAnswerRequest(chatSession.getAccount(), (byte) chatSession.getChatType().getValue(), chatSession.getChatId(), false);
            answerRequest.invocation = getMsgTask();
            SessionManager.getInstance().send(answerRequest);
            // Only a record found in the cache is marked Rejected and saved. If none is cached,
            // the answer is still sent.
            CallRecord record = CallRecordCache.get(chatSession.getChatId());
            if (record != null) {
                record.state = AVChatRecordState.Rejected;
                CallRecordStore.save(record);
                return null;
            }
            return null;
        }
        return null;
    }

    @Override
    public InvocationFuture<Void> accept(ChatSession chatSession) {
        if (chatSession != null) {
            CallAnswerRequest answerRequest = new CallAnswerRequest(chatSession.getAccount(), (byte) chatSession.getChatType().getValue(), chatSession.getChatId(), true);
            answerRequest.invocation = getMsgTask();
            SessionManager.getInstance().send(answerRequest);
            // As in reject, but a cached record is marked Success, which later lets hangUp compute
            // its duration.
            CallRecord record = CallRecordCache.get(chatSession.getChatId());
            if (record != null) {
                record.state = AVChatRecordState.Success;
                CallRecordStore.save(record);
                return null;
            }
            return null;
        }
        return null;
    }

    @Override
    public InvocationFuture<Void> hangUp(long chatId) {
        HangUpRequest hangUpRequest = new HangUpRequest(chatId);
        hangUpRequest.invocation = getMsgTask();
        SessionManager.getInstance().send(hangUpRequest);
        CallRecord record = CallRecordCache.get(chatId);
        // A duration is set only for a cached record in state Success. For example, if now minus
        // record.time is 95,500 ms, integer division gives 95 seconds; a negative difference is
        // clamped to 0.
        if (record != null && record.getState() == AVChatRecordState.Success) {
            // call duration in seconds, never negative
            record.duration = Math.max(((int) (System.currentTimeMillis() - record.time)) / 1000, 0);
            CallRecordStore.save(record);
            return null;
        }
        return null;
    }

    @Override
    public InvocationFuture<Void> sendControlCommand(long chatId, AVChatControlCommand command) {
        // Logs the command's numeric value, which is then sent as a single byte.
        Logger.i("AVChatService", "send control command " + command.getValue());
        ControlCommandRequest controlCommandRequest = new ControlCommandRequest(chatId, (byte) command.getValue());
        controlCommandRequest.invocation = getMsgTask();
        SessionManager.getInstance().send(controlCommandRequest);
        return null;
    }

    @Override
    public InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(ChatSession session) {
        // The request keeps the session's own list of callees still called, not a copy.
        KeepCallingRequest request = new KeepCallingRequest(session.uids, (byte) session.getChatType().getValue(), session.getChatId());
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
        return null;
    }

    @Override
    public InvocationFuture<ChannelInfoImpl> createChannelByName(String channelName, String channelAlias) {
        CreateChannelRequest createChannelRequest = new CreateChannelRequest(channelName, channelAlias);
        createChannelRequest.invocation = getMsgTask();
        SessionManager.getInstance().send(createChannelRequest);
        return null;
    }

    @Override
    public AbortableFuture<ChatSession> joinChannelByName(String channelName, boolean live) {
        // The room's live mode is sent as option key 1 of the join request.
        final JoinChannelRequest joinRequest = new JoinChannelRequest(channelName, live);
        joinRequest.invocation = getMsgTask();
        SessionManager.getInstance().send(joinRequest);
        // Works like the future from call: abort sets aborted on the join request and returns
        // false.
        return new AbortableFutureImpl<JoinChannelRequest>(joinRequest) {
            @Override
            public final boolean abort() {
                joinRequest.aborted = true;
                return false;
            }
        };
    }

    @Override
    public void queryUserAccountUidMapping(String channelName, List<Long> uids) {
        // The query is sent without giving the caller any future or result.
        UidMappingQueryRequest request = new UidMappingQueryRequest(channelName, uids);
        request.invocation = getMsgTask();
        SessionManager.getInstance().send(request);
    }
}
