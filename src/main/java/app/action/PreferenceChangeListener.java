package app.action;

import android.preference.Preference;
import android.widget.Toast;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Preferences;

/**
 * Shows the new value as the preference's summary (unless a configuration is
 * loaded and the value equals the settings' saved value) and tells the user
 * that a restart is needed.
 */
public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener
{
    public final Preferences settings;

    public PreferenceChangeListener(Preferences settings )
    {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // A loaded configuration suppresses the summary update only when the new value equals the
        // saved one.
        if (JalrarenHelper.session == null || !newValue.equals(this.settings.savedValue))
        {
            preference.setSummary((String) newValue);
        }
        // 0 is Toast.LENGTH_SHORT. The toast shows on every change.
        Toast.makeText(this.settings, "Restart the app for the changes to take effect", 0).show();
        // Returning true lets the new value be saved.
        return true;
    }
}
