/*
 * Runnable that, for event 32 only, plays the Sonos queue from a track: it switches the transport
 * to the device's queue URI if that is not already current, then seeks.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosQueueTask implements Runnable {

    public final Sonos sonos;

    public final int event;

    public final int track;

    public SonosQueueTask(Sonos sonos, int event, int track) {
        this.sonos = sonos;
        this.event = event;
        this.track = track;
    }

    public void run() {
        if (this.event == 32) {
            String str = "x-rincon-queue:" + this.sonos.device.udn.substring(5) + "#0";
            if (!this.sonos.avTransportUri.equals(str)) {
                this.sonos.setCurrentOrNextUri(4096, str);
            }
            // The seek receives track plus one, so a track of 0 seeks to 1.
            this.sonos.seekToTrack(this.track + 1);
        }
    }
}
