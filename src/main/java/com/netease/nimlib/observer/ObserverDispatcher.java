/*
 * Keeps a static registry of observers per key, guarded by the map's own lock; register edits it
 * and dispatch reads a snapshot.
 */
package com.netease.nimlib.observer;

import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The observers registered through the observer services, keyed "Interface/method" (the simple
 * name of the service interface and the name of its observe method).
 */
public final class ObserverDispatcher {
    private static final Map<String, List<Observer>> observers = new HashMap<>();

    private ObserverDispatcher() {
    }

    /**
     * Adds the observer under the key, once, or removes it when register is false.
     */
    public static void register(String key, Observer observer, boolean register) {
        synchronized (observers) {
            List<Observer> list = observers.get(key);
            if (register) {
                if (list == null) {
                    list = new ArrayList<>();
                    observers.put(key, list);
                }
                // Duplicate registrations are ignored, so an observer gets each event once per
                // key.
                if (!list.contains(observer)) {
                    list.add(observer);
                }
            } else if (list != null) {
                // Unregistering an unknown observer does nothing; an emptied list stays in the
                // map.
                list.remove(observer);
            }
        }
    }

    /**
     * Hands the event to the key's observers on the calling thread. An observer may register or
     * unregister observers from its onEvent.
     */
    @SuppressWarnings("unchecked")
    public static void dispatch(String key, Object event) {
        List<Observer> targets;
        synchronized (observers) {
            List<Observer> list = observers.get(key);
            if (list == null) {
                // With no list for the key, the event is dropped.
                return;
            }
            // Copied under the lock and delivered outside it. So onEvent can change registrations
            // without breaking the loop, and an observer removed mid-dispatch still gets this
            // event.
            targets = new ArrayList<>(list);
        }
        for (Observer observer : targets) {
            observer.onEvent(event);
        }
    }
}
