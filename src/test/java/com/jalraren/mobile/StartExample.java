package com.jalraren.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app, the host's part: the layout of src/test/resources/start/0/ goes into upload
 * slot 0 and is chosen in the settings, MainActivity is launched, loads it on its loader thread and
 * shows the first page, whose controls are printed. Run: mvn -q -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Copies the slot files of the resource folder res into slot 0, chooses it and starts the app. */
    public static MainActivity start(String res) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File slot = new File(app.getExternalFilesDir(null), "0");
        slot.mkdirs();
        for (File f : new File(StartExample.class.getResource(res).toURI()).listFiles()) {
            Files.copy(f.toPath(), new File(slot, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String name = Files.readAllLines(new File(slot, "version.txt").toPath()).get(1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layoutName", "0: " + name).putInt("upload_slots", 1).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < 1000 && activity.currentPage == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Each view below v that is shown: its kind, its text if it has one, its place and size in pixels. */
    public static List<String> controls(View v, String indent, List<String> out) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            out.add(indent + c.getClass().getSimpleName() + (c instanceof TextView ? " '" + ((TextView) c).getText() + "'" : "")
                    + " at " + c.getLeft() + "," + c.getTop() + " size " + c.getWidth() + "x" + c.getHeight());
            controls(c, indent + "  ", out);
        }
        return out;
    }

    @Test(timeout = 60000)
    public void startShowsTheFirstPage() throws Exception {
        MainActivity activity = start("/start/0");
        System.out.println("Layout \"" + JalrarenHelper.loadVersionNames()[0] + "\", page " + activity.currentPageId
                + ", screen " + MainActivity.rootView.width + "x" + MainActivity.rootView.height + ":");
        List<String> shown = controls(MainActivity.rootView, "", new ArrayList<>());
        for (String line : shown) {
            System.out.println("  " + line);
        }
        assertEquals(List.of("Container at 0,0 size 800x480",
                "  TextElement at 20,180 size 300x40",
                "    AXTextView 'Hello' at 0,0 size 300x40",
                "  ActionButton 'Power' at 20,20 size 200x80",
                "  SliderView at 20,120 size 400x40",
                "  VerticalSliderView at 440,20 size 40x200"), shown);
        // ORIENTATION 1: landscape, the layout's 480x800 turned
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
