/*
 * Tracks the MsgTask of each room's first enter and completes it once. That happens either when
 * the server's result arrives through notifyEnterResult or when a 30 s timeout posted on
 * ChatRoomCore's handler fires first. The tasks and timeouts maps are both keyed by room id and
 * shared between the calling thread and the handler. notifyStatus and shouldReconnect work on room
 * state held by ChatRoomManager.
 */
package com.netease.nimlib.chatroom;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.observer.ObserverDispatcher;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.service.MsgTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells the outcome of entering rooms: the result of each first enter, which fails with 408 when
 * the server has not answered it within 30 s, and every change of a room's status.
 */
public final class RoomEnterNotifier {
    private static final long ENTER_TIMEOUT = 30000L;

    /**
     * Room ids must not be null, because ConcurrentHashMap rejects null keys.
     */
    private final Map<String, MsgTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, Runnable> timeouts = new ConcurrentHashMap<>();

    /**
     * A first enter of the room begins; its result goes to the task.
     */
    final void start(final String roomId, final MsgTask task) {
        tasks.put(roomId, task);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // This is an identity check: a timeout left from an earlier start, or one whose
                // task has already been completed and removed, does nothing.
                if (tasks.get(roomId) == task) {
                    ChatRoomCore.Holder.INSTANCE.failEnter(roomId, 408);
                }
            }
        };
        // Cancels any timeout still pending from an earlier start of the same room. It must run
        // before the put below, or it would remove the new timeout.
        onEnterResponse(roomId);
        timeouts.put(roomId, timeout);
        ChatRoomCore.Holder.INSTANCE.handler.postDelayed(timeout, ENTER_TIMEOUT);
    }

    /**
     * The server answered the room's enter: its timeout is off.
     */
    public final void onEnterResponse(String roomId) {
        Runnable timeout = timeouts.remove(roomId);
        if (timeout != null) {
            ChatRoomCore.Holder.INSTANCE.handler.removeCallbacks(timeout);
        }
    }

    /**
     * Completes the room's first enter, if one waits: with the room and member on 200, else with
     * the code.
     */
    public static void notifyEnterResult(String roomId, int code, StatusCode status, ChatRoomInfo info, ChatRoomMember member) {
        RoomEnterNotifier notifier = ChatRoomCore.Holder.INSTANCE.enterNotifier;
        notifier.onEnterResponse(roomId);
        // Removing the task means it completes at most once. A result with no waiting task is an
        // enter again after a drop, and is only logged.
        MsgTask task = notifier.tasks.remove(roomId);
        Logger.i("room_core", "enter result, room id=" + roomId + ", code=" + code + ", status=" + status
                + (task == null ? " (reconnect)" : ""));
        if (task != null) {
            task.setCode(code);
            // Any code but 200 completes with a null result; for example, 404 gives the task code
            // 404 and no data.
            task.setResult(code == 200 ? new EnterChatRoomResultData(roomId, info, member) : null);
            task.execute();
        }
    }

    public static void notifyStatus(String roomId, StatusCode status) {
        ChatRoomManager.Holder.INSTANCE.setStatus(roomId, status);
        // The status is recorded before dispatching, so observers that read ChatRoomManager see
        // the new one.
        ObserverDispatcher.dispatch(ChatRoomServiceObserver.class.getSimpleName() + "/observeOnlineStatus",
                new ChatRoomStatusChangeData(roomId, status));
    }

    /**
     * A failed first enter is final; a failed enter again after a drop is tried again when the
     * code may pass later: a timeout (408), no link (415) or a server error (500 and up).
     */
    public static boolean shouldReconnect(String roomId, int code) {
        // A missing flag counts as not set. For example, no flag and 503 give true, no flag and
        // 404 give false, and flag TRUE with 408 gives false.
        return !Boolean.TRUE.equals(ChatRoomManager.Holder.INSTANCE.enterFlags.get(roomId))
                && (code == 408 || code == 415 || code >= 500);
    }
}
