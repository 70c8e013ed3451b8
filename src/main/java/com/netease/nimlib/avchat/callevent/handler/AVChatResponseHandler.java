/*
 * Takes call-related server responses and notifications, moves each onto the main thread and
 * dispatches it by command id. Replies to our own requests are paired with their request by
 * getRequest and turned into a result object, such as a ChatSession, channel info or keep-calling
 * result, for notifyResult. Pushed notifications become AVChat events published through
 * ObserverDispatcher under a ChatNotificationService key string. Call history is kept alongside:
 * invites and incoming calls save a new CallRecord. Acks and hang-ups update a record found in
 * CallRecordCache by chatId. An online incoming call is handed to the AVChatManagerImpl singleton,
 * whose state is only touched on the main thread.
 */
package com.netease.nimlib.avchat.callevent.handler;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.avchat.CallRecord;
import com.netease.nimlib.avchat.CallRecordCache;
import com.netease.nimlib.avchat.CallRecordStore;
import com.netease.nimlib.avchat.CallStates;
import com.netease.nimlib.avchat.ChannelInfoImpl;
import com.netease.nimlib.avchat.ChatCallService;
import com.netease.nimlib.avchat.ChatNotificationService;
import com.netease.nimlib.avchat.ChatSession;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.avchat.call.request.CallInviteRequest;
import com.netease.nimlib.avchat.call.request.HangUpRequest;
import com.netease.nimlib.avchat.call.request.JoinChannelRequest;
import com.netease.nimlib.avchat.call.response.CallInfoResponse;
import com.netease.nimlib.avchat.call.response.model.CallInviteResponse;
import com.netease.nimlib.avchat.call.response.model.CalleeAckResponse;
import com.netease.nimlib.avchat.call.response.model.ControlNotify;
import com.netease.nimlib.avchat.call.response.model.CreateChannelResponse;
import com.netease.nimlib.avchat.call.response.model.HangUpNotify;
import com.netease.nimlib.avchat.call.response.model.JoinChannelResponse;
import com.netease.nimlib.avchat.call.response.model.KeepCallingResponse;
import com.netease.nimlib.avchat.call.response.model.OnlineAckNotify;
import com.netease.nimlib.avchat.call.response.UidMappingResponse;
import com.netease.nimlib.avchat.util.SdkVersion;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AVChatResponseHandler extends ResponseHandler {
    /**
     * Bound to the main looper when the handler is constructed; every response passes through it
     * before any routing happens.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The call manager and its media engine live on the main thread, so every response is routed
     * there, as incoming calls are.
     */
    @Override
    public final void handle(final ResponseData responseData) {
        // handle returns at once and route runs later, in the order responses were posted, because
        // a Handler queue is first in, first out.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                route(responseData);
            }
        });
    }

    /**
     * Three nested switches on the command id: 13 to 15 first, then 1 to 10, then 12. Any other
     * id, 11 included, falls through to the innermost default and is dropped.
     */
    private void route(ResponseData responseData) {
        switch (responseData.getCommandId()) {
            case 13:
                CreateChannelResponse createResponse = (CreateChannelResponse) responseData;
                // Built whether or not the reply succeeded, so notifyResult always receives an
                // object carrying the response's channelId.
                ChannelInfoImpl channelInfoImpl = new ChannelInfoImpl();
                channelInfoImpl.channelId = createResponse.channelId;
                notifyResult(createResponse, channelInfoImpl);
                return;
            case 14:
                JoinChannelResponse joinResponse = (JoinChannelResponse) responseData;
                JoinChannelRequest joinChannelRequest = (JoinChannelRequest) getRequest(joinResponse);
                // Stays null when the join failed or its request was marked aborted, and
                // notifyResult then receives null.
                ChatSession chatSession = null;
                if (joinResponse.isSuccess() && !joinChannelRequest.aborted) {
                    chatSession = new ChatSession();
                    chatSession.timetag = joinResponse.timetag;
                    // The session uid is the one the server mapped to the local account in the
                    // returned accountUidMap.
                    chatSession.uid = joinResponse.accountUidMap.get(NimClient.getAccount()).longValue();
                    chatSession.chatId = joinResponse.chatId;
                    chatSession.channelConfig = joinResponse.channelConfig;
                    chatSession.accountUidMap = joinResponse.accountUidMap;
                    chatSession.serverInfo = joinResponse.serverInfo;
                    chatSession.channelConfig = joinResponse.channelConfig;
                }
                notifyResult(joinResponse, chatSession);
                return;
            case 15:
                // Passed to observers as the raw map from the response, with no conversion.
                Map map = ((UidMappingResponse) responseData).uidMap;
                ObserverDispatcher.dispatch(ChatNotificationService.class.getSimpleName() + "/observeUserAccountUidMappingNotification", map);
                return;
            default:
                switch (responseData.getCommandId()) {
                    case 1:
                        CallInviteResponse inviteResponse = (CallInviteResponse) responseData;
                        CallInviteRequest callInviteRequest = (CallInviteRequest) getRequest(inviteResponse);
                        // The record is built before success is known and is saved in every
                        // outcome, including failure and abort. It starts as Missed, stamped with
                        // the local clock.
                        CallRecord callRecord = new CallRecord();
                        callRecord.chatType = AVChatType.typeOfValue(callInviteRequest.chatType);
                        List members = new ArrayList<>();
                        // The local account comes first, then the invited accounts: "a" inviting
                        // ["b","c"] gives members ["a","b","c"].
                        members.add(NimClient.getAccount());
                        members.addAll(callInviteRequest.accounts);
                        callRecord.members = members;
                        callRecord.time = System.currentTimeMillis();
                        callRecord.state = AVChatRecordState.Missed;
                        ChatSession outgoingSession = null;
                        if (inviteResponse.isSuccess()) {
                            // the caller gave up before the invite was answered
                            if (callInviteRequest.aborted) {
                                // Hangs up the chatId the server just assigned. outgoingSession
                                // stays null, so the caller gets null and the saved record keeps
                                // no chatId.
                                SessionManager.getInstance().send(new HangUpRequest(inviteResponse.chatId));
                            } else {
                                outgoingSession = new ChatSession();
                                outgoingSession.timetag = inviteResponse.timetag;
                                outgoingSession.uid = inviteResponse.uid;
                                outgoingSession.chatId = inviteResponse.chatId;
                                outgoingSession.channelConfig = inviteResponse.channelConfig;
                                outgoingSession.callConfig = inviteResponse.callConfig;
                                outgoingSession.accountUidMap = inviteResponse.accountUidMap;
                                outgoingSession.serverInfo = inviteResponse.serverInfo;
                                outgoingSession.uids = inviteResponse.uids;
                                // The local time is replaced by the server timetag, so a later
                                // hang-up's duration is measured against the server clock. Later
                                // notifications look records up by this chatId, which failed or
                                // aborted invites never set.
                                callRecord.time = inviteResponse.timetag;
                                callRecord.chatId = inviteResponse.chatId;
                            }
                        }
                        notifyResult(inviteResponse, outgoingSession);
                        // Saved only after notifyResult, so observers of the result run before the
                        // record is stored.
                        CallRecordStore.save(callRecord);
                        return;
                    case 2:
                        CallInfoResponse callInfoResponse = (CallInfoResponse) responseData;
                        // Below API 14 the incoming call is hung up straight away and returns
                        // early, so neither a session nor a call record is created.
                        if (!SdkVersion.isAtLeastApi14()) {
                            SessionManager.getInstance().send(new HangUpRequest(callInfoResponse.chatId));
                            return;
                        }
                        final ChatSession incomingSession = new ChatSession();
                        incomingSession.timetag = callInfoResponse.timetag;
                        incomingSession.chatType = AVChatType.typeOfValue(callInfoResponse.chatType);
                        incomingSession.chatId = callInfoResponse.chatId;
                        incomingSession.account = callInfoResponse.account;
                        incomingSession.uid = callInfoResponse.uid;
                        incomingSession.channelConfig = callInfoResponse.channelConfig;
                        incomingSession.accountUidMap = callInfoResponse.accountUidMap;
                        incomingSession.serverInfo = callInfoResponse.serverInfo;
                        incomingSession.notifyOption = callInfoResponse.toNotifyOption();
                        // Offline calls skip the manager entirely; only the Missed record below is
                        // saved for them.
                        if (!callInfoResponse.isOffline()) {
                            // route already runs on the main thread, so this post queues the block
                            // behind the current message. The incoming record below is therefore
                            // saved before the manager sees the call.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    AVChatManagerImpl instance = AVChatManagerImpl.SingletonHolder.INSTANCE;
                                    // A chatId the manager already knows is only logged, so a
                                    // repeated notification for the same call does not start a
                                    // second one.
                                    if (instance.chatIds.contains(incomingSession.getChatId())) {
                                        Logger.i("AVChatManager", "chat " + incomingSession.getChatId() + " is already exist");
                                    } else if (instance.callState == CallStates.CallState.IDLE && instance.session == null) {
                                        instance.setSession(incomingSession);
                                        instance.incoming = true;
                                        instance.multiSession = false;
                                        NIMClient.getService(ChatNotificationService.class).observeHangUpNotification(instance.hangUpObserver, true);
                                        NIMClient.getService(ChatNotificationService.class).observeOnlineAckNotification(instance.onlineAckObserver, true);
                                        instance.mainHandler.postDelayed(instance.incomingTimeoutTask, instance.INCOMING_TIMEOUT_MS);
                                        AVChatManagerImpl.notifyObservers(instance.incomingCallObservers, incomingSession);
                                        Logger.i("AVChatManager", "received incoming call, chat info = " + incomingSession.toString());
                                    } else {
                                        // The log names the current session when one exists;
                                        // otherwise the call is refused because the state is not
                                        // IDLE.
                                        if (instance.session != null) {
                                            Logger.i("AVChatManager", "current chat info = " + instance.session.toString() + ", reject incoming call info =" + incomingSession.toString() + "as busy");
                                        } else {
                                            Logger.i("AVChatManager", "reject incoming call info =" + incomingSession.toString() + " as local phone is not idle");
                                        }
                                        // Either way the caller receives a BUSY control command
                                        // for the incoming chatId.
                                        NIMClient.getService(ChatCallService.class).sendControlCommand(incomingSession.getChatId(), AVChatControlCommand.BUSY);
                                    }
                                }
                            });
                            Logger.i("AVChatResponseHandler", "receive an online incoming call");
                        }
                        // The caller is listed first, then the local account. The state stays
                        // Missed unless a later ack for this chatId changes it.
                        CallRecord incomingRecord = new CallRecord();
                        incomingRecord.state = AVChatRecordState.Missed;
                        incomingRecord.chatType = AVChatType.typeOfValue(callInfoResponse.chatType);
                        incomingRecord.chatId = callInfoResponse.chatId;
                        incomingRecord.time = callInfoResponse.timetag;
                        List incomingMembers = new ArrayList<>();
                        incomingMembers.add(callInfoResponse.account);
                        incomingMembers.add(NimClient.getAccount());
                        incomingRecord.members = incomingMembers;
                        CallRecordStore.save(incomingRecord);
                        return;
                    case 3:
                        KeepCallingResponse keepCallingResponse = (KeepCallingResponse) responseData;
                        // Null unless the response succeeded, in which case it wraps the
                        // response's result.
                        KeepCallingResult keepCallingResult = null;
                        if (keepCallingResponse.isSuccess()) {
                            keepCallingResult = new KeepCallingResult(keepCallingResponse.result);
                        }
                        notifyResult(keepCallingResponse, keepCallingResult);
                        return;
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                        // No result object is built for these commands; only the response itself,
                        // with its status, reaches notifyResult.
                        notifyResult(responseData, null);
                        return;
                    case 5:
                        CalleeAckResponse calleeAckResponse = (CalleeAckResponse) responseData;
                        // agreed selects CALLEE_ACK_AGREE or CALLEE_ACK_REJECT. The event's
                        // session holds only the chatId, the acking account and the chat type.
                        AVChatCalleeAckEvent calleeAckEvent = new AVChatCalleeAckEvent(calleeAckResponse.agreed ? AVChatEventType.CALLEE_ACK_AGREE : AVChatEventType.CALLEE_ACK_REJECT, new ChatSession(calleeAckResponse.chatId, calleeAckResponse.account, AVChatType.typeOfValue(calleeAckResponse.chatType)));
                        ObserverDispatcher.dispatch(ChatNotificationService.class.getSimpleName() + "/observeCalleeAckNotification", calleeAckEvent);
                        // Only a record already in the cache is updated. Missed becomes Success or
                        // Rejected and is saved again; without a cached record the ack changes
                        // nothing in history.
                        CallRecord ackRecord = CallRecordCache.get(calleeAckResponse.chatId);
                        if (ackRecord != null) {
                            ackRecord.state = calleeAckResponse.agreed ? AVChatRecordState.Success : AVChatRecordState.Rejected;
                            CallRecordStore.save(ackRecord);
                            return;
                        }
                        return;
                    case 7:
                        HangUpNotify hangUpNotify = (HangUpNotify) responseData;
                        // Chat type is UNKNOWN here, and the hang-up timetag is carried into the
                        // session.
                        AVChatCommonEvent hangUpEvent = new AVChatCommonEvent(AVChatEventType.PEER_HANG_UP, new ChatSession(hangUpNotify.chatId, hangUpNotify.account, AVChatType.UNKNOWN, hangUpNotify.timetag));
                        ObserverDispatcher.dispatch(ChatNotificationService.class.getSimpleName() + "/observeHangUpNotification", hangUpEvent);
                        CallRecord hangUpRecord = CallRecordCache.get(hangUpNotify.chatId);
                        // The duration is written only while it is still 0, so a second hang-up
                        // does not overwrite it. Example: record time 1,000,000 ms and hang-up
                        // timetag 1,065,500 ms give 65,500 / 1000 = 65 seconds, since integer
                        // division drops the remainder.
                        if (hangUpRecord != null && hangUpRecord.getDuration() == 0) {
                            hangUpRecord.duration = (int) ((hangUpNotify.timetag - hangUpRecord.time) / 1000L);
                            CallRecordStore.save(hangUpRecord);
                            return;
                        }
                        return;
                    case 9:
                        ControlNotify controlNotify = (ControlNotify) responseData;
                        // The numeric command is mapped with AVChatControlCommand.typeOfValue, and
                        // the session's chat type is UNKNOWN.
                        AVChatControlEvent controlEvent = new AVChatControlEvent(AVChatEventType.CONTROL_NOTIFICATION, new ChatSession(controlNotify.chatId, controlNotify.account, AVChatType.UNKNOWN), AVChatControlCommand.typeOfValue(controlNotify.command));
                        ObserverDispatcher.dispatch(ChatNotificationService.class.getSimpleName() + "/observeControlNotification", controlEvent);
                        return;
                    default:
                        switch (responseData.getCommandId()) {
                            case 12:
                                OnlineAckNotify onlineAckNotify = (OnlineAckNotify) responseData;
                                // The session has no account. The notify's clientType is passed
                                // through on the event beside agree or reject.
                                AVChatOnlineAckEvent onlineAckEvent = new AVChatOnlineAckEvent(onlineAckNotify.agreed ? AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT, new ChatSession(onlineAckNotify.chatId, null, AVChatType.typeOfValue(onlineAckNotify.chatType), onlineAckNotify.timetag), onlineAckNotify.clientType);
                                ObserverDispatcher.dispatch(ChatNotificationService.class.getSimpleName() + "/observeOnlineAckNotification", onlineAckEvent);
                                // The same cache-then-save update as a callee ack: a cached record
                                // becomes Success or Rejected.
                                CallRecord onlineAckRecord = CallRecordCache.get(onlineAckNotify.chatId);
                                if (onlineAckRecord != null) {
                                    onlineAckRecord.state = onlineAckNotify.agreed ? AVChatRecordState.Success : AVChatRecordState.Rejected;
                                    CallRecordStore.save(onlineAckRecord);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                }
        }
    }
}
