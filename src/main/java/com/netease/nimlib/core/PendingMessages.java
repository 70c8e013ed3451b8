package com.netease.nimlib.core;

import com.netease.nimlib.session.OnlineClientInfo;
import com.netease.nimlib.support.Reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 待收消息状态回执管理类
 */
public final class PendingMessages {
    /**
     * Null whenever nothing is pending; removeAll turns an emptied list back into null.
     */
    public static ArrayList<OnlineClientInfo> pendingMessages = null;

    public static synchronized void clearMessages() {
        // Flushes only when something was actually pending.
        final boolean needFlush = pendingMessages != null && pendingMessages.size() > 0;

        pendingMessages = null;
        if (needFlush) {
            Reporter.flush();
        }
    }

    public static synchronized void setMessages(ArrayList<OnlineClientInfo> _pendingMessages) {
        pendingMessages = _pendingMessages;
        Reporter.flush();
    }

    public static synchronized void removeMessages(List<OnlineClientInfo> removedMessages) {
        removeAll(removedMessages);
        Reporter.flush();
    }

    /**
     * 先移除老的pending信息
     * 再添加pending消息
     *
     * @param newPendingMessages 待收状态回执信息
     */
    public static synchronized void updateMessages(List<OnlineClientInfo> newPendingMessages) {
        // Removing first keeps each entry once, so a re-sent entry is replaced, not duplicated.
        removeAll(newPendingMessages);

        // removeAll may have set the list to null, so it is recreated here.
        if (pendingMessages == null) {
            pendingMessages = new ArrayList<OnlineClientInfo>();
        }
        for (OnlineClientInfo pendingMessage : newPendingMessages) {
            pendingMessages.add(pendingMessage);
        }
        Reporter.flush();
    }

    private static synchronized void removeAll(List<OnlineClientInfo> targetMessages) {
        if (pendingMessages != null) {
            for (OnlineClientInfo message : targetMessages) {
                pendingMessages.remove(message);
            }
            if (pendingMessages.size() == 0) {
                pendingMessages = null;
            }
        }
    }
}
