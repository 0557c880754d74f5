package com.evtarel.headtracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shown by MainActivity when USB mode is picked: USB tethering is not on.
 */
public class TetherDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.use_usb)
                .setMessage(R.string.usb_tether)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
