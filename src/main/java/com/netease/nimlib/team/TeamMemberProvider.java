/*
 * Looks up a team, or one member of it, by running a parameterized query on the account's database
 * and mapping the first matching row.
 */
package com.netease.nimlib.team;

import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * Reads the account's teams and their members from its database.
 */
public final class TeamMemberProvider {
    private TeamMemberProvider() {
    }

    /**
     * The team, or null when the account has no such team.
     */
    public static Team queryTeam(String teamId) {
        // Only the first row is read. The mute column counts as on for any nonzero value.
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT id,name,mute FROM team WHERE id=?", teamId);
        try {
            return cursor.moveToNext() ? new Team(cursor.getString(0), cursor.getString(1), cursor.getInt(2) != 0) : null;
        } finally {
            // Closed in finally, so the cursor is released even when reading a column throws.
            cursor.close();
        }
    }

    /**
     * The member, or null when the account is not known in the team.
     */
    public static TeamMember queryTeamMember(String teamId, String account) {
        Cursor cursor = DatabaseManager.getInstance().getDatabase().query("SELECT tid,account,nick FROM tuser WHERE tid=? AND account=?", teamId, account);
        try {
            return cursor.moveToNext() ? new TeamMember(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        } finally {
            cursor.close();
        }
    }
}
