/*
 * Immutable team record whose id, name and mute flag are fixed by the constructor; nothing here
 * checks them for null or for being empty.
 */
package com.netease.nimlib.sdk.team.model;

/**
 * A team the account is in.
 */
public class Team {
    private final String id;
    private final String name;
    private final boolean mute;

    public Team(String id, String name, boolean mute) {
        this.id = id;
        this.name = name;
        this.mute = mute;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the account turned off the notifications of this team's messages.
     */
    public boolean isMute() {
        return mute;
    }
}
