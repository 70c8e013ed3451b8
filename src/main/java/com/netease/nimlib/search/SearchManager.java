/*
 * Process-wide holder of the optional search module's index, created lazily through Holder. The
 * module sets indexer, and isEnabled reports whether one is set.
 */
package com.netease.nimlib.search;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * The full-text index of the messages, kept by a search module that the app may add. Searches of
 * this SDK read msghistory itself, so without a module nothing is indexed.
 */
public final class SearchManager {
    public static final class Holder {
        public static final SearchManager INSTANCE = new SearchManager();
    }

    /**
     * What a search module does to its index when messages are deleted.
     */
    public interface Indexer {
        void removeSession(SessionTypeEnum sessionType, String sessionId);

        void clear();
    }

    /**
     * The module's index; null while no module is added.
     */
    public volatile Indexer indexer;

    private SearchManager() {
    }

    public boolean isEnabled() {
        // Reads the volatile field, so a module set on another thread is seen here.
        return indexer != null;
    }
}
