/*
 * Gives service implementations the MsgTask of the call running on the current thread.
 */
package com.netease.nimlib.service;

/**
 * Base of the classes that serve a service interface. NIMClient.getService calls them through a
 * proxy that gives every call its own MsgTask; getMsgTask() returns it while the call runs.
 */
public abstract class BaseMsgService {
    /**
     * Set and restored by ServiceProxy.invoke around each call; the value is per thread, so
     * concurrent calls keep their own tasks.
     */
    static final ThreadLocal<MsgTask> current = new ThreadLocal<>();

    protected static MsgTask getMsgTask() {
        return current.get();
    }
}
