/*
 * Keeps the account's other online clients on the core side. The list changes by whole
 * replacement, by additions and by removals from the server's notices, and the Reporter is flushed
 * after each change so the UI side hears of it. Every method locks the class, so updates from
 * different threads apply one at a time.
 */
package com.netease.nimlib.core;

import com.netease.nimlib.session.OnlineClientInfo;
import com.netease.nimlib.support.Reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's other online clients, as the core side knows them.
 */
public final class OtherClients {
    /**
     * Null whenever nothing is pending; removeAll turns an emptied list back into null.
     */
    public static ArrayList<OnlineClientInfo> clients = null;

    public static synchronized void clearClients() {
        // Flushes only when something was actually pending.
        final boolean needFlush = clients != null && clients.size() > 0;

        clients = null;
        if (needFlush) {
            Reporter.flush();
        }
    }

    /**
     * Stores the caller's list object as given; an empty list stays empty and is not turned into
     * null.
     */
    public static synchronized void setClients(ArrayList<OnlineClientInfo> allClients) {
        clients = allClients;
        Reporter.flush();
    }

    /**
     * Flushes even when nothing matched or the list was already null.
     */
    public static synchronized void removeClients(List<OnlineClientInfo> removedClients) {
        removeAll(removedClients);
        Reporter.flush();
    }

    /**
     * 先移除老的pending信息
     * 再添加pending消息
     *
     * @param newClients the clients that came online
     */
    public static synchronized void updateClients(List<OnlineClientInfo> newClients) {
        // Removing first keeps each entry once, so a re-sent entry is replaced, not duplicated.
        removeAll(newClients);

        // removeAll may have set the list to null, so it is recreated here.
        if (clients == null) {
            clients = new ArrayList<OnlineClientInfo>();
        }
        // Added in the notice's order, after the entries that survived removeAll.
        for (OnlineClientInfo client : newClients) {
            clients.add(client);
        }
        Reporter.flush();
    }

    /**
     * remove drops the first element that is equal by equals, so each target removes at most one
     * entry. Example: list [a, b] with targets [a, b] ends empty and becomes null.
     */
    private static synchronized void removeAll(List<OnlineClientInfo> targetClients) {
        if (clients != null) {
            for (OnlineClientInfo client : targetClients) {
                clients.remove(client);
            }
            if (clients.size() == 0) {
                clients = null;
            }
        }
    }
}
