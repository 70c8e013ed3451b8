/*
 * Keeps process-wide app state in volatile static fields, so a value written on one thread is seen
 * by readers on other threads. Each getter and setter is a single read or write with no locking,
 * so the fields are never updated together as a unit. Status starts as UNLOGIN and the active
 * session as the empty string. The other-clients list has a setter only.
 */
package com.netease.nimlib;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.session.OnlineClientInfo;

import java.util.ArrayList;

/**
 * What the SDK knows of the app and the link in this process: the online status, whether the UI
 * side is linked to the core side, the other clients of the account, whether the app is in the
 * foreground and which session is open on screen.
 */
public final class AppState {
    private static volatile StatusCode status = StatusCode.UNLOGIN;
    private static volatile boolean uiConnected;
    private static volatile ArrayList<OnlineClientInfo> otherClients;
    private static volatile boolean inForeground;
    private static volatile String activeSession = "";

    private AppState() {
    }

    public static StatusCode getStatus() {
        return status;
    }

    public static void setStatus(StatusCode code) {
        status = code;
    }

    public static boolean isUiConnected() {
        return uiConnected;
    }

    public static void setUiConnected(boolean connected) {
        uiConnected = connected;
    }

    /**
     * The list reference is stored as it is given, so later changes the caller makes to the list
     * show through here.
     */
    public static void setOtherClients(ArrayList<OnlineClientInfo> clients) {
        otherClients = clients;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    /**
     * The key of the session on screen, "all" to hold back notifications of
     * every session, or "" for none.
     */
    public static String getActiveSession() {
        return activeSession;
    }

    /**
     * Null is stored as given, so after such a call readers get null instead of the empty string.
     */
    public static void setActiveSession(String session) {
        activeSession = session;
    }
}
