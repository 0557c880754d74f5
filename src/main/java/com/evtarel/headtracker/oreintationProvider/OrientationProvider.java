package com.evtarel.headtracker.oreintationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evtarel.headtracker.math.Quaternion;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to a set of sensors and keeps the latest orientation of the device as a quaternion.
 */
public abstract class OrientationProvider implements SensorEventListener {
    protected final SensorManager sensorManager;
    protected final List<Sensor> sensorList = new ArrayList<Sensor>();
    //Latest orientation in the order w, x, y, z
    protected final float[] quaternion = {1, 0, 0, 0};

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensorList)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    //A new copy on every call, so callers may change it
    public Quaternion getQuaternion() {
        Quaternion q = new Quaternion();
        q.set(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
        return q;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
