/*
 * Reads a text preference even when the stored value under its key was saved as an int. It reads
 * the value as a String first. If that fails with a cast error, it falls back to reading an int
 * and returns it as text, so the edit dialog always gets a String.
 */
package tv.bitx.view;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextPreferenceWithCast extends EditTextPreference {
    public EditTextPreferenceWithCast(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextPreferenceWithCast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextPreferenceWithCast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPreferenceWithCast(Context context) {
        super(context);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (shouldPersist()) {
            try {
                // SharedPreferences throws ClassCastException here when the key holds a non-String
                // value, which sends control to the int fallback below.
                defaultReturnValue = getPreferenceManager().getSharedPreferences().getString(getKey(), defaultReturnValue);
            } catch (ClassCastException ex) {
                // The int read needs an int default. A default such as "12" becomes 12, while null
                // or non-numeric text leaves 0. So with a stored 5 and a default of "abc", the
                // result is "5".
                int parsedDefaultValue = 0;
                try {
                    parsedDefaultValue = Integer.parseInt(defaultReturnValue);
                } catch (NumberFormatException ignored) {}

                int value = getPreferenceManager().getSharedPreferences().getInt(getKey(), parsedDefaultValue);
                defaultReturnValue =  String.valueOf(value);
            }

        }
        return defaultReturnValue;
    }

}
