/*
 * Creates the plugins named in PLUGIN_CLASSES by reflection, once, on the first getInstance call,
 * and keeps them in the listed order.
 */
package com.netease.nimlib.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugins in this build. A plugin whose module is left out of the build is skipped.
 */
public final class SdkPluginRegistry {
    private static final String[] PLUGIN_CLASSES = {
            "com.netease.nimlib.avchat.plugin.Plugin",
            "com.netease.nimlib.rts.plugin.Plugin",
            "com.netease.nimlib.chatroom.plugin.Plugin",
            "com.netease.nimlib.msg.plugin.Plugin",
    };

    /**
     * Copy-on-write, so it can be iterated while another thread changes it.
     */
    public final List<SdkPlugin> plugins = new CopyOnWriteArrayList<>();

    private SdkPluginRegistry() {
        for (String name : PLUGIN_CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                // A plugin that can't be created, or isn't an SdkPlugin, aborts construction.
                // Since that happens in Holder's static initializer, the first getInstance caller
                // gets an ExceptionInInitializerError.
                plugins.add((SdkPlugin) type.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
        }
    }

    private static final class Holder {
        static final SdkPluginRegistry INSTANCE = new SdkPluginRegistry();
    }

    public static SdkPluginRegistry getInstance() {
        return Holder.INSTANCE;
    }
}
