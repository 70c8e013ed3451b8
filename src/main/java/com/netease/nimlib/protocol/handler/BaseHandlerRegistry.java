/*
 * Keeps a map from response class to handler, filled on first use. A subclass fills it in
 * registerHandlers through register, which also records the class in ResponseData's id table so
 * that decoding produces that class. handle then looks up the handler by the response's runtime
 * class and runs it.
 */
package com.netease.nimlib.protocol.handler;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.protocol.response.ResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps response classes to their handlers. Subclasses register them in registerHandlers(), which
 * runs once, before the first packet is read.
 */
public abstract class BaseHandlerRegistry {
    private final Map<Class<? extends ResponseData>, ResponseHandler> handlers = new HashMap<>();
    private boolean registered;

    protected abstract void registerHandlers();

    /**
     * Registers the handler and makes received packets with the class's ids read into the class.
     */
    protected final void register(Class<? extends ResponseData> type, ResponseHandler handler) {
        ResponseData.register(type);
        handlers.put(type, handler);
    }

    /**
     * The flag is set before registerHandlers runs, so a nested call on the same thread returns at
     * once instead of registering twice. If registerHandlers throws, it is not retried.
     */
    public final synchronized void ensureRegistered() {
        if (!registered) {
            registered = true;
            registerHandlers();
        }
    }

    /**
     * Runs the handler registered for the response's class; false when there is none.
     */
    public final boolean handle(ResponseData response) {
        ResponseHandler handler;
        // Only the lookup holds the lock, so a slow handler does not block other threads. The
        // lookup is by exact class, so a subclass of a registered class finds no handler.
        synchronized (this) {
            ensureRegistered();
            handler = handlers.get(response.getClass());
        }
        if (handler == null) {
            return false;
        }
        handler.handle(response);
        return true;
    }
}
