/*
 * A plain per-user record that the engine fills in; its fields are package-private.
 */
package com.netease.nrtc.engine;

/**
 * A user in the channel, local or remote, as the engine tracks it.
 */
class UserState {
    long uid;
    int protocolVersion;
    int joinType;
}
