/*
 * Holds hardware codec settings for specific devices, keyed by the manufacturer and board string
 * of the running device. The getters return color formats, a preview format, a preview size value
 * and codec names from formatTable for the four listed device keys, and throw for any other
 * device; they do not check activation. hasFlag combines the activation switch with the device's
 * bitmask in deviceFlags, so every flag reads as off until activate(true) is called on a listed
 * device.
 */
package com.netease.nrtc.video2;

import android.os.Build;

import com.netease.nrtc.trace.OrcTrace;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 硬件编解码相关设备配置
 */
public final class HwCodecCompat {

    /**
     * 是否启用设备硬件编解码配置
     */
    private static AtomicBoolean monitorEnabled = new AtomicBoolean(false);
    /**
     * 设备标识，厂商+主板
     */
    private final static String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD;

    /**
     * 硬件编解码配置表：颜色格式、预览参数及编解码器名称
     */
    final private static HashMap formatTable = new HashMap() {{
        // Keys are Long bit values, so lookups must pass long literals such as 2L; an int key
        // would box to Integer and match no entry.
        put(1L, 20);
        put(2L, 19);
        put(4L, 19);
        put(8L, 96);
        put(16L, "OMX.MS.AVC.Encoder");
        put(32L, "OMX.MS.AVC.Decoder");
    }};

    /**
     * 内部设备支持的硬件编解码功能开关
     */
    final private static HashMap deviceFlags = new HashMap() {{
        // Each value is a Long bitmask that hasFlag tests against its argument.
        put("ZTE Corporation#9280MC", 511L);
        put("ZTE#9280MC", 511L);
        put("ZTE Corporation#Mstar mso9280", 511L);
        put("ZTE#Mstar mso9280", 511L);
    }};

    /**
     * 设置是否启用设备硬件编解码配置，只有当为true时，设备功能开关才会生效，默认为false
     */
    public static void activate(boolean enabled) {
        OrcTrace.logInfo("Monster_J", "activate the monster : " + enabled);
        // Atomic, so a switch made on one thread is seen by hasFlag on other threads.
        monitorEnabled.set(enabled);
    }

    /**
     * 查询是否已启用设备硬件编解码配置
     */
    public static boolean isActivated() {
        return monitorEnabled.get();
    }

    /**
     * 判断设备是否在配置表中
     */
    public static boolean isSupportedDevice() {
        return deviceFlags.containsKey(deviceKey);
    }

    /**
     * 获取硬件编码器Color Format
     */
    public static int getEncoderColorFormat() {
        // A device not in the case list throws instead of returning a default, so callers should
        // check isSupportedDevice first.
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (int) formatTable.get(2L);
            default:
                throw new RuntimeException("monster can not find video hw encoder color format!");
        }
    }

    /**
     * 获取硬件解码器Color Format
     */
    public static int getDecoderColorFormat() {
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (int) formatTable.get(4L);
            default:
                throw new RuntimeException("monster can not find video hw decoder color format!");
        }
    }

    /**
     * 获取硬件编码器名称
     */
    public static String getEncoderName() {
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (String) formatTable.get(16L);
            default:
                throw new RuntimeException("monster can not find video hw encoder!");
        }
    }

    /**
     * 获取硬件解码器名称
     */
    public static String getDecoderName() {
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (String) formatTable.get(32L);
            default:
                throw new RuntimeException("monster can not find video hw decoder!");
        }
    }

    /**
     * 获取预览帧格式
     */
    public static int getPreviewFormat() {
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (int) formatTable.get(1L);
            default:
                throw new RuntimeException("monster can not find video preview format!");
        }
    }

    /**
     * 预览帧图像数据大小
     */
    public static int getPreviewDataSize() {
        switch (deviceKey) {
            case "ZTE Corporation#9280MC":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE#Mstar mso9280":
                return (int) formatTable.get(8L);
            default:
                throw new RuntimeException("monster can not find video preview data size!");
        }
    }

    /**
     * 根据内部设备开关判断当前设备是否打开了该能力
     */
    public static boolean hasFlag(long flag) {
        // Both conditions are needed: an unlisted device has no mask, and while the switch is off
        // the result is false even on a listed device.
        if (monitorEnabled.get() && deviceFlags.containsKey(deviceKey)) {
            // Nonzero when any bit of flag is set in the device mask, so a flag that combines
            // several bits passes if just one of them is enabled.
            return (((Long) deviceFlags.get(deviceKey)) & flag) != 0;
        }
        return false;
    }
}
