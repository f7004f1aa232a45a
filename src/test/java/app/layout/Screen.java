/*
 * Writes the given definitions, layout and optional macros into upload slot 0 through
 * PageHarness.slot, starts MainActivity, and idles the main looper until the first page is set.
 * waitFor repeats sleeping and idling, so work posted by other threads runs while a condition is
 * awaited. tap builds on touch to press a view, and find looks views up on the current page.
 */
package app.layout;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.PageHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts MainActivity on a layout in upload slot 0, as the app starts, and touches its views. */
public final class Screen {
	public static MainActivity start(String definitions, String layout) throws Exception {
		return start(definitions, layout, null);
	}

	public static MainActivity start(String definitions, String layout, String macros) throws Exception {
		File slot = PageHarness.slot("Test", definitions, layout);
		// Removes any macros.xml left by an earlier start, so a call without macros loads none.
		new File(slot, "macros.xml").delete();
		if (macros != null)
			Files.writeString(new File(slot, "macros.xml").toPath(), macros);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// After the page is set, one more idle runs the work it posted.
		waitFor(() -> activity.currentPage != null);
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so a condition that already holds returns at
		// once; each round sleeps 10 ms, then idles.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static <T extends View> T find(MainActivity activity, int id) {
		// Only the shown page's detach view is searched, so views on other pages are not found.
		return activity.currentPage.detach.findViewById(id);
	}

	public static void touch(View view, int action, long downTime) {
		// A single-pointer event at 1,1 in the view's own coordinates, with no meta state.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public static void tap(View view) {
		// Down and up share one downTime, so they form one gesture; the idle then runs what the
		// click posted.
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down);
		touch(view, MotionEvent.ACTION_UP, down);
		idle();
	}
}
