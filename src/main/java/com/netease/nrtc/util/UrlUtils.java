/*
 * Encodes a query string piece by piece with URLEncoder, keeping its structure.
 */
package com.netease.nrtc.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlUtils {

    /**
     * Percent-encodes each name and value of a query string ("a=1&b=x y" gives "a=1&b=x%20y"), so
     * the separators '&' and '=' stay and the result can follow '?' in a URL.
     */
    public static String encode(String query, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty pieces, so "a=1&&b=2" keeps its double '&' and a trailing '&'
        // survives.
        for (String pair : query.split("&", -1)) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Only the first '=' splits, so in "a=b=c" the second '=' is encoded as %3D inside the
            // value.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                sb.append(encodePart(pair, charset));
            } else {
                sb.append(encodePart(pair.substring(0, eq), charset)).append('=')
                        .append(encodePart(pair.substring(eq + 1), charset));
            }
        }
        return sb.toString();
    }

    private static String encodePart(String s, String charset) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as '+'; swapping in %20 keeps them as spaces in a query. A
        // literal '+' has already become %2B, so only spaces change.
        return URLEncoder.encode(s, charset).replace("+", "%20");
    }
}
