/*
 * Runs chat rooms from enter to close. enter resets the room and asks the IM session for
 * addresses, and the reply creates a RoomLink and connects it. Link state changes and received
 * packets all run on one single-thread executor: state 2 sends the enter through send, and state 0
 * either finishes a close, fails a first enter, or reconnects. closeRoom is the single place that
 * tears down a room's link and bookkeeping.
 */
package com.netease.nimlib.chatroom;

import android.os.Handler;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.request.BaseRequest;
import com.netease.nimlib.chatroom.handler.HandlerRegistry;
import com.netease.nimlib.chatroom.request.RoomRequest;
import com.netease.nimlib.chatroom.response.RoomAddressResponse;
import com.netease.nimlib.chatroom.response.RoomKickResponse;
import com.netease.nimlib.common.task.TaskExecutor;
import com.netease.nimlib.core.protocol.pack.ProtoWriter;
import com.netease.nimlib.core.protocol.property.ProtoMessageBuilder;
import com.netease.nimlib.msg.request.RequestPriority;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.protocol.response.ResponseData;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.service.MsgTask;
import com.netease.nimlib.session.SessionManager;
import com.netease.nimlib.session.task.RequestManager;
import com.netease.nimlib.session.task.RequestTask;
import com.netease.nimlib.thread.handler.HandlerProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the chat rooms: a first enter asks the IM server where the room is, opens the room's link
 * and enters on it; requests of every room wait for their replies here (RequestManager, 30 s),
 * and what the links receive is handled, in order, by the chat-room HandlerRegistry.
 */
public final class ChatRoomCore {
    public final RoomEnterNotifier enterNotifier = new RoomEnterNotifier();
    /**
     * In this class it serves only closeRoom, which removes a link's pending retry callback from
     * it.
     */
    final Handler handler = HandlerProvider.getInstance().newHandler("ChatRoomCore");
    private final ChatRoomManager manager = ChatRoomManager.Holder.INSTANCE;
    private final RequestManager requests = new RequestManager();
    private final HandlerRegistry handlers = new HandlerRegistry();
    /**
     * A single thread, so received packets and link changes are handled strictly in submission
     * order.
     */
    private final TaskExecutor executor = new TaskExecutor("ChatRoomResponse", TaskExecutor.SINGLE_THREAD, true);
    /**
     * Source of header serial ids. It starts at 1 and is wrapped back in send before it leaves the
     * positive short range.
     */
    private final AtomicInteger serial = new AtomicInteger(1);

    private ChatRoomCore() {
        // The address reply comes on the IM link, where no chat-room handler is registered.
        ResponseData.register(RoomAddressResponse.class);
        // The room links' response classes are known before their first packet is read.
        handlers.ensureRegistered();
        // Both workers start once, when Holder first creates the instance.
        requests.start();
        executor.start();
    }

    /**
     * Restarts the room from scratch. Any old link and flags are dropped without notifying, the
     * caller's task is parked in enterNotifier, and LOGINING is reported before the address
     * request leaves on the IM session rather than on a room link.
     */
    final void enter(final EnterChatRoomData data, MsgTask task) {
        final String roomId = data.getRoomId();
        closeRoom(roomId, false);
        // True marks a first enter in progress. While it holds, linkChanged turns a drop into a
        // failed enter instead of a reconnect.
        manager.enterFlags.put(roomId, true);
        enterNotifier.start(roomId, task);
        RoomEnterNotifier.notifyStatus(roomId, StatusCode.LOGINING);
        RoomRequest request = new RoomRequest(roomId, RoomRequest.ADDRESS, new ProtoWriter().put(roomId));
        SessionManager.getInstance().send(new RequestTask(request, RequestPriority.NORMAL) {
            @Override
            public void onResponse(ResponseData response) {
                // Ignores a late reply: either the room was closed or exited meanwhile, or a link
                // already exists. This way a second connect is never started.
                if (!manager.enterFlags.containsKey(roomId) || manager.links.containsKey(roomId)) {
                    return;
                }
                List<String> addresses = response instanceof RoomAddressResponse ? ((RoomAddressResponse) response).addresses : null;
                if (!response.isSuccess() || addresses == null || addresses.isEmpty()) {
                    // A success without addresses is reported as 404; a failure keeps the server's
                    // code.
                    failEnter(roomId, response.isSuccess() ? 404 : response.getResponseCode());
                    return;
                }
                // Only the first address is used.
                RoomLink link = new RoomLink(data, addresses.get(0));
                manager.links.put(roomId, link);
                link.connector.connect();
            }

            @Override
            public void onFailed(short code) {
                failEnter(roomId, code);
            }
        });
    }

    /**
     * Sends the enter on the room's link; when no reply comes, the link is dropped to start again.
     */
    final void login(final RoomLink link) {
        // Skips a duplicate LOGINING, which enter has already reported for a first enter.
        if (manager.getStatus(link.roomId) != StatusCode.LOGINING) {
            RoomEnterNotifier.notifyStatus(link.roomId, StatusCode.LOGINING);
        }
        ProtoMessageBuilder properties = new ProtoMessageBuilder()
                .put(1, link.roomId)
                .put(2, NimClient.getAccount())
                .put(5, link.data.getNick())
                .put(6, link.data.getAvatar());
        // Goes through send, so the enter gets a serial id and waits in the request manager like
        // any other room request. Only the failure path is overridden here.
        send(new RequestTask(new RoomRequest(link.roomId, RoomRequest.ENTER, new ProtoWriter().put(properties)),
                RequestPriority.NORMAL) {
            @Override
            public void onFailed(short code) {
                link.connector.disconnect();
            }
        });
    }

    /**
     * Reports the failure twice, once as an enter result with no data and once as a status mapped
     * from the code. It then closes without notifying, because observers already have the status.
     */
    final void failEnter(String roomId, int code) {
        StatusCode status = StatusCode.statusOfResCode(code);
        RoomEnterNotifier.notifyEnterResult(roomId, code, status, null, null);
        RoomEnterNotifier.notifyStatus(roomId, status);
        closeRoom(roomId, false);
    }

    /**
     * Runs after the packets the link read before the change, on the same executor.
     */
    final void onLinkChanged(final RoomLink link, final int state) {
        // Stored at once, off the executor, so that exit and logout, which test for state 2, see
        // the new state before the queued handling runs.
        link.state = state;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                linkChanged(link, state);
            }
        });
    }

    /**
     * Ignores a link that is no longer the room's current one, for example after closeRoom removed
     * it or a new enter replaced it. Any state other than 2 or 0 does nothing.
     */
    private void linkChanged(RoomLink link, int state) {
        String roomId = link.roomId;
        if (manager.links.get(roomId) != link) {
            return;
        }
        if (state == 2) {
            login(link);
        } else if (state == 0) {
            if (manager.isClosing(roomId)) {
                closeRoom(roomId, false);
            } else if (Boolean.TRUE.equals(manager.enterFlags.get(roomId))) {
                failEnter(roomId, 415);
            } else {
                // NET_BROKEN is reported only when the status changes, so repeated drops do not
                // repeat it.
                if (manager.getStatus(roomId) != StatusCode.NET_BROKEN) {
                    RoomEnterNotifier.notifyStatus(roomId, StatusCode.NET_BROKEN);
                }
                link.reconnect();
            }
        }
    }

    /**
     * Sends a request on its room's link and waits for the reply; with no link it times out.
     */
    public final void send(RequestTask task) {
        BaseRequest request = task.getRequest();
        // Keeps serial ids positive shorts. For example, when the counter reaches 32768 the cast
        // gives -32768, so this request gets id 1 and the counter restarts at 2.
        short id = (short) serial.getAndIncrement();
        if (id <= 0) {
            serial.set(2);
            id = 1;
        }
        // Set on the cached header before queuing, so the queued request and the sent packet carry
        // the same id.
        request.getHeader().serialId = id;
        requests.enqueue(task);
        RoomLink link = manager.links.get(request.roomId);
        if (link != null) {
            link.connector.send(request);
        }
    }

    /**
     * Decodes and handles each packet on the executor in arrival order. The request manager sees
     * the response first. A packet still without a request then gets the link's pushRequest, so
     * handlers such as onKicked can read response.request.roomId.
     */
    final void receive(final RoomLink link, final ResponseData.Notification notification) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseData response = ResponseData.decode(notification);
                requests.dispatch(response);
                if (response.request == null) {
                    response.request = link.pushRequest;
                }
                handlers.handle(response);
            }
        });
    }

    /**
     * Without a link in state 2 there is nothing to send, so the room closes without notifying.
     * Otherwise the room is marked closing first, so a drop of the link ends the room in
     * linkChanged instead of reconnecting.
     */
    final void exit(final String roomId) {
        RoomLink link = manager.links.get(roomId);
        if (link == null || link.state != 2) {
            closeRoom(roomId, false);
            return;
        }
        manager.closing.add(roomId);
        send(new RequestTask(new RoomRequest(roomId, RoomRequest.EXIT, null), RequestPriority.NORMAL) {
            @Override
            public void onFailed(short code) {
                // A failed or timed-out exit still closes the room.
                closeRoom(roomId, false);
            }
        });
    }

    /**
     * Logs out of every room, as the account logs out; each room closes with its reply.
     */
    public final void logout() {
        // closeRoom removes entries during this loop. ConcurrentHashMap's weakly consistent
        // iterator allows that without a ConcurrentModificationException.
        for (final RoomLink link : manager.links.values()) {
            if (link.state != 2) {
                closeRoom(link.roomId, true);
                continue;
            }
            send(new RequestTask(new RoomRequest(link.roomId, RoomRequest.LOGOUT, null), RequestPriority.NORMAL) {
                @Override
                public void onFailed(short code) {
                    closeRoom(link.roomId, true);
                }
            });
        }
    }

    /**
     * Closes the room's link and forgets the room; observers get UNLOGIN when notify is set.
     */
    public final void closeRoom(String roomId, boolean notify) {
        // Also works for a room with no link: the closing mark, enter flag and batcher are cleared
        // either way. The room's last status in ChatRoomManager is kept.
        RoomLink link = manager.links.remove(roomId);
        if (link != null) {
            link.cancelled = true;
            handler.removeCallbacks(link.retry);
            link.connector.stop();
        }
        manager.closing.remove(roomId);
        manager.enterFlags.remove(roomId);
        manager.batchers.remove(roomId);
        if (notify) {
            RoomEnterNotifier.notifyStatus(roomId, StatusCode.UNLOGIN);
        }
    }

    /**
     * Closes without notifying first, so observers see KICKOUT rather than UNLOGIN. It then
     * publishes the kick event, with its reason and extension, under the observeKickOutEvent key.
     */
    public final void onKicked(RoomKickResponse response) {
        String roomId = response.request.roomId;
        closeRoom(roomId, false);
        RoomEnterNotifier.notifyStatus(roomId, StatusCode.KICKOUT);
        ObserverDispatcher.dispatch(ChatRoomServiceObserver.class.getSimpleName() + "/observeKickOutEvent",
                new ChatRoomKickOutEvent(roomId, response.reason, response.extension));
    }

    /**
     * The instance, together with the constructor's registrations and started workers, is created
     * when Holder is first used.
     */
    public static final class Holder {
        public static final ChatRoomCore INSTANCE = new ChatRoomCore();
    }
}
