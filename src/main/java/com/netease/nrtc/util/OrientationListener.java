/*
 * Turns accelerometer readings into one of four screen rotations and reports only changes. The
 * outer class just holds what registration needs. AccelerometerListener does the work: it
 * remembers the last reported rotation and calls the subclass's onOrientationChanged when a
 * reading maps to a different one.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Derives the screen rotation the device is held at from the accelerometer. The owner registers
 * sensorListener with sensorManager for sensor at rate on handler (under lock, setting enabled),
 * and is told through onOrientationChanged each time the rotation changes. The rotation is a
 * Surface.ROTATION_* index: 0 upright, 1 turned left onto its side, 2 upside down, 3 turned right.
 */
public abstract class OrientationListener {
    public final Object lock = new Object();
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final int rate = SensorManager.SENSOR_DELAY_UI;
    public final Handler handler;
    public boolean enabled = false;
    public final AccelerometerListener sensorListener = new AccelerometerListener();

    public OrientationListener(Context context, Handler handler) {
        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // sensor is null when the service or an accelerometer is missing, and then there is
        // nothing to register.
        this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public abstract void onOrientationChanged(int rotation);

    public final class AccelerometerListener implements SensorEventListener {
        /**
         * -1 matches no rotation, so the first usable reading is always reported.
         */
        private int rotation = -1;

        /**
         * Forgets the last rotation, so the next reading is reported again.
         */
        public void reset() {
            rotation = -1;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Held too flat to tell: keep the last rotation.
            if ((x * x + y * y) * 4 < z * z) {
                // Flat means the x-y part is under half of z. For example, x=1, y=1, z=9.8 gives 8
                // against about 96, so the reading is dropped.
                return;
            }
            // Clockwise tilt in degrees, 0 when upright.
            int degrees = 90 - Math.round((float) Math.toDegrees(Math.atan2(y, -x)));
            // Upright gives atan2(9.8, -0) = 90 degrees, so a tilt of 0. Turned left, x=9.8 and
            // y=0 give 90 - 180 = -90, which this brings into 0..359 as 270.
            degrees = ((degrees % 360) + 360) % 360;
            // Rounds to the nearest quarter turn, with 45 rounding up: 44 gives 0 and 45 gives 1,
            // while 270 and 315 give 3 and 4, and 4 wraps to 0.
            int quarter = ((degrees + 45) / 90) % 4;
            // Clockwise quarters become the rotation index: one quarter gives 3, and three
            // quarters give 1, so 270 degrees ends as 1.
            int newRotation = (4 - quarter) % 4;
            if (newRotation != rotation) {
                rotation = newRotation;
                onOrientationChanged(newRotation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
