/*
 * Performs small Sonos upkeep steps. Mode 0 shuts down and drops the event listener, modes 1 and 2
 * show or hide the loading row on every view of applets with bit 2, and other modes do nothing
 * beyond touching the player.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Set;

public final class SonosMaintenanceTask implements Runnable {
	public final int mode;
	public final Sonos player;

	@Override
	public void run() {
		switch (mode) {
		case 0: {
			Sonos player = this.player;
			// eventListener must be non-null here; it is nulled right after the shutdown.
			player.eventListener.shutdown(false);
			player.eventListener = null;
			break;
		}
		case 1: {
			Sonos player = this.player;
			byte[] marker = Sonos.axrMarker;
			Set<WidgetElement> dataItems = player.getAppletsByBit(2);
			for (WidgetElement item : dataItems) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView)item.view;
				player.showLoadingRow(view, true);
			}
			break;
		}
		case 2: {
			Sonos player = this.player;
			byte[] marker = Sonos.axrMarker;
			Set<WidgetElement> dataItems = player.getAppletsByBit(2);
			for (WidgetElement item : dataItems) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView)item.view;
				player.showLoadingRow(view, false);
			}
			break;
		}
		default:
			Sonos player = this.player;
			byte[] marker = Sonos.axrMarker;
			// This only throws NullPointerException when player is null.
			player.getClass();
			break;			
		}
	}

	public SonosMaintenanceTask(Sonos player, int mode) {
		this.mode = mode;
		this.player = player;
	}
}
