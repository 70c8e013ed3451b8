/*
 * Immutable link between a team id and an account, with the member's optional nickname in that
 * team; all three values come from the constructor, unchecked and unchanged.
 */
package com.netease.nimlib.sdk.team.model;

/**
 * An account in a team.
 */
public class TeamMember {
    private final String tid;
    private final String account;
    private final String teamNick;

    public TeamMember(String tid, String account, String teamNick) {
        this.tid = tid;
        this.account = account;
        this.teamNick = teamNick;
    }

    public String getTid() {
        return tid;
    }

    public String getAccount() {
        return account;
    }

    /**
     * The member's name in this team, or null.
     */
    public String getTeamNick() {
        return teamNick;
    }
}
