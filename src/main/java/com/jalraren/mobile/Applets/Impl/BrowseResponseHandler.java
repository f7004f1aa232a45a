/*
 * Handles XML response callbacks from a ContentDirectoryService. At level 0 with a positive count
 * in data, it reissues DeletePlaylistTrack with the same arguments and the count minus one, naming
 * itself as the handler, so a chain of deletions runs until the count reaches zero. At zero it
 * clears busy and resets playlistLength. It then either sends SelectItemAndGetResponse when the
 * reciva's own device is selected, browses into a container, or finds the selected server in
 * reciva.devices and requests the item's metadata.
 */
package com.jalraren.mobile.Applets.Impl;

import app.http.ContentDirectoryService;
import app.http.XmlElementHandler;
import app.tasks.MultiCallback2;
import net.jalvovia.header.NameValuePair;

import java.util.HashSet;
import java.util.jar.Attributes;

public final class BrowseResponseHandler implements XmlElementHandler {
	public final GraceReciva.ItemTag item;
	public final GraceReciva reciva;

	@Override
	public final void onElement(String name, int level, Attributes attrs, Object value, Object data) {
		// Only level-0 callbacks with a positive count continue the chain. All other callbacks
		// fall through, clear busy, and act further only when the count is 0.
		if (level == 0) {
			Integer remaining = (Integer) data;
			if (remaining.intValue() > 0) {
				GraceReciva reciva = this.reciva;
				// Example: a starting count of 3 produces calls carrying 2, 1 and 0. The callback
				// carrying 0 then takes the completion branch below.
				Integer next = remaining.intValue() - 1;
				NameValuePair[] args = (NameValuePair[]) value;
				ContentDirectoryService service = reciva.mainService;
				// With no mainService, or when invoking fails, the chain ends here with busy
				// cleared and no completion step.
				if (service != null) {
					try {
						// Repeats the deletion with the same arguments until the count handed back reaches zero
						service.invokeAction("DeletePlaylistTrack", args, args, next, this);
						return;
					} catch (Exception e) {
						reciva.busy = false;
						return;
					}
				}
				reciva.busy = false;
				return;
			}
		}
		this.reciva.busy = false;
		// A negative count clears busy but does nothing else.
		if (((Integer) data).intValue() == 0) {
			GraceReciva reciva = this.reciva;
			reciva.playlistLength = 0;
			// When the reciva's own device is the selected one, the item is chosen through its
			// navigator, and the reply goes to a new BrowseParser.
			if (reciva.device.udn.equals(reciva.selectedUdn)) {
				NameValuePair[] nvPairs = {new NameValuePair("NavigatorId", this.reciva.navigatorId), new NameValuePair("NewMenuItemId", this.item.objectId)};
				this.reciva.mainService.invokeAction("SelectItemAndGetResponse", nvPairs, "RetNavigationResponse", 0, this.reciva.new BrowseParser());
			} else {
				GraceReciva.ItemTag tag = this.item;
				// A container without a resource URL is navigated into. Anything else has its
				// metadata fetched from the selected server.
				if (tag.isContainer && tag.resourceUrl == null) {
					this.reciva.browseTo(tag.objectId);
				} else {
					ContentDirectoryService found = null;
					HashSet set = this.reciva.devices;
					if (set != null) {
						// The set is locked while it is iterated. The first service whose device
						// udn matches selectedUdn is used.
						synchronized (set) {
							for (ContentDirectoryService service : (HashSet<ContentDirectoryService>) this.reciva.devices) {
								if (service.device.udn.equals(this.reciva.selectedUdn)) {
									found = service;
									break;
								}
							}
						}
					}
					if (found != null) {
						NameValuePair[] nvPairs = {new NameValuePair("ObjectID", this.item.objectId), new NameValuePair("BrowseFlag", "BrowseMetadata"),
								new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
								new NameValuePair("RequestedCount", "500"), new NameValuePair("SortCriteria", "")};
						try {
							// If no service matched, no Browse request is sent. A failed invoke is
							// swallowed.
							found.invokeAction("Browse", nvPairs, null, null, new MultiCallback2(this, 2));
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public BrowseResponseHandler(GraceReciva r, GraceReciva.ItemTag t) {
		this.reciva = r;
		this.item = t;
	}
}
