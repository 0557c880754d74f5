/*
 * Registers only the rotation-vector sensor. getQuaternionFromVector writes each reading into the
 * shared array in w, x, y, z order.
 */
package com.evtarel.headtracker.oreintationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Android's fused rotation-vector sensor, used when the device has a gyroscope.
 */
public class OrientationSensorProvider extends OrientationProvider {

    public OrientationSensorProvider(SensorManager sensorManager) {
        super(sensorManager);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Writes into the inherited array in place, so the next getQuaternion call sees it.
            SensorManager.getQuaternionFromVector(quaternion, event.values);
        }
    }
}
