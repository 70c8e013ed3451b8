/*
 * Tells whether the account has turned off a team's notifications, and treats a null team as not
 * muted.
 */
package com.netease.nimlib.team;

import com.netease.nimlib.sdk.team.model.Team;

/**
 * Checks on the account's own settings in a team.
 */
public final class TeamMemberCheck {
    private TeamMemberCheck() {
    }

    /**
     * True when the team is known and its notifications are off.
     */
    public static boolean isMuted(Team team) {
        return team != null && team.isMute();
    }
}
