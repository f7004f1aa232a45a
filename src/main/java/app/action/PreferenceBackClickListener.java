/*
 * Closes the settings activity when its quit preference is clicked.
 */
package app.action;

import android.preference.Preference;

import com.jalraren.mobile.Preferences;

/**
 * The "quit" preference: leaves the settings screen.
 */
public final class PreferenceBackClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences settings;

    public PreferenceBackClickListener(Preferences settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        settings.finish();
        // Returning true reports the click as handled, so the preference does no further handling
        // of its own.
        return true;
    }
}
