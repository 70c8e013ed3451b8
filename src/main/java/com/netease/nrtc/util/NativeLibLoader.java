/*
 * Loads a native library by trying, in order, the plain name, the name suffixed with each
 * supported ABI in device order, and the name suffixed with _armeabi, stopping at the first
 * success. When every attempt fails it throws an UnsatisfiedLinkError whose message lists the ABIs
 * tried and the matching files in the app's files/lib directory.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class NativeLibLoader {

    public static void loadLibrary(Context context, String libName) {
        try {
            // The plain name is tried first, and its failure is swallowed silently.
            System.loadLibrary(libName);
            return;
        } catch (UnsatisfiedLinkError ignored) {
        }

        boolean loaded = false;
        // SUPPORTED_ABIS exists only from Lollipop on; older devices use the single Build.CPU_ABI.
        String[] abis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS : null;
        if (abis == null) {
            abis = new String[1];
            abis[0] = Build.CPU_ABI;
        }

        // try ABI list
        for (String abi : abis) {
            try {
                // E.g. libName "foo" with ABI "arm64-v8a" loads foo_arm64-v8a; System.loadLibrary
                // adds the lib prefix and .so suffix.
                System.loadLibrary(libName + "_" + abi);
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                // Each failed ABI prints a trace and the loop moves on to the next one.
                e.printStackTrace();
            }

            if (loaded) {
                break;
            }
        }

        if (loaded) {
            return;
        }

        // try armeabi at last
        try {
            // Tried even if armeabi was already in the ABI list.
            System.loadLibrary(libName + "_armeabi");
            return;
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }

        // throw exception
        StringBuilder supportedAbiList = new StringBuilder(" Supported ABI[ ");
        for (String abi : abis) {
            supportedAbiList.append(abi).append(" ");
        }
        supportedAbiList.append("]");

        StringBuilder availableLibraryList = new StringBuilder(" Available library[ ");
        // The listed files are only reported, never loaded; an empty set leaves the brackets
        // empty.
        for (String lib : findAvailableLibs(context, libName)) {
            availableLibraryList.append(lib).append(" ");
        }
        availableLibraryList.append("]");

        throw new UnsatisfiedLinkError("Can not load " + libName + " library. " + "\n"
                + supportedAbiList + availableLibraryList
                + "\nPlease use lib" + libName + "_{@link #Build.SUPPORTED_ABIS}.so");
    }

    /**
     * Scans filesDir/lib for file names starting with libName; a missing directory, a failed
     * listing or any exception gives an empty set, not an error.
     */
    private static Set<String> findAvailableLibs(Context context, String libName) {
        Set<String> result = new HashSet<>();

        try {
            String soPath = null;
            File parentFile = context.getFilesDir();
            if (parentFile != null) {
                File libFile = new File(parentFile.getPath(), "lib");
                if (libFile.exists() && libFile.isDirectory()) {
                    soPath = libFile.getAbsolutePath();
                }
            }

            if (!TextUtils.isEmpty(soPath)) {
                File dir = new File(soPath);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            String name = file.getName();
                            if (name.startsWith(libName)) {
                                result.add(name);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
