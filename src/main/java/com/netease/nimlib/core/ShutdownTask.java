/*
 * Calls the core's restart, which tears down a started core and starts it again.
 */
package com.netease.nimlib.core;

/**
 * SDK关闭
 */

public final class ShutdownTask implements Runnable {

    final ConnectionCore core;

    public ShutdownTask(ConnectionCore core) {
        this.core = core;
    }

    @Override
    public final void run() {
        core.restart();
    }
}
