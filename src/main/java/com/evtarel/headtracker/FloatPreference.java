package com.evtarel.headtracker;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The deadzone: typed as a number, stored as a float, since its readers call getFloat.
 */
public class FloatPreference extends EditTextPreference {
    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return Float.toString(getPersistedFloat(0.5f));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistFloat(Float.parseFloat(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
