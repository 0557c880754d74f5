/*
 * Runs as a background service that reads the device orientation and repeatedly sends it over the
 * network through a Client. onStartCommand takes wake and Wi-Fi locks, reads the axis-to-slot
 * mappings and the deadzone from shared preferences, and picks an orientation provider. It then
 * posts a Runnable on the service's Handler that turns each reading, relative to a captured
 * starting pose, into roll, pitch and yaw degrees in a seven-slot array. A preference listener
 * keeps the mappings and deadzone current while running, and onDestroy undoes what onStartCommand
 * set up.
 */
package com.evtarel.headtracker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.evtarel.headtracker.math.Quaternion;
import com.evtarel.headtracker.oreintationProvider.AccelerometerCompassProvider;
import com.evtarel.headtracker.oreintationProvider.OrientationProvider;
import com.evtarel.headtracker.oreintationProvider.OrientationSensorProvider;

public class TransmitService extends Service {
    /**
     * While true, each timer tick reschedules itself; clearing it lets the current tick finish and
     * then stops the loop.
     */
    boolean transmit;
    Client mClient;
    PowerManager.WakeLock mWakeLock;
    WifiManager.WifiLock mWifiLock;
    /**
     * Slots picked by the three channel fields hold the angles and slot 6 holds the frame counter;
     * slots no channel points at stay 0.
     */
    double[] sendingArray = new double[7];
    /**
     * Advances only on ticks whose change passed the deadzone, so the receiver sees it move only
     * on real updates.
     */
    int frame = 0;
    /**
     * Indices into sendingArray parsed from string preferences; a non-numeric value makes parseInt
     * throw, and an index past 6 makes the tick throw.
     */
    int pitchChannel;
    int yawChannel;
    int rollChannel;
    /**
     * Divided by 10 in the timer to get the threshold in degrees.
     */
    float deadzone;
    Runnable mTimer;
    /**
     * Average of absolute angles at the last accepted update; starts at 0.
     */
    double oldAverage;
    OrientationProvider orientationProvider;
    /**
     * Inverse of the first reading taken by the timer; set only while null, so later starts keep
     * the same reference pose.
     */
    Quaternion originalInverse;
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    Handler mHandler = new Handler();

    /**
     * One id for both posting and cancelling, so each showNotification replaces the previous
     * notification.
     */
    int mId = 54321;
    
    @Override
    public void onDestroy() {
        // Stops the timer and the sensors, and frees the port for the next start.
        transmit = false;
        mHandler.removeCallbacks(mTimer);
        if (mClient != null)
            mClient.close();
        if (orientationProvider != null)
            orientationProvider.stop();
        hideNotification();
        // Releasing a lock that is not held would throw, hence the isHeld checks.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(
                Context.WIFI_SERVICE);

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        pitchChannel = Integer.parseInt(sharedPref.getString(
                getResources().getString(R.string.pref_pitch), "3"));
        yawChannel = Integer.parseInt(sharedPref.getString(
                getResources().getString(R.string.pref_yaw), "4"));
        rollChannel = Integer.parseInt(sharedPref.getString(
                getResources().getString(R.string.pref_roll), "5"));

        // Kept in a field: the preferences hold their listeners only weakly.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences prefs, String key) {
                // Keys are matched against resource strings; keys that match none of them leave
                // every field unchanged.
                if (key.equals(getResources().getString(R.string.pref_pitch))) {
                    pitchChannel = Integer.parseInt(prefs.getString(
                            getResources().getString(R.string.pref_pitch), "3"));
                } else if (key.equals(getResources().getString(R.string.pref_yaw))) {
                    yawChannel = Integer.parseInt(prefs.getString(
                            getResources().getString(R.string.pref_yaw), "4"));
                } else if (key.equals(getResources().getString(R.string.pref_roll))) {
                    rollChannel = Integer.parseInt(prefs.getString(
                            getResources().getString(R.string.pref_roll), "5"));
                } else if (key.equals(getResources().getString(R.string.pref_background))) {
                    boolean isChecked = prefs.getBoolean(key, false);
                    // Turning the option off only clears transmit: the already posted tick runs
                    // once more and posts no successor, while the service and its locks stay as
                    // they are.
                    if (!isChecked) {
                        if (transmit) {
                            transmit = false;
                        }
                    }
                } else if (key.equals(getResources().getString(R.string.pref_deadzone))) {
                    // Picked up on the next tick, since the timer reads the field on each run.
                    deadzone = prefs.getFloat(key, 0.5f);
                }
            }
        };

        sharedPref.registerOnSharedPreferenceChangeListener(prefListener);

        // Both locks are taken before the null-intent check, so onDestroy after stopSelf finds
        // them held and releases them. A second start releases the first start's locks.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (mWifiLock != null && mWifiLock.isHeld())
            mWifiLock.release();
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                this.getClass().getName());
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                this.getClass().getName());
        mWifiLock.acquire();
        mWakeLock.acquire();

        // The system restarts a sticky service with a null intent after killing its process; with
        // no address to send to, the service stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            // Raw address bytes; the port falls back to 5550 when the extra is absent.
            byte[] ip = intent.getByteArrayExtra("ip");
            int port = intent.getIntExtra("port", 5550);
            transmit = true;

            // A start while already running replaces the old client, timer and provider.
            mHandler.removeCallbacks(mTimer);
            if (mClient != null)
                mClient.close();
            mClient = new Client(ip, port);
            // Re-read on each start so the new timer uses the current preferences.
            pitchChannel = Integer.parseInt(sharedPref.getString(
                    getResources().getString(R.string.pref_pitch), "4"));
            yawChannel = Integer.parseInt(sharedPref.getString(
                    getResources().getString(R.string.pref_yaw), "3"));
            rollChannel = Integer.parseInt(sharedPref.getString(
                    getResources().getString(R.string.pref_roll), "5"));
            deadzone = sharedPref.getFloat(
                    getResources().getString(R.string.pref_deadzone), 0.5f);

            if (orientationProvider != null)
                orientationProvider.stop();
            SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // A gyroscope selects OrientationSensorProvider, otherwise
            // AccelerometerCompassProvider; with neither accelerometer nor magnetic sensor, no new
            // provider is created and the field keeps its previous value.
            if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                    || manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                if (manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                    orientationProvider = new OrientationSensorProvider(manager);
                    orientationProvider.start();
                } else {
                    orientationProvider = new AccelerometerCompassProvider(manager);
                    orientationProvider.start();
                }
            }

            // Periodically sends the orientation relative to the first reading;
            // angles are only updated when the change exceeds the deadzone.
            mTimer = new Runnable() {
                @Override
                public void run() {
                    double roll;
                    double pitch;
                    double yaw;

                    if (originalInverse == null) {
                        // Taken on the first tick, after the 250 ms initial delay; multiplying
                        // later readings by this inverse makes the starting pose come out as zero
                        // rotation.
                        originalInverse = orientationProvider.getQuaternion();
                        originalInverse.invert();
                    }
                    Quaternion orientation = orientationProvider.getQuaternion();
                    orientation.multiplyByQuat(originalInverse);

                    double[] eulerArray = orientation.toEulerAngles();
                    // Radians to degrees; pitch and yaw come from components 2 and 1 and are
                    // negated, so a component 2 of π/2 gives pitch -90.
                    roll = (eulerArray[0] * 180 / Math.PI);
                    pitch = (-eulerArray[2] * 180 / Math.PI);
                    yaw = (-eulerArray[1] * 180 / Math.PI);

                    // With deadzone 0.5 the threshold is 0.05 degrees. Roll 10, pitch 4 and yaw -1
                    // average 5; against 4.97 at the last update the change is 0.03, so nothing
                    // updates.
                    double newAverage = (Math.abs(roll) + Math.abs(pitch) + Math.abs(yaw)) / 3;
                    if (Math.abs(newAverage - oldAverage) > deadzone / 10.0) {
                        sendingArray[rollChannel] = roll;
                        sendingArray[pitchChannel] = pitch;
                        sendingArray[yawChannel] = yaw;
                        sendingArray[6] = frame;
                        frame++;
                        // Kept from the last update, so a slow drift adds up past the threshold.
                        oldAverage = newAverage;
                    }

                    // Sent on every tick, updated or not, so the receiver keeps getting the last
                    // accepted values.
                    mClient.send(sendingArray);

                    if (transmit) {
                        // 25 ms between ticks, about 40 sends per second.
                        mHandler.postDelayed(this, 25);
                    }
                }
            };
            // First tick 250 ms after start.
            mHandler.postDelayed(mTimer, 250);
        }

        showNotification();

        return START_STICKY;
    }

    private void showNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle("HeadTracker")
                        .setContentText("Transmitting in background");
        Intent resultIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Tapping the notification opens MainActivity on top of its declared parent stack.
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mId, builder.build());
    }

    private void hideNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(mId);
    }

}
