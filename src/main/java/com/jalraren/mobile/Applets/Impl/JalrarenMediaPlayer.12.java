package com.jalraren.mobile.Applets.Impl;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import tasks.AlbumUpdateTask;
import tasks.BrowseCallback;
import app.tasks.MediaPlayerRefresher;
import app.tasks.MediaPlayerUpdater;
import app.tasks.DeferredTask;
import tasks.PlayerEventHandler;
import app.tasks.SetNotifyTask;
import app.tasks.MediaContextMenuListener;
import app.tasks.ViewScrollAction;
import app.tasks.ViewSetTask;
import app.tasks.ViewAttacher;
import app.tasks.PlayerViewTask;
import app.tasks.MenuClickListener;
import app.tasks.SwitchRunnable2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.Charsets;
import app.device.TextViewHelper;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.XmlElementHandler;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.CommandHolder;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import escape.Escapers;
import net.jalvovia.header.ActionArgument;
import playback.PlaybackSession;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A UPnP-based media player applet.
 */
public final class JalrarenMediaPlayer extends AppletBase
		implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {

	/**
	 * Identity sentinel stored in bitmapCache. Lookups compare against this exact instance, so it
	 * must stay a single shared object.
	 */
	public static final Bitmap placeholderBitmap =
			Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	public int				updateFlags;
	public String			deviceLocation;
	public int				generation;

	// True if the user can drag a page or text up or down.
	public boolean			dragEnabled;

	public boolean			compactMode;

	// UPnP ContentDirectory service
	public ContentDirectoryService	browseService;

	public int				itemCount;
	public int				selectedIndex;
	public boolean			extendedMode;
	public boolean			filterActive;
	public String			nextContainerId;
	public int				pageOffset;
	public String			currentTitle;
	public PlaybackCallback	playbackListener;
	public Bitmap			albumArt;
	public MediaInfo		datastore;
	public HashMap			iconMap;
	public CommandHolder	connection;

	public final HashMap	bitmapCache	= new HashMap<>();

	public short			scale			= 256;

	public boolean			initialLoad		= true;

	public int				elapsed			= 0;

	/**
	 * Holds Integer generations of outstanding browses. Access is synchronized on the list itself.
	 */
	public final ArrayList	pendingRequests = new ArrayList<>();

	public String			currentContainerId	= "_axroot_";
	public String			currentPath		= "";

	public PlaybackSession	session = new PlaybackSession();

	public boolean			loading 	= false;
	public boolean			restoreSelection = false;

	public final PlayerEventHandler eventHandler = new PlayerEventHandler(this);

	public final class BrowseResultHandler implements XmlElementHandler {
		@Override
		public final void onElement(String namespace, int status, Attributes headers, Object context, Object payload) {
			// This value is passed on as parseDidl's flags: 0 parses a browse listing, any other
			// value parses metadata.
			int generationToken = (Integer) context;
			if (status == 0) {
				// When true, history is pushed before the new listing replaces the current one.
				if ((Boolean) payload) {
					pushHistory();
				}
				XmlPullParser parser = null;

				try {
					XmlPullParserFactory parserFactory =
							XmlPullParserFactory.newInstance();
					// parseDidl picks its branch from getNamespace(), which only returns the URN
					// when the parser is namespace aware.
					parserFactory.setNamespaceAware(true);
					parser = parserFactory.newPullParser();
				} catch (XmlPullParserException ignored) {
				}

				// The Result argument carries escaped DIDL XML. It is unescaped and re-encoded
				// before being fed to the parser.
				DidlParser.parseDidl(parser,
						JalrarenMediaPlayer.this,
						new ByteArrayInputStream(Escapers.escapeJs(headers.getValue("Result"))
								.getBytes(Charsets.DEFAULT)), generationToken);
				restoreSelection = false;
			} else {
				LogHandler.logWarning("CtntBrwsInvkeHndlr",
						"Err: " + status);
				// On a failed browse, return to the root container and the default scale, matching
				// the field initial values.
				currentContainerId = "_axroot_";
				scale = 256;
				onIdle();
			}
		}
	}

	public static final class MediaItem implements Cloneable {
		public Map<Bitmap, Drawable>	drawables;
		public int		index;
		public String	objectId;
		public Object	payload;
		public String	resourceUrl;
		public String	title;
		public byte		kind;
		public int		order;
		public String	album;
		public String	artist;
		public int		flags;
		public String	albumArtUri;
		public boolean	hasArtwork;
		public TextStyle style;

		public MediaItem(Map<Bitmap, Drawable> drawables) {
			this.drawables = drawables;
		}

		@Override
		public final Object clone() {
			try {
				MediaItem item = (MediaItem) super.clone();
				item.style = null;
				return item;
			} catch (CloneNotSupportedException ignored) {
				return null;
			}
		}

		public final void applyStyle(TextStyle style, AXTextView view, AXTextView anchor) {
			// Skips the work only when the style is unchanged and the view is already tagged with
			// it.
			if (this.style == style && view.getTag() == style) {
				return;
			}
			this.style = style;
			// With an anchor, only its text size is copied; otherwise the whole style is applied.
			// The typeface comes from the style either way.
			if (anchor != null) {
				view.setTextSizeDimension(0, anchor.getTextSize());
			} else {
				TextViewHelper.applyTextStyle(view, style);
			}
			view.setTypeface(this.style.typeface);
			int lineCount = this.style.lineCount;
		}
	}

	public static final class DidlParser {
		public static void parseDidl(XmlPullParser parser, final JalrarenMediaPlayer player,
				InputStream inputStream, int flags) {
			try {
				parser.setInput(inputStream, "UTF-8");
				// XmlPullParser event codes used below: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG,
				// 4 TEXT.
				int event = parser.next();
				if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/"
						.equals(parser.getNamespace())) {
					if (flags == 0) {
						parseBrowseItems(parser, player, event);
					} else {
						parseMetadata(parser, player, event, flags);
					}
				} else if ("urn:schemas-upnp-org:metadata-1-0/AVT/".equals(parser.getNamespace())) {
					JalrarenMediaPlayer.parseTransportEvents(parser, player, event);
				} else if ("urn:schemas-upnp-org:metadata-1-0/RCS/".equals(parser.getNamespace())) {
					while (event != 1) {
						if (event == 2) {
							parser.getName().equals("X_ControlledSource");
						}
						event = parser.next();
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closed after both caught parse failures as well as after success.
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}

		public static void parseBrowseItems(XmlPullParser parser, final JalrarenMediaPlayer player, int event)
				throws IOException, XmlPullParserException {
			// An empty set ends the parse with the list state left as it was.
			Set<WidgetElement> applets = player.getVisibleApplets(69);
			if (applets.isEmpty()) {
				return;
			}
			player.postNow(new PlayerViewTask(applets, player));
			if (player.browseService != null) {
				// Browse request for up to 500 results from index 0. Any failure is ignored and
				// the listing still proceeds.
				ActionArgument[] args = new ActionArgument[6];
				args[0] = new ActionArgument("ObjectID", player.nextContainerId);
				args[1] = new ActionArgument("BrowseFlag", "BrowseMetadata");
				args[2] = new ActionArgument("Filter", "*");
				args[3] = new ActionArgument("StartingIndex", "0");
				args[4] = new ActionArgument("RequestedCount", "500");
				args[5] = new ActionArgument("SortCriteria", "");

				try {
					player.browseService.invokeAction("Browse", args, null, null, new BrowseCallback(player, applets));
				} catch (Exception ignored) {
				}
			}
			// Read once and cleared. -1 means the restore target is not found yet; the finally
			// block turns an unmatched -1 into 0.
			boolean restore = player.restoreSelection;
			player.restoreSelection = false;
			player.selectedIndex = restore ? -1 : 0;

			int requestGeneration;
			int numItems = 0;
			try {
				// Only the newest pending request may fill the list. indexOf gives the first
				// match, so the current generation must sit at the last index and nowhere earlier;
				// otherwise a stale reply is dropped without touching the list.
				synchronized (player.pendingRequests) {
					int genIndex = player.pendingRequests.size() - 1;
					if (genIndex == -1
							|| player.pendingRequests.indexOf(Integer.valueOf(player.generation)) != genIndex) {
						return;
					}
					requestGeneration = (Integer) player.pendingRequests.get(genIndex);
				}
				if (requestGeneration == player.generation) {
					String currentText = null;
					AXTextView textView = null;
					int nextIndex = 0;
					// Set when an entry starts; the entry's next <res> value becomes its resource.
					boolean expectResource = false;
					boolean isItem = false;
					while (event != 1) {
						switch (event) {
							case 2: {
								String startName = parser.getName();
								if (startName.equals("item")) {
									textView = new AXTextView(player.host.context);
									textView.setHorizontalFadingEdgeEnabled(true);
									textView.setMaxLines(1);
									textView.setAllCaps(false);
									textView.setIncludeFontPadding(false);
									textView.setLineSpacing(0.0F, 1.0F);
									// 8388627 is Gravity.START | Gravity.CENTER_VERTICAL.
									textView.setGravity(8388627);
									MediaItem item = new MediaItem(player.iconMap);
									item.index = nextIndex++;
									item.kind = 1;
									// The object id is read from the first attribute by position,
									// so it depends on attribute order.
									item.objectId = parser.getAttributeValue(0);
									textView.setTag(item);

									textView.setId(item.index);
									textView.setClickable(true);
									expectResource = true;
									isItem = true;
								} else if (startName.equals("container")) {
									textView = new AXTextView(player.host.context);
									textView.setHorizontalFadingEdgeEnabled(true);
									textView.setMaxLines(1);
									textView.setAllCaps(false);
									textView.setIncludeFontPadding(false);
									textView.setLineSpacing(0.0F, 1.0F);
									textView.setGravity(8388627);
									textView.setPadding(3, 0, 0, 0);
									textView.setCompoundDrawables(
											(Drawable) player.iconMap.get(IconCache.getDefault().containerIcon), null,
											(Drawable) player.iconMap.get(IconCache.getDefault().chevronIcon), null);
									textView.setCompoundDrawablePadding(5);

									if (restore && parser.getAttributeValue(0).equals(player.currentContainerId)) {
										// Taken before the increment below, so it equals this
										// container's own index.
										player.selectedIndex = nextIndex;
									}
									MediaItem item = new MediaItem(player.iconMap);
									item.index = nextIndex++;
									item.kind = 2;
									item.objectId = parser.getAttributeValue(0);
									textView.setTag(item);
									textView.setId(item.index);
									textView.setClickable(true);
									expectResource = true;
								}
								break;
							}
							case 3: {
								String elementName = parser.getName();
								String value = currentText != null ? currentText : "";
								switch (elementName) {
									case "res":
										// Only the first <res> of an entry is kept as its
										// resource.
										if (expectResource) {
											((MediaItem) textView.getTag()).resourceUrl = value
													.replace("&", "&amp;");
											expectResource = false;
										}
										break;
									case "item":
									case "container":
										// Rechecked at the end of each entry so a newer browse
										// stops this parse before another view is attached.
										if (requestGeneration != player.generation) {
											return;
										}
										if (((MediaItem) textView.getTag()).resourceUrl != null
												|| ((MediaItem) textView.getTag()).kind == 2) {
											textView.setHapticFeedbackEnabled(true);
											MenuClickListener listener2 =
													new MenuClickListener(textView, player, 1);

											textView.setOnCreateContextMenuListener(new MediaContextMenuListener(player,
													listener2, 1));
										}
										// Items without artwork get the default item icon. The
										// existing right-hand drawable at index 2 is kept.
										if (isItem
												&& (((MediaItem) textView.getTag()).albumArtUri == null
														|| !((MediaItem) textView.getTag()).hasArtwork)) {
											textView.setPadding(3, 0, 0, 0);
											textView.setCompoundDrawablePadding(5);
											textView.setCompoundDrawables(
													(Drawable) player.iconMap
															.get(IconCache.getDefault().itemIcon),
													null,
													textView.getCompoundDrawables()[2],
													null);
										}
										// Counts finished entries of both kinds. This becomes
										// itemCount.
										numItems++;
										textView.setOnTouchListener(new AppletBase.AppletListener() {
											@Override
											public void onTextBound(AXTextView view) {
												player.elapsed = 0;
												MediaItem info = (MediaItem) view.getTag();
												// kind 1 is an item and takes the long-click path.
												// kind 2 is a container, which becomes selected and
												// is opened.
												if (((MediaItem) view.getTag()).kind == 1) {
													view.setPressed(true);
													view.performLongClick();
												} else if (((MediaItem) view.getTag()).kind == 2) {
													player.selectView(view);
													// Finds the old selection by child position, which
													// relies on children being attached in index order.
													AXTextView currentSelected = (AXTextView) player.findContainer(view).trackContainer
															.getChildAt(player.selectedIndex);
													if (currentSelected != null && currentSelected != view) {
														player.deselectView(currentSelected);
													}
													player.selectedIndex = info.index;
													android.support.v4.media.c_2.c(info.style.colors.normal,
															player.host.colors.selected);

													player.nextContainerId = info.objectId;
													player.openContainer(info);
												}
											}

											@Override
											public void onTextUnbound(AXTextView view) {
												int index = ((MediaItem) view.getTag()).index;
												// The selected entry keeps its highlight when
												// unbound.
												if (index != player.selectedIndex) {
													player.deselectView(view);
												}
											}

											@Override
											public int getId() {
												return 0;
											}

											@Override
											public boolean onTouch(View v, MotionEvent event) {
												android.support.v4.media.c_2.b(this, v, event);
												return false;
											}

											@Override
											public boolean isEnabled() {
												return player.dragEnabled;
											}

											@Override
											public Runnable createUpdate(AXTextView view) {
												return new SwitchRunnable2(view, player, 3);
											}
										});
										player.postNow(new ViewAttacher(textView, applets, player));
										// Cleared so each entry gets its own view.
										textView = null;
										isItem = false;
										break;
									case "albumArtURI":
										((MediaItem) textView.getTag()).albumArtUri = value;
										Bitmap media = (Bitmap) player.bitmapCache.get(value);
										// A cached placeholder means the URI has no usable bitmap.
										// The icon is only replaced when a drawable is mapped to
										// the real bitmap.
										if (media != null && media != placeholderBitmap) {
											Drawable drawable = (Drawable) player.iconMap.get(media);
											if (drawable != null) {
												((MediaItem) textView.getTag()).hasArtwork = true;
												textView.setPadding(3, 0, 0, 0);
												textView.setCompoundDrawablePadding(5);
												textView.setCompoundDrawables(drawable, null,
														textView.getCompoundDrawables()[2], null);
											}
										}
										break;
									case "title":
										textView.setText(value);
										((MediaItem) textView.getTag()).title = value;
										break;
								}
								// Reset so one element's text is never reused for the next end
								// tag.
								currentText = null;
								break;
							}
							case 4: {
								currentText = parser.getText();
								break;
							}
						}
						event = parser.next();
					}
				}
			} finally {
				// A restore that found no matching container falls back to the first entry.
				if (player.selectedIndex == -1) {
					player.selectedIndex = 0;
				}
			}

			player.itemCount = numItems;
			player.currentContainerId = player.nextContainerId;
			player.nextContainerId = null;
			player.initialLoad = false;
			float progress = 0.0F;
			// Checked again because the generation can move on while parsing. If it has, the newer
			// request's pending entries are left in place and no scroll is posted.
			synchronized (player.pendingRequests) {
				if (requestGeneration != player.generation) {
					return;
				}
				player.pendingRequests.clear();
			}
			// Restores the scroll as secondary/primary, e.g. 30/120 gives 0.25. When primary is 0
			// it stays at 0. A fresh listing scrolls to the top instead.
			if (restore) {
				int primary = player.getPrimary();
				int secondary = player.getSecondary();
				if (primary > 0) {
					progress = (float) secondary / (float) primary;
				}
				player.postNow(new DeferredTask(player, applets, progress, 1));
			} else {
				player.postNow(new ViewScrollAction(applets, 0));
			}
		}

		public static void parseMetadata(XmlPullParser parser, final JalrarenMediaPlayer player, int event, int flags)
				throws IOException, XmlPullParserException {
			String text = null;
			boolean hasThumbnail = false;
			Set<WidgetElement> applets = player.getVisibleApplets(227);
			if (applets.isEmpty()) {
				return;
			}
			while (event != 1) {
				switch (event) {
					case 2: {
						if (parser.getName().equals("res") && parser.getAttributeCount() > 0) {
							String name = parser.getAttributeName(0);
							if (!name.equals("duration")) {
								name.equals("protocolInfo");
							}
						}
						break;
					}
					case 3: {
						String elementName = parser.getName();
						String value = text != null ? text : "";
						
						if (elementName.equals("res") && flags != 2) {
							text = null;
						} else if (flags == 1 && elementName.equals("albumArtURI")) {
							// Only http URLs are fetched. A malformed URL counts as unsupported,
							// but the art element still counts as seen.
							boolean supported = false;
							try {
								supported = "http".equals(new URL(value).getProtocol());
							} catch (Exception ignored) {
							}
							
							if (supported) {
								Bitmap remoteArt = JalrarenHelper.loadBitmapRawPath(value);
								// A failed fetch falls back to the placeholder, unless the
								// placeholder is already shown, which avoids a redundant update.
								if (remoteArt == null &&
										player.albumArt != IconCache.getDefault().placeholder) {
									remoteArt = IconCache.getDefault().placeholder;
								}
								if (remoteArt != null) {
									player.albumArt = remoteArt;
									player.dispatchMediaCommand(3);
									player.postNow(new MediaPlayerUpdater(applets, player));
								}		
							}
							hasThumbnail = true;
							text = null;
						} else {
							if (elementName.equals("title")) {
								player.datastore.title = value;
								// A title pushes updates for flags 1 and 3. Creator and album push
								// only for flag 1.
								if (flags == 1 || flags == 3) {
									player.postNow(new SetNotifyTask(applets, 1));
									player.dispatchMediaCommand(0);
								}
							} else if (elementName.equals("creator")) {
								player.datastore.artist = value;
								if (flags == 1) {
									player.postNow(new ViewSetTask(applets, 1));
									player.dispatchMediaCommand(2);
								}
							} else if (elementName.equals("album")) {
								player.datastore.album = value;
								if (flags == 1) {
									player.postNow(new AlbumUpdateTask(applets, 1));
									player.dispatchMediaCommand(1);
								}
							}
							text = null;
						}
						break;
					}
					case 4: {
						text = parser.getText();
						break;
					}
				}
				event = parser.next();
			}
			// Flag 1 with no albumArtURI element refreshes the art, unless the placeholder is
			// already shown.
			if (flags == 1 && !hasThumbnail && player.albumArt != IconCache.getDefault().placeholder) {
				player.postNow(new MediaPlayerRefresher(player, applets, 1));
			}
		}
	}

	public interface PlaybackTask extends Runnable {
	}

	public static final class PlayerSetup extends PageHostView.StackedPageView {
		public PlayerSetup(Context context, WidgetElement definition, AppletBase applet) {
			super(context, definition, applet);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			if (this.trackLayout != null) {
				this.trackLayout.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}
	}

	public static final class ControlBar extends PageHostView.DualTrackPageView {
		public ControlBar(Context context, WidgetElement definition, AppletBase applet) {
			super(context, definition, applet);
		}

		@Override
		public final void switchTrack(boolean direction) {
			// The text view and constraint flag are kept in step before the base class switches
			// tracks.
			if (direction) {
				this.textView.setVisibility(View.VISIBLE);
				this.constraints.setVisibilityFlag(4096, View.VISIBLE);
			} else {
				this.textView.setVisibility(View.GONE);
				this.constraints.setVisibilityFlag(4096, View.GONE);
			}
			super.switchTrack(direction);
		}

		@Override
		public final void setInstance(AppletBase applet) {
			super.setInstance(applet);
			if (trackLayout != null) {
				trackLayout.setDatastore(((JalrarenMediaPlayer) applet).datastore);
			}
		}
	}
}
