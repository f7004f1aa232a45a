package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.ButtonCommand;
import app.applet.ButtonHandler;
import app.applet.ButtonRunnable;
import app.applet.MediaInfo;
import app.async.HttpRequester;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.http.ServiceEventListener;
import app.http.XmlElementHandler;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.LogHandler;
import app.tasks.ButtonAction;
import app.tasks.ButtonCallback;
import app.tasks.ButtonTask;
import app.tasks.ControlUpdateTask;
import app.tasks.SonosActionTask;
import app.tasks.SonosTask;
import app.text.StringBuilders;
import app.ui.ButtonJob;
import app.ui.ButtonOperation;
import escape.Escapers;
import net.jalvovia.header.NameValuePair;
import radio.client.PandoraClient;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.jar.Attributes;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener 
{
	public static final class StringTriple 
	{
		public String name;
		public String title;
		public String artUri;
	}

	public static final class ItemTag 
	{
		public int index;
		public boolean container;
		public String objectId;
		public String resourceUri;
		public String upnpClass;
		public String albumArt;
		public String artist;
		public String description2;
		public int childCount;
		public String description3;
		public boolean hasArt = false;
		public boolean broadcast = false;
		public String description = "";
		public boolean browsable = false;
	}

	public final class BrowseCallback implements XmlElementHandler 
	{
		@Override
		public final void onElement(String command, int result, Attributes parseResult, Object argObj, Object returnTo) 
		{
			// argObj must be an Integer and returnTo a Boolean; any other type throws
			// ClassCastException.
			int flag = ((Integer)argObj).intValue();

			// Results for the root container are only accepted for the top-level browse request
			if (result != 0 || ("_axroot_".equals(currentObjectId) && flag != 10))
			{
				LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + result);
				// Setting bit 2 with browseStage 0 is the same request that key 10027 makes.
				stateFlags |= 2;
				browseStage = 0;
				return;
			}

			if (((Boolean)returnTo).booleanValue())
				pushNavEntry();

			Parser.parse(Parser.createPullParser(), Sonos.this, new StringReader(Escapers.escapeJs(parseResult.getValue("Result"))), flag);
			browseInFlight = false;
		}
	}

	public static final byte[] axrMarker = "AXR$".getBytes();
	public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	public CachedResponse device;
	public ContentDirectoryService queueService;
	public ContentDirectoryService avTransportService;	
	public ContentDirectoryService deviceProperties;
	public ContentDirectoryService contentService;
	public HashSet clients;
	public Timer refreshTimer;
	public HashMap drawableCache;
	public HashMap containerCache;
	public MediaInfo listModel;
	public int stateFlags;
	public int itemCount;
	public int itemCount2;
	public HttpResourceLoader eventListener;
	public boolean connected2 = false;
	public final HashMap bitmapCache = new HashMap<>();
	public int selectedIndex = -1;
	public int displayMode = -1;
	public int highlightIndex = -1;
	public String label = null;
	public boolean allowShuffle = true;
	public boolean allowRepeat = true;
	public boolean allowSearch = true;
	public String appTitle = null;
	public String authToken = null;
	public String accountName = null;
	public String pandoraKey = null;
	public String accountId = null;
	public String accountPassword = null;
	public String extraField1 = null;
	public String extraField2 = null;
	public String extraField3 = null;
	public int targetVolume = 0;
	/**
	 * Volatile, so a value written on one thread is visible to the others.
	 */
	public volatile int volumeLevel = 0;
	public volatile boolean muted = false;
	public volatile byte playMode = -1;
	public volatile byte transportState = -1;
	public volatile boolean crossfade = false;
	public volatile int retryCount = 0;
	public volatile int errorCount = 0;
	public volatile String trackDuration = null; 
	public volatile int stateVersion = 0;
	public volatile int queueVersion = -2;
	public volatile int queueVersion2 = -1;
	public int navDepth = 0;
	/**
	 * There are 20 fixed slots; navDepth indexes into this array.
	 */
	public final StringTriple[] navStack = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null};
	public int browseRetries = 0;
	public int page1Index = 0;
	public boolean queueLoaded = false;
	public String rootContainerId = "_axroot_";
	public String rootTitle = App.context.getString(com.jalraren.mobileapp.R.string.music);
	public String lastQuery = "";
	public String currentTitle = "";
	public String currentTrackUri = "";
	public String currentObjectId = null;
	public String currentTitle2 = null;
	public boolean pendingBrowse = false;
	public boolean pendingPlay = false;
	public boolean atRoot = true;
	public int errorMessage = 0;
	public final ArrayList pendingRequests = new ArrayList<>();
	public String cdUdn = null;
	public String musicSessionId = null;
	public String albumSessionId = null;
	public String googleAuth = null;
	public String motionId = null;
	public String addedName = null;
	public PandoraClient activeSession = null;
	public int sourceType = 0;
	public boolean loading = false;    
	public byte browseStage = 0;
	public boolean avTransportReady = false;
	public boolean contentReady = false;
	public boolean loggedIn = false;
	public boolean connected = false;
	public String albumArtUri = null;
	public String artistName = null;
	public String albumName = null;
	public int idleMillis = -5000;
	public boolean dragging = false;
	public boolean hasPendingAdd = false;
	public boolean browseInFlight = false;

	// Event data that arrives while no matching element is shown is kept until one is
	public ServiceEventListener favoritesListener = new ServiceEventListener()
	{
		@Override
		public final void onEvent(ContentDirectoryService service, Attributes attrs)
		{
			if (service == contentService)
			{
				// contentService events carry FavoritesUpdateID; every other service is read
				// through LastChange.
				String updateId = attrs.getValue("FavoritesUpdateID");
				Set<WidgetElement> selected = getElements(2);

				if (selected.isEmpty())
				{
					albumArtUri = updateId;
					return;
				}

				browseObject(selected, updateId);
			}
			else
			{
				String eventData = attrs.getValue("LastChange");
				
				if (service == queueService)
				{
					if (getElements(1).isEmpty())
					{
						artistName = eventData;
						return;
					}
				}	
				else if (service == avTransportService && getElements(0).isEmpty())
				{
					albumName = eventData;
					return;
				}

				loadXmlMenu(eventData);
			}		
		}
	};
	public boolean firstLoad = true;
	public HttpRequester browseFilter = new HttpRequester();
	public MenuListener eventHandler = new MenuListener();
	public MogClient smapiClient = new MogClient();
	
	public Sonos(AppletSocketThread thread)
	{
		super(thread);
		// The thread keeps a back-reference to this applet.
		thread.device = this;
	}

	// Builds an instant-play DIDL-Lite item from a browse result and hands it on as a new container
	public static void addFavoriteFromResult(Sonos sonos, AXTextView view, int result, Attributes attributes)
	{
		// Any non-zero result adds nothing.
		if (result == 0)
		{
			String title = (String) view.getText();
			String value = attributes.getValue("Result");
			StringBuilder builder = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"\" parentID=\"FV:2\" restricted=\"0\"><dc:title>")
					.append(title).append("</dc:title><r:type>instantPlay</r:type>");
			String xml = Escapers.escapeJs(value);
			int artIndex = xml.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");

			if (artIndex != -1)
			{
				// 43 is the length of the opening tag `<upnp:albumArtURI
				// dlna:profileID="JPEG_SM">`, so the substring starts at the URI text itself.
				artIndex += 43;
				String artUri = xml.substring(artIndex, xml.indexOf("</upnp:albumArtURI>", artIndex));
				builder.append("<upnp:albumArtURI>");
				builder.append(artUri);
				builder.append("</upnp:albumArtURI>");
			}
			else
			{
				// When the JPEG_SM variant is absent, the plain tag is searched instead;
				// "upnp:albumArtURI>" is 17 characters, so a miss yields 16 and is rejected by the
				// > 17 test.
				int artStart = xml.indexOf("upnp:albumArtURI>") + 17;

				if (artStart > 17)
				{
					String artUri = xml.substring(artStart, xml.indexOf("</upnp:albumArtURI>", artStart));
					builder.append("<upnp:albumArtURI>");
					builder.append(artUri);
					builder.append("</upnp:albumArtURI>");
				}
			}

			// 12, 15, 10 and 10 below are the lengths of `<upnp:class>`, `<container id="`, `<item
			// id="` and `parentID="`. The result is expected to contain the class tag, an id and a
			// parentID.
			int classStart = xml.indexOf("<upnp:class>") + 12;
			String upnpClass = xml.substring(classStart, xml.indexOf("</upnp:class>", classStart));
			String objectId;

			if ("object.container".equals(upnpClass))
			{
				int idStart = xml.indexOf("<container id=\"") + 15;
				objectId = xml.substring(idStart, xml.indexOf("\"", idStart));
			}
			else
			{
				int idStart = xml.indexOf("<item id=\"") + 10;
				objectId = xml.substring(idStart, xml.indexOf("\"", idStart));
			}

			int parentStart = xml.indexOf("parentID=\"") + 10;
			String parentId = xml.substring(parentStart, xml.indexOf("\"", parentStart));
			String udn = null;
			// 74 is the length of the cdudn desc opening tag. A miss gives -1 + 74 = 73, which
			// fails the test, and udn stays null so the device's own cdUdn is used further down.
			int udnStart = xml.indexOf("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">") + 74;

			if (udnStart > 74)
				udn = xml.substring(udnStart, xml.indexOf("</desc>", udnStart));

			builder.append("<res ");
			// 19 is the length of `<res protocolInfo="`. The copy runs from after that quote to
			// `</res>`, so it includes the tag's closing `>` and the URI; only the attribute name
			// is written back.
			int protocolStart = xml.indexOf("<res protocolInfo=\"") + 19;

			if (protocolStart > 19)
			{
				String resource = xml.substring(protocolStart, xml.indexOf("</res>", protocolStart));
				builder.append("protocolInfo=\"");
				builder.append(resource);
			}
			else
			{
				int resStart = xml.indexOf("<res ") + 5;

				if (resStart > 5)
				{
					int resEnd = xml.indexOf("</res>", resStart);
					StringBuilder resource = new StringBuilder(xml.substring(resStart, resEnd));
					// " microsoft:codec=\"" is 18 characters. The delete runs from the leading
					// space through the attribute's closing quote inclusive, so no stray space or
					// quote is left behind.
					int codecIndex = resource.indexOf(" microsoft:codec=\"");

					// The codec attribute is dropped from the copied resource
					if (codecIndex != -1)
						resource.delete(codecIndex, resource.indexOf("\"", codecIndex + 18) + 1);

					builder.append(resource);
				}
			}

			String element;

			if ("object.container".equals(upnpClass))
			{
				builder.append("</res><r:description>Folder");
				builder.append("</r:description><r:resMD>");
				// Containers always get this fixed UDN, replacing any cdudn value parsed from the
				// result.
				udn = "RINCON_AssociatedZPUDN";
				element = "container";
			}
			else
			{
				builder.append("</res><r:description>By ");
				// Items take their description from the first dc:creator, e.g. "By " followed by
				// the creator text.
				int creatorStart = xml.indexOf("<dc:creator>") + 12;
				builder.append(xml.substring(creatorStart, xml.indexOf("</dc:creator>", creatorStart)));
				builder.append("</r:description><r:resMD>");
				element = "item";
			}

			// The inner DIDL-Lite is written with &lt; and &gt; entities because it travels as
			// text inside r:resMD of the outer item.
			StringBuilders.appendAll(builder,
					"&lt;DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"&gt;&lt;",
					element, " id=\"", objectId);
			StringBuilders.appendAll(builder, "\" parentID=\"", parentId, "\" restricted=\"true\"&gt;&lt;dc:title&gt;", title);
			android.support.v4.media.d_2.c(builder, "&lt;/dc:title&gt;&lt;upnp:class&gt;", upnpClass,
					"&lt;/upnp:class&gt;&lt;desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"&gt;");

			// A UDN from the result wins; otherwise the device's cdUdn is used, and an empty desc
			// is written if neither is known.
			if (udn == null)
			{
				String deviceUdn = sonos.cdUdn;

				if (deviceUdn != null)
					udn = Escapers.escapeXml(deviceUdn);
				else
					udn = "";
			}

			sonos.createContainer(Escapers.escapeXml(builder.append(udn).append("&lt;/desc&gt;&lt;/").append(element)
					.append("&gt;&lt;/DIDL-Lite&gt;</r:resMD></item></DIDL-Lite>").toString()));
		}
	}

	/**
	 * Only the exact scheme "http" passes, so "https" URLs return false. Malformed addresses also
	 * return false instead of throwing.
	 */
	public static boolean isHttpUrl(String address)
	{
		URL url;

		try
		{
			url = new URL(address);
		}
		catch (Exception exception)
		{
			return false;
		}

		return "http".equals(url.getProtocol());
	}

	// Key presses set request flags that are handled later; repeated presses drive long-click actions
	@Override
	public final int dispatch(int keyId, boolean repeat, boolean frameChanged, ActionButton button)
	{
		if (!repeat) 
		{
			switch (keyId)
			{
				case 10000:
					stateFlags |= 0x800000;
					break;
				case 10001:
					// Each press steps 2 from the last known level, e.g. 40 becomes 42. The change
					// itself is carried out later under flag 0x1000000.
					targetVolume = volumeLevel + 2;
					stateFlags |= 0x1000000;
					break;
				case 10002:
					targetVolume = volumeLevel - 2;
					stateFlags |= 0x1000000;
					break;
				case 10007:
				{
					// Selection is ignored while loading. At the root it picks a source instead of
					// browsing or playing.
					if (!loading)
					{
						ItemTag tag = findSelectedTag();

						if (tag != null)
						{
							if (atRoot)
								selectSourcePrefix(tag.objectId);
							else if (tag.container)
								stateFlags |= 8;
							else
							{
								stateFlags |= 0x40;
								postDelayed(new SonosTask(this, 0), 10);
							}
						}
					}
					break;
				}
				case 10008:
				{
					if (!loading)
					{
						ItemTag tag = findSelectedTag();

						if (tag != null)
						{
							if (atRoot)
								selectSourcePrefix(tag.objectId);
							else if (tag.container)
								stateFlags |= 8;
							else
							{
								stateFlags |= 0x20;
								postDelayed(new SonosActionTask(this, 0), 10);
							}
						}
					}
					break;
				}
				case 10009:
					if (!atRoot)
						stateFlags |= 0x10;
					break;
				case 10014:
					stateFlags |= 0x2000;
					break;
				case 10015:
					stateFlags |= 0x4000;
					break;
				case 10016:
					stateFlags |= 0x1000;
					break;
				case 10017:
					stateFlags |= 0x8000;
					break;
				case 10018:
					// Outside play mode 1 this key falls back to the same request as key 10017.
					if (playMode != 1)
					{
						stateFlags |= 0x8000;
						break;
					}
					stateFlags |= 0x10000;
					break;
				case 10019:
					if (playMode != 1)
					{
						stateFlags |= 0x8000;
						break;
					}

					// A long press sets confirmRequired, turning the following release into flag
					// 0x20000 rather than 0x10000. It is cleared here, so the next plain press
					// acts normally.
					if (button.confirmRequired)
					{
						stateFlags |= 0x20000;
						button.confirmRequired = false;
					}
					else
						stateFlags |= 0x10000;

					button.setLongClickable(false);
					break;
				case 10020:
					stateFlags |= 0x10000;
					break;
				case 10021:
					stateFlags |= 0x20000;
					break;
				case 10022:
					if (!button.dragging)
						stateFlags |= 0x80000;
					else
						button.dragging = false;

					button.setLongClickable(false);
					break;
				case 10023:
					if (!button.dragging)
						stateFlags |= 0x40000;
					else
						button.dragging = false;

					button.setLongClickable(false);
					break;
				case 10024:
					stateFlags |= 0x400000;
					break;
				case 10025:
					stateFlags |= 0x200000;
					break;
				case 10026:
					stateFlags |= 0x100000;
					break;
				case 10027:
					stateFlags |= 2;
					browseStage = 0;
					break;
				default:
					break;
			}
		} 
		else 
		{
			switch (keyId) 
			{
				case 10019:
				{
					if (playMode == 0)
					{
						// The first repeat only makes the button long-clickable and returns 800.
						// The confirmation state is set on a later repeat.
						if (!button.isLongClickable())
						{
							button.setLongClickable(true);
							return 800;
						}

						button.confirmRequired = true;
						postNow(new ControlUpdateTask(button, 0));
					}
					break;
				}
				case 10022: 
				{
					if (!button.isLongClickable())
					{
						button.setLongClickable(true);
						return 300;
					}

					// With dragging set, the release in the non-repeat branch clears it instead of
					// raising the tap flag, so a held press does not also fire the single-step
					// action.
					button.dragging = true;
					stateFlags |= 0x20000000;
					applyTitle(button);
					return 400;
				} 
				case 10023: 
				{
					if (!button.isLongClickable())
					{
						button.setLongClickable(true);
						return 300;
					}

					button.dragging = true;
					stateFlags |= 0x10000000;
					applyTitle(button);
					return 400;
				}
				case 10003:
					postNow(new ButtonRunnable(this, button, 11));
					return frameChanged ? 120 : 400;
				case 10004:
					postNow(new ButtonTask(this, button, 8));
					return frameChanged ? 120 : 400;
				case 10005:
					postNow(new ButtonAction(this, button, 11));
					return frameChanged ? 120 : 400;
				case 10006:
					postNow(new ButtonCommand(this, button, 9));
					return frameChanged ? 120 : 400;
				case 10010:
					postNow(new ButtonHandler(this, button, 9));
					return frameChanged ? 120 : 400;
				case 10011:
					postNow(new ButtonCallback(this, button, 12));
					return frameChanged ? 120 : 400;
				case 10012:
					postNow(new ButtonJob(this, button, 12));
					return frameChanged ? 120 : 400;
				case 10013:
					postNow(new ButtonOperation(this, button, 10));
					return frameChanged ? 120 : 400;
				default:
					break;
			}
		}
		
		return 0;
	}

	public final void seekTo(int seconds) 
	{
		if (avTransportService != null)
		{
			// The target is always H:MM:SS with the hour fixed at 0, and whole hours are dropped;
			// 3725 seconds becomes "0:02:05".
			NameValuePair args[] = new NameValuePair[] {
					new NameValuePair("InstanceID", "0"), new NameValuePair("Unit", "REL_TIME"),
					new NameValuePair("Target", String.format("0:%02d:%02d", (seconds / 60) % 60, seconds % 60))
			};

			// Seek is best effort; a failing action is ignored and nothing is retried.
			try
			{
				avTransportService.invokeAction("Seek", args, null, null, null);
			} 
			catch (Exception exception) 
			{
			}
		}
	}
}
