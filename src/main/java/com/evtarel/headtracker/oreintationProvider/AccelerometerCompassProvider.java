/*
 * Keeps the shared orientation quaternion from the latest accelerometer and magnetometer readings.
 * The constructor lists both sensors, so start registers both. Each event refreshes only its own
 * reading, then the pair is turned into a rotation matrix and the matrix into w, x, y, z. When
 * getRotationMatrix reports failure, the quaternion keeps its last value.
 */
package com.evtarel.headtracker.oreintationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the accelerometer and the compass, used when the device has no gyroscope.
 */
public class AccelerometerCompassProvider extends OrientationProvider {
    /**
     * Latest reading of each sensor; each event overwrites only its own array, so one sensor's
     * update is always paired with the other's last value.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Reused on every event as a row-major 3×3 matrix.
     */
    private final float[] rotationMatrix = new float[9];

    public AccelerometerCompassProvider(SensorManager sensorManager) {
        super(sensorManager);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
        }
        // On false the quaternion is left unchanged.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            float[] r = rotationMatrix;
            //The quaternion of the matrix, as getRotationMatrixFromVector would build it
            quaternion[0] = (float) Math.sqrt(Math.max(0, 1 + r[0] + r[4] + r[8])) / 2;
            // The diagonal gives only the size of each vector part. copySign takes the sign from
            // the matching off-diagonal difference, here r21 − r12.
            quaternion[1] = Math.copySign((float) Math.sqrt(Math.max(0, 1 + r[0] - r[4] - r[8])) / 2, r[7] - r[5]);
            quaternion[2] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - r[0] + r[4] - r[8])) / 2, r[2] - r[6]);
            quaternion[3] = Math.copySign((float) Math.sqrt(Math.max(0, 1 - r[0] - r[4] + r[8])) / 2, r[3] - r[1]);
        }
    }
}
