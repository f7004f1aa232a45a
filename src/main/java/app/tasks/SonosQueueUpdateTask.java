/*
 * Runnable that acts only for command 32: it points the device at its own queue and seeks to a
 * track. The queue URI is the device UDN minus its first five characters, plus "#0", and it is set
 * only when it differs from avTransportUri.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosQueueUpdateTask implements Runnable {
    public final Sonos sonos;
    public final int command;
    public final int value;

    public SonosQueueUpdateTask(Sonos sonos, int command, int value) {
        this.sonos = sonos;
        this.command = command;
        this.value = value;
    }

    @Override
    public final void run() {
        Sonos sonos = this.sonos;
        int command = this.command;
        int value = this.value;
        byte[] arr = Sonos.axrMarker;
        sonos.getClass();
        if (command == 32) {
            StringBuilder sb = new StringBuilder("x-rincon-queue:");
            // The UDN must have at least five characters, or substring throws.
            sb.append(sonos.device.udn.substring(5));
            sb.append("#0");
            String s = sb.toString();
            if (!sonos.avTransportUri.equals(s)) {
                sonos.setCurrentOrNextUri(0x1000, s);
            }
            // value is taken as zero-based, so 0 seeks to track 1.
            value++;
            sonos.seekToTrack(value);
        }
    }
}
