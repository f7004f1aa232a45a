/*
 * Resets or rebuilds music applet views, with two paths chosen by kind. Kind 0 clears now-playing
 * text, time, progress and artwork on the player's visible elements, then sends media commands
 * that depend on enabled. Any other kind rebuilds a Sonos browse root. Only the newest pending
 * request goes ahead, and the root list is refilled with fixed entries, discovered UPnP servers
 * and optional services.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.device2.Registry;
import app.logging.IconCache;
import app.http.ContentDirectoryService;
import app.http.CachedResponse;

import java.util.HashSet;
import java.util.Iterator;

/** Background runnable to inflate/refresh Music applet layout data.
	  */
public final class RefreshTask implements Runnable {
	/**
	 * kind 0 resets the now-playing rows of an JalrarenMediaPlayer; any other value rebuilds a Sonos
	 * browse root. The target must match the kind, since run() casts it.
	 */
	public final int kind;
	/**
	 * In kind 0, true blanks the artwork and sends command 8, while false shows the placeholder
	 * and sends 0 then 5. In the Sonos path, true shows a loading row before the rebuild.
	 */
	public final boolean enabled;
	public final AppletBase target;				// Applet being refreshed

	public RefreshTask(AppletBase applet, boolean reload, int kind) {
		this.kind = kind;
		target = applet;
		enabled = reload;
	}

	//****************************************************************************************
	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
			boolean isEnabled = enabled;
			Bitmap b = JalrarenMediaPlayer.placeholderBitmap;

			// Both casts are unchecked, so each element's view must be a TextPageView that also
			// implements PlayingTrackHolder.
			for (WidgetElement element : player.getVisibleApplets(227)) {
				PageHostView.TextPageView holder = (PageHostView.TextPageView) element.view;
				MediaInfo.PlayerOverlayView infoView = ((PageHostView.PlayingTrackHolder) holder).getPlayingTrackLayout();

				// List item views only have their text cleared. Other views reset title, artist
				// and album, and clear the time view and seek bar when present.
				if (holder instanceof JalrarenMediaPlayer.ListItemView) {
					holder.textView.setText(null);
				}
				else {
					infoView.setTitleText();
					infoView.setArtistText();
					infoView.setAlbumText();

					TextView textView = infoView.timeView;
					if (textView != null)
						textView.setText(null);
					ProgressBar progressBar = infoView.seekBar;
					if (progressBar != null)
						progressBar.setProgress(0);
				}
				// Only elements with a bold style get their artwork reset. albumArt becomes the
				// placeholder either way, and only the icon shown differs.
				if (JalrarenMediaPlayer.TextStyle.fromElement(element).isBold) {
					b = IconCache.get().placeholder;
					player.albumArt = b;
					if (isEnabled) {
						infoView.iconView.setImageBitmap(null);
					}
					else {
						infoView.iconView.setImageBitmap(b);
					}
				}
			}
			if (isEnabled) {
				player.dispatchMediaCommand(8);
			}
			else {
				player.dispatchMediaCommand(0);
				player.dispatchMediaCommand(5);
			}
			return;
		}
		default: {
			Sonos obj = (Sonos) target;
			boolean isEnabled = enabled;
			int index;
			// Proceeds only when the last pending entry is the first occurrence of requestCounter.
			// For example, pending [3,4] with counter 4 gives index 1 and indexOf 1, so it
			// proceeds. With counter 3, indexOf is 0, so it returns. An empty list also returns.
			synchronized (obj.pendingRequests) {
				index = obj.pendingRequests.size() - 1;
				if (index == -1 || obj.pendingRequests.indexOf(Integer.valueOf(obj.requestCounter)) != index) {
					return;
				}
				obj.pendingRequests.clear();
			} // Discard obsolete tasks
			// browseInFlight is cleared only when this request is current; stale runs leave it
			// set.
			obj.browseInFlight = false;

			Bitmap musicIcon = IconCache.get().music;
			Bitmap favouritesIcon = IconCache.get().favourites;
			Bitmap localMusicIcon = IconCache.get().localMusic;
			Bitmap videoIcon = IconCache.get().upnp;
			Bitmap radioIcon = IconCache.get().radio;
			Bitmap pandoraIcon = IconCache.get().pandora;
			Bitmap spotifyIcon = IconCache.get().spotify;
			Bitmap mogIcon = IconCache.get().mog;

			Registry registry = Registry.instance;
			boolean hasUpnp = registry != null && registry.device != null;

			// Each element's view must be a SlidingPageView. Rows are removed first, so repeated
			// runs don't duplicate entries.
			for (WidgetElement applet : obj.getAppletsByBit(2)) {
				PageHostView.SlidingPageView service = (PageHostView.SlidingPageView) applet.view;
				service.textView.setText(obj.rootTitle);

				if (isEnabled) {
					obj.showLoadingRow(service, true);
				}

				service.trackContainer.removeAllViews();

				// Positions 0 to 3 are fixed; dynamic entries start at 4.
				obj.addItemView(service, 0, obj.thread.context.getString(R.string.favourites), "fav:",
						favouritesIcon);
				obj.addItemView(service, 1, obj.thread.context.getString(R.string.music_library), "mus:",
						musicIcon);
				obj.addItemView(service, 2, obj.thread.context.getString(R.string.local_music_library),
						"local:", localMusicIcon);
				obj.addItemView(service, 3, obj.thread.context.getString(R.string.radio_service), "rad:",
						radioIcon);

				// index2 gives each dynamic row the next free position. For example, two UPnP
				// servers go to 4 and 5, then Spotify 6, Pandora 7 and MOG 8.
				int index2 = 0;
				HashSet<ContentDirectoryService> uppnpSet = obj.clients;
				if (uppnpSet != null) {
					// The client set is locked while iterating. Clients without a device are
					// skipped, and so is the device held by Registry.instance, matched by udn.
					synchronized (uppnpSet) {
						for (Iterator<ContentDirectoryService> iter2 = obj.clients.iterator(); iter2.hasNext();) {
							ContentDirectoryService client = iter2.next();
							CachedResponse device = client.device;
							if (device != null) {
								if (!hasUpnp || !device.udn.equals(Registry.instance.device.udn)) {
									obj.addItemView(service, index2 + 4, client.device.friendlyName, "upnp:"
											+ client.device.udn, videoIcon);
									index2++;
								}
							}
						}
					}
				}

				// An optional service is listed whenever its field is not the empty string, so a
				// null field also adds the row.
				if (!"".equals(obj.appTitle)) {
					obj.addItemView(service, index2 + 4,
							obj.thread.context.getString(R.string.spotify_service), "spotify:", spotifyIcon);
					index2++;
				}
				if (!"".equals(obj.accountName)) {
					obj.addItemView(service, index2 + 4,
							obj.thread.context.getString(R.string.pandora_service), "pandora:", pandoraIcon);
					index2++;
				}
				// MOG is added last, so index2 is not advanced after it.
				if (!"".equals(obj.accountId)) {
					obj.addItemView(service, index2 + 4, obj.thread.context.getString(R.string.mog_service),
							"mog:", mogIcon);
				}
			}
			// loading is cleared only after every root view has been rebuilt.
			obj.loading = false;
			return;
		}
		}
	}
}
