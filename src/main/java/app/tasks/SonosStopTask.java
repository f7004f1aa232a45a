/*
 * Unsubscribes the Sonos queue, device properties and content services where they exist, then
 * clears the content, login and connection flags. The AV transport is unsubscribed as well, unless
 * keepCurrent is set.
 */
package app.tasks;

import app.http.ContentDirectoryService;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class SonosStopTask implements Runnable {
    public final boolean keepCurrent;
    public final Sonos sonos;

    public SonosStopTask(Sonos sonos, boolean keepCurrent) {
        this.sonos = sonos;
        this.keepCurrent = keepCurrent;
    }

    @Override
    public final void run() {
        Sonos sonos = this.sonos;
        boolean z = this.keepCurrent;
        ContentDirectoryService contentDirectoryService = sonos.queueService;
        if (contentDirectoryService != null) {
            contentDirectoryService.unsubscribe();
        }
        ContentDirectoryService contentDirectoryService2 = sonos.avTransportService;
        // With keepCurrent the transport subscription stays open and avTransportReady keeps its
        // value, so the transport state survives the stop.
        if (contentDirectoryService2 != null && !z) {
            contentDirectoryService2.unsubscribe();
            sonos.avTransportReady = false;
        }
        ContentDirectoryService contentDirectoryService3 = sonos.deviceProperties;
        if (contentDirectoryService3 != null) {
            contentDirectoryService3.unsubscribe();
        }
        ContentDirectoryService contentDirectoryService4 = sonos.contentService;
        if (contentDirectoryService4 != null) {
            contentDirectoryService4.unsubscribe();
        }
        // These flags are cleared even when every service is null.
        sonos.contentReady = false;
        sonos.loggedIn = false;
        sonos.connected = false;
    }
}
