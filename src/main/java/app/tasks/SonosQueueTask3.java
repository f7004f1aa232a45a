/*
 * Starts Sonos playback from a given queue entry when the action is 32; other actions do nothing.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosQueueTask3 implements Runnable {
	public final Sonos sonos;
	public final int action;
	public final int position;

	public SonosQueueTask3(Sonos sonos, int action, int position) {
		this.sonos = sonos;
		this.action = action;
		this.position = position;
	}

	@Override
	public final void run() {
		Sonos sonos = this.sonos;
		int action = this.action;
		int position = this.position;

		if (action == 32) {
			// The queue URI is the device UDN without its first five characters followed by "#0".
			String uri = new StringBuilder("x-rincon-queue:").append(sonos.device.udn.substring(5))
					.append("#0").toString();
			String transportUri = sonos.avTransportUri;
			// The transport URI is set with 4096 only when it differs, so a player already on its
			// queue only seeks.
			if (!transportUri.equals(uri)) {
				sonos.setCurrentOrNextUri(4096, uri);
			}

			// position is zero-based: position 0 seeks to track 1.
			int startPos = position + 1;
			sonos.seekToTrack(startPos);
		}
	}
}
