/*
 * Gathers CPU facts once and caches them in static fields: core count, family and feature bits
 * from native calls, the highest per-core maximum frequency from sysfs, and implementer and part
 * codes parsed from /proc/cpuinfo. Every public getter calls ensureInitialized first, so the first
 * getter to run does all the reads and later calls just return cached values. A missing or
 * unreadable file leaves its value at 0 instead of failing.
 */
package com.netease.nrtc.util.device;

import android.util.Log;

import com.netease.nrtc.trace.OrcTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU信息，CPU数目/主频，ARM指令集信息等
 */
public class CPUInfo {
    /**
     * Volatile so the double-checked test in ensureInitialized sees the fields written before it
     * became true; the other fields rely on that ordering instead of being volatile themselves.
     */
    private static volatile boolean initialized = false;
    private static int cpuCount = 0;
    /**
     * Highest cpuinfo_max_freq over all cores, in the file's own units (kHz for Linux cpufreq);
     * stays 0 if no core exposes the file.
     */
    private static long maxFreq = 0;
    private static int cpuFamily;
    private static int cpuFeatures;
    private static int cpuImplementer = 0;
    private static int cpuPart = 0;

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns the first line of the file as a long, or 0 when the file is missing or unreadable,
     * is empty, or does not hold a plain integer.
     */
    private static long readLongFromFile(String filePath) {
        long i = 0L;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
            try {
                // An empty file yields a null line, and Long.parseLong(null) throws
                // NumberFormatException, so parseLongSafe turns that into 0 as well.
                i = parseLongSafe(bufferedReader.readLine());
            } finally {
                bufferedReader.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e2) {
        }
        return i;
    }

    private static long parseLongSafe(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            Log.e("CPUInfo", "parseLong error.", e);
            return 0;
        }
    }

    /**
     * Keeps the trimmed text after the single colon; a line with no colon or with more than one
     * yields "", which Integer.decode then rejects.
     */
    private static String parseCpuInfoValue(String line) {
        String[] parts = line.split(":");
        return parts.length != 2 ? "" : parts[1].trim();
    }

    private static void readCpuInfoFile() {
        File cpuInfoFile = new File("/proc/cpuinfo");
        if (cpuInfoFile.exists()) {
            // Reads to the end of the file; when several cores each list an implementer or part,
            // the last matching line wins because each match overwrites the field.
            try (BufferedReader reader = new BufferedReader(new FileReader(cpuInfoFile))) {
                while (true) {
                    String currentLine = reader.readLine();
                    if (currentLine == null) {
                        return;
                    }
                    if (currentLine.contains("CPU implementer\t:")) {
                        try {
                            // Integer.decode accepts the 0x hex form, so "0x1f" gives 31; a value
                            // that fails to parse leaves the field unchanged.
                            cpuImplementer = Integer.decode(parseCpuInfoValue(currentLine)).intValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (currentLine.contains("CPU part\t:")) {
                        try {
                            cpuPart = Integer.decode(parseCpuInfoValue(currentLine)).intValue();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }
    }

    public static int getCoreCount() {
        ensureInitialized();
        return cpuCount;
    }

    public static long getMaxFreq() {
        ensureInitialized();
        return maxFreq;
    }

    public static int getCpuPart() {
        ensureInitialized();
        return cpuPart;
    }

    public static int getCpuImplementer() {
        ensureInitialized();
        return cpuImplementer;
    }

    /**
     * 获取CPU ABI信息
     */
    public static int getArchitecture() {
        ensureInitialized();
        return cpuFamily;
    }

    /**
     * 由于CPU特征众多，这里只需要返回INT值，上层代码判断对应位
     * @return int
     */
    public static int getFeatureFlags() {
        ensureInitialized();
        return cpuFeatures;
    }

    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (CPUInfo.class) {
                if (!initialized) {
                    cpuCount = getCpuCount();
                    // Keeps the largest per-core value, so cores reporting 1800000 and 2400000
                    // leave maxFreq at 2400000; a core without the file reads 0 and never raises
                    // the maximum.
                    for (int i = 0; i < getCpuCount(); i++) {
                        long t = readLongFromFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                        if (t > maxFreq) {
                            maxFreq = t;
                        }
                    }
                    cpuFamily = getCpuFamily();
                    cpuFeatures = getCpuFeatures();
                    readCpuInfoFile();//获取cpu_implementer等额外信息
                    // Set only after every field is written, so the volatile write publishes them
                    // to threads that skip the lock.
                    initialized = true;
                    OrcTrace.logInfo("CPUInfo_J", "cores:" + cpuCount + ", max freq:" + maxFreq + ", arch:" + cpuFamily +
                            ", features:" + cpuFeatures + ", part:" + cpuPart + ", implementer:" + cpuImplementer);
                }
            }
        }
    }

    /**
     * get the number of available CPU cores
     *
     * @return count of CPU cores
     */
    static native int getCpuCount();

    /**
     * get the cpu family
     *
     * @return the cpu family
     */
    static native int getCpuFamily();

    /**
     * get the feature flags of CPU
     *
     * @return the feature flags CPU
     */
    static native int getCpuFeatures();
}
