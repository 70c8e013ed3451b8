/*
 * Tracks whether any activity of the process is on screen, using activity lifecycle callbacks that
 * are registered once on the Application. A resume marks the app as foreground and cancels any
 * pending check. A pause posts a BackgroundCheckTask on the main looper after 500 ms, and a resume
 * inside that window cancels it, so moving between activities never starts a background check. The
 * foreground and paused flags and the listener list are package-visible, and the tracker hands
 * itself to the task.
 */
package com.netease.nim.hotfix.core.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.nim.hotfix.core.lifecycle.BackgroundHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the process: a resumed activity puts the app in the foreground, and a
 * pause not followed by a resume within the delay puts it in the background (BackgroundCheckTask).
 */
final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Grace period in ms between a pause and the background check; a resume within it keeps the
     * check from running.
     */
    private static final long CHECK_DELAY = 500;
    private static ForegroundTracker instance;

    boolean foreground = false;
    boolean paused = true;
    /**
     * Copy-on-write, so the list can be iterated while listeners are added or removed without a
     * ConcurrentModificationException.
     */
    final List<BackgroundHelper.LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so the check runs on the UI thread, the same thread as the
     * lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable check;

    /**
     * Only the first call creates the instance and registers it. Synchronized so that two threads
     * can't create and register two trackers.
     */
    static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ForegroundTracker();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
    }

    /**
     * True once init has run and no activity is in the foreground.
     */
    static boolean isBackground() {
        // Before init the instance is null, so this returns false and the app counts as
        // foreground.
        return instance != null && !instance.foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Only one check is pending at a time: each pause cancels the earlier task before posting
        // a new one.
        if (check != null) {
            handler.removeCallbacks(check);
        }
        check = new BackgroundCheckTask(this);
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
