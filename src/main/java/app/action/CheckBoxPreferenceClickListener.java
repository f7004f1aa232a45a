package app.action;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.logging.LogHandler;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Preferences;

/**
 * The logging preference: ticking it starts collecting the logs; clearing it sends what was
 * collected by e-mail and stops the logging.
 */
public final class CheckBoxPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences settings;
    public final CheckBoxPreference checkbox;

    public CheckBoxPreferenceClickListener(Preferences settings, CheckBoxPreference checkbox) {
        this.settings = settings;
        this.checkbox = checkbox;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        JalrarenHelper.logging = checkbox.isChecked();
        if (JalrarenHelper.logging) {
            LogHandler.getInstance().startLogging();
        } else {
            LogHandler.getInstance().sendLogByEmail(settings);
            LogHandler.getInstance().shutdown();
        }
        return true;
    }
}
