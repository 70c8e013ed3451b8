/*
 * Serializable result row of a message search. SearchTokenizer.queryIndex fills the fixed fields
 * from a cursor row, and SearchResultBuilder.build then sets the query on each record before it is
 * handed out, so the query stays null until that step.
 */
package com.netease.nimlib.sdk.search.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * A search hit: a session with how many of its messages match, and the text of the newest one.
 */
public class MsgIndexRecord implements Serializable {
    private final SessionTypeEnum sessionType;
    private final String sessionId;
    private final long time;
    private final String text;
    private final int count;
    /**
     * The only mutable field: it is null unless setQuery runs, and it is serialized along with the
     * fixed fields.
     */
    private String query;

    public MsgIndexRecord(SessionTypeEnum sessionType, String sessionId, long time, String text, int count) {
        this.sessionType = sessionType;
        this.sessionId = sessionId;
        this.time = time;
        this.text = text;
        this.count = count;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The time of the matching message.
     */
    public long getTime() {
        return time;
    }

    /**
     * The content of the matching message.
     */
    public String getText() {
        return text;
    }

    /**
     * How many messages of the session match; 1 for a hit of a session search.
     */
    public int getCount() {
        return count;
    }

    /**
     * The query that found this record.
     */
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
