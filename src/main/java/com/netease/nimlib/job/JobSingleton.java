/*
 * Keeps one JobSingleton in a nested holder class, created when the holder is first accessed.
 */
package com.netease.nimlib.job;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Job对象单例
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class JobSingleton {

    public static final class SingletonHolder {
        public static final JobSingleton INSTANCE = new JobSingleton();
    }

}
