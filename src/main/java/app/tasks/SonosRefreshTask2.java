/*
 * Posts a kind-1 ScrollTask, built from the stored item set and scale, to the Sonos applet through
 * postNow; the task is handed over as soon as run is called.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Set;

public final class SonosRefreshTask2 implements Runnable {
	public final Sonos sonos;
	public final Set items;
	public final float scale;

	public SonosRefreshTask2(Sonos sonos, Set set, float f) {
		this.sonos = sonos;
		items = set;
		scale = f;
	}

	//****************************************************************************************
	@Override
	public final void run() {
		Set itemSet = items;

		ScrollTask task = new ScrollTask(itemSet, scale, 1);
		byte[] axrMarker = Sonos.axrMarker;
		sonos.postNow(task);
	}
}
