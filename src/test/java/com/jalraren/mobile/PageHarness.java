package com.jalraren.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.layout.Page2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity on a layout in upload slot 0 as the app starts, and drives the shown page
 * through its views. Tests using it run with qualifiers w480dp-h800dp, the layout's size.
 */
public final class PageHarness {
    public static final String DEFINITIONS = "<DEFINITIONS><HSIZE>480</HSIZE><VSIZE>800</VSIZE><ORIENTATION>0</ORIENTATION><HOMEPAGE>1</HOMEPAGE></DEFINITIONS>";

    public static MainActivity start(String layout) throws Exception {
        slot("Test", DEFINITIONS, layout);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < 1000 && activity.currentPage == null; i++) {
            Thread.sleep(10);
            idle();
        }
        if (activity.currentPage == null) throw new AssertionError("no page shown");
        show(activity.currentPage);
        return activity;
    }

    /**
     * Puts a layout into upload slot 0 as the program's transfer leaves it, the one to load, and
     * clears what an earlier test's start left (a new process has no session).
     */
    public static File slot(String name, String definitions, String layout) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        JalrarenApplication.appContext = app;
        JalrarenHelper.session = null;
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File slot = new File(app.getExternalFilesDir(null), "0");
        slot.mkdirs();
        Files.writeString(new File(slot, "version.txt").toPath(), "1.0\n" + name + "\n");
        Files.writeString(new File(slot, "definitions.xml").toPath(), definitions);
        Files.writeString(new File(slot, "layout.xml").toPath(), layout);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("layoutName", "0: " + name).putInt("upload_slots", 1).commit();
        return slot;
    }

    /** Lets the shown page lay out. */
    public static void show(Page2 page) {
        // a frame lays the page out
        pass(32);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of time pass on the main looper, in frames. */
    public static void pass(long ms) {
        for (long t = 0; t < ms; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /**
     * Draws ms of frames of the window, as the view root does, so that view animations run
     * (with ShadowView.setUseRealViewAnimations(true)).
     */
    public static void frames(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bitmap));
        }
    }

    /** A touch event at x, y of view, dispatched to the activity's window. */
    public static void touch(Activity activity, View view, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at x, y of view; taps 100 ms apart make a double tap. */
    public static void tap(Activity activity, View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(activity, view, MotionEvent.ACTION_DOWN, x, y, down);
        pass(32);
        touch(activity, view, MotionEvent.ACTION_UP, x, y, down);
        pass(64);
    }

    /** A tap in the middle of a view the user sees: shown, with a size, on the screen. */
    public static void press(Activity activity, View view) {
        org.junit.Assert.assertTrue("shown", view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect()));
        tap(activity, view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Two fingers at x, y of view, each half0 off to a side, moved to half1 in 20 frames. */
    public static void pinch(MainActivity activity, View view, float x, float y, float half0, float half1) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        fingers(activity, down, MotionEvent.ACTION_DOWN, 1, at[0] + x, at[1] + y, half0);
        fingers(activity, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, at[0] + x, at[1] + y, half0);
        for (int i = 1; i <= 20; i++) {
            pass(16);
            fingers(activity, down, MotionEvent.ACTION_MOVE, 2, at[0] + x, at[1] + y, half0 + (half1 - half0) * i / 20);
        }
        fingers(activity, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, at[0] + x, at[1] + y, half1);
        fingers(activity, down, MotionEvent.ACTION_UP, 1, at[0] + x, at[1] + y, half1);
    }

    private static void fingers(MainActivity activity, long down, int action, int count, float x, float y, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - half : x + half;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag from x0, y0 to x1, y1 of view in steps frames, then a release. */
    public static void drag(Activity activity, View view, float x0, float y0, float x1, float y1, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(activity, view, MotionEvent.ACTION_DOWN, x0, y0, down);
        for (int i = 1; i <= steps; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            touch(activity, view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, down);
        }
        touch(activity, view, MotionEvent.ACTION_UP, x1, y1, down);
    }
}
