/*
 * Holds the single TinkerPatchManager, created when the JVM first initializes this class, which
 * makes creation lazy and thread-safe.
 */
package com.netease.nim.hotfix.core;

final class PatchManagerHolder {
    static final TinkerPatchManager instance = new TinkerPatchManager();
}
