package com.evtarel.headtracker;

import static com.evtarel.headtracker.HeadTrackerTest.*;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric does the host's part as Android does on a phone. The app is opened on a
 * phone with accelerometer, compass and gyroscope, the IP and port of -Dip and -Dport are typed,
 * transmit is tapped, and the phone turns slowly for -Dseconds (8) while the screen is printed each
 * second; then transmit is tapped again. Not part of the plain test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadTrackerRun {

    @Test
    public void run() {
        Sensor rotationVector = gyroPhone();
        MainActivity activity = open().get();
        type(activity, System.getProperty("ip", "127.0.0.1"), Integer.getInteger("port", 5550));
        ServiceController<TransmitService> service = tapTransmit(activity);
        for (int ms = 0; ms <= Integer.getInteger("seconds", 8) * 1000; ms += 25) {
            //6 degrees a second about a tilted axis, so that yaw, pitch and roll all move
            double half = Math.toRadians(6 * ms / 1000.0) / 2;
            double s = Math.sin(half) / Math.sqrt(14);
            feed(rotationVector, (float) s, (float) (2 * s), (float) (3 * s), (float) Math.cos(half));
            idle(25);
            if (ms % 1000 == 0)
                System.out.println("screen at " + ms / 1000 + " s: yaw " + text(activity, R.id.txtView_yawVal)
                        + "  pitch " + text(activity, R.id.txtView_pitchVal)
                        + "  roll " + text(activity, R.id.txtView_rollVal));
        }
        tapStop(activity, service);
    }
}
