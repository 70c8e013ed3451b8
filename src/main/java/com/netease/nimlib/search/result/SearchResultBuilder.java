/*
 * Final step of a search: sets the query on each record from SearchTokenizer.queryIndex and
 * returns the records in a new list, in the same order.
 */
package com.netease.nimlib.search.result;

import com.netease.nimlib.sdk.search.model.MsgIndexRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the records of a search, each with the query that found it.
 */
public final class SearchResultBuilder {
    private SearchResultBuilder() {
    }

    /**
     * The records with their query set; an empty list when there are none.
     */
    public static List<MsgIndexRecord> build(ArrayList<MsgIndexRecord> records, String query) {
        List<MsgIndexRecord> result = new ArrayList<>();
        // A null list gives an empty result rather than an exception.
        if (records != null) {
            for (MsgIndexRecord record : records) {
                // Changes the given records in place, so the objects in the input list carry the
                // query too.
                record.setQuery(query);
                result.add(record);
            }
        }
        return result;
    }
}
