/*
 * Manages the UPnP services of a receiver device, chosen by mode. Mode 2 matches the device's
 * services by service ID and subscribes to those its applets need, and mode 0 unsubscribes them
 * all and resets the ready flags. Mode 1 parses stored playback XML and posts a result event, mode
 * 3 shows loading rows, and modes 4 and the default open the home URL.
 */
package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import app.applet.PageHostView;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;
import app.logging.NetworkEvent;
import app.device.Charsets;
import escape.Escapers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class ReceiverTask3 implements Runnable {
	public final int mode;
	public final GraceReciva reciva;

	public ReceiverTask3(GraceReciva reciva, int mode) {
		this.mode = mode;
		this.reciva = reciva;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			GraceReciva reciva = this.reciva;

			ContentDirectoryService mainService = reciva.mainService;
			if (mainService != null) {
				// Each service is checked for null, since mode 2 may not have found every one.
				mainService.unsubscribe();
			}

			ContentDirectoryService remoteService = reciva.remoteService;
			if (remoteService != null) {
				remoteService.unsubscribe();
			}

			ContentDirectoryService transportService = reciva.transportService;
			if (transportService != null) {
				transportService.unsubscribe();
			}

			ContentDirectoryService renderingService = reciva.renderingService;
			if (renderingService != null) {
				renderingService.unsubscribe();
			}

			// The ready flags are reset so that mode 2 will subscribe again; the service
			// references themselves are kept.
			reciva.transportReady = false;
			reciva.renderingReady = false;
			reciva.mainReady = false;
			return;

		case 1:
			GraceReciva reciva1 = this.reciva;

			// Stored XML is unescaped, parsed as UTF-8 with mode 2, announced with a
			// NetworkEvent(0, 255) and then cleared, so a second run without new XML does nothing.
			if (reciva1.playbackXml != null) {
				GraceReciva.ResponseParser.parseResponse(GraceReciva.ResponseParser.newPullParser(), reciva1,
						new ByteArrayInputStream(Escapers.unescapeXml(reciva1.playbackXml).getBytes(Charsets.UTF_8)),
						"UTF-8", 2, null);
				reciva1.postResult(new NetworkEvent(reciva1, 0, 255));
				reciva1.playbackXml = null;
			}

			return;

		case 2:
			GraceReciva reciva2 = this.reciva;

			ArrayList services = (ArrayList) reciva2.device.services;
			Iterator iterator = services.iterator();

			while (true) {
				while (iterator.hasNext()) {
					ContentDirectoryService service = (ContentDirectoryService) iterator.next();
					String serviceId = "urn:upnp-org:serviceId:AVTransport";
					String serviceId1 = service.serviceId;
					// The ready flags keep a service that is already subscribed from being
					// subscribed twice; a matching service that is already ready falls through to
					// the later ID checks, which it cannot match.
					if (!reciva2.transportReady && serviceId.equals(serviceId1)) {
						reciva2.transportService = service;
						// AVTransport is stored in every case but subscribed only when bit-0
						// applets exist, so a later run can still subscribe it.
						if (!reciva2.getAppletsByBit(0).isEmpty()) {
							service.subscribe(new ReceiverTask(reciva2, 2));
							reciva2.transportReady = true;
							service.listener = reciva2.eventListener;
						}
					} else {
						String serviceId2 = "urn:upnp-org:serviceId:RenderingControl";
						String serviceId3 = service.serviceId;
						if (!reciva2.renderingReady && serviceId2.equals(serviceId3)) {
							reciva2.renderingService = service;
							// RenderingControl is subscribed whenever it is found and not yet
							// ready, whatever applets exist.
							service.subscribe(new GraceReciverTask(reciva2, 1));
							reciva2.renderingReady = true;
							service.listener = reciva2.eventListener;
						} else {
							String serviceId4 = "urn:reciva-com:serviceId:RecivaRadio";
							String serviceId7 = service.serviceId;
							if (!reciva2.mainReady && serviceId4.equals(serviceId7)) {
								reciva2.mainService = service;
								// The radio service is subscribed when applets exist on bit 0, 1
								// or 2.
								if (!reciva2.getAppletsByBit(0).isEmpty() || !reciva2.getAppletsByBit(1).isEmpty() || !reciva2.getAppletsByBit(2).isEmpty()) {
									service.subscribe(new GraceRecivaTask(reciva2, 2));
									reciva2.mainReady = true;
									service.listener = reciva2.eventListener;
								}
							} else {
								String serviceId5 = "urn:reciva-com:serviceId:RecivaSimpleRemote";
								String serviceId6 = service.serviceId;
								if (serviceId5.equals(serviceId6)) {
									// The remote-control service is only stored; it never gets a
									// subscription or listener.
									reciva2.remoteService = service;
								}
							}
						}
					}
				}

				return;
			}

		case 3:
			GraceReciva reciva3 = this.reciva;

			Iterable applets2 = reciva3.getAppletsByBit(2);
			Iterator iterator1 = applets2.iterator();

			while (iterator1.hasNext()) {
				WidgetElement applet2 = (WidgetElement) iterator1.next();
				// Every bit-2 page is switched to show its loading row.
				reciva3.showLoadingItem((PageHostView.SlidingPageView) applet2.view, true);
			}

			return;

		case 4:
			GraceReciva reciva4 = this.reciva;

			// Modes 4 and default do the same thing: open the receiver's home URL.
			JalrarenHelper.handleLink(reciva4.homeUrl, reciva4);
			return;

		default:
			GraceReciva reciva5 = this.reciva;

			JalrarenHelper.handleLink(reciva5.homeUrl, reciva5);
		}
	}
}
