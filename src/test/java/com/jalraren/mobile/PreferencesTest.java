/*
 * Drives the Preferences screen through its list rows and the dialogs they open, checking what
 * each choice writes back. The JalrarenHelper static fields and one upload slot folder are set up
 * by hand instead of starting the app. Each click idles the main looper, so every assertion sees
 * the effects of the click before it.
 */
package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    /**
     * Finds the row whose Preference key equals key and clicks it at that adapter position. It
     * then idles the main looper so the click's listeners, dialogs and toasts have run before the
     * caller asserts.
     */
    static void click(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not Preferences, or that have another key, are skipped.
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the key as message when no row has it, so a renamed or missing preference
        // shows up by name.
        throw new AssertionError(key);
    }

    /** The settings screen as the menu opens it: the uploaded slot is chosen from the layout list, logging is switched on, quit closes it. */
    @Test
    public void chooseUploadedLayoutAndQuit() throws Exception {
        // Nothing starts MainActivity here, so appContext and the JalrarenHelper fields the screen
        // reads are set directly.
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        File slot = new File(app.getExternalFilesDir(null), "0");
        slot.mkdirs();
        // The second line of version.txt is the name that the layout list shows for slot 0.
        Files.write(new File(slot, "version.txt").toPath(), "1\nLiving room\n".getBytes());
        // The trailing slash matters because baseDir is used as a path prefix.
        JalrarenHelper.baseDir = app.getExternalFilesDir(null).getPath() + "/";
        JalrarenHelper.uploadSlots = 1;
        JalrarenHelper.version = "3.1.4";

        Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)).setup().get();
        // The version summary comes from JalrarenHelper.version, set above.
        assertEquals("3.1.4", settings.findPreference("versionNumber").getSummary());
        ListView list = settings.getListView();

        click(list, "layoutName");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = choice.getListView();
        // With one upload slot the choice has five entries, and the uploaded slot's name is last,
        // at index 4.
        assertEquals(5, entries.getCount());
        assertEquals("Living room", entries.getAdapter().getItem(4));
        entries.performItemClick(entries, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0: Living room", PreferenceManager.getDefaultSharedPreferences(app).getString("layoutName", null));
        // Choosing the uploaded slot at index 4 is expected to set layoutIndex to 10.
        assertEquals(10, JalrarenHelper.layoutIndex);
        assertEquals("Living room", settings.findPreference("layoutName").getSummary().toString());
        assertEquals("Restart the app for the changes to take effect", ShadowToast.getTextOfLatestToast());

        // The logging row is a toggle, so one click turns both the static flag and the stored
        // preference on.
        click(list, "default.logging");
        assertTrue(JalrarenHelper.logging);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("default.logging", false));

        click(list, "quitPref");
        assertTrue(settings.isFinishing());
    }
}
