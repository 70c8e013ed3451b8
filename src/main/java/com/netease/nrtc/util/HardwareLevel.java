/*
 * Computes a device score once per process from CPU and memory info and maps it to a level from 1
 * to 10. computePoints uses double-checked locking on a volatile flag, so the work and its
 * OrcTrace logging run at most once. The CPU score is chosen by architecture code and built from
 * the chip, core and frequency helpers. The memory score comes from total bytes against fixed
 * thresholds, and the final score is the larger of the two.
 */
package com.netease.nrtc.util;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.device.CPUInfo;
import com.netease.nrtc.util.device.MemInfo;

/**
 * 设备等级
 */
public class HardwareLevel {

    /**
     * Set only after points is written; the volatile write publishes points to threads that then
     * read it without locking.
     */
    private static volatile boolean computed = false;
    private static int points = 0;

    private static int computePoints() {
        // The outer check skips the lock once computed; the inner one stops a thread that waited
        // on the lock from recomputing.
        if (!computed) {
            synchronized (HardwareLevel.class) {
                if (!computed) {
                    int cpuPoints = 0;
                    // 按CPU架构编号计算CPU分数
                    switch (CPUInfo.getArchitecture()) {
                        // Codes 0, 2 and 3 share the fallback of 17 plus cores plus frequency; any
                        // unlisted code leaves cpuPoints at 0, so memory alone decides.
                        case 0: {
                            cpuPoints = cpuPointsFallback();
                            break;
                        }
                        case 1:
                        case 4: {
                            // Code 4 always adds chip points; code 1 adds them only when bit 0 of
                            // the feature flags is set. E.g. code 4, part 0xD03 (16), 8 cores
                            // (20), max freq 2000000 (10) gives 46.
                            if (CPUInfo.getArchitecture() == 4 || (CPUInfo.getFeatureFlags() & 1) != 0) {
                                cpuPoints = chipPoints() + corePoints() + frequencyPoints();
                            } else {
                                cpuPoints = corePoints() + frequencyPoints();
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            cpuPoints = cpuPointsFallback();
                            break;
                        }
                        case 5:
                        case 6: {
                            // Codes 5 and 6 use a fixed base of 25 in place of chip points.
                            cpuPoints = 25 + corePoints() + frequencyPoints();
                            break;
                        }
                        default:
                            break;
                    }
                    OrcTrace.logInfo("HardwareLevel_J", "cpu point ->" + cpuPoints);

                    int memPoints = 0;
                    long memBytes = MemInfo.getTotalMemory();
                    // A total of 0 or less scores 0.
                    if (memBytes <= 0) {
                        memPoints = 0;
                    } else if (memBytes <= (512 * 1024 * 1024)) {
                        memPoints = 30;
                    } else if (memBytes <= (1024 * 1024 * 1024)) {
                        memPoints = 40;
                    } else if (memBytes <= (1536 * 1024 * 1024)) {
                        memPoints = 45;
                    } else if (memBytes <= (2 * 1024 * 1024 * 1024L)) {
                        memPoints = 50;
                    } else {
                        memPoints = 60;
                    }
                    OrcTrace.logInfo("HardwareLevel_J", "mem point ->" + memPoints);

                    // Max, not sum: e.g. cpu 46 and mem 50 give 50.
                    points = Math.max(memPoints, cpuPoints);
                    computed = true;

                    OrcTrace.logInfo("HardwareLevel_J", "point ->" + points);
                }
            }
        }
        return points;
    }

    public static int getHardwareLevel() {
        int level = 0;
        int point = computePoints();
        // Each band of 10 points is one level: 0-9 gives 1, 80-89 gives 9, 90 and above gives 10;
        // e.g. 50 gives 6.
        if (point < 10) {
            level = 1;
        } else if (point < 20) {
            level = 2;
        } else if (point < 30) {
            level = 3;
        } else if (point < 40) {
            level = 4;
        } else if (point < 50) {
            level = 5;
        } else if (point < 60) {
            level = 6;
        } else if (point < 70) {
            level = 7;
        } else if (point < 80) {
            level = 8;
        } else if (point < 90) {
            level = 9;
        } else {
            level = 10;
        }
        return level;
    }

    /**
     * Base 17 plus cores and frequency; e.g. 4 cores with max freq at or below 1500000 gives 17 +
     * 20 + 0 = 37.
     */
    private static int cpuPointsFallback() {
        int result = 0;
        result = 17 + corePoints() + frequencyPoints();
        return result;
    }

    private static int chipPoints() {
        // 按CPU厂商和型号估算芯片分数
        int points = 0;
        int implementer = CPUInfo.getCpuImplementer();
        int cpuPart = CPUInfo.getCpuPart();
        int arch = CPUInfo.getArchitecture();

        // This first table matches part numbers regardless of implementer.
        switch (cpuPart) {
            case 0xC05:
                points = 11;
                break;
            case 0xC07:
                points = 15;
                break;
            case 0xC08:
                points = 15;
                break;
            case 0xC09:
                points = 17;
                break;
            case 0xC0C:
                points = 19;
                break;
            case 0xC0E:
                points = 25;
                break;
            case 0xC0F:
                points = 25;
                break;
            case 0xD03:
                points = 16;
                break;
            case 0xD07:
                points = 37;
                break;
            case 0xD08:
                points = 45;
                break;
        }

        // For implementer 0x51 a second table overrides the first; a part found in neither table
        // leaves points at 0.
        if (implementer == 0x51) {
            switch (cpuPart) {
                case 0x00F:
                    points = 10;
                    break;
                case 0x02D:
                    points = 16;
                    break;
                case 0x04D:
                    points = 19;
                    break;
                case 0x06F:
                    points = 24;
                    break;
                case 0x205:
                    points = 48;
                    break;
            }
        }

        // Unmatched parts default by architecture: 37 for code 4, otherwise 17; both implementer
        // branches give the same values.
        if (points == 0) {
            if (implementer == 0x51) {
                if (arch == 4) {
                    points = 37;
                } else {
                    points = 17;
                }
            } else {
                if (arch == 4) {
                    points = 37;
                } else {
                    points = 17;
                }
            }
        }

        return points;
    }

    private static int frequencyPoints() {
        long value = 0;
        // 只计算超出1.5G的部分
        long freq = CPUInfo.getMaxFreq() - (1500000);
        if (freq < 0) {
            freq = 0;
        }

        // Each 100000 above the base is worth 2 points, truncated: e.g. max 2400000 gives 900000 *
        // 2 / 100000 = 18.
        value = (freq * 2) / 100000;

        return (int) value;
    }

    /**
     * 4 or more cores give 20, 2 or 3 give 10, and anything lower, including 0, gives 0.
     */
    private static int corePoints() {
        int count = CPUInfo.getCoreCount();
        if (count >= 4) {
            return 20;
        } else if (count >= 2) {
            return 10;
        } else {
            return 0;
        }
    }
}
