/*
 * Runnable for an applet target whose kind picks the action. Kind 0 treats the target as an Apple
 * TV: it opens a socket to the endpoint address on the given port and wraps it in a new writer
 * thread. Kind 1 and above treat the target as Sonos and start playback only when value is 32.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.AppletBase;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.io.IOException;
import java.net.Socket;

public final class TargetTask implements Runnable {
    public final AppletBase target;
    public final int value;
    public final int kind;

    public TargetTask(AppletBase target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(kind) {
        case 0:
            AppleTV atv = (AppleTV)target;
            int port = value;
            Bitmap ph = AppleTV.BLANK_BITMAP;
            atv.getClass();
            try {
                // The Socket constructor connects at once and blocks until the connection succeeds
                // or fails.
                Socket s = new Socket(atv.thread.endpoint.address, port);
                atv.socketWriter = new AppleTV.SocketWriterThread(s);
            } catch (IOException e) {
                // A failed connection sets bit 0x8 in pendingActions instead of throwing, and
                // socketWriter keeps its previous value.
                atv.pendingActions |= 0x8;
            }
            return;
        default:
            byte[] arr = Sonos.axrMarker;
            Sonos sonos = (Sonos)target;
            sonos.getClass();
            if (value == 32) {
                sonos.startPlayback();
            }
            return;
        }
    }
}
