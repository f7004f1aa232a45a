/*
 * Runs one of three Sonos actions. Mode 0 opens the extraField3 link. Mode 1 loads the XML menu
 * for a pending artist name. Any other mode marks the AV transport as not ready and releases the
 * shared Wi-Fi and power hold for this Sonos.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosTask implements Runnable {
    public final int mode;
    public final Sonos sonos;

    public SonosTask(final Sonos sonos, final int mode) {
        this.mode = mode;
        this.sonos = sonos;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                JalrarenHelper.handleLink(this.sonos.extraField3, this.sonos);
                break;
            }
            case 1: {
                // The name is cleared after loading, so a repeated mode-1 run does nothing until a
                // new name is set.
                if (this.sonos.artistName != null) {
                    this.sonos.loadXmlMenu(this.sonos.artistName);
                    this.sonos.artistName = null;
                }
                break;
            }
            default: {
                this.sonos.avTransportReady = false;
                // The shared holder may be null, in which case nothing is released, but the ready
                // flag is still cleared.
                if (JalrarenHelper.wifiAndPower != null) {
                    JalrarenHelper.wifiAndPower.release(this.sonos);
                }
            }
        }
    }
}
