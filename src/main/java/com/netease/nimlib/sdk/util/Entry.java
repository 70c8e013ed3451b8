/*
 * Immutable pair whose public final key and value are set once; either may be null.
 */
package com.netease.nimlib.sdk.util;

/**
 * A key and its value, handed back together.
 */
public class Entry<K, V> {
    public final K key;
    public final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
