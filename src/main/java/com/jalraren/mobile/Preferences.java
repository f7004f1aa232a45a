/*
 * Runs the settings screen and keeps two preference summaries in sync with shared state. onCreate
 * loads the four built-in layout names, then builds the layout list from those names plus one
 * entry per upload slot. updateSummary turns the chosen entry into JalrarenHelper.layoutIndex and
 * refreshes the displayed summary. The change listener is registered in onResume and removed in
 * onPause, and each change of a known key goes back through updateSummary.
 */
package com.jalraren.mobile;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.jalraren.mobileapp.R;

import app.action.CheckBoxPreferenceClickListener;
import app.action.PreferenceBackClickListener;
import app.action.PreferenceChangeListener;
import app.action.UpdateLaunchClickListener;

/**
 * This {@link PreferenceActivity} subclass shows a set of preferences.  The
 * user will choose an interface layout.
 */

@SuppressLint("ExportedPreferenceActivity")
public final class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final int DEFAULT_INDEX = 0;

	/**
	 * These names are null until onCreate sets them, and updateSummary dereferences them, so it
	 * must not run before onCreate.
	 */
	public String autoLayoutName   = null;
	public String cosmosLayoutName = null;
	public String darknessLayoutName  = null;
	public String nightfallLayoutName = null;
	public String savedValue = null;       // the layout chosen when the screen opened
	
	/**
	 * Acts only on "versionNumber" and "layoutName" and ignores every other key.
	 */
	public final void updateSummary(String key)
	{
		if( key.equals("versionNumber") ) {
			final Preference pref = findPreference(key);
			if( pref != null )
				pref.setSummary( JalrarenHelper.version );
		}
		else if( key.equals("layoutName") ) {
			final Preference pref = findPreference(key);
			if( pref instanceof ListPreference ) {
				final ListPreference lpref = (ListPreference)pref;
				final CharSequence displayed = lpref.getEntry();
				// Built-in names are compared before the custom branch, so a custom slot whose
				// display name equals a built-in name is treated as that built-in layout.
				if( displayed != null ) {
					// Check the string that was selected. This may be a bit fragile.
					if( autoLayoutName.contentEquals(displayed) ) {
						JalrarenHelper.layoutIndex = 0;
						// The auto entry shows the layout name the helper resolved, if there is
						// one, and otherwise the auto label.
						if( JalrarenHelper.layoutName == null )
							lpref.setSummary(autoLayoutName);
						else
							lpref.setSummary(JalrarenHelper.layoutName);
					}
					else if( cosmosLayoutName.contentEquals(displayed) ) {
						JalrarenHelper.layoutIndex = 1;
						lpref.setSummary( displayed );
					}
					else if( darknessLayoutName.contentEquals(displayed) ) {
						JalrarenHelper.layoutIndex = 2;
						lpref.setSummary( displayed );
					}
					else if( nightfallLayoutName.contentEquals(displayed) ) {
						JalrarenHelper.layoutIndex = 3;
						lpref.setSummary( displayed );
					}
					else {
						// Custom layouts are stored as "<slot>: <name>" and indexed from 10 on
						final String val   = lpref.getValue();
						// Parses the slot before the colon and adds 10. For example, the value "2:
						// Home" gives a colon at index 1, slot 2 and index 12. The byte cast holds
						// the result only while slot plus 10 stays at or below 127.
						final int    colon = val.indexOf(':');
						JalrarenHelper.layoutIndex = (byte)(
								Integer.parseInt(val.substring(0, colon)) + 10);
						lpref.setSummary( displayed );
					}
				}
			}
		}
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		{
			autoLayoutName = getString(R.string.auto);
			cosmosLayoutName = getString(R.string.cosmos);
			darknessLayoutName = getString(R.string.darkness);
			nightfallLayoutName = getString(R.string.nightfall);
		}

		// The preference XML must be loaded before the findPreference calls below, or they find
		// nothing.
		addPreferencesFromResource(R.xml.preferences);
		
		// Set up click listeners for customized preferences
		findPreference("quitPref").setOnPreferenceClickListener(new PreferenceBackClickListener(this));
		findPreference("versionNumber").setOnPreferenceClickListener(new UpdateLaunchClickListener(this));
		
		{
			final CheckBoxPreference checkboxPreference = (CheckBoxPreference) findPreference("default.logging");
			checkboxPreference.setOnPreferenceClickListener(new CheckBoxPreferenceClickListener(this, checkboxPreference));
		}

		{
			final ListPreference pref = (ListPreference) findPreference("layoutName");
			pref.setDefaultValue(autoLayoutName);
		
			// The four built-in layouts come first, followed by one entry per upload slot
			final String[] homeNames = JalrarenHelper.loadVersionNames();
			// Requires loadVersionNames to return at least uploadSlots names. Built-ins fill
			// indexes 0 to 3, and slot i goes to index i+4.
			final CharSequence[] entries = new CharSequence[JalrarenHelper.uploadSlots+4];
			final CharSequence[] values  = new CharSequence[JalrarenHelper.uploadSlots+4];
			
			entries[0] = values[0] = getString(R.string.auto);
			entries[1] = values[1] = getString(R.string.cosmos);
			entries[2] = values[2] = getString(R.string.darkness);
			entries[3] = values[3] = getString(R.string.nightfall);
			for( int i = 0; i < JalrarenHelper.uploadSlots; ++i ) {
				entries[i+4] = homeNames[i];
				// Prefixing the slot number keeps entry values distinct even when two slots share
				// a name, and it supplies the number that updateSummary parses.
				values [i+4] = i + ": " + homeNames[i];
			}
			
			pref.setEntries(entries);
			pref.setEntryValues(values);
			pref.setSummary( pref.getEntry() );
			// Records the value in effect when the screen opened.
			savedValue = pref.getValue();
			pref.setOnPreferenceChangeListener(new PreferenceChangeListener(this));
		}
	}

    @Override
	public final void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so changes are not delivered
        // while the screen is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
	public final void onResume() {
    	super.onResume();
    	// Both summaries are refreshed on every resume, since values may have changed while no
    	// listener was registered.
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	updateSummary("versionNumber");
    	updateSummary("layoutName");
    }
    
    @Override
    public final void onStart()
    {
    	super.onStart();
    	
    	// Hide top bar
        if(JalrarenHelper.checkboxPref)
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null key is skipped because updateSummary calls equals on it.
        if (key != null)
            updateSummary(key);
    }
}
