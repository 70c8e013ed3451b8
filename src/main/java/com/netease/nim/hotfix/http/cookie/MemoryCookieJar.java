/*
 * Keeps cookies in a list in memory only, so they last as long as the jar and are shared by all
 * requests of the client using it. Both methods synchronize on the jar so concurrent saves and
 * loads don't interleave.
 */
package com.netease.nim.hotfix.http.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class MemoryCookieJar implements CookieJar {

    private final List<Cookie> cookies = new ArrayList<>();

    /**
     * A cookie replaces the stored one of the same name, domain and path; expired ones are not
     * sent.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            for (Iterator<Cookie> it = this.cookies.iterator(); it.hasNext(); ) {
                Cookie old = it.next();
                // Replacement is checked only against already stored cookies, so two cookies with
                // the same key in one batch are both kept.
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
        }
        this.cookies.addAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : cookies) {
            // Expired cookies are skipped here but never removed from the list.
            if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                result.add(cookie);
            }
        }
        return result;
    }
}
