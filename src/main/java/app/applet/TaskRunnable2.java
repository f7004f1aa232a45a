/*
 * Runs one of several unrelated jobs chosen by taskId, casting the shared target and argument
 * fields to whatever types that job expects. A caller builds an instance with a matching target,
 * argument and id, then runs it or posts it to a thread. Some jobs are one-line UI updates. Others
 * are longer: building a station list for the Sonos applet behind a request counter that drops
 * superseded runs, reading a line-based event stream for the Nest applet until it ends, and
 * parsing a tagged binary queue response into track views for the AppleTV applet. The isWithin
 * helper bounds-checks every offset that parsing reads.
 */
package app.applet;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSelectListener;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerTouchListener;
import com.jalraren.mobile.Applets.Impl.Bticino;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.Nest;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosItemTouchListener;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.device.Charsets;
import app.device.TextViewHelper;
import app.device2.AddressUtil;
import app.device2.Device;
import app.gallery.ImageGridFragment;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.logging.ListenerRegistry;
import app.tasks.AppleTVContextMenuListener2;
import app.tasks.MenuClickListener;
import app.tasks.NestEventHandler;
import app.tasks.SonosActionTask;
import app.tasks.SonosContextMenuListener;
import app.tasks.SonosMenuListener;
import app.tasks.SonosTextViewTask;
import app.tasks.SonosViewTask2;

import radio.client.ApiException;
import radio.client.PandoraClient;
import radio.client.Station;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * The pairing of taskId with the runtime types of target and argument is the only contract, so a
 * mismatch fails with a ClassCastException inside run.
 */
public final class TaskRunnable2 implements Runnable {

	/**
	 * Object the selected job acts on, such as a button, an applet or a thread; its type depends
	 * on taskId.
	 */
	public final Object target;
	/**
	 * Selects the switch case; any id outside 0 to 14 falls to the default thread-wake job.
	 */
	public final int taskId;

	/**
	 * Second input of the selected job, for example a listener, a device, a byte array or a
	 * one-element flag array.
	 */
	public final Object argument;

	@Override
	public final void run() {
		// Each case casts target and argument afresh, so the same instance fields mean different
		// things per id.
		switch (taskId) {
		case 14:
			((Button) target).setOnClickListener((View.OnClickListener) argument);
			break;
		case 13:
			final ImageGridFragment.ImageLoadTask.SerialExecutor executor = (ImageGridFragment.ImageLoadTask.SerialExecutor) target;
			final Runnable task = (Runnable) argument;
			try {
				task.run();
			} finally {
				// Running scheduleNext in finally keeps the serial executor advancing to its next
				// queued task even when this task throws.
				executor.scheduleNext();
			}
			break;
		case 12:
			final ListenerRegistry registry = (ListenerRegistry) target;
			final Device device = (Device) argument;
			final Set<Device> s = registry.devices;

			// The registry's device set may be absent, in which case there is nothing to remove.
			if (s != null) {
				s.remove(device);
			}

			break;
		case 11:
			final Handler handler = (MainActivity.MainHandler) target;
			((Handler) handler).obtainMessage(0, argument).sendToTarget();
			break;
		case 10:
			final Sonos sonos = (Sonos) target;
			final int ownRequest;
			// Each run takes a fresh id and queues it. For example, runs A and B get 5 and 6,
			// giving a list [5, 6]; A finds its id at index 0, not the last index 1, and returns.
			synchronized (sonos.pendingRequests) {
				ownRequest = ++sonos.requestCounter;
				sonos.pendingRequests.add(Integer.valueOf(ownRequest));
			}
			final int requestId;
			// only the most recently queued request goes on
			synchronized (sonos.pendingRequests) {
				final int lastRequest = sonos.pendingRequests.size() - 1;
				// An empty list or an id that is not last means a newer request exists, so this
				// run does nothing further.
				if (lastRequest == -1 || sonos.pendingRequests.indexOf(Integer.valueOf(ownRequest)) != lastRequest) {
					return;
				}
				requestId = (Integer) sonos.pendingRequests.get(lastRequest);
			}
			sonos.atRoot = false;
			sonos.pushNavEntry();
			final String serviceName = sonos.rootTitle = sonos.thread.context.getString(R.string.pandora_service);
			sonos.sourceType = 2;
			// Without a device address none of the browse state is reset and no stations are
			// loaded.
			if (sonos.device.address != null) {
				sonos.currentDeviceUdn = null;
				sonos.previousDeviceUdn = null;
				sonos.currentObjectId = "root";
				sonos.currentTitle = serviceName;
				sonos.itemCount = 0;
				sonos.focusedIndex = 0;
				sonos.loading = true;
				sonos.postNow(new SonosActionTask(sonos, 4));
				// Before a fresh client is made, the old one has its partner and user credentials,
				// sync time and station list cleared.
				if (!sonos.pandoraLoggedIn) {
					final PandoraClient oldClient = sonos.activeSession;
					if (oldClient != null) {
						oldClient.partnerId = null;
						oldClient.partnerAuthToken = null;
						oldClient.userId = null;
						oldClient.userAuthToken = null;
						oldClient.serverSyncTime = null;
						oldClient.stations = null;
					}
					final PandoraClient client = sonos.activeSession = new PandoraClient();
					try {
						client.login(sonos.accountName, sonos.pandoraKey, false);
					} catch (final ApiException e) {
						// A login failure marks the error in stateFlags, resets browseStage and
						// sends the login error text, then stops before any list is built.
						sonos.stateFlags |= 2;
						sonos.browseStage = 0;
						JalrarenHelper.sendMessage(3, sonos.thread.context.getString(R.string.login_err));
						return;
					}
				}
				// Another run may have bumped requestCounter during login; only a still-current
				// request builds the list.
				if (requestId == sonos.requestCounter) {
					sonos.postNow(new SonosActionTask(sonos, 3));
					int stationIndex;
					try {
						// A getStations result that is not an ArrayList, or any other runtime
						// failure while building views, ends in the catch below with the same
						// error state as a failed login.
						final Iterator<?> stationIterator = ((ArrayList<?>) sonos.activeSession.getStations()).iterator();
						stationIndex = 0;
						while (stationIterator.hasNext()) {
							final Station station = (Station) stationIterator.next();
							// Checked per station so that a newer request stops this loop partway
							// through.
							if (requestId != sonos.requestCounter) {
								return;
							}
							final AXTextView stationView = new AXTextView(sonos.thread.context);
							stationView.setHorizontalFadingEdgeEnabled(true);
							TextViewHelper.applyEllipsize(stationView, null, TextUtils.TruncateAt.MARQUEE, 1);
							stationView.setMaxLines(1);
							stationView.setAllCaps(false);
							stationView.setGravity(3);
							stationView.setPadding(3, 0, 0, 0);
							stationView.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos.drawableCache.get(IconCache.getInstance().iconKey), null, null, null);
							stationView.setCompoundDrawablePadding(5);
							TextViewHelper.applyTextStyle(stationView, sonos.textStyle);
							// focusedIndex was set to 0 above, so the first station is the one
							// highlighted.
							if (sonos.focusedIndex == stationIndex) {
								sonos.highlightView(stationView, sonos.drawableCache);
							} else {
								sonos.unhighlightView(stationView, sonos.drawableCache);
							}
							stationView.setTypeface(sonos.textStyle.typeface);
							final Sonos.ItemTag browseItem = new Sonos.ItemTag();
							final int nextIndex = stationIndex + 1;
							browseItem.index = stationIndex;
							browseItem.container = false;
							// Both the object id and the playable resource URI are derived from
							// the station id, and the tag carries them to the click and menu
							// listeners.
							browseItem.objectId = "000X" + station.stationId;
							browseItem.resourceUri = "pndrradio:" + station.stationId;
							browseItem.albumArt = station.artUrl;
							stationView.setTag(browseItem);
							stationView.setClickable(true);
							stationView.setText(station.stationName);
							stationView.setHapticFeedbackEnabled(true);
							final SonosMenuListener menuListener = new SonosMenuListener(sonos, stationView, 0);
							stationView.setOnCreateContextMenuListener(new SonosContextMenuListener(sonos, menuListener, 0));
							stationView.setOnTouchListener(new SonosItemTouchListener(sonos));
							// Each finished view goes to SonosTextViewTask, which receives the
							// applet, the view and 0.
							sonos.postNow(new SonosTextViewTask(sonos, stationView, 0));
							stationIndex = nextIndex;
						}
					} catch (final RuntimeException e) {
						sonos.stateFlags |= 2;
						sonos.browseStage = 0;
						return;
					}
					// The loop counter equals the number of station views built, and the root
					// object id moves to rootContainerId.
					sonos.itemCount = stationIndex;
					sonos.rootContainerId = sonos.currentObjectId;
					sonos.currentObjectId = null;
				}
			}
			break;
		case 9:
			final Sonos sonosPlayer = (Sonos) target;
			final ActionButton button9 = (ActionButton) argument;
			// The button's paging action is applied to every widget element the applet returns for
			// bit 2.
			for (final WidgetElement element : sonosPlayer.getAppletsByBit(2)) {
				sonosPlayer.scrollDownPage(button9, element);
			}
			break;
		case 8:
			final Nest nest = (Nest) target;
			final Nest.NestMarker handler2 = (Nest.NestMarker) argument;

			try {
				while (true) {
					// A null line means the stream ended; the return still runs the finally block,
					// so the connection is always closed.
					final String line = nest.responseReader.readLine();
					if (line == null) {
						return;
					}
					// Keep-alive lines carry no data and are skipped.
					if (line.contains("event: keep-alive")) {
						continue;
					}
					if (line.contains("event: put")) {
						// A put event expects its payload on the next line, which goes to the
						// handler only if it contains "data:".
						final String dataLine = nest.responseReader.readLine();
						if (dataLine != null && dataLine.contains("data:")) {
							((NestEventHandler) handler2).onSseEvent(dataLine);
						}
						continue;
					}
					// After sending the status message the loop keeps reading until the stream
					// ends or throws.
					if (line.contains("event: auth_revoked")) {
						JalrarenHelper.sendStatus("Access denied. Possibly the Corvel client has had its authorisation revoked. A re-upload using the ADP software is required.");
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final Exception ignored) {
			} finally {
				nest.closeConnection();
			}

			break;
		case 7:
			final GraceReciva reciva = (GraceReciva) target;
			final ActionButton button7 = (ActionButton) argument;
			for (final WidgetElement element : reciva.getAppletsByBit(1)) {
				reciva.scrollToFocused(button7, element);
			}
			break;
		case 6:
			((Bticino) target).socket2 = (Socket) argument;
			break;
		case 5:
			final JalrarenMediaPlayerTouchListener listener = (JalrarenMediaPlayerTouchListener) target;
			final AXTextView textView = (AXTextView) argument;

			// The highlight is applied only if the view is still pressed when this task runs, and
			// the player's elapsed time is reset then.
			if (textView.isPressed()) {
				final JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) textView.getTag();
				textView.setBackgroundColor(item.style.highlightColor);
				textView.setSelected(true);
				listener.player.elapsedMs = 0;
			}
			break;
		case 4:
			final JalrarenMediaPlayer mediaPlayer = (JalrarenMediaPlayer) target;
			final ActionButton button4 = (ActionButton) argument;
			for (final WidgetElement element : mediaPlayer.getAppletsByBit(3)) {
				mediaPlayer.scrollUp(button4, element);
			}
			break;
		case 3:
			final AppleTV appleTV1 = (AppleTV) target;
			final PageHostView.StackedPageView stackedPageView = (PageHostView.StackedPageView) argument;
			// Puts the page into a loading state; the time text, seek bar and icon are cleared
			// only when their display flags are set.
			stackedPageView.textView.setText(appleTV1.thread.context.getString(R.string.loading));
			stackedPageView.trackLayout.setTitleText();
			stackedPageView.trackLayout.setArtistText();
			stackedPageView.trackLayout.setAlbumText();
			if (appleTV1.showCover) {
				stackedPageView.trackLayout.timeView.setText("");
			}
			if (appleTV1.showControls) {
				stackedPageView.trackLayout.seekBar.setMax(0);
				stackedPageView.trackLayout.seekBar.setProgress(0);
			}
			if (appleTV1.scrollToNowPlaying) {
				stackedPageView.trackLayout.iconView.setImageBitmap(null);
			}
			break;
		case 2:
			final AppleTV appleTV3 = (AppleTV) target;
			final byte[] data = (byte[]) argument;

			// Parsing only happens once the endpoint has an address, since the artwork URLs need
			// it.
			if (appleTV3.thread.endpoint.address != null) {
				final Set<WidgetElement> dbaTrackElements = appleTV3.getAppletsByBit(1);
				final Iterator<WidgetElement> iterator2 = dbaTrackElements.iterator();
				int textSize = 0;

				// All track containers are emptied first, and the tallest track row height becomes
				// the requested artwork width and height.
				while (iterator2.hasNext()) {
					final PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) iterator2.next().view;
					slidingPageView.trackContainer.removeAllViews();
					textSize = Math.max(textSize, slidingPageView.trackParams.height);
				}

				final int find = ByteSearch.find(data, AppleTV.headerTag);
				if (find != -1) {
					// Blocks here have an 8-byte header with a big-endian 32-bit size at offset 4,
					// so searches skip past headers by 8.
					final int databasePosition = ByteSearch.findFrom(data, find + 8, AppleTV.databaseTag);

					if (databasePosition != -1 && databasePosition + 11 < data.length) {
						// Parsing continues only when the byte at offset 11 of the database block
						// has the expected value.
						if (data[databasePosition + 11] == -56) {
							final int listingItemPosition = ByteSearch.findFrom(data, databasePosition + 12, AppleTV.listingTag);
							if (!isWithin(data, listingItemPosition, 8)) {
								break;
							}
							final int listingItemSize = AppleTV.readBigEndian32(data, listingItemPosition + 4);
							// End of the listing block is its start plus header plus size; a
							// listing at 100 with size 500 ends at 608.
							final int dmapEndPosition = listingItemPosition + listingItemSize + 8;
							final int songLstiPosition = ByteSearch.findFrom(data, listingItemPosition + 8, AppleTV.itemsTag);
							if (!isWithin(data, songLstiPosition, 8)) {
								break;
							}
							final int songLstiSize = AppleTV.readBigEndian32(data, songLstiPosition + 4);
							if (!isWithin(data, songLstiPosition + 8, songLstiSize)) {
								break;
							}
							// The record search starts just past the end of the items block.
							int lastPosition = songLstiPosition + 8 + songLstiSize;
							appleTV3.queueLength = 0;
							int playIndexOffset = -1;

							// Each pass handles one record; a failed search returns -1 and ends
							// the loop.
							while (lastPosition != -1 && lastPosition < dmapEndPosition) {
								lastPosition = ByteSearch.findFrom(data, lastPosition, AppleTV.recordTag);

								if (lastPosition != -1) {
									if (!isWithin(data, lastPosition, 8)) {
										break;
									}
									final int listingItemSizeInner = AppleTV.readBigEndian32(data, lastPosition + 4);
									if (!isWithin(data, lastPosition + 8, listingItemSizeInner)) {
										break;
									}
									// End of this record, used to resume the search after its
									// fields have been read.
									final int nextLastPosition = lastPosition + listingItemSizeInner + 8;
									final AXTextView textView2 = new AXTextView(appleTV3.thread.context);
									textView2.setHorizontalFadingEdgeEnabled(true);
									TextViewHelper.applyEllipsize(textView2, null, TextUtils.TruncateAt.MARQUEE, 1);
									textView2.setMaxLines(1);
									textView2.setAllCaps(false);
									textView2.setGravity(3);
									final AppleTV.PlaylistItem item = new AppleTV.PlaylistItem();
									textView2.setTag(item);
									textView2.setClickable(true);
									textView2.setHapticFeedbackEnabled(true);

									final int idTagPosition = ByteSearch.findFrom(data, lastPosition, AppleTV.idTag);
									final int idTagSize = isWithin(data, idTagPosition, 8) ? AppleTV.readBigEndian32(data, idTagPosition + 4) : -1;
									if (isWithin(data, idTagPosition + 8, idTagSize) && isWithin(data, idTagPosition + idTagSize, 8)) {
										// The 64-bit id is read at the tag start plus its size, so
										// a size of 8 reads bytes 8 to 15 past the tag, which is
										// the value right after the header.
										item.itemId = AppleTV.readBigEndian64(data, idTagPosition + idTagSize);
										item.artworkKey = new StringBuilder("http://").append(AddressUtil.toHostString(appleTV3.thread.endpoint.address))
												.append(":3689/databases/").append(appleTV3.databaseId).append("/items/")
												.append(item.itemId).append("/extra_data/artwork?mw=").append(textSize)
												.append("&mh=").append(textSize).toString();
										// Moving lastPosition past the id block makes the name
										// search start after it.
										lastPosition = idTagPosition + 8 + idTagSize;
									}

									final int nameTagPosition = ByteSearch.findFrom(data, lastPosition, AppleTV.nameTag);
									final int extraIdSearchPosition;
									final int nameTagSize = isWithin(data, nameTagPosition, 8) ? AppleTV.readBigEndian32(data, nameTagPosition + 4) : -1;
									if (isWithin(data, nameTagPosition + 8, nameTagSize)) {
										// The name bytes are decoded with the shared charset; if
										// no name fits, the next search reuses lastPosition.
										textView2.setText(new String(data, nameTagPosition + 8, nameTagSize, Charsets.CHARSET));
										extraIdSearchPosition = nameTagPosition + 8 + nameTagSize;
									} else {
										extraIdSearchPosition = lastPosition;
									}

									// A valid extra id replaces the item id and artwork URL set
									// from the first id tag.
									final int extraIdTagPosition = ByteSearch.findFrom(data, extraIdSearchPosition, AppleTV.extraIdTag);
									final int extraIdTagSize = isWithin(data, extraIdTagPosition, 8) ? AppleTV.readBigEndian32(data, extraIdTagPosition + 4) : -1;
									if (isWithin(data, extraIdTagPosition + 8, extraIdTagSize) && isWithin(data, extraIdTagPosition + extraIdTagSize, 8)) {
										item.itemId = AppleTV.readBigEndian64(data, extraIdTagPosition + extraIdTagSize);
										item.artworkKey = new StringBuilder("http://").append(AddressUtil.toHostString(appleTV3.thread.endpoint.address))
												.append(":3689/databases/").append(appleTV3.databaseId).append("/items/")
												.append(item.itemId).append("/extra_data/artwork?mw=").append(textSize)
												.append("&mh=").append(textSize).toString();
										lastPosition = extraIdTagPosition + 8 + extraIdTagSize;
									}

									// the index search starts after the id tags, not after the name
									final int indexTagPosition = ByteSearch.findFrom(data, lastPosition, AppleTV.indexTag);
									if (indexTagPosition != -1 && isWithin(data, indexTagPosition + 8, 4)) {
										// The first record with an index tag sets the offset, so
										// indexes are relative: 40 then 43 give 0 then 3.
										if (playIndexOffset == -1) {
											playIndexOffset = AppleTV.readBigEndian32(data, indexTagPosition + 8);
											item.index = 0;
										} else {
											item.index = AppleTV.readBigEndian32(data, indexTagPosition + 8) - playIndexOffset;
										}
									}

									// One view per track container is added, each with listeners
									// bound to that container's page view.
									final Iterator<WidgetElement> iterator3 = dbaTrackElements.iterator();
									AXTextView firstTextView = textView2;

									while (true) {
										if (iterator3.hasNext()) {
											final PageHostView.SlidingPageView slidingPageView2 = (PageHostView.SlidingPageView) iterator3.next().view;

											final AppleTV.PlaylistItem tag;
											final AXTextView textView3;
											// The first view gets the original item. Later views
											// use a clone and its tag.
											if (firstTextView == null) {
												textView3 = (AXTextView) appleTV3.cloneView(textView2);
												tag = (AppleTV.PlaylistItem) textView3.getTag();
											} else {
												textView3 = textView2;
												tag = item;
											}

											final View.OnCreateContextMenuListener listener2 = new AppleTVContextMenuListener2(appleTV3, slidingPageView2, tag, new MenuClickListener(appleTV3, tag, 0), 1);
											textView3.setOnCreateContextMenuListener(listener2);

											final AppleTVSelectListener listener3 = new AppleTVSelectListener(appleTV3, slidingPageView2);
											textView3.setOnTouchListener(listener3);

											TextViewHelper.applyTextStyle(textView3, appleTV3.textStyle);

											// The entry whose index equals the current queue
											// position is highlighted and the rest are shown
											// plain.
											if (appleTV3.queueIndex == item.index) {
												appleTV3.highlightView(textView3, appleTV3.queueArtworkCache);
											} else {
												appleTV3.unhighlightView(textView3, appleTV3.queueArtworkCache);
											}

											textView3.setTypeface(appleTV3.textStyle.typeface);

											textView3.setPadding(3, 0, 0, 0);
											textView3.setCompoundDrawablesWithIntrinsicBounds((Drawable) appleTV3.queueArtworkCache.get(IconCache.getInstance().iconKey), null, null, null);
											textView3.setCompoundDrawablePadding(5);
											slidingPageView2.trackContainer.addView(textView3, slidingPageView2.trackParams);

											firstTextView = null;
											continue;
										}
										break;
									}

									lastPosition = nextLastPosition;
									// queueLength counts every record that passed the bounds
									// checks, whether or not its fields were found.
									++appleTV3.queueLength;
								}
							}

							// keep the current queue index within the loaded list and highlight it
							final boolean clampIndex = appleTV3.queueIndex >= appleTV3.queueLength && appleTV3.queueLength > 0;
							for (final WidgetElement queueElement : dbaTrackElements) {
								final PageHostView.SlidingPageView slidingPageView3 = (PageHostView.SlidingPageView) queueElement.view;
								// With queueLength 5 and queueIndex 7 the index becomes 4 and
								// child 4 of each container is highlighted; an empty queue is
								// never clamped.
								if (clampIndex) {
									appleTV3.queueIndex = appleTV3.queueLength - 1;
									final AXTextView textView4 = (AXTextView) slidingPageView3.trackContainer.getChildAt(appleTV3.queueIndex);
									if (textView4 != null) {
										appleTV3.highlightView(textView4, appleTV3.queueArtworkCache);
									}
								}
								// The flag is set before scrolling each list back to the top.
								slidingPageView3.scrollView.scrollChanged = true;
								slidingPageView3.scrollView.scrollTo(0, 0);
							}
						}
					}
				}
			}
			break;
		case 1:
			final AppleTV appleTV2 = (AppleTV) target;
			final ActionButton button2 = (ActionButton) argument;

			final Set<WidgetElement> dbaQueueElements = appleTV2.getAppletsByBit(2);
			final Iterator<WidgetElement> iterator8 = dbaQueueElements.iterator();
			while (iterator8.hasNext()) {
				final WidgetElement queueElement = iterator8.next();
				// The button's step action is applied to every widget element the applet returns
				// for bit 2.
				appleTV2.stepForward(button2, queueElement);
			}
			break;
		case 0:
			PageHostView.SlidingPageView.ItemAnimationListener itemAnimationListener = (PageHostView.SlidingPageView.ItemAnimationListener) target;
			final LinearLayout itemLayout = (LinearLayout) argument;
			// Removes the animated item's layout from the outer sliding page's scroll layout.
			itemAnimationListener.outer.scrollView.layout.removeView(itemLayout);
			break;
		default:
			final Thread thread = (Thread) target;
			final boolean[] flag = (boolean[]) argument;
			// notify requires holding the thread's monitor, and clearing flag[0] under the same
			// lock means a thread waiting on it sees false once it reacquires the monitor.
			synchronized (thread) {
				thread.notify();
				flag[0] = false;
			}
			break;
		}
	}

	/**
	 * True only when the range from position for length bytes lies inside data. Comparing length
	 * with data.length minus position avoids int overflow, and a -1 from a failed search or a
	 * negative size is rejected. For example, with a length of 20, position 16 and length 8 fail
	 * because 8 exceeds 4.
	 */
	private static boolean isWithin(final byte[] data, final int position, final int length) {
		return position >= 0 && length >= 0 && position <= data.length && length <= data.length - position;
	}

	/**
	 * Arguments come in the order target, argument, taskId, which differs from the field
	 * declaration order.
	 */
	public TaskRunnable2(final Object target, final Object argument, final int taskId) {
		this.taskId = taskId;
		this.target = target;
		this.argument = argument;
	}
}
