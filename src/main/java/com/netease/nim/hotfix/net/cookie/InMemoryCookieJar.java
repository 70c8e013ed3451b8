/*
 * Keeps cookies for the HTTP client in a list in memory, so they last only as long as the process.
 * Both methods lock the jar, so a save and a load never run at the same time.
 */
package com.netease.nim.hotfix.net.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 处理cookie
 */
public final class InMemoryCookieJar implements CookieJar {
    /**
     * Guarded by this object's lock. A cookie replaces the stored one of the same name, domain and
     * path; expired ones are not sent.
     */
    private final List cookies = new ArrayList();

    /**
     * For each incoming cookie, stored entries with the same name, domain and path are removed
     * first. Then the whole incoming batch is added.
     */
    public final synchronized void saveFromResponse(HttpUrl url, List cks) {
        for (Object o : cks) {
            Cookie cookie = (Cookie) o;
            for (Iterator it = this.cookies.iterator(); it.hasNext(); ) {
                Cookie old = (Cookie) it.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
        }
        this.cookies.addAll(cks);
    }

    public final synchronized List loadForRequest(HttpUrl url) {
        // A new list is built on each call, so later saves do not change what a request has
        // already received.
        List validCookies = new ArrayList();
        Iterator iterator = this.cookies.iterator();

        while(iterator.hasNext()) {
            Cookie cookie = (Cookie)iterator.next();
            if(cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                validCookies.add(cookie);
            }
        }

        return validCookies;
    }
}
