/*
 * When state is 32, points the Sonos at its own queue if it is not already playing from it, then
 * seeks to track attempt + 1; any other state does nothing.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class QueueRetryTask implements Runnable {

    public final Sonos player;
    public final int state;
    public final int attempt;

    @Override
    public final void run() {
        if(state == 32) {
            // A udn of "uuid:abc" yields "x-rincon-queue:abc#0".
            String queueUri = "x-rincon-queue:" + player.device.udn.substring(5) + "#0";

            if(!player.avTransportUri.equals(queueUri)) {
                player.setCurrentOrNextUri(4096, queueUri);
            }

            player.seekToTrack(attempt + 1);
        }
    }

    public QueueRetryTask(Sonos player, int state, int attempt) {
        this.player = player;
        this.state = state;
        this.attempt = attempt;
    }
}
