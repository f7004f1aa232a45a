/*
 * Carries out Sonos steps chosen by mode: dropping or making UPnP subscriptions, browsing a
 * pending object, resetting the root title and loading rows, clearing a subscription flag, and
 * opening one of two links. Mode 1 depends on flags that modes 0 and 4 clear, so running those
 * first lets mode 1 subscribe again.
 */
package app.tasks;

import app.applet.PageHostView;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.List;
import java.util.Set;

/**
 * Runnable class for various Sonos tasks.
 */
public final class SonosTask2 implements Runnable {
	/**
	 * Parent applet.
	 */
	public final Sonos player;
	/**
	 * Selects the task to run.
	 */
	public final int mode;

	@Override
	public void run() {
		switch (mode) {
		case 0:
			// Mode 0 unsubscribes the AV transport and clears avTransportReady; if no service has
			// been found yet, nothing changes.
			ContentDirectoryService transport = player.avTransportService;
			if (transport != null) {
				transport.unsubscribe();
				player.avTransportReady = false;
			}
			break;
		case 1: {
			Sonos player = this.player;
			List<CachedResponse> devices = player.device.embeddedDevices;
			for (CachedResponse cachedResponse : devices) {
				List<ContentDirectoryService> services;
				// Device types are matched by suffix, so a type such as
				// urn:schemas-upnp-org:device:MediaRenderer:1 qualifies.
				if (cachedResponse.deviceType.endsWith("MediaRenderer:1")) {
					services = cachedResponse.services;
					for (ContentDirectoryService service : services) {
						// Transport service
						if (!player.avTransportReady && "urn:upnp-org:serviceId:AVTransport".equals(service.serviceId)) {
							player.avTransportService = service;
							if (!player.getAppletsByBit(0).isEmpty()) {
								service.subscribe(new SonosTask(player, 2));
								player.avTransportReady = true;
								service.listener = player.favoritesListener;
							}
						} else {
							// Rendering control
							if (!player.loggedIn && "urn:upnp-org:serviceId:RenderingControl".equals(service.serviceId)) {
								player.deviceProperties = service;
								// The mode-4 task given here clears loggedIn when it runs, which
								// lets a later mode-1 pass subscribe to rendering control again.
								service.subscribe(new SonosTask2(player, 4));
								player.loggedIn = true;
								service.listener = player.favoritesListener;
							} else {
								// Queue
								if (!player.connected && "urn:sonos-com:serviceId:Queue".equals(service.serviceId)) {
									player.queueService = service;
									if (!player.getAppletsByBit(1).isEmpty()) {
										service.subscribe(new SonosActionTask(player, 5));
										player.connected = true;
										service.listener = player.favoritesListener;
									}
								}
							}
						}
					}
				} else if (cachedResponse.deviceType.endsWith("MediaServer:1")) {
					services = cachedResponse.services;
					for (ContentDirectoryService service : services) {
						if (!player.contentReady && "urn:upnp-org:serviceId:ContentDirectory".equals(service.serviceId)) {
							player.contentService = service;
							if (!player.getAppletsByBit(2).isEmpty()) {
								service.subscribe(new SonosViewTask2(player, 4));
								player.contentReady = true;
								service.listener = player.favoritesListener;
							}
						}
					}
				}
			}
			break;
		}
		case 2:
			// The pending object is browsed once and then cleared, so a repeat run does nothing.
			if (player.albumArtUri != null) {
				player.browseObject(player.getAppletsByBit(2), player.albumArtUri);
				player.albumArtUri = null;
			}
			break;
		case 3:
			Sonos player = this.player;
			byte[] marker = Sonos.axrMarker;
			Set<WidgetElement> dataItems = player.getAppletsByBit(2);
			for (WidgetElement item : dataItems) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView)item.view;
				view.textView.setText(player.rootTitle);
				player.showLoadingRow(view, false);
			}
			break;
		case 4:
			this.player.loggedIn = false;
			break;
		case 5:
			player = this.player;
			marker = Sonos.axrMarker;
			dataItems = player.getAppletsByBit(2);
			for (WidgetElement item : dataItems) {
				PageHostView.SlidingPageView view = (PageHostView.SlidingPageView)item.view;
				view.textView.setText(player.rootTitle);
				player.showLoadingRow(view, false);
			}
			break;
		case 6:
			// Mode 6 opens extraField2; every mode not listed, including 7 and up, opens
			// extraField1.
			JalrarenHelper.handleLink(this.player.extraField2, this.player);
			break;
		default:
			JalrarenHelper.handleLink(this.player.extraField1, this.player);
			break;
		}
	}

	public SonosTask2(Sonos player, int mode) {
		this.mode = mode;
		this.player = player;
	}
}
