/*
 * Runs one of five unrelated actions chosen by mode, reading the four Object fields as different
 * types in each case. Mode 0 styles a media list cell, 1 reads an HTTP response for the lighting
 * applet, and 2 starts a Roku fetch. Mode 3 finishes a screen hint and moves to the next one, and
 * any other mode schedules an event on a transport backend. The constructor's argument types must
 * match what the chosen mode casts to, or run throws ClassCastException.
 */
package app.tasks;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import app.logging.IconCache;
import app.async.ResponseHandler;
import app.fragment.UiActionRunnable;
import app.flex.FlexLayout;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Fibaro_Lighting;
import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaNode;
import jobs.backends.TransportBackend;
import app.events.EventContext;
import app.events.EventData;
import jobs.scheduling.JobDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * The field names fit mode 1; in other modes they carry a player, item, view, hint, event context
 * and so on.
 */
public final class DispatchTask3 implements Runnable {
	public final int mode;
	public final Object target;
	public final Object connection;
	public final Object payload;
	public final Object extra;

	public DispatchTask3(Object target, Object connection, Object payload, Object extra, int mode) {
		this.mode = mode;
		this.target = target;
		this.connection = connection;
		this.payload = payload;
		this.extra = extra;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.target;
			JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) this.connection;
			AXTextView view = (AXTextView) this.payload;
			Drawable drawable = (Drawable) this.extra;

			item.selected = true;
			view.setPadding(3, 0, 0, 0);
			view.setCompoundDrawablePadding(5);
			Drawable[] drawables = view.getCompoundDrawables();
			Drawable drawable1 = drawables[2];
			Drawable drawable2;
			// A right icon that is already set is kept; only when none exists and the item's kind2
			// is 2 is one chosen, using the selected icon if the item is the player's current
			// index and the normal icon otherwise.
			if (drawable1 == null && item.kind2 == 2) {
				if (player.currentIndex == item.index) {
					drawable2 = (Drawable) player.iconMap.get(IconCache.current().selectedKey);
				} else {
					drawable2 = (Drawable) player.iconMap.get(IconCache.current().normalKey);
				}
			} else {
				drawable2 = drawable1;
			}

			// The left slot gets the drawable passed in as extra. setCompoundDrawables does not
			// set bounds, so that drawable needs bounds already.
			view.setCompoundDrawables(drawable, null, drawable2, null);
			return;

		case 1:
			Fibaro_Lighting lighting = (Fibaro_Lighting) this.target;
			HttpURLConnection connection = (HttpURLConnection) this.connection;
			int[] payload = (int[]) this.payload;
			ResponseHandler handler = (ResponseHandler) this.extra;

			// A null handler falls back to the shared ROW_QUERY handler.
			if (handler == null) {
				handler = StreamHelper.ROW_QUERY;
			}

			try {
				InputStream stream = connection.getInputStream();
				handler.onResponse(stream, connection, payload);
			} catch (SocketTimeoutException e1) {
				return;
			} catch (IOException e2) {
				e2.printStackTrace();
				InputStream errorStream = connection.getErrorStream();
				handler.onResponse(errorStream, connection, payload);
			} finally {
				connection.disconnect();
			}

			return;

		case 2:
			Roku roku = (Roku) this.target;
			HttpURLConnection connection2 = (HttpURLConnection) this.connection;
			String payload2 = (String) this.payload;
			ResponseHandler handler2 = (ResponseHandler) this.extra;

			// With no handler given, the Roku's own mode handler is used; the fetch starts with 0
			// as its last argument.
			if (handler2 == null) {
				handler2 = roku.mode;
			}

			roku.fetchWithRetry(connection2, payload2, handler2, 0);
			return;

		case 3:
			MainActivity activity = (MainActivity) this.target;
			MainActivity.ScreenHint hint = (MainActivity.ScreenHint) this.connection;
			View view2 = (View) this.payload;
			List hints = (List) this.extra;
			// The hint's action runs before the view is torn down.
			Runnable runnable = hint.action;
			if (runnable != null) {
				runnable.run();
			}

			if (view2 != null) {
				// the view's tag holds its animator and its layout node
				Object[] holder = (Object[]) view2.getTag();
				((ObjectAnimator) holder[0]).end();
				if (hint.anchor != null) {
					YogaNode yogaNode = (YogaNode) holder[1];
					YogaNode parent = yogaNode.getOwner();
					// The node is unlinked from its owner only when that owner's data is not a
					// FlexLayout.
					if (parent != null && !(parent.getData() instanceof FlexLayout)) {
						parent.removeChildAt(parent.indexOf(yogaNode));
					}
				}
			}

			// Hints that ran an action wait 500 ms before the next hint is shown through a mode-12
			// UiActionRunnable; hints without one advance at once.
			if (hint.action != null) {
				Handler handler1 = activity.mainHandler;
				UiActionRunnable runnable1 = new UiActionRunnable(activity, hints, 12);
				handler1.postDelayed(runnable1, 500L);
			} else {
				activity.showNextHint(hints);
			}

			return;

		default:
			JobDispatcher dispatcher = (JobDispatcher) this.target;
			EventContext context = (EventContext) this.connection;
			EventData event = (EventData) this.extra;

			try {
				// The backend is looked up by the context's name; an unregistered name only logs a
				// warning and drops the event.
				TransportBackend backend = dispatcher.backend.get(context.getBackendName());
				if (backend == null) {
					String message = String.format("Transport backend '%s' is not registered", context.getBackendName());
					JobDispatcher.LOG.warning(message);
					new IllegalArgumentException(message);
				} else {
					EventData decorated = backend.decorate(event);
					// The decorated event, not the original, goes to the callback, which runs
					// through the dispatcher's guard.
					dispatcher.guard.run(new MediaResultCallback(dispatcher, context, decorated));
				}
			} catch (Exception e) {
				JobDispatcher.LOG.warning(new StringBuilder("Error scheduling event ")
						.append(e.getMessage()).toString());
			}
		}
	}
}
