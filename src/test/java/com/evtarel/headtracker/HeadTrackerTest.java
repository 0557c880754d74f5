/*
 * Drives MainActivity, TransmitService and SettingsActivity together under Robolectric. Shadow
 * sensors are added and fed events, and the main looper is idled in virtual time so the app's
 * timed tasks run. The service's datagrams are then read back from its own socket. Every test adds
 * its sensors before open(), because the activity reacts to the phone's sensors while it is being
 * set up. Robolectric does not start or stop services by itself, so tapTransmit and tapStop build
 * and destroy the service from the intents the activity records. HeadTrackerRun and ClientTest
 * reuse the static helpers.
 */
package com.evtarel.headtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.evtarel.headtracker.math.Quaternion;
import com.evtarel.headtracker.oreintationProvider.OrientationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;

/**
 * The app's jobs as a user meets them: MainActivity, TransmitService and SettingsActivity joined as
 * Android joins them, with Robolectric doing the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadTrackerTest {

    /**
     * The application's SensorManager, shadowed by Robolectric so that sensors can be added and
     * events pushed to its listeners.
     */
    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Adds a shadow sensor for each type in the order given and returns the last one, or null when
     * no types are passed.
     */
    static Sensor addSensors(int... types) {
        Sensor sensor = null;
        for (int type : types) {
            sensor = ShadowSensor.newInstance(type);
            shadowOf(sensors()).addSensor(sensor);
        }
        return sensor;
    }

    //A phone with a gyroscope; returns its rotation-vector sensor
    static Sensor gyroPhone() {
        // The rotation vector is listed last so that addSensors returns it.
        return addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_ROTATION_VECTOR);
    }

    static void feed(Sensor sensor, float... values) {
        // Delivers one event to every listener registered on the shadow manager, whichever
        // provider registered it. The values pass through unchanged, so their count must suit the
        // sensor's reader.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    //The rotation-vector reading of a turn by degrees about one axis (0 x, 1 y, 2 z)
    static void turn(Sensor rotationVector, int axis, double degrees) {
        // Slots 0–2 hold the vector part and slot 3 the scalar. For 40 degrees about z this gives
        // {0, 0, sin 20° ≈ 0.342, cos 20° ≈ 0.940}.
        float[] values = new float[4];
        values[axis] = (float) Math.sin(Math.toRadians(degrees) / 2);
        values[3] = (float) Math.cos(Math.toRadians(degrees) / 2);
        feed(rotationVector, values);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due, so
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<MainActivity> open() {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle(); //builds the options menu
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket closes before returning, so the
        // app can bind the number.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void type(Activity activity, String ip, int port) {
        int[] ids = {R.id.editTxt_IP1, R.id.editTxt_IP2, R.id.editTxt_IP3, R.id.editTxt_IP4};
        // split takes a regular expression, so the dot is escaped. The address needs at least four
        // dot-separated parts, or the loop below runs past the array.
        String[] octets = ip.split("\\.");
        for (int i = 0; i < 4; i++)
            ((TextView) activity.findViewById(ids[i])).setText(octets[i]);
        ((TextView) activity.findViewById(R.id.editTxt_Port)).setText(Integer.toString(port));
    }

    //Taps transmit and does Android's part: starts the service from the intent the activity sent
    static ServiceController<TransmitService> tapTransmit(Activity activity) {
        // performClick runs the button's listener at once, so any start request is recorded by the
        // time it returns.
        activity.findViewById(R.id.btn_xmit).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertNotNull(intent);
        // create() and then onStartCommand with flags 0 and startId 1, the order in which Android
        // starts a service.
        return Robolectric.buildService(TransmitService.class, intent).create().startCommand(0, 1);
    }

    //Taps transmit on a running transmission and destroys the service, as Android does on stopService
    static void tapStop(Activity activity, ServiceController<TransmitService> service) {
        activity.findViewById(R.id.btn_xmit).performClick();
        // The same button stops a running transmission. getNextStoppedService consumes the
        // recorded stop, and destroy then does Android's part.
        assertNotNull(shadowOf(activity).getNextStoppedService());
        service.destroy();
    }

    //The newest datagram that the client's socket has received: the app sends to its own bound port
    static double[] receive(Client client) throws IOException {
        // 56 bytes are expected, so any larger datagram up to 100 bytes fails the length check
        // rather than being cut short.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        // The first wait is outside the try, so if nothing arrives within 2 s the
        // SocketTimeoutException reaches the test as a failure.
        client.clientSocket.setSoTimeout(2000);
        client.clientSocket.receive(packet);
        double[] values = new double[7];
        try {
            // Drains the queue: each packet overwrites values, and the 200 ms timeout that ends
            // the loop means no more are waiting, so the newest packet is returned.
            while (true) {
                // Seven doubles of 8 bytes each.
                assertEquals(56, packet.getLength());
                // Little-endian, the order Helper.convertDoubleToByteSpecial writes.
                ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, 56).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 7; i++)
                    values[i] = buffer.getDouble();
                client.clientSocket.setSoTimeout(200);
                client.clientSocket.receive(packet);
            }
        } catch (SocketTimeoutException e) {
            return values;
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static AlertDialog dialogSaying(int messageId) {
        // Searches every dialog shown so far and returns the first one still showing whose message
        // matches. It returns null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && string(messageId).equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    //The readout is relative to the start pose, in degrees, past the deadzone, for both providers
    @Test
    public void readoutFollowsTurnsFromTheStartPose() {
        Sensor rotationVector = gyroPhone();
        MainActivity activity = open().get();
        // The first reading becomes the start pose, so 10 degrees about z reads as 0.
        turn(rotationVector, 2, 10);
        idle(250);
        assertEquals("0.0", text(activity, R.id.txtView_pitchVal));
        turn(rotationVector, 2, 40);
        idle(250);
        // The further 30 degrees about z show as pitch −30: a turn about z goes to the pitch slot
        // with its sign reversed.
        assertEquals("-30.0", text(activity, R.id.txtView_pitchVal));
        assertEquals("0.0", text(activity, R.id.txtView_yawVal));
        assertEquals("0.0", text(activity, R.id.txtView_rollVal));
        turn(rotationVector, 2, 40.1); //inside the deadzone
        idle(250);
        assertEquals("-30.0", text(activity, R.id.txtView_pitchVal));
    }

    @Test
    public void withoutGyroscopeTheAccelerometerAndCompassGiveTheReadout() {
        // Without a gyroscope or rotation-vector sensor, the readout comes from the accelerometer
        // and compass.
        Sensor accelerometer = addSensors(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = addSensors(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = open().get();
        // Gravity lies along z and the horizontal field along y. This first pair is the start
        // pose.
        feed(accelerometer, 0, 0, 9.81f);
        feed(compass, 0, 20, -40);
        idle(250);
        //The phone flat on the table turned by 30 degrees about the vertical: north turns the other way
        double a = Math.toRadians(30);
        // The field rotated by 30 degrees: (10, 17.32, −40). The reading matches what a 30-degree
        // rotation vector gives.
        feed(compass, (float) (20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40);
        idle(250);
        assertEquals("-30.0", text(activity, R.id.txtView_pitchVal));
        assertEquals("0.0", text(activity, R.id.txtView_yawVal));
    }

    //Transmit sends, holds locks and notifies; a second tap stops it all; a third sends again
    @Test
    public void transmitTogglesTheServiceAndItsDatagrams() throws Exception {
        Sensor rotationVector = gyroPhone();
        MainActivity activity = open().get();
        int port = freePort();
        // An empty port and one above 65535 are refused: no service is started and the fields stay
        // editable.
        for (String badPort : new String[]{"", "70000"}) { //no start, no crash
            type(activity, "127.0.0.1", 0);
            ((TextView) activity.findViewById(R.id.editTxt_Port)).setText(badPort);
            activity.findViewById(R.id.btn_xmit).performClick();
            assertNull(shadowOf(activity).getNextStartedService());
            assertTrue(activity.findViewById(R.id.editTxt_IP1).isEnabled());
        }
        type(activity, "127.0.0.1", port);
        ServiceController<TransmitService> service = tapTransmit(activity);
        // The first reading after start is the start pose and goes out with counter 0.
        turn(rotationVector, 2, 0);
        idle(250);
        assertEquals(0, receive(service.get().mClient)[6], 0);
        turn(rotationVector, 2, 30);
        idle(25);
        assertEquals(-30, receive(service.get().mClient)[4], 0.01); //pitch in its default slot
        turn(rotationVector, 2, 50);
        idle(25);
        // After a second update the counter in slot 6 has risen to 1.
        double[] values = receive(service.get().mClient);
        assertEquals(-50, values[4], 0.01);
        assertEquals(1, values[6], 0); //the frame counter rises with each update
        // The address fields are locked while transmitting.
        assertFalse(activity.findViewById(R.id.editTxt_IP1).isEnabled());
        // The address and port are saved as strings when transmit starts, which is how the Wi-Fi
        // test reads them back.
        assertEquals(Integer.toString(port), prefs().getString("port", null));
        assertEquals("127", prefs().getString("ip1", null));
        assertTrue(service.get().mWakeLock.isHeld());
        assertTrue(service.get().mWifiLock.isHeld());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under mId, and tapping it opens MainActivity.
        Notification notification = shadowOf(notifications).getNotification(service.get().mId);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // Stopping cancels the notification, releases both locks, unregisters the provider and
        // unlocks the fields.
        tapStop(activity, service);
        assertNull(shadowOf(notifications).getNotification(service.get().mId));
        assertFalse(service.get().mWakeLock.isHeld());
        assertFalse(service.get().mWifiLock.isHeld());
        assertFalse(shadowOf(sensors()).hasListener(service.get().orientationProvider));
        assertTrue(activity.findViewById(R.id.editTxt_Port).isEnabled());
        // Binding throws if the client's socket were still open, so this proves the socket was
        // closed.
        new DatagramSocket(port).close(); //the port is free

        // A fresh service starts its frame counter at 0 again.
        ServiceController<TransmitService> again = tapTransmit(activity);
        idle(250);
        assertEquals(0, receive(again.get().mClient)[6], 0);
        tapStop(activity, again);
    }

    @Test
    public void withoutSensorsTheAlertShowsAndTransmitIsDisabled() {
        MainActivity activity = open().get();
        // With no sensors at all, the alert shows during set-up and transmit stays disabled.
        assertNotNull(dialogSaying(R.string.error_noSensors));
        assertFalse(activity.findViewById(R.id.btn_xmit).isEnabled());
    }

    @Test
    public void wifiModeWithWifiOffFillsTheSavedAddressAndOffersWifiSettings() {
        gyroPhone();
        // Saved preferences from an earlier run, with Wi-Fi mode chosen.
        prefs().edit().putBoolean("usingWiFi", true).putString("ip1", "10").putString("ip2", "1")
                .putString("ip3", "2").putString("ip4", "7").putString("port", "6001").commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as disconnected, which brings up the error_noWiFi alert when the activity
        // opens.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        MainActivity activity = open().get();
        assertEquals("10", text(activity, R.id.editTxt_IP1));
        assertEquals("7", text(activity, R.id.editTxt_IP4));
        assertEquals("6001", text(activity, R.id.editTxt_Port));
        dialogSaying(R.string.error_noWiFi).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    //On a machine without USB tethering
    @Test
    public void useUsbWithoutTetheringShowsTheTetherDialog() {
        gyroPhone();
        MainActivity activity = open().get();
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Picks the USB option from the toolbar menu. On a machine with no rndis or usb interface
        // up, Helper finds no tethering, so the tether dialog is shown.
        bar.getMenu().performIdentifierAction(R.id.action_transmit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof TetherDialogFragment);
    }

    //Settings stored as their readers read them; the running service and the screen follow
    @Test
    public void settingsReachTheRunningServiceAndTheScreen() throws Exception {
        Sensor rotationVector = gyroPhone();
        // Background on, so pausing the main screen to open settings leaves the service running.
        prefs().edit().putBoolean(string(R.string.pref_background), true).commit();
        ActivityController<MainActivity> main = open();
        type(main.get(), "127.0.0.1", freePort());
        ServiceController<TransmitService> service = tapTransmit(main.get());
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pauses MainActivity as opening another screen would; the service keeps sending.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        ((ListPreference) settings.findPreference(string(R.string.pref_roll))).setValue("0");
        assertEquals("0", prefs().getString(string(R.string.pref_roll), null));
        turn(rotationVector, 0, 0);
        idle(250);
        turn(rotationVector, 0, 20);
        idle(25);
        assertEquals(20, receive(service.get().mClient)[0], 0.01);

        ((FloatPreference) settings.findPreference(string(R.string.pref_deadzone))).setText("2");
        assertEquals(2.0, prefs().getFloat(string(R.string.pref_deadzone), 0), 0);
        assertEquals(2.0, main.get().deadzone, 0);
        assertEquals(2.0, service.get().deadzone, 0);

        ((SwitchPreference) settings.findPreference(string(R.string.pref_background))).setChecked(false);
        assertFalse(prefs().getBoolean(string(R.string.pref_background), true));
        assertNotNull(shadowOf(main.get()).getNextStoppedService());
        assertFalse(service.get().transmit);
        service.destroy();
    }

    //With background on, sending goes on while away and the button stops it on return
    @Test
    public void backgroundModeKeepsSendingWhileAway() throws Exception {
        gyroPhone();
        prefs().edit().putBoolean(string(R.string.pref_background), true).commit();
        ActivityController<MainActivity> first = open();
        type(first.get(), "127.0.0.1", freePort());
        ServiceController<TransmitService> service = tapTransmit(first.get());
        // The activity is fully destroyed while the service goes on.
        first.pause().stop().destroy();
        Quaternion shown = first.get().q;
        idle(250);
        receive(service.get().mClient);
        // The destroyed activity no longer updates q, yet datagrams still arrive.
        assertSame(shown, first.get().q); //the closed screen's timer is gone
        // Only the service's provider still listens to the sensors.
        assertEquals(Collections.singletonList(service.get().orientationProvider), shadowOf(sensors()).getListeners());

        MainActivity back = open().get();
        // Reopening while transmitting sends a new start intent. It is delivered to the same
        // service with startId 2.
        Intent restart = shadowOf(back).getNextStartedService();
        PowerManager.WakeLock firstWakeLock = service.get().mWakeLock;
        WifiManager.WifiLock firstWifiLock = service.get().mWifiLock;
        OrientationProvider firstProvider = service.get().orientationProvider;
        service.withIntent(restart).startCommand(0, 2);
        idle(250);
        receive(service.get().mClient);
        // The restart replaced the locks and the provider: the old ones are released and
        // unregistered while sending goes on.
        assertFalse(firstWakeLock.isHeld());
        assertFalse(firstWifiLock.isHeld());
        assertFalse(shadowOf(sensors()).hasListener(firstProvider));
        // The reopened screen shows the transmission as running, with its fields locked.
        assertFalse(back.findViewById(R.id.editTxt_Port).isEnabled());
        tapStop(back, service);
    }

    @Test
    public void withoutBackgroundLeavingTheAppStopsSending() throws Exception {
        gyroPhone();
        ActivityController<MainActivity> main = open();
        type(main.get(), "127.0.0.1", freePort());
        ServiceController<TransmitService> service = tapTransmit(main.get());
        main.pause();
        // With background off, pausing the activity stops the service.
        assertNotNull(shadowOf(main.get()).getNextStoppedService());
        service.destroy();
    }
}
