/*
 * Turns stored file names into download URLs and builds the thumbnail queries appended to them.
 */
package com.netease.nimlib.net.nos.url;

import com.netease.nimlib.NimClient;

/**
 * The URLs of files on the file server: the app's files lie under {appKey}/ on the download host
 * (ServerAddresses.nosDownload, "host:port").
 */
public final class NosUrlHelper {
    private NosUrlHelper() {
    }

    /**
     * The URL of the app's file: a bare file name becomes its URL on the download host; a URL is
     * kept without its query, so that a thumbnail query can be appended. Null stays null.
     */
    public static String build(String url, String appKey) {
        if (url == null) {
            return null;
        }
        if (!url.contains("://")) {
            return "http://" + NimClient.getConfig().serverAddresses.nosDownload + "/" + appKey + "/" + url;
        }
        int query = url.indexOf('?');
        // ".../abc.jpg?x=1" loses "?x=1"; a URL without "?" comes back unchanged.
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * The query that asks for a thumbnail of width x height.
     */
    public static String build(ThumbMode mode, int width, int height) {
        // Crop, 100, 50 gives "thumbnail=100x50&mode=crop".
        return "thumbnail=" + width + "x" + height + "&mode=" + mode.name().toLowerCase();
    }
}
