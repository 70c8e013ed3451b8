/*
 * Turns an account string into a 64-bit hash, or -1 for null.
 */
package com.netease.nimlib.util;

/**
 * The hash of an account that goes with its messages when SDKOptions.needAccountHash is set.
 */
public final class AccountHashUtil {
    private AccountHashUtil() {
    }

    /**
     * A 64-bit FNV-1a hash of the account's characters; -1 (no hash) for null.
     */
    public static long hash(String account) {
        if (account == null) {
            return -1;
        }
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < account.length(); i++) {
            hash ^= account.charAt(i);
            // The multiply overflows and wraps modulo 2^64, which the hash relies on. Each UTF-16
            // char is mixed in whole.
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
