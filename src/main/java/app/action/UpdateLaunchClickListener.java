package app.action;

import android.content.Intent;
import android.preference.Preference;

import com.jalraren.mobile.Preferences;
import com.jalraren.mobile.UpdateManager;

/**
 * The version preference: opens the update manager, which lists the updates for this version.
 */
public final class UpdateLaunchClickListener implements Preference.OnPreferenceClickListener {
    public final Preferences settings;

    public UpdateLaunchClickListener(Preferences settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        settings.startActivity(new Intent(settings, UpdateManager.class));
        return true;
    }
}
