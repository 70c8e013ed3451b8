/*
 * Reports whether the app process is in the background by delegating to ScreenOffMonitor, but only
 * on API level 14 or higher. startMonitor starts that monitor and isInBackground reads its state;
 * on older devices neither one touches the monitor.
 */
package com.netease.nim.hotfix.core.lifecycle;

import android.content.Context;
import android.os.Build;

import com.netease.nim.hotfix.core.monitor.ScreenOffMonitor;

/**
 * 注册进出前后台状态变化监听器
 */

public class BackgroundHelper {

    /**
     *  获取进出后台状态变化监听器
     */
    public interface LifecycleListener {
        void onForeground();

        void onBackground();
    }

    /**
     * 初始化进程前后台状态监测
     */
    public static void startMonitor(Context context) {
        if (!isSupported()) {
            return;
        }
        ScreenOffMonitor.startMonitor(context);
    }

    /**
     * 处于后台
     *
     * @return 判断当前应用的进程是否在后台
     */
    public static boolean isInBackground() {
        if (!isSupported()) {
            return false;
        }
        return ScreenOffMonitor.isAppInBackground();

    }

    /**
     * 进出后台状态管理
     * @return 是否支持
     */
    private static boolean isSupported() {
        // Below API 14 startMonitor does nothing and isInBackground always returns false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }


}
