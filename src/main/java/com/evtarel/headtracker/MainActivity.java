package com.evtarel.headtracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evtarel.headtracker.math.Quaternion;
import com.evtarel.headtracker.oreintationProvider.AccelerometerCompassProvider;
import com.evtarel.headtracker.oreintationProvider.OrientationProvider;
import com.evtarel.headtracker.oreintationProvider.OrientationSensorProvider;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
    private OrientationProvider orientationProvider = null;

    Quaternion originalInverse;
    Quaternion q = new Quaternion();

    Runnable mTimer;
    Handler mHandler = new Handler();
    Handler uiHandler;

    boolean transmitting = false;
    double oldAverage;
    double deadzone;

    SharedPreferences preferences;

    Menu mMenu;

    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        transmitting = isTransmitting();

        deadzone = preferences.getFloat(getResources().getString(R.string.pref_deadzone), 0.5f);

        //If the display is a phone display, lock the rotation to default reference
        Display display = getWindowManager().getDefaultDisplay();

        //Check if device is a phone
        if (display.getWidth() < 320) {
            //Force landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //Get the transmit button, and restart transmission if background is enabled
        final Button btnTransmit = (Button) findViewById(R.id.btn_xmit);
        if (preferences.getBoolean(getResources().getString(R.string.pref_background), false)) {
            if (transmitting) {
                btnTransmit.performClick();
            }
        } else {
            // Without background mode the probe result is discarded.
            transmitting = false;
        }

        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Turning background mode off while transmitting stops transmission through the
                // button's handler.
                if (key.equals(getResources().getString(R.string.pref_background))) {
                    if (!prefs.getBoolean(key, false)) {
                        if (transmitting) {
                            findViewById(R.id.btn_xmit).performClick();
                        }
                    }
                } else if (key.equals(getResources().getString(R.string.pref_deadzone))) {
                    // The deadzone follows the setting immediately; 0.5 is used when it is unset.
                    deadzone = prefs.getFloat(key, 0.5f);
                }
            }
        };

        preferences.registerOnSharedPreferenceChangeListener(prefListener);

        //Set the button to handle clicks
        btnTransmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTransmit();
            }
        });

        uiHandler = new Handler(getMainLooper());

        //Check what sensors we have
        SensorManager sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Both providers need the accelerometer and the compass, so the alert appears when either
        // is missing. Then orientationProvider stays null and toggleTransmit does nothing.
        if (sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null || sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            //A sensor is missing so alert the user and disable
            showAlertDialog();
        } else {
            //Use sensor fusion if the device has a gyroscope
            Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // A gyroscope selects the fused provider; without one the accelerometer and compass
            // provider is used.
            if (sensor != null) {
                orientationProvider = new OrientationSensorProvider(sensorService);
                orientationProvider.start();
            }
            //Or we lack the sensor and fall back to accelerometer and compass
            else {
                orientationProvider = new AccelerometerCompassProvider(sensorService);
                orientationProvider.start();
            }

            //Start the timer used for updating stuff
            mTimer = new Runnable() {
                @Override
                public void run() {
                    // The first tick after originalInverse is cleared captures the current pose as
                    // the reference. Multiplying every later reading by its inverse gives
                    // orientation relative to that pose, so the pose at start reads as zero.
                    if (originalInverse == null) {
                        originalInverse = orientationProvider.getQuaternion();
                        originalInverse.invert();
                    }
                    q = orientationProvider.getQuaternion();
                    q.multiplyByQuat(originalInverse);
                    double[] eulerAngles = q.toEulerAngles();

                    // Roll and yaw are negated and the Euler components are mapped to axes here
                    // before conversion from radians to degrees.
                    final double roll = -eulerAngles[2] * 180 / Math.PI;
                    final double pitch = eulerAngles[0] * 180 / Math.PI;
                    final double yaw = -eulerAngles[1] * 180 / Math.PI;

                    double newAverage = (Math.abs(roll) + Math.abs(pitch) + Math.abs(yaw)) / 3;

                    // The average of the three absolute angles is compared to the last tick's
                    // average. With the default deadzone of 0.5 the threshold is 0.16 degrees, so
                    // a change from 10.00 to 10.20 updates the text but 10.00 to 10.10 does not.
                    if (Math.abs(newAverage - oldAverage) > deadzone / 3.125) { //Hard-coded, but works ok...
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Update the textViews with the current orientation values
                                TextView view_yaw = (TextView) findViewById(R.id.txtView_yawVal);
                                TextView view_pitch = (TextView) findViewById(R.id.txtView_pitchVal);
                                TextView view_roll = (TextView) findViewById(R.id.txtView_rollVal);

                                //Update to 2 decimal place values
                                view_yaw.setText(Double.toString(Math.round(yaw * 100) / 100.0));
                                view_pitch.setText(Double.toString(Math.round(roll * 100) / 100.0));
                                view_roll.setText(Double.toString(Math.round(pitch * 100) / 100.0));
                            }
                        });
                        // Kept from the last update, so a slow drift adds up past the threshold.
                        oldAverage = newAverage;
                    }
                    // Each tick reposts itself, so ticks run 250 ms after the end of the previous
                    // one.
                    mHandler.postDelayed(this, 250);
                }
            };
            mHandler.postDelayed(mTimer, 250);
        }
    }

    //Attempts to check if service is running.
    private boolean isTransmitting() {
        // Binding the configured port fails when another socket already holds it, and Client
        // reports that as inuse. This probe treats that as transmission still running from an
        // earlier session.
        byte[] destIP = getIPfromPrefs(preferences);

        // A non-numeric stored port throws NumberFormatException.
        int port = Integer.parseInt(preferences.getString("port", "5550"));

        Client testClient = new Client(destIP, port);
        testClient.send(new double[7]);
        testClient.close();
        // The probe sends seven zero values to the stored address before closing.
        return testClient.inuse;
    }

    //Get the IP values (bytes) from preferences
    private byte[] getIPfromPrefs(SharedPreferences preferences) {

        int[] num = new int[4];
        // Stored octets are strings; the defaults give 127.0.0.1. The byte cast below keeps the
        // low 8 bits of each value.
        num[0] = Integer.parseInt(preferences.getString("ip1", Integer.toString(127)));
        num[1] = Integer.parseInt(preferences.getString("ip2", Integer.toString(0)));
        num[2] = Integer.parseInt(preferences.getString("ip3", Integer.toString(0)));
        num[3] = Integer.parseInt(preferences.getString("ip4", Integer.toString(1)));

        //Convert the ints to a byte array
        byte[] ip = new byte[4];
        for (int i = 0; i < ip.length; i++)
            ip[i] = (byte) num[i];

        return ip;
    }

    private void lockOrientation() {
        //If the display is a phone display, lock the rotation to default reference
        Display display = getWindowManager().getDefaultDisplay();

        //Check if device is a phone
        if (display.getWidth() > 320) {
            //Check rotation state and force correct rotation
            int currentRotation = getRequestedOrientation();
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // The current display rotation is mapped to a fixed orientation so locking keeps the
            // screen as it is. An unmatched value keeps the previously requested orientation.
            switch (rotation) {
                case Surface.ROTATION_0:
                    currentRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_90:
                    currentRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    currentRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    currentRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }

            //Lock the orientation at its current config.
            setRequestedOrientation(currentRotation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = preferences.edit();
        //transmission handling
        if (!preferences.getBoolean(getResources().getString(R.string.pref_background), false)) //if no background when paused
        {
            if (orientationProvider != null) {
                orientationProvider.stop();
            }

            //Stop service when app pauses
            if (transmitting) {
                findViewById(R.id.btn_xmit).performClick();
            }
        }
        editor.putBoolean("transmitting", transmitting);
        // The saved mode decides in onCreateOptionsMenu whether the USB UI is rebuilt.
        editor.putBoolean("usingWiFi", getWiFiStatus());
        // Resetting shownOnce lets the no-sensor alert appear again after the next start.
        editor.putBoolean("shownOnce", false);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orientationProvider != null)
            orientationProvider.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer, the sensors and the settings listener of this screen.
        mHandler.removeCallbacks(mTimer);
        if (orientationProvider != null)
            orientationProvider.stop();
        preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        Log.i("", "Save");
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedState) {
        Log.i("", "Restore");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu items for action bar
        getMenuInflater().inflate(R.menu.menu_main, menu);
        Log.i("", "onCreateOptionsMenu");
        //Update a menu variable so we can access options menu later
        mMenu = menu;
        boolean usingWifi = preferences.getBoolean("usingWiFi", false);
        byte[] ip;

        // ip is assigned only when WiFi mode was not saved. The USB branch returns early, so the
        // block below runs only for the WiFi UI.
        if (!usingWifi && (ip = Helper.getConnectedClients(this)) != null) //USB tethering active
        {
            //Get values from preferences
            String port = preferences.getString("port", Integer.toString(5550));

            EditText editTextPort = (EditText) findViewById(R.id.editTxt_Port);

            editTextPort.setText(port);

            buildUSBUI(ip);
            return true;
        } else //Build the wifi UI
        {
            rebuildTxtViews();

            buildWiFiUI();
        }
        //Stop transmission if we call on create after currently transmitting.
        if (transmitting) {
            transmitting = false;
            toggleTransmit();
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled;
        switch (item.getItemId()) {
            //Item to toggle between tethering and WiFi modes
            case R.id.action_transmit:
                // The title names the mode to switch to, so "use WiFi" is shown while in USB mode.
                String title = (String) item.getTitle();
                toggleTransmitMethod(title);
                handled = true;
                break;

            //Open the settings
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //Called upon the menu switch
    private void toggleTransmitMethod(String title) {
        //first stop transmission.
        if (transmitting) {
            // The click stops transmission through toggleTransmit before the UI is rebuilt.
            findViewById(R.id.btn_xmit).performClick(); //Stop it before rebuilding the menu

            Intent serviceIntent = new Intent(this, TransmitService.class);
            stopService(serviceIntent);
        }
        //Update the menu accordingly
        if (title.equals(getResources().getString(R.string.use_wifi))) //Using USB tethering
        {
            //Build the wifi UI
            buildWiFiUI();
        } else if (title.equals(getResources().getString(R.string.use_usb))) //USB TETHER
        {
            byte[] ip;
            //USB tether possible but not active
            if ((ip = Helper.getIPAddress()) != null) {
                //Check for connected clients
                if ((ip = Helper.getConnectedClients(this)) != null) {
                    buildUSBUI(ip);
                } else
                    waitABitPopup();
            }
            //No USB IP possible
            else
                switchToTetherMenu();
        }
    }

    private void waitABitPopup() {
        DialogFragment newFragment = new WaitDialogFragment();
        newFragment.show(getSupportFragmentManager(), "");
    }

    private byte[] getIP() {
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // WifiManager reports the address as an int with the first octet in the low byte, hence
        // the reversal.
        return Helper.reverseBytes(BigInteger.valueOf(wm.getConnectionInfo().getIpAddress()).toByteArray());
    }

    void rebuildTxtViews() {
        //Get the values from the preferences
        String ip1 = preferences.getString("ip1", Integer.toString(127));
        String ip2 = preferences.getString("ip2", Integer.toString(0));
        String ip3 = preferences.getString("ip3", Integer.toString(0));
        String ip4 = preferences.getString("ip4", Integer.toString(1));
        String port = preferences.getString("port", Integer.toString(5550));

        EditText editTextIP1 = (EditText) findViewById(R.id.editTxt_IP1);
        EditText editTextIP2 = (EditText) findViewById(R.id.editTxt_IP2);
        EditText editTextIP3 = (EditText) findViewById(R.id.editTxt_IP3);
        EditText editTextIP4 = (EditText) findViewById(R.id.editTxt_IP4);
        EditText editTextPort = (EditText) findViewById(R.id.editTxt_Port);

        editTextIP1.setText(ip1);
        editTextIP2.setText(ip2);
        editTextIP3.setText(ip3);
        editTextIP4.setText(ip4);
        editTextPort.setText(port);

    }

    //Build for WiFi mode
    void buildWiFiUI() {
        if (mMenu != null) {
            //Check whether WiFi is actually connected
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (!wifiInfo.isConnected()) //If wifi is manually turned on or off or we are not connected for any other reason
                showWiFiDialog();

            MenuItem item = mMenu.findItem(R.id.action_transmit);
            item.setTitle(R.string.use_usb);
            item.setIcon(getResources().getDrawable(R.drawable.ic_1024px_wi_fi_logo));

            String ip1 = preferences.getString("ip1", Integer.toString(127));
            String ip2 = preferences.getString("ip2", Integer.toString(0));
            String ip3 = preferences.getString("ip3", Integer.toString(0));
            String ip4 = preferences.getString("ip4", Integer.toString(1));
            String port = preferences.getString("port", Integer.toString(5550));

            EditText editTextIP1 = (EditText) findViewById(R.id.editTxt_IP1);
            EditText editTextIP2 = (EditText) findViewById(R.id.editTxt_IP2);
            EditText editTextIP3 = (EditText) findViewById(R.id.editTxt_IP3);
            EditText editTextIP4 = (EditText) findViewById(R.id.editTxt_IP4);
            EditText editTextPort = (EditText) findViewById(R.id.editTxt_Port);

            editTextIP1.setText(ip1);
            editTextIP2.setText(ip2);
            editTextIP3.setText(ip3);
            editTextIP4.setText(ip4);
            editTextPort.setText(port);

            //Enable/disable the menus based on transmitting
            List<EditText> textViewList = new ArrayList<EditText>();
            textViewList.add((EditText) findViewById(R.id.editTxt_IP1));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP2));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP3));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP4));

            // The IP and port fields are editable only while not transmitting.
            for (EditText v : textViewList)
                v.setEnabled(!transmitting);

            editTextPort.setEnabled(!transmitting);
        }
    }

    //Build for USB mode
    void buildUSBUI(byte[] ip) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_transmit);
            item.setTitle(R.string.use_wifi);
            item.setIcon(getResources().getDrawable(R.drawable.ic_2000px_usb_icon));

            List<EditText> textViewList = new ArrayList<EditText>();
            textViewList.add((EditText) findViewById(R.id.editTxt_IP1));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP2));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP3));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP4));

            String port = preferences.getString("port", Integer.toString(5550));
            EditText editTextPort = (EditText) findViewById(R.id.editTxt_Port);
            editTextPort.setText(port);

            if (!textViewList.isEmpty()) {
                for (int i = 0; i < textViewList.size(); i++) {
                    EditText v = textViewList.get(i);
                    // Masking with 0xff shows the unsigned octet: byte -64 is displayed as 192. ip
                    // must hold at least four bytes.
                    v.setText(Integer.toString(ip[i] & 0xff));
                    v.setEnabled(false);
                }
            }
            // In USB mode the IP fields always stay disabled because they show the detected
            // client; only the port follows the transmit state.
            findViewById(R.id.editTxt_Port).setEnabled(!transmitting);
        }
    }

    public void switchToTetherMenu() {
        DialogFragment newFragment = new TetherDialogFragment();
        newFragment.show(getSupportFragmentManager(), "");
    }

    private void toggleTransmit() {
        if (orientationProvider != null) {
            //An arraylist of textviews to keep track of editTextIP 1-4 and editTextport.
            List<EditText> textViewList = new ArrayList<EditText>();
            textViewList.add((EditText) findViewById(R.id.editTxt_IP1));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP2));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP3));
            textViewList.add((EditText) findViewById(R.id.editTxt_IP4));
            textViewList.add((EditText) findViewById(R.id.editTxt_Port));
            if (!transmitting) //Transmit button has been pressed
            {
                //An empty or non-numeric field, or a port past 65535, leaves transmission off
                try {
                    for (EditText v : textViewList)
                        if (Integer.parseInt(v.getText().toString()) > 65535)
                            return;
                } catch (NumberFormatException e) {
                    return;
                }

                //Lock the orientation if on a phone
                lockOrientation();

                transmitting = true;

                //IMPORTANT - This is where the original offset calc is computed
                //Reset original to trigger recompute
                originalInverse = null;

                //Update the textviews to not be editable while transmitting
                byte[] destIP = new byte[4];

                //Get the IP, convert to byte[];
                for (int i = 0; i < destIP.length; i++) {
                    // The cast keeps the low 8 bits, so 192 becomes -64, which is still sent as
                    // 192, and 256 becomes 0.
                    int num = Integer.parseInt(textViewList.get(i).getText().toString());
                    destIP[i] = (byte) num;
                    textViewList.get(i).setEnabled(false);
                }

                // The port is the last entry, the same field as index 4 below.
                int port = Integer.parseInt(textViewList.get(textViewList.size() - 1).getText().toString());
                //Disable the port
                textViewList.get(4).setEnabled(false);

                //Start sending the data
                Intent serviceIntent = new Intent(this, TransmitService.class);
                serviceIntent.putExtra("ip", destIP);
                serviceIntent.putExtra("port", port);
                startService(serviceIntent);

                SharedPreferences.Editor editor = preferences.edit();

                boolean usingWiFi = getWiFiStatus();

                // The IP fields are saved only in WiFi mode, so an address detected over USB never
                // replaces the stored WiFi address. The port is saved in both modes.
                if (usingWiFi) {
                    editor.putString("ip1", Integer.toString(destIP[0] & 0xff));
                    editor.putString("ip2", Integer.toString(destIP[1] & 0xff));
                    editor.putString("ip3", Integer.toString(destIP[2] & 0xff));
                    editor.putString("ip4", Integer.toString(destIP[3] & 0xff));
                }

                editor.putString("port", Integer.toString(port));

                editor.apply();
            } else //Stop button has been pressed
            {
                //If on a phone, make it auto again
                Display display = getWindowManager().getDefaultDisplay();

                //Check if device is a phone
                if (display.getWidth() > 320) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }

                //Re-enable the IP and port fields (only the port in USB mode)
                boolean usingWiFi = getWiFiStatus();

                // In USB mode only the port, the last field, is re-enabled.
                if (usingWiFi) {
                    for (TextView v : textViewList)
                        v.setEnabled(true);
                } else
                    textViewList.get(textViewList.size() - 1).setEnabled(true);

                transmitting = false;

                //Stop network transmission
                Intent serviceIntent = new Intent(this, TransmitService.class);
                stopService(serviceIntent);
            }
        }

    }

    private boolean getWiFiStatus() {
        boolean usingWiFi = true;
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_transmit);
            // The current mode is read back from the menu icon, with WiFi assumed until the menu
            // exists. Changing the icons in buildUSBUI or buildWiFiUI changes this result.
            if (item.getIcon().getConstantState().equals(getResources().getDrawable(R.drawable.ic_2000px_usb_icon).getConstantState()))
                usingWiFi = false;
        }
        return usingWiFi;
    }

    void showAlertDialog() {
        //Disable transmit button, and show an alert
        SharedPreferences.Editor editor = preferences.edit();
        boolean shownOnce = preferences.getBoolean("shownOnce", false);

        // The alert and the disabled button appear only while shownOnce is false. showWiFiDialog
        // also sets it, which suppresses this alert.
        if (!shownOnce) {
            editor.putBoolean("shownOnce", true);
            editor.apply();

            final Button button = (Button) findViewById(R.id.btn_xmit);
            button.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_noSensors)
                    .setTitle(R.string.settings_error_title)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    void showWiFiDialog() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shownOnce", true);
        // commit writes synchronously, unlike the apply calls elsewhere.
        editor.commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_noWiFi)
                .setTitle(R.string.settings_error_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Open the WiFi settings
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
