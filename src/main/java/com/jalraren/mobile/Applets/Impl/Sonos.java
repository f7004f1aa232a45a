/*
 * Controls a Sonos player for an applet host and fills three page kinds: now playing (layer 0),
 * queue (layer 1) and a browse list (layer 2). Key presses, sliders and event handlers mostly set
 * bits in stateFlags. The polled getType hands the lowest set bit to dispatchCommand, which sends
 * the matching UPnP action or starts a browse, and the bit is cleared once that call returns true.
 * Each browse registers an id from requestCounter in pendingRequests, and Parser fills a list only
 * while that id is still the newest. Every response ends in Parser.parse, and finished rows reach
 * the UI through postNow tasks.
 */
package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.applet.AppletBase.ViewUpdater;
import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.DispatchRunnable2;
import app.applet.MediaInfo;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView;
import app.applet.TaskRunnable2;
import app.async.HttpRequester;
import app.async.ResponseHandler;
import app.device.Base91Codec;
import app.device.TextViewHelper;
import app.device2.Device;
import app.device2.Registry;
import app.device2.WifiWakeLock;
import app.fragment.UiActionRunnable;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.http.ServiceEventListener;
import app.http.XmlElementHandler;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.SliderView;
import app.layout.TextStyle;
import app.layout.WidgetElement;
import app.layout2.LayoutListener;
import app.layout2.ScaledBitmapDrawable;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.CallbackAdapter;
import app.tasks.CallbackDispatcher;
import app.tasks.ControlUpdateTask;
import app.tasks.DatabaseCallback;
import app.tasks.DeviceTask;
import app.tasks.DispatchRunnable;
import app.tasks.DispatchTask4;
import app.tasks.EventQueryTask;
import app.tasks.IconPaddingTask;
import app.tasks.MultiCallback2;
import app.tasks.MultiStepTask;
import app.tasks.ProgressUpdater;
import app.tasks.PromptInputHandler;
import app.tasks.QueueRetryTask;
import app.tasks.RefreshTask;
import app.tasks.SessionIdCallback;
import app.tasks.SetNotifyTask;
import app.tasks.SetUpdateTask;
import app.tasks.SonosActionRunnable;
import app.tasks.SonosActionTask;
import app.tasks.SonosContextMenuListener;
import app.tasks.SonosEnqueueHandler;
import app.tasks.SonosFavouritesContextMenu;
import app.tasks.SonosIconUpdater;
import app.tasks.SonosMaintenanceTask;
import app.tasks.SonosMenuClickListener;
import app.tasks.SonosMenuListener;
import app.tasks.SonosQueueCallback;
import app.tasks.SonosQueueTask2;
import app.tasks.SonosQueueTask3;
import app.tasks.SonosQueueTask;
import app.tasks.SonosRefreshTask;
import app.tasks.SonosResponseCallback;
import app.tasks.SonosResultForwarder;
import app.tasks.SonosResultHandler;
import app.tasks.SonosResultParser;
import app.tasks.SonosSetTask;
import app.tasks.SonosStartHandler;
import app.tasks.SonosStopTask;
import app.tasks.SonosTask2;
import app.tasks.SonosTask;
import app.tasks.SonosTextViewTask;
import app.tasks.SonosTitleRefresh;
import app.tasks.SonosTitleUpdater;
import app.tasks.SonosUiUpdater;
import app.tasks.SonosUpdateRunnable;
import app.tasks.SonosUpdater;
import app.tasks.SonosViewTask2;
import app.tasks.SonosViewTask;
import app.tasks.SwitchRunnable2;
import app.tasks.TargetTask;
import app.tasks.TextUpdateTask;
import app.tasks.ThumbnailLoadTask;
import app.tasks.TrackTextUpdateTask;
import app.tasks.TrackUpdateTask;
import app.tasks.ViewBatchAction;
import app.tasks.ViewResetTask;
import app.tasks.ViewScrollAction;
import app.tasks.ViewSetRunnable;
import app.tasks.ViewSetTask;
import app.tasks.ViewUpdateRunnable2;
import app.tasks.ViewUpdateTask;
import app.text.StringBuilders;
import app.device.Charsets;
import app.device.AesCipher;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import escape.Escapers;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;
import app.layout.PagingScrollView2;
import net.jalvovia.header.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import radio.client.PandoraClient;
import app.action.AppState;
import app.tasks.QueueAddCallback;
import app.tasks.SonosContextMenu;
import app.tasks.SonosMenuListener2;
import app.tasks.SonosRefreshTask2;

/**
 * The constructor registers each instance as its thread's device. Shared state is kept in public
 * fields and guarded by several locks: pendingRequests for request ids, clients for the other
 * servers, applets for refreshTimer, and bitmapCache for every image cache.
 */
@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener 
{
	/**
	 * A back-stack entry. pushNavEntry stores the shown container id in name, its page title in
	 * title and its device UDN in artUri. navigateBack copies them back into currentObjectId,
	 * currentTitle and currentDeviceUdn.
	 */
	public static final class StringTriple 
	{
		public String name;
		public String title;
		public String artUri;
	}

	/**
	 * Per-row state attached to each list TextView with setTag and read back by the click, menu,
	 * play and delete paths. Browse rows, queue rows, OPML rows and root-menu rows each fill a
	 * different subset of these fields.
	 */
	public static final class ItemTag 
	{
		/**
		 * The row's position in its container. It is compared with focusedIndex on browse pages or
		 * page1Index on queue pages to choose highlighting, and getChildAt uses it to find the row
		 * again.
		 */
		public int index;
		/**
		 * True for rows that open a further level. It is first taken from the element name, then
		 * may be changed by the resMD class, the SMAPI itemType or the OPML outline type.
		 */
		public boolean container;
		public String objectId;
		/**
		 * Playable URI. Browse rows take it from their first res element, with & written as &amp;
		 * so it can sit inside a SOAP argument. OPML stations and the SMAPI sources build it
		 * themselves.
		 */
		public String resourceUri;
		/**
		 * Set only by parseBrowse from itemType. dispatchCommand, playSelected and case 1024 pick
		 * URI schemes and desc texts from this value.
		 */
		public String upnpClass;
		public String albumArt;
		public String artist;
		/**
		 * Device UDN read from the cdudn desc inside resMD. It is currentDeviceUdn for
		 * RINCON_AssociatedZPUDN, otherwise uuid: plus the desc text. onItemSelected switches
		 * currentDeviceUdn to it for browsable rows.
		 */
		public String description2;
		/**
		 * For SA_RINCON desc texts this holds the value that onItemSelected copies into
		 * sourceType: 1, 3, 4 or -1.
		 */
		public int childCount;
		/**
		 * The row's own object id, saved before objectId is replaced by the id found inside resMD.
		 * Case 2048 of dispatchCommand deletes the object by this id.
		 */
		public String description3;
		/**
		 * Set once a cached art drawable is placed on the row, so onPageReady skips the row
		 * instead of loading its art again.
		 */
		public boolean hasArt = false;
		/**
		 * Marks audio broadcasts. On the player's own server, and for sources 3 and 4, these are
		 * set as the transport URI instead of being queued.
		 */
		public boolean broadcast = false;
		/**
		 * Escaped DIDL-Lite metadata sent together with resourceUri. It defaults to the empty
		 * string, not null.
		 */
		public String description = "";
		/**
		 * True only for rows whose DIDL carried resMD. It lets onItemSelected switch device and
		 * source, lets case 2048 delete the row, and stops a later class tag from overriding the
		 * broadcast flag.
		 */
		public boolean browsable = false;
	}

	/**
	 * Result handler for content directory Browse calls. argObj is the Integer given to
	 * invokeAction: 0 for list browses, 10 for the queue. returnTo is the Boolean given with it:
	 * TRUE from onItemSelected; FALSE from navigateBack, browseObject and the queue browse.
	 */
	public final class BrowseCallback implements XmlElementHandler 
	{
		@Override
		public final void onElement(String command, int result, Attributes parseResult, Object argObj, Object returnTo) 
		{
			// The request's flag is unboxed first because it decides both the error test below and
			// which parser runs.
			int flag = ((Integer)argObj).intValue();

			// Results for the root container are only accepted for the top-level browse request
			if (result != 0 || ("_axroot_".equals(currentObjectId) && flag != 10))
			{
				LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + result);
				// Bit 2 with browseStage 0 makes getType rebuild the root source menu on a later
				// turn, so a failed browse falls back to the root list.
				stateFlags |= 2;
				browseStage = 0;
				return;
			}

			// Pushing before the parse saves the container still on screen (rootContainerId),
			// since the parser overwrites rootContainerId with the new level.
			if (((Boolean)returnTo).booleanValue())
				pushNavEntry();

			// The Result attribute holds XML-escaped DIDL-Lite and is unescaped first. The flag
			// becomes Parser.parse's selector: 0 builds the browse list through
			// parseBrowseResponse, 10 builds the queue list through parseItems.
			Parser.parse(Parser.createPullParser(), Sonos.this, new StringReader(Escapers.unescapeXml(parseResult.getValue("Result"))), flag);
			// parseBrowseResponse has already read and cleared browseInFlight. This line also
			// clears it on the queue path, where parseItems never touches the flag.
			browseInFlight = false;
		}
	}


    /**
     * Builds and sends SOAP requests to a Sonos music service.
     */
    public final class MogClient {
    	/**
    	 * Reference to the owning applet. The static helpers below use getOwner for the same
    	 * object.
    	 */
    	public final Sonos sonos = Sonos.this;

    	/**
    	 * Builds the escaped DIDL-Lite metadata of an item.
    	 */
    	public static String buildDidlLite(MogClient instance, String id, String artUri, String title)
    	{
    		// Despite the parameter names, artUri is written into upnp:class and title into the
    		// cdudn desc. Colons in id become %3a, so id a:b is written as a%3ab. The whole
    		// document is XML-escaped once so it can travel as a SOAP argument.
    		return Escapers.escapeXml("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\""+id.replace(":", "%3a")+"\" parentID=\"-1\" restricted=\"true\"><upnp:class>"+artUri+"</upnp:class><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">"+title+"</desc></item></DIDL-Lite>");
    	}

    	/**
    	 * Sends a getDeviceAuthToken request.
    	 */
    	public static void sendGetDeviceAuthToken(MogClient instance, String host, StreamCallback cm) {
    		// 47 is the character code of '/', so a host argument that carries a path keeps only
    		// the part before the first slash.
    		int hostEnd = host.indexOf(47);
    		// host name without the path, for the HOST header
    		String hostName = hostEnd > -1 ? host.substring(0, hostEnd) : host;
    		StringBuilder soapBody = new StringBuilder();
            soapBody.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
            soapBody.append("<s:Header>");
            soapBody.append("<ns:credentials>");
            soapBody.append("<ns:deviceId>");
            // The UDN minus its first five characters (the uuid: prefix of a UPnP UDN) serves as
            // the device id in the credentials header.
            soapBody.append(instance.getOwner().device.udn.substring(5));
            soapBody.append("</ns:deviceId>");
            soapBody.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            soapBody.append("</ns:credentials>");
            soapBody.append("</s:Header>");
            soapBody.append("<s:Body>");
            soapBody.append("<ns:getDeviceAuthToken>");
            soapBody.append("<ns:householdId>");
            soapBody.append("HOUSEHOLD_ID_PLACEHOLDER");
            soapBody.append("</ns:householdId>");
            soapBody.append("<ns:linkCode>");
            soapBody.append("mclients.googleapis.com/music/sonos/wsf/smapi");
            soapBody.append("</ns:linkCode>");
            soapBody.append("</ns:getDeviceAuthToken>");
            soapBody.append("</s:Body>");
            soapBody.append("</s:Envelope>");

            Hashtable additionalHeaders = new Hashtable<>();
	    	additionalHeaders.put("CONNECTION", "close");
		    additionalHeaders.put("ACCEPT-ENCODING", "gzip");
		    // The port is fixed to 443 because the request below goes over https. For example, a
		    // host name h gives the header value h:443.
		    additionalHeaders.put("HOST", hostName+":443");
		    additionalHeaders.put("USER-AGENT", "Sonos");
		    additionalHeaders.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1" + "#getDeviceAuthToken" + "\"");

    		// MenuListener (eventHandler) receives the response. It hands cm the body on HTTP 200,
    		// or null on any failure.
    		instance.getOwner().browseFilter.request("https://"+host+"/", "POST", additionalHeaders, soapBody.toString(), cm, instance.getOwner().eventHandler);
    	}

    	/**
    	 * Sends a getMetadata request for the given id.
    	 */
    	public static void sendGetMetadata(MogClient instance, String id, String sessionId, boolean playNow, String host, boolean queue) {
    		StringBuilder soapBody = new StringBuilder();

    		soapBody.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
    		soapBody.append("<s:Header>");
            soapBody.append("<ns:credentials>");

            // playNow picks the credentials form. True sends sessionId as a loginToken token,
            // which callers use with googleAuth. False sends it as a plain sessionId header.
            if (playNow) {
            	soapBody.append("<ns:loginToken>");
            	soapBody.append("<ns:token>");
            	soapBody.append(sessionId);
                soapBody.append("</ns:token>");
                soapBody.append("<ns:key></ns:key>");
                soapBody.append("<ns:householdId>");
                soapBody.append("HOUSEHOLD_ID_PLACEHOLDER");
                soapBody.append("</ns:householdId>");
                soapBody.append("</ns:loginToken>");
            }else {
            	soapBody.append("<ns:sessionId>");
    	    	soapBody.append(sessionId);
    	    	soapBody.append("</ns:sessionId>");
            }

            soapBody.append("<ns:deviceId>");
            soapBody.append(instance.getOwner().device.udn.substring(5));
            soapBody.append("</ns:deviceId>");
            soapBody.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            soapBody.append("</ns:credentials>");
            soapBody.append("</s:Header>");
            soapBody.append("<s:Body>");
            soapBody.append("<ns:getMetadata>");
            soapBody.append("<ns:id>");
            soapBody.append(id);
            soapBody.append("</ns:id>");
            // Only index 0 with a count of 100 is requested, so at most the first hundred children
            // arrive. No further page is fetched here.
            soapBody.append("<ns:index>0</ns:index>");
            soapBody.append("<ns:count>100</ns:count>");
            soapBody.append("</ns:getMetadata>");
            soapBody.append("</s:Body>");
            soapBody.append("</s:Envelope>");

            Hashtable additionalHeaders = new Hashtable<>();
	    	additionalHeaders.put("CONNECTION", "close");
		    additionalHeaders.put("ACCEPT-ENCODING", "gzip");
		    additionalHeaders.put("USER-AGENT", "Sonos");
		    additionalHeaders.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1" + "#getMetadata" + "\"");

    		// Like the two other requests, this one goes over https. Its response goes to a
    		// SonosQueueCallback carrying the queue flag.
    		instance.getOwner().browseFilter.request("https://"+host+"/", "POST", additionalHeaders, soapBody.toString(), new SonosQueueCallback(instance,queue), instance.getOwner().eventHandler);
        }

    	/**
    	 * Sends a getSessionId request with the given credentials.
    	 */
    	public static void sendGetSessionId(MogClient instance, String username, String password, String host, StreamCallback cm) {
			StringBuilder soapBody = new StringBuilder();

    		soapBody.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
    		soapBody.append("<s:Header>");
            soapBody.append("<ns:credentials>");
            soapBody.append("<ns:deviceId>");
            soapBody.append(instance.getOwner().device.udn.substring(5));
            soapBody.append("</ns:deviceId>");
            soapBody.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            soapBody.append("</ns:credentials>");
            soapBody.append("</s:Header>");
            soapBody.append("<s:Body>");
            soapBody.append("<ns:getSessionId>");
            soapBody.append("<ns:username>");
            // Both credentials are XML-escaped, so a password containing < or & keeps the envelope
            // well-formed. Source 3 passes accountId and accountPassword; source 1 passes appTitle
            // and authToken.
            soapBody.append(Escapers.escapeXml(username));
            soapBody.append("</ns:username>");
            soapBody.append("<ns:password>");
            soapBody.append(Escapers.escapeXml(password));
            soapBody.append("</ns:password>");
            soapBody.append("</ns:getSessionId>");
            soapBody.append("</s:Body>");
            soapBody.append("</s:Envelope>");

            Hashtable additionalHeaders = new Hashtable<>();
	    	additionalHeaders.put("CONNECTION", "close");
		    additionalHeaders.put("ACCEPT-ENCODING", "gzip");
		    additionalHeaders.put("USER-AGENT", "Sonos");
		    additionalHeaders.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1" + "#getSessionId" + "\"");

    		// The response goes to cm through MenuListener. A failure reaches cm as a null stream
    		// after any login fault has been reported.
    		instance.getOwner().browseFilter.request("https://"+host+"/", "POST", additionalHeaders, soapBody.toString(), cm, instance.getOwner().eventHandler);
    	}

    	/**
    	 * Gives the static helpers the enclosing applet's device, requester and listener.
    	 */
    	private Sonos getOwner() { return Sonos.this; }
    }

    /**
     * Receives the response stream of a request, or null when the request failed.
     */
    public interface StreamCallback {
    	/**
    	 * Called once per request: with the response body on HTTP 200, or with null when the
    	 * request failed.
    	 */
    	void onStream(InputStream is);
    }


    /**
     * Handles the HTTP responses of the requests sent through the HTTP requester.
     */
    public final class MenuListener implements ResponseHandler {
		@Override
		public final void onResponse(InputStream instream, HttpURLConnection conn, Object cbinstance) {
			try {
	    		// Anything but a 200 with both a body and a connection counts as failure.
	    		// getResponseCode may throw IOException, which the outer catch at the end of the
	    		// method handles.
	    		if((instream == null) || (conn == null) || (conn.getResponseCode() != 200)) {
	    			if (cbinstance != null) {
                        if (cbinstance instanceof StreamCallback)
	    				    ((StreamCallback)cbinstance).onStream(null);
                        // Clearing browseInFlight after a failed directory request lets
                        // navigateBack run again.
                        if (cbinstance instanceof Boolean)
                            browseInFlight = false;
	    			}

                    // The body of a failed response is read as a SOAP fault. Only the text of the
                    // latest TEXT event is kept, so faultcode and ExceptionInfo receive the text
                    // of their own elements.
                    if (instream != null) try {
                        // determine fault code and exception info
                        XmlPullParser x = XmlPullParserFactory.newInstance().newPullParser();
                        x.setInput(new InputStreamReader(instream));

                        int event = x.next();
                        String tag;
                        String faultcode = null;
                        String exceptionInfo = null;
                        String text = null;
                        while(event != XmlPullParser.END_DOCUMENT) {
                            switch(event) {
                                case XmlPullParser.END_TAG:
                                    tag = x.getName();
                                    if(tag.equals("faultcode")) {
                                        faultcode = text;
                                    }
                                    else if(tag.equals("ExceptionInfo")) {
                                        exceptionInfo = text;
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    text = x.getText();
                                    break;
                            }
                            event = x.next();
                        }

                        // These five login and session faults are passed on as message 3 with the
                        // server's ExceptionInfo. Other faults are parsed and then dropped.
                        if("Client.LoginInvalid".equals(faultcode) || "Client.LoginUnsupported".equals(faultcode) || "Client.LoginUnauthorized".equals(faultcode) || "Client.LoginDisabled".equals(faultcode) || "Client.SessionIdInvalid".equals(faultcode))
                            JalrarenHelper.sendMessage(3, exceptionInfo);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The error stream is drained to end of stream and then closed.
                    instream = conn != null ? conn.getErrorStream() : null;
                    if (instream != null) {
                        while (instream.read() != -1) ;
                        instream.close();
                    }
	    			// The failure path never reaches the parsing code below, even when a fault was
	    			// recognised.
	    			return;
	    		}

	    		// a request that is not a browse hands the stream to its callback
	    		if(!(cbinstance instanceof Boolean)) {
	    			((StreamCallback)cbinstance).onStream(instream);
	    			return;
	    		}

                // TRUE comes from navigateBack, which must not push the level it is returning to
                // back onto navStack.
                boolean refresh = (Boolean)cbinstance;

                // only the response to the most recent browse request is parsed
                ArrayList pool = pendingRequests;
                int id;
                synchronized(pool) {
                    int idx = pendingRequests.size() - 1;
                    // The last entry of pendingRequests must be the current requestCounter. A
                    // response to an older request, or one arriving after a newer request was
                    // queued, returns without parsing.
                    if((idx != -1) && (pendingRequests.indexOf(Integer.valueOf(requestCounter)) == idx)) {
                        id = (Integer) pendingRequests.get(idx);
                    }
                    else return;
                }

                // requestCounter is read again outside the lock, so a request registered in
                // between still drops this response.
                if (id == requestCounter) {
	    		    // Every freshly loaded directory level starts with row 0 selected.
	    		    focusedIndex = 0;
                    if (!refresh) pushNavEntry();

	    		    try {
                        // An OPML body has no namespace, so Parser.parse routes it to parseOpml by
                        // its root element name.
                        Parser.parse(Parser.createPullParser(), Sonos.this, new InputStreamReader(instream), 0);
	    		    } catch(IllegalStateException ignored) {
                    } finally {
                        // The finally block clears the flag even when the parser throws
                        // IllegalStateException, so back navigation is not left blocked.
                        browseInFlight = false;
                    }
                }
	    	} catch (IOException e) { e.printStackTrace(); }
		}
	}


    /**
     * Parses transport events and DIDL-Lite metadata.
     */
    public static final class Parser {

		/**
		 * Handles AVTransport LastChange events. Each state variable is an element whose first
		 * attribute is its val, so getAttributeValue(0) reads the value. Nothing happens while no
		 * now-playing page (bit 0) is open.
		 */
		public static void parseTransportEvent(XmlPullParser xpp, Sonos instance, int eventType) throws IOException, XmlPullParserException {

			String method;

			Set<WidgetElement> coll;

			byte[] axr = Sonos.axrMarker;
			coll = instance.getAppletsByBit(0);
			if(coll.isEmpty()) return; // return if there are no applets open

			// Set by CurrentTrackURI and read by AVTransportURIMetaData later in the same event,
			// so the skip depends on that element order.
			boolean isAudioBroadcast = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG)
				{
					method = xpp.getName();
					if(method.equals("TransportState")) {
						method = xpp.getAttributeValue(0);
		                if(method.equals("STOPPED")) {
		                	// Only a change into STOPPED resets the display. Repeated STOPPED
		                	// events leave everything as it is.
		                	if(instance.transportState != (byte)0) {
			                    instance.transportState = (byte) 0;

			                    // refreshTimer is guarded by the applets lock throughout the
			                    // class. Cancelling it stops the once-a-second position poll.
			                    synchronized (instance.applets)
			                    {
			                        if (instance.refreshTimer != null) {
			                            instance.refreshTimer.cancel();
			                            instance.refreshTimer = null;
			                        }
			                    }

			                    // Duration, artist and album are cleared before the stopped-state
			                    // task is posted, so that task sees the empty values.
			                    instance.listModel.duration = 0;
			                    instance.listModel.artist = null;
			                    instance.listModel.album = null;

			                    instance.postNow(new app.fragment.DispatchRunnable(coll, instance, 13));
		                	}
		                }
		                else if(method.equals("PLAYING")) {
		                	// transportState codes: 0 stopped, 1 playing, 2 paused, 3
		                	// transitioning. The initial -1 means no event has arrived yet.
		                	instance.transportState = (byte) 1;
		                    instance.postNow(new SonosViewTask(coll, instance, (1)));
		                }
		                else if(method.equals("PAUSED_PLAYBACK")) {
			                instance.transportState = (byte) 2;
		                    instance.postNow(new SonosUiUpdater(coll, instance, (1)));
		                }
		                else if(method.equals("TRANSITIONING")) {
		                	instance.transportState = (byte) 3;
		                	instance.postNow(new DispatchRunnable(coll, instance, 9));
		                }
					}
					else if(method.equals("CurrentPlayMode")) {
						method = xpp.getAttributeValue(0);
			            if (method.equals("NORMAL")) {
			            	// playMode codes follow the same order in the repeat and shuffle
			            	// toggles of dispatchCommand and in handleEvent.
			            	instance.playMode = (byte) 0; // playmode : normal
			            }
			            else if(method.equals("REPEAT_ALL")) {
			            	instance.playMode = (byte) 1; // playmode : repeat all
			            }
			            else if(method.equals("SHUFFLE_NOREPEAT")) {
			            	instance.playMode = (byte) 2; // playmode : shuffle
			            }
			            else if(method.equals("SHUFFLE")) {
			            	instance.playMode = (byte) 3; // playmode : shuffle repeat
			            }
					}
					else if(method.equals("CurrentCrossfadeMode")) {
						// Any positive value turns crossfade on: 1 gives true, 0 gives false.
						instance.crossfade = (Integer.parseInt(xpp.getAttributeValue(0)) > 0);
					}
					else if(method.equals("NumberOfTracks")) {
						// NumberOfTracks is stored in retryCount. Zero means an empty queue, which
						// replaces the title with the no_music text and clears artist and album.
						instance.retryCount = Integer.parseInt(xpp.getAttributeValue(0));
                        if(instance.retryCount == 0) {
                        	instance.listModel.title = instance.thread.context.getString(R.string.no_music);
		                    instance.listModel.artist = null;
		                    instance.listModel.album = null;
		                    instance.postNow(new ViewSetRunnable(coll, instance, 1));
                        }
					}
					else if(method.equals("CurrentTrack")) {
						// The current track number is stored in errorCount before the page update
						// is posted.
						instance.errorCount = Integer.parseInt(xpp.getAttributeValue(0));
                        instance.postNow(new DispatchRunnable2(coll, instance, 12));
                    }
					else if(method.equals("CurrentTrackDuration")) {
						// Durations arrive as H:MM:SS. For 0:04:05 the split gives [0, 04, 05] and
						// duration becomes 4*60+5 = 245 seconds. The hour part is not added.
						instance.trackDuration = xpp.getAttributeValue(0);
						if(!instance.trackDuration.equals("0:00:00")) {
							String[] temp = JalrarenHelper.splitChar(instance.trackDuration, ':', 4);
	                		if(temp.length == 3) {
								int mins = Integer.parseInt(temp[1]);
								int secs = Integer.parseInt(temp[2]);
		                		instance.listModel.duration = (mins*60) + secs;

			                    // While playing, an existing poller is replaced by a new Timer
			                    // that runs PositionPoller at once and then every 1000 ms. No
			                    // timer is created when none exists.
			                    if(instance.transportState == (byte) 1) {
			                    	synchronized (instance.applets) {
			                            if (instance.refreshTimer != null) {
			                                instance.refreshTimer.cancel();
			                                instance.refreshTimer = new Timer();
			                                instance.refreshTimer.scheduleAtFixedRate(instance.new PositionPoller(), 0, 1000);
			                            }
			                        }
			                    }
							}
                		}
                        else {
                        	// 0:00:00 means no duration is known, so the stored duration is zeroed
                        	// and the progress view is refreshed.
                        	instance.listModel.duration = 0;
						    instance.postNow(new DispatchRunnable2(coll, instance, 12));
                        }
					}
					else if(method.equals("CurrentTrackURI")) {
                        // The URI is kept for needsReconnect, which compares its host with the
                        // local server's address. A null value leaves isAudioBroadcast unchanged.
                        method = xpp.getAttributeValue(0);
                        if (method != null)
                            isAudioBroadcast = method.startsWith("pndrradio-http:");
                        instance.currentTrackUri = method;
                    }
					else if(method.equals("CurrentTrackMetaData")) {
                        // The attribute value is itself a DIDL-Lite document and is parsed
                        // recursively with pageMode 1 for the current track. NextTrackMetaData
                        // uses 2 and AVTransportURIMetaData uses 3.
                        parse(createPullParser(), instance, new StringReader(xpp.getAttributeValue(0)), 1);
					}
					else if(method.equals("NextTrackMetaData")) {
                        parse(createPullParser(), instance, new StringReader(xpp.getAttributeValue(0)), 2);
					}
					else if(method.equals("AVTransportURI")) {
						method = xpp.getAttributeValue(0);

                        // A new, non-empty transport URI clears title, artist and album before the
                        // new metadata arrives.
                        if(!method.equals(instance.avTransportUri) && !method.equals("")) {
                            instance.listModel.title = null;
                            instance.listModel.artist = null;
                            instance.listModel.album = null;
                            instance.postNow(new SetUpdateTask(coll, 2));
                        }

                        // The shared wake lock, when present, is released for this applet on every
                        // AVTransportURI value.
                        WifiWakeLock lock = JalrarenHelper.wifiAndPower;
                        if(lock != null) lock.release(instance);

                        // Stored for dispatchCommand's queue switch (256/4096) and for
                        // needsReconnect, as well as for the change test above.
                        instance.avTransportUri = method;
					}
					else if(method.equals("AVTransportURIMetaData")) {
                        if(!isAudioBroadcast)
                            parse(createPullParser(), instance, new StringReader(xpp.getAttributeValue(0)), 3);
					}
                }

	            eventType = xpp.next();
	        }

		}

        /**
         * Fills the browse page (bit 2) from a content directory's DIDL-Lite list. It first fires
         * a BrowseMetadata for the browsed container. Then, only while its request id is the
         * newest, it builds one row per container or item, restores the selection, records the
         * level, and posts a scroll to the selection (when going back) or a plain show.
         */
        public static void parseBrowseResponse(final XmlPullParser parser, final Sonos sonos, int event) throws IOException, XmlPullParserException
        {
            final Set<WidgetElement> applets = sonos.getAppletsByBit(2);
            if (applets.isEmpty())
                return;

            // Signal pending refresh.
            sonos.postNow(new SonosViewTask(applets, sonos, 0));

            // Find the content directory of the current device.
            ContentDirectoryService trackController = null;
            // The player's own content directory is used when currentDeviceUdn is the player.
            // Otherwise the matching server is searched in clients under that set's lock.
            final CachedResponse device = sonos.device;
            if (device != null && device.udn.equals(sonos.currentDeviceUdn))
                trackController = sonos.contentService;
            else if (sonos.clients != null)
                synchronized (sonos.clients)
                {
                    for (Iterator it = sonos.clients.iterator(); it.hasNext(); )
                    {
                        final ContentDirectoryService controller = (ContentDirectoryService)it.next();
                        if (controller.device.udn.equals(sonos.currentDeviceUdn))
                        {
                            trackController = controller;
                            break;
                        }
                    }
                }

            // Request the metadata of the browsed container.
            if (trackController != null)
            {
                final NameValuePair[] attributes = {
                        new NameValuePair("ObjectID", sonos.currentObjectId),
                        new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"),
                        new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "")
                };

                try
                {
                    // An exception from the metadata request is ignored, and the list below is
                    // built regardless.
                    trackController.invokeAction("Browse", attributes, null, null, new DatabaseCallback(sonos, applets, 1));
                }
                catch (Exception error) {}
            }

            // browseInFlight is true only when navigateBack started this browse. It is captured
            // here and cleared so it acts on this response only.
            boolean activateStart = sonos.browseInFlight;
            sonos.browseInFlight = false;

            int requestId;
            synchronized (sonos.pendingRequests)
            {
                int index = sonos.pendingRequests.size() - 1;
                // An empty pendingRequests means this response has no registered request left, so
                // nothing is built.
                if (index == -1)
                    return;

                // indexOf boxes requestCounter and compares by value. The id must sit at the last
                // index; if a newer request was added, this response is stale.
                requestId = sonos.pendingRequests.indexOf(sonos.requestCounter);
                boolean isStaleResponse = requestId != index;
                if (isStaleResponse)
                    return;

                requestId = (Integer)sonos.pendingRequests.get(index);
                // -1 means no row is chosen yet when returning, so the row whose id matches
                // rootContainerId (the level being left) can claim the selection. Otherwise row 0
                // starts selected.
                sonos.focusedIndex = activateStart == true ? -1 : 0;
            }

            int itemCount = 0;
            try
            {
                if (sonos.requestCounter == requestId)
                {
                    int itemIndex = 0;
                    AXTextView item = null;
                    boolean nextText = false;
                    // Set for plain items until their metadata marks them as containers.
                    boolean isItem = false;
                    boolean hasAlbumArt = false;
                    String name;
                    String text = null;

                    // The loop starts from the event the caller already read, so the root start
                    // tag is not skipped.
                    for (int eventCode = event; eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next())
                    {
                        switch (eventCode)
                        {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equals("container"))
                                {
                                    // Create empty row widget.
                                    item = new AXTextView(sonos.thread.context);
                                    item.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(item, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    item.setMaxLines(1);
                                    item.setAllCaps(false);
                                    item.setGravity(Gravity.LEFT);
                                    item.setPadding(3, 0, 0, 0);

                                    // Containers get the container icon on the left and an arrow
                                    // on the right. highlightView later swaps only the right-hand
                                    // drawable.
                                    item.setCompoundDrawablesWithIntrinsicBounds((Drawable)sonos.drawableCache.get(IconCache.getInstance().containerIcon), null, (Drawable)sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                    item.setCompoundDrawablePadding(5);
                                    TextViewHelper.applyTextStyle(item, sonos.textStyle);

                                    // When returning, the container the user came from gets the
                                    // selection, so the list reopens on it.
                                    if (activateStart == true && parser.getAttributeValue(0).equals(sonos.rootContainerId))
                                        sonos.focusedIndex = itemIndex;

                                    if (sonos.focusedIndex == itemIndex)
                                        sonos.highlightView(item, sonos.drawableCache);
                                    else
                                        sonos.unhighlightView(item, sonos.drawableCache);

                                    // Style view
                                    item.setTypeface(sonos.textStyle.typeface);

                                    // Attach tag
                                    ItemTag tag = new ItemTag();
                                    // index grows by one per container or item, in the same order
                                    // in which the rows are posted, so it matches the child
                                    // position.
                                    tag.index = itemIndex++;
                                    tag.container = true;
                                    tag.objectId = parser.getAttributeValue(0);

                                    // Assign tag
                                    item.setTag(tag);
                                    item.setClickable(true);
                                    // nextText lets only the first res of this entry set
                                    // resourceUri.
                                    nextText = true;
                                }
                                else if (name.equals("item"))
                                {
                                    // Create empty row widget.
                                    item = new AXTextView(sonos.thread.context);
                                    item.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(item, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    item.setMaxLines(1);
                                    item.setAllCaps(false);
                                    item.setGravity(Gravity.LEFT);
                                    TextViewHelper.applyTextStyle(item, sonos.textStyle);

                                    if (sonos.focusedIndex == itemIndex)
                                        sonos.highlightView(item, sonos.drawableCache);
                                    else
                                        sonos.unhighlightView(item, sonos.drawableCache);

                                    // Style view
                                    item.setTypeface(sonos.textStyle.typeface);

                                    // Attach tag
                                    ItemTag tag = new ItemTag();
                                    tag.index = itemIndex++;
                                    tag.container = false;
                                    tag.objectId = parser.getAttributeValue(0);

                                    // Assign tag
                                    item.setTag(tag);
                                    item.setClickable(true);
                                    nextText = true;
                                    isItem = true;
                                    // hasAlbumArt is reset for each item. It decides below whether
                                    // SonosTextViewTask is posted for the row.
                                    hasAlbumArt = false;
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = parser.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Elements with no text leave text null. It is normalised to the
                                // empty string so the string calls below receive a value.
                                if (text == null)
                                    text = "";

                                if (name.equals("title"))
                                {
                                    // Use title as item text.
                                    item.setText(text);
                                }
                                else if (name.equals("resMD"))
                                {
                                    ((ItemTag)item.getTag()).browsable = true;
                                    ((ItemTag)item.getTag()).description = Escapers.escapeXml(text);

                                    // indexOf returns -1 on a miss, which gives 9 and fails the
                                    // test. Only a match gives more than 9. On a match, the row's
                                    // old objectId is moved into description3 and the id inside
                                    // resMD replaces it.
                                    int itemStart = 10 + text.indexOf("<item id=\"");
                                    if (itemStart > 9)
                                    {
                                        ((ItemTag) item.getTag()).description3 = ((ItemTag) item.getTag()).objectId;

                                        int itemEnd = text.indexOf("\"", itemStart);
                                        ((ItemTag)item.getTag()).objectId = text.substring(itemStart, itemEnd);
                                    }

                                    // 12 is the length of <upnp:class>, so a miss gives 11 and
                                    // fails the test.
                                    int classStart = 12 + text.indexOf("<upnp:class>");
                                    if (classStart > 11)
                                    {
                                        int classEnd = text.indexOf("</upnp:class>", classStart);
                                        String upnpClass = text.substring(classStart, classEnd);

                                        // A broadcast class only sets the broadcast flag. The
                                        // other classes are checked for container types below.
                                        boolean isBroadcast = "object.item.audioItem.audioBroadcast".equals(upnpClass);
                                        if (isBroadcast)
                                            ((ItemTag)item.getTag()).broadcast = true;
                                        else
                                        {
                                            boolean isContainerType = false;
                                            ((ItemTag)item.getTag()).broadcast = false;
                                            // Four classes mark containers. Such an item gets the
                                            // container and arrow icons, may take the selection
                                            // when returning, and loses isItem so no
                                            // SonosTextViewTask is posted for it.
                                            isContainerType = "object.container".equals(upnpClass)
                                                    || "object.container.album.musicAlbum".equals(upnpClass)
                                                    || "object.container.playlistContainer".equals(upnpClass)
                                                    || "object.container.person.musicArtist".equals(upnpClass);

                                            if (isContainerType)
                                            {
                                                ((ItemTag)item.getTag()).container = true;
                                                item.setPadding(3, 0, 0, 0);
                                                item.setCompoundDrawablesWithIntrinsicBounds((Drawable)sonos.drawableCache.get(IconCache.getInstance().containerIcon), null, (Drawable)sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                                item.setCompoundDrawablePadding(5);

                                                // itemIndex was already incremented for this row, so
                                                // its own position is itemIndex - 1.
                                                if (activateStart == true)
                                                    if (((ItemTag) item.getTag()).objectId.equals(sonos.rootContainerId))
                                                        sonos.focusedIndex = itemIndex - 1;

                                                if (sonos.focusedIndex == itemIndex - 1)
                                                    sonos.highlightView(item, sonos.drawableCache);
                                                else
                                                    sonos.unhighlightView(item, sonos.drawableCache);

                                                // 74 is the length of the cdudn desc opening tag. A
                                                // miss gives 73, which fails the test.
                                                int verbatimStart = 74 + text.indexOf("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">");
                                                if (verbatimStart > 73)
                                                {
                                                    String verbatim = text.substring(verbatimStart, text.indexOf("</desc>", verbatimStart));
                                                    // RINCON_AssociatedZPUDN stands for the current
                                                    // device. An SA_RINCON text records a source type in
                                                    // childCount. Any other text is taken as a UDN and
                                                    // gets the uuid: prefix.
                                                    if ("RINCON_AssociatedZPUDN".equals(verbatim))
                                                        ((ItemTag)item.getTag()).description2 = sonos.currentDeviceUdn;
                                                    else if (verbatim.startsWith("SA_RINCON"))
                                                    {
                                                        // startsWith(prefix, 9) checks the text right after
                                                        // the nine characters of SA_RINCON. SA_RINCON3847_x
                                                        // gives 3, SA_RINCON151_x gives 4, 2311_ and 3079_
                                                        // give 1, and anything else gives -1.
                                                        if (!verbatim.startsWith("2311_", 9) && !verbatim.startsWith("3079_", 9))
                                                        {
                                                            if (verbatim.startsWith("3847_", 9))
                                                                ((ItemTag)item.getTag()).childCount = 3;
                                                            else if (verbatim.startsWith("151_", 9))
                                                                ((ItemTag)item.getTag()).childCount = 4;
                                                            else
                                                                ((ItemTag)item.getTag()).childCount = -1;
                                                        }
                                                        else
                                                            ((ItemTag)item.getTag()).childCount = 1;
                                                    }
                                                    else
                                                        ((ItemTag)item.getTag()).description2 = "uuid:" + verbatim;
                                                }

                                                // A row converted to a container no longer counts as
                                                // a plain item, so it skips the art-less task posted
                                                // at its end tag.
                                                isItem = false;
                                            }
                                        }
                                    }
                                    else
                                        ((ItemTag)item.getTag()).container = false;
                                }
                                else if (name.equals("class"))
                                {
                                    // Without metadata, the class tag decides whether this is a broadcast.
                                    if (!((ItemTag)item.getTag()).browsable)
                                    {
                                        boolean isBroadcast = "object.item.audioItem.audioBroadcast".equals(text);
                                        ((ItemTag)item.getTag()).broadcast = isBroadcast;
                                    }
                                }
                                else if (name.equals("albumArtURI"))
                                {
                                    if (!isHttpUrl(text))
                                    {
                                        URL url = new URL(sonos.device.location);
                                        final StringBuilder resource = new StringBuilder();
                                        resource.append("http://");
                                        resource.append(url.getHost());
                                        resource.append(':');
                                        resource.append(url.getPort());
                                        resource.append(URLDecoder.decode(text, "UTF-8"));
                                        text = resource.toString();
                                    }

                                    // Set album art url and show a cached icon.
                                    ((ItemTag)item.getTag()).albumArt = text;
                                    // The cached bitmap is used only when it is real and not the
                                    // placeholder that marks a load in progress. A matching
                                    // drawable must already exist in drawableCache.
                                    if (text != null)
                                    {
                                        final Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(text);
                                        if (bitmap != null && bitmap != placeholderBitmap)
                                        {
                                            final BitmapDrawable drawable = (BitmapDrawable) sonos.drawableCache.get(bitmap);
                                            if (drawable != null)
                                            {
                                                ((ItemTag) item.getTag()).hasArt = true;
                                                item.setPadding(3, 0, 0, 0);
                                                item.setCompoundDrawablePadding(5);
                                                item.setCompoundDrawables(drawable, null, item.getCompoundDrawables()[2], null);
                                            }
                                        }
                                    }

                                    // Any albumArtURI, cached or not, counts as art, so the row
                                    // does not receive the art-less task.
                                    hasAlbumArt = true;
                                }
                                else if (name.equals("res") && nextText)
                                {
                                    ((ItemTag)item.getTag()).resourceUri = text.replace("&", "&amp;");
                                    // After the first res the flag is cleared, so later res
                                    // elements of the same entry are ignored.
                                    nextText = false;
                                }
                                else if (name.equals("item") || name.equals("container"))
                                {
                                    // A newer request makes this list stale. The parse stops at
                                    // once and leaves the level bookkeeping below undone.
                                    if (sonos.requestCounter != requestId)
                                        return;

                                    // Set context menu.
                                    if (((ItemTag)item.getTag()).resourceUri != null || ((ItemTag)item.getTag()).container)
                                    {
                                        item.setHapticFeedbackEnabled(true);
                                        SonosMenuListener menuListener = new SonosMenuListener(sonos, item, 1);
                                        item.setOnCreateContextMenuListener(new SonosContextMenuListener(sonos, menuListener, 1));
                                    }

                                    // Plain items without any albumArtURI get SonosTextViewTask.
                                    if (isItem && !hasAlbumArt)
                                        sonos.postNow(new SonosTextViewTask(item, sonos));

                                    itemCount++;
                                    // The touch listener's onTextBound runs on a tap. Items open
                                    // their context menu by a simulated long click; containers
                                    // move the selection.
                                    item.setOnTouchListener(new AppletBase.AppletListener() {
                                        @Override
                                        public final void onTextBound(AXTextView item)
                                        {
                                            boolean isContainer = ((ItemTag)item.getTag()).container;
                                            if (!Boolean.valueOf(isContainer))
                                            {
                                                item.setPressed(true);
                                                item.performLongClick();
                                            }
                                            else
                                            {
                                                sonos.highlightView(item, sonos.drawableCache);
                                                // The selected row is found by focusedIndex among
                                                // the container's children. It may be absent or may
                                                // be this row.
                                                AXTextView selectedView = (AXTextView) sonos.findBrowseParent(item).trackContainer.getChildAt(sonos.focusedIndex);
                                                if (selectedView != null && selectedView != item)
                                                    sonos.unhighlightView(selectedView, sonos.drawableCache);

                                                sonos.focusedIndex = ((ItemTag)item.getTag()).index;
                                                // Bit 8 makes getType call onItemSelected, which
                                                // browses the newly selected container.
                                                sonos.stateFlags |= 8;
                                                android.support.v4.media.c_2.c(sonos.label, sonos.thread.settings.host);
                                            }
                                        }

                                        @Override
                                        public final void onTextUnbound(AXTextView item)
                                        {
                                            int index = ((ItemTag)item.getTag()).index;
                                            // Releasing a row removes its highlight unless it is
                                            // the stored selection.
                                            if (index != sonos.focusedIndex)
                                                sonos.unhighlightView(item, sonos.drawableCache);
                                        }

                                        @Override
                                        public final boolean onTouch(View v, MotionEvent event)
                                        {
                                            android.support.v4.media.c_2.b(this, v, event);
                                            return false;
                                        }
                                        @Override
                                        public final int getHighlightColor()
                                        {
                                            return sonos.highlightColor;
                                        }
                                        @Override
                                        public final boolean isEnabled()
                                        {
                                            // isEnabled reports the loading field.
                                            return sonos.loading;
                                        }
                                        @Override
                                        public final Runnable createUpdate(AXTextView item)
                                        {
                                            return android.support.v4.media.c_2.a(this, item);
                                        }
                                    });
                                    // The finished row is posted to the UI thread for adding to
                                    // the page.
                                    sonos.postNow(new DispatchRunnable2(sonos, item, 11));

                                    // Clear tag reference.
                                    item = null;
                                    isItem = false;
                                }

                                text = null;
                                break;
                        }
                    }
                }
            }
            finally
            {
                // A -1 left from the return case, when no row matched, falls back to row 0.
                if (sonos.focusedIndex == -1)
                    sonos.focusedIndex = 0;
            }

            // The level is now recorded: the fetched id becomes the shown id, and currentObjectId
            // is cleared until the next browse.
            sonos.itemCount = itemCount;
            sonos.rootContainerId = sonos.currentObjectId;
            sonos.currentObjectId = null;
            synchronized (sonos.pendingRequests)
            {
                // pendingRequests is cleared only when no newer request arrived during the parse.
                if (requestId == sonos.requestCounter)
                    sonos.pendingRequests.clear();
            }

            if (activateStart)
            {
                // Going back scrolls to the restored row. For example, row 6 of 24 gives 0.25, and
                // an empty list gives 0, which avoids a division by zero.
                float delta = itemCount > 0 ? ((float)sonos.focusedIndex) / ((float)sonos.itemCount) : 0;
                sonos.postNow(new SonosRefreshTask2(sonos, applets, delta));
            }
            else
            {
                sonos.postNow(new ViewBatchAction(applets, 3));
            }
        }

        /**
         * Reads DIDL-Lite track metadata from transport events. pageMode 1 is the current track
         * (art, title, artist, album, radio fields), 2 is the next track (title and artist only),
         * and 3 is the transport URI's metadata (title only). Nothing happens without a
         * now-playing page.
         */
        public static void parseMetadataResponse(final XmlPullParser parser, final Sonos sonos, int event, int pageMode) throws IOException, XmlPullParserException
        {
            // Get the metadata applets.
            final Set<WidgetElement> applets = sonos.getAppletsByBit(0);
            if (applets.isEmpty())
                return;

            // Get media metadata (title, artist, etc.)
            boolean isStream = false, hasAlbumArt = false;
            String name;
            String text = null;
            for (int eventCode = event; eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next())
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("res"))
                        {
                            final int attributeCount = parser.getAttributeCount();
                            if (attributeCount > 0)
                            {
                                final String attributeName = parser.getAttributeName(0);
                                if (attributeName.equals("duration"))
                                    ;
                                else if (attributeName.equals("protocolInfo"))
                                    ;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (text == null)
                            text = "";

                        // A stream res in modes 1 and 3 sets isStream. Only titles that close
                        // after that res are then ignored.
                        if (name.equals("res"))
                        {
                            // Detect stream resources.
                            if (pageMode != 2 && text.startsWith("x-sonosapi-stream"))
                                isStream = true;
                        }
                        else if (pageMode == 1 && name.equals("albumArtURI"))
                        {
                            // Relative art paths are resolved against the player's host and port,
                            // as in the browse parser.
                            if (!isHttpUrl(text))
                            {
                                URL url = new URL(sonos.device.location);
                                final StringBuilder resource = new StringBuilder();
                                resource.append("http://");
                                resource.append(url.getHost());
                                resource.append(':');
                                resource.append(url.getPort());
                                resource.append(URLDecoder.decode(text, "UTF-8"));
                                text = resource.toString();
                            }

                            // Update album art from the device.
                            if (sonos.allowShuffle)
                            {
                                // The bitmap is loaded on the calling parser thread before the
                                // posted task hands it to the now-playing views.
                                final Bitmap decodedArt = JalrarenHelper.loadBitmap(text);
                                sonos.postNow(new UiActionRunnable(applets, decodedArt, 11));
                            }

                            // Set even when allowShuffle is off, so the fallback after the loop is
                            // skipped.
                            hasAlbumArt = true;
                        }
                        else if (!isStream && name.equals("title"))
                        {
                            // The title is stored for every mode, but the task posted depends on
                            // the mode: 1 and 3 update the now-playing title, 2 the next-track
                            // title.
                            sonos.listModel.title = text;
                            switch (pageMode)
                            {
                                case 1:
                                case 3:
                                    sonos.postNow(new SetNotifyTask(applets, 4));
                                    break;
                                case 2:
                                    sonos.postNow(new SonosActionRunnable(sonos, 4));
                                    break;
                            }
                        }
                        else if (name.equals("creator"))
                        {
                            // The artist is stored for modes 1 and 2 with a task per mode. Mode 3
                            // stores it without posting.
                            sonos.listModel.artist = text;
                            switch (pageMode)
                            {
                                case 1:
                                    sonos.postNow(new TrackUpdateTask(applets, 3));
                                    break;
                                case 2:
                                    sonos.postNow(new SonosMaintenanceTask(sonos, 3));
                                    break;
                            }
                        }
                        else if (name.equals("album"))
                        {
                            // The album is only posted for the current track. Other modes
                            // overwrite listModel.album silently.
                            sonos.listModel.album = text;
                            switch (pageMode)
                            {
                                case 1:
                                    sonos.postNow(new ViewScrollAction(applets, 3));
                                    break;
                            }
                        }
                        else if (name.equals("radioShowMd"))
                        {
                            if (pageMode == 1)
                            {
                                if (!"".equals(text) && !text.startsWith("x-sonosapi-stream"))
                                {
                                    // Everything after the last comma is dropped, so "Show,p1"
                                    // becomes "Show". Text without a comma is kept whole.
                                    int prevIndex = text.lastIndexOf(',');
                                    if (prevIndex != -1)
                                        text = text.substring(0, prevIndex);

                                    sonos.listModel.album = text;
                                    sonos.postNow(new SetUpdateTask(applets, 1));
                                }
                            }
                        }
                        else if (name.equals("streamContent"))
                        {
                            if (pageMode == 1)
                            {
                                if (!"".equals(text))
                                {
                                    // Texts starting with ZPSTR_ are replaced by the localised
                                    // connecting string; any other text is shown as the artist.
                                    if (text.startsWith("ZPSTR_"))
                                        sonos.listModel.artist = sonos.thread.context.getString(com.jalraren.mobileapp.R.string.connecting);
                                    else
                                        sonos.listModel.artist = text;

                                    sonos.postNow(new ViewBatchAction(applets, 4));
                                }
                            }
                        }

                        // Reset text.
                        text = null;
                        break;
                }
            }

            // When the current track had no albumArtURI at all, the now-playing views still get an
            // update so old art does not remain.
            if (pageMode == 1 && !hasAlbumArt)
            {
                if (sonos.allowShuffle)
                {
                    // no art: the now playing views take a null bitmap, as the art branch sets one
                    sonos.postNow(new UiActionRunnable(applets, null, 11));
                }
            }
        }


        /**
         * Builds the browse list from an OPML document fetched over HTTP. Only outline elements of
         * type link (folders) or audio (stations) become rows. Other outlines are skipped and take
         * no index.
         */
        public static void parseOpml(XmlPullParser xpp, final Sonos sonos, int eventType) throws IOException, XmlPullParserException {
            byte[] axrMarker = Sonos.axrMarker;
            Set<WidgetElement> applets = sonos.getAppletsByBit(2);
            if (applets.isEmpty()) {
                return;
            }
            // OPML applies only while the fetched id is null or an http URL, so a directory
            // response that arrives after a switch to another source is ignored.
            if (sonos.currentObjectId != null && !sonos.currentObjectId.startsWith("http")) {
                return;
            }
            sonos.postNow(new ViewSetRunnable(applets, sonos, 0));
            // Same return-navigation capture as in parseBrowseResponse, except that no row here
            // can claim the selection on return.
            boolean inFlight = sonos.browseInFlight;
            sonos.browseInFlight = false;
            int requestId;
            synchronized (sonos.pendingRequests) {
                int lastIndex = sonos.pendingRequests.size() - 1;
                // Only the newest pending request may fill the list
                if (lastIndex == -1 || sonos.pendingRequests.indexOf(sonos.requestCounter) != lastIndex) {
                    return;
                }
                requestId = (Integer) sonos.pendingRequests.get(lastIndex);
            }
            // Resetting focusedIndex makes row 0 the highlighted row of a fresh list.
            sonos.focusedIndex = 0;
            String text = null;
            int count = 0;
            if (sonos.requestCounter == requestId) {
                int index = 0;
                // The numeric cases are the XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG,
                // 3 END_TAG, 4 TEXT.
                while (eventType != 1) {
                    switch (eventType) {
                        case 2:
                            if (xpp.getName().equals("outline")) {
                                String v = xpp.getAttributeValue(null, "type");
                                boolean isLink = "link".equals(v);
                                boolean isAudio = "audio".equals(v);
                                if (isLink || isAudio) {
                                    final AXTextView imView = new AXTextView(sonos.thread.context);
                                    imView.setHorizontalFadingEdgeEnabled(true);
                                    TextViewHelper.applyEllipsize(imView, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    imView.setMaxLines(1);
                                    imView.setAllCaps(false);
                                    // Gravity value 3 is Gravity.LEFT.
                                    imView.setGravity(3);
                                    if (isLink) {
                                        imView.setPadding(3, 0, 0, 0);
                                        imView.setCompoundDrawablesWithIntrinsicBounds((Drawable) sonos.drawableCache.get(IconCache.getInstance().folderIcon), null, (Drawable) sonos.drawableCache.get(IconCache.getInstance().arrowIcon), null);
                                        imView.setCompoundDrawablePadding(5);
                                    }
                                    TextViewHelper.applyTextStyle(imView, sonos.textStyle);
                                    // The row whose index equals focusedIndex is highlighted, and
                                    // every other row is explicitly unhighlighted.
                                    if (sonos.focusedIndex == index) {
                                        sonos.highlightView(imView, sonos.drawableCache);
                                    } else {
                                        sonos.unhighlightView(imView, sonos.drawableCache);
                                    }
                                    imView.setTypeface(sonos.textStyle.typeface);
                                    ItemTag tag = new ItemTag();
                                    tag.index = index;
                                    imView.setTag(tag);
                                    imView.setClickable(true);
                                    v = xpp.getAttributeValue(null, "text");
                                    imView.setText(v);
                                    if (isLink) {
                                        tag.container = true;
                                        // A folder's URL attribute becomes its objectId.
                                        // onItemSelected later fetches it because it starts with
                                        // http.
                                        tag.objectId = xpp.getAttributeValue(null, "URL");
                                    } else {
                                        String attributeValue = xpp.getAttributeValue(null, "image");
                                        tag.albumArt = attributeValue;
                                        String nowPlayingId = xpp.getAttributeValue(null, "now_playing_id");
                                        tag.container = false;
                                        // The station's now_playing_id is wrapped into a stream
                                        // URI. Its & is already written as &amp; for the SOAP
                                        // argument.
                                        tag.resourceUri = "x-sonosapi-stream:" + nowPlayingId + "?sid=254&amp;flags=32";
                                        // Station metadata is an escaped broadcast DIDL item
                                        // carrying the outline text as title. onItemSelected and
                                        // case 1024 send it with the URI.
                                        tag.description = Escapers.escapeXml("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"-1\" parentID=\"-1\" restricted=\"true\"><dc:title>" + v + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">" + "SA_RINCON65031_" + "</desc></item></DIDL-Lite>");
                                        if (attributeValue != null) {
                                            BitmapDrawable drawable;
                                            Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(attributeValue);
                                            if (bitmap != null) {
                                                if (bitmap != Sonos.placeholderBitmap) {
                                                    drawable = (BitmapDrawable) sonos.drawableCache.get(bitmap);
                                                    if (drawable != null) {
                                                        ((ItemTag) imView.getTag()).hasArt = true;
                                                        imView.setPadding(3, 0, 0, 0);
                                                        imView.setCompoundDrawablePadding(5);
                                                        imView.setCompoundDrawables(drawable, null, imView.getCompoundDrawables()[2], null);
                                                    }
                                                }
                                            }
                                        }
                                        // Only stations get a context menu; folders are opened by
                                        // a tap.
                                        imView.setHapticFeedbackEnabled(true);
                                        final SonosMenuClickListener menuClickListener = new SonosMenuClickListener(sonos, imView);
                                        imView.setOnCreateContextMenuListener(new SonosFavouritesContextMenu(sonos, menuClickListener));
                                    }
                                    count++;
                                    imView.setOnTouchListener(new AppletBase.AppletListener() {
                                        @Override
                                        public final void onTextBound(AXTextView view) {
                                            // Tapping a link moves the highlight from the row at
                                            // focusedIndex to this one, then stores this row's
                                            // index and raises flag 8.
                                            if (((ItemTag) view.getTag()).container) {
                                                sonos.highlightView(view, sonos.drawableCache);
                                                AXTextView listTextbox = (AXTextView) sonos.findBrowseParent(view).trackContainer.getChildAt(sonos.focusedIndex);
                                                if (!(listTextbox == null || listTextbox == view)) {
                                                    sonos.unhighlightView(listTextbox, sonos.drawableCache);
                                                }
                                                sonos.focusedIndex = ((ItemTag) view.getTag()).index;
                                                sonos.stateFlags |= 8;
                                                android.support.v4.media.c_2.c(sonos.label, sonos.thread.settings.host);
                                                return;
                                            }
                                            // Audio entries open their context menu instead
                                            view.setPressed(true);
                                            view.performLongClick();
                                        }

                                        @Override
                                        public final void onTextUnbound(AXTextView view) {
                                            if (((ItemTag) view.getTag()).index != sonos.focusedIndex) {
                                                sonos.unhighlightView(view, sonos.drawableCache);
                                            }
                                        }

                                        @Override
                                        public final int getHighlightColor() {
                                            return sonos.highlightColor;
                                        }

                                        @Override
                                        public final boolean isEnabled() {
                                            return sonos.loading;
                                        }

                                        @Override
                                        public final Runnable createUpdate(AXTextView view) {
                                            return android.support.v4.media.c_2.a(this, view);
                                        }

                                        @Override
                                        public final boolean onTouch(View view, MotionEvent event) {
                                            android.support.v4.media.c_2.b(this, view, event);
                                            return false;
                                        }
                                    });
                                    // A newer request stops the parse before this row is posted.
                                    if (sonos.requestCounter != requestId) {
                                        return;
                                    }
                                    sonos.postNow(new MultiStepTask(sonos, imView, 14));
                                    // index only advances for posted rows, so the tags stay dense
                                    // (0, 1, 2, ...).
                                    index++;
                                }
                            }
                            break;
                        case 3:
                            String name = xpp.getName();
                            if (text == null) {
                                text = "";
                            }
                            if (name.equals("title")) {
                                // The OPML head title becomes the page title.
                                sonos.postNow(new TextUpdateTask(applets, text, 1));
                            }
                            text = null;
                            break;
                        case 4:
                            text = xpp.getText();
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
            }
            sonos.itemCount = count;
            // As in the DIDL parser, the fetched URL becomes the shown id and currentObjectId is
            // cleared.
            sonos.rootContainerId = sonos.currentObjectId;
            sonos.currentObjectId = null;
            synchronized (sonos.pendingRequests) {
                if (requestId == sonos.requestCounter) {
                    sonos.pendingRequests.clear();
                }
            }
            if (inFlight) {
                // Fraction of the list above the highlighted row, e.g. focusedIndex 3 of 12 items
                // gives 0.25. The count check keeps the division off zero.
                float max = count > 0 ? ((float) sonos.focusedIndex) / ((float) sonos.itemCount) : 0.0f;
                sonos.postNow(new SonosSetTask(sonos, applets, max));
                return;
            }
            // Forward navigation shows the new list without a scroll.
            sonos.postNow(new ViewSetTask(applets, 3));
        }

        /**
         * Routes a document by the namespace of its root element (needs the namespace-aware parser
         * from createPullParser), falling back to the element name for OPML and SOAP. For
         * DIDL-Lite, i selects the parser: 0 browse list, 10 or more queue list, 1 to 3 metadata
         * modes.
         */
        public static void parse(XmlPullParser xpp, Sonos sonos, Reader reader, int i) {
            try {
                xpp.setInput(reader);
                // next() from the start state moves to the root start tag, whose namespace and
                // name are tested below.
                int eventType = xpp.next();
                if ("urn:schemas-upnp-org:metadata-1-0/RCS/".equals(xpp.getNamespace())) {
                    parseRenderingControl(xpp, sonos, eventType);
                } else if ("urn:schemas-upnp-org:metadata-1-0/AVT/".equals(xpp.getNamespace())) {
                    parseTransportEvent(xpp, sonos, eventType);
                } else if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(xpp.getNamespace())) {
                    if (i == 0) {
                        parseBrowseResponse(xpp, sonos, eventType);
                    } else if (i >= 10) {
                        parseItems(xpp, sonos, eventType, i);
                    } else {
                        parseMetadataResponse(xpp, sonos, eventType, i);
                    }
                } else if ("urn:schemas-sonos-com:metadata-1-0/Queue/".equals(xpp.getNamespace())) {
                    parseItems(xpp, sonos, eventType, 0);
                } else if ("opml".equals(xpp.getName())) {
                    parseOpml(xpp, sonos, eventType);
                } else if ("Envelope".equals(xpp.getName())) {
                    parseBrowse(xpp, sonos, eventType);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
            // The reader is closed on every path, whether the parse completed, failed or stopped
            // early.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        /**
         * Two jobs share this method, chosen by depth. With 10 or more it fills the queue page
         * (bit 1) from a DIDL-Lite list. With 0 it reads a queue event and raises bit 4 when the
         * queue changed elsewhere.
         */
        public static void parseItems(XmlPullParser xpp, final Sonos sonos, int eventType, int depth) throws IOException, XmlPullParserException {
            byte[] axrMarker = Sonos.axrMarker;
            Set<WidgetElement> applets = sonos.getAppletsByBit(1);
            if (applets.isEmpty()) {
                return;
            }
            if (depth >= 10) {
                // Resets the queue page before any rows are built.
                sonos.postNow(new ViewResetTask(applets, 1));
                String text = null;
                AXTextView view = null;
                int index = 0;
                int count = 0;
                boolean hasArt = false;
                while (eventType != 1) {
                    switch (eventType) {
                        case 2:
                            if (xpp.getName().equals("item")) {
                                view = new AXTextView(sonos.thread.context);
                                view.setHorizontalFadingEdgeEnabled(true);
                                TextViewHelper.applyEllipsize(view, null, TextUtils.TruncateAt.MARQUEE, 1);
                                view.setMaxLines(1);
                                view.setAllCaps(false);
                                view.setGravity(3);
                                TextViewHelper.applyTextStyle(view, sonos.textStyle);
                                // Queue rows are highlighted by page1Index and use containerCache
                                // for icons, separate from the browse page's focusedIndex and
                                // drawableCache.
                                if (sonos.page1Index == index) {
                                    sonos.highlightView(view, sonos.containerCache);
                                } else {
                                    sonos.unhighlightView(view, sonos.containerCache);
                                }
                                view.setTypeface(sonos.textStyle.typeface);
                                ItemTag tag = new ItemTag();
                                tag.index = index;
                                // The queue row's objectId is the item id, which
                                // RemoveTrackFromQueue in case 8192 uses.
                                tag.objectId = xpp.getAttributeValue(0);
                                view.setTag(tag);
                                view.setClickable(true);
                                index++;
                            }
                            break;
                        case 3:
                            String tagName = xpp.getName();
                            if (text == null) {
                                text = "";
                            }
                            if (tagName.equals("title")) {
                                view.setText(text);
                            } else if (tagName.equals("albumArtURI")) {
                                BitmapDrawable drawable;
                                // Relative art paths are served by the player itself
                                if (!Sonos.isHttpUrl(text)) {
                                    URL streamUrl = new URL(sonos.device.location);
                                    text = "http://" + streamUrl.getHost() + ":" + streamUrl.getPort() + URLDecoder.decode(text, "UTF-8");
                                }
                                ((ItemTag) view.getTag()).albumArt = text;
                                Bitmap bitmap = (Bitmap) sonos.bitmapCache.get(text);
                                if (bitmap != null) {
                                    if (bitmap != Sonos.placeholderBitmap) {
                                        drawable = (BitmapDrawable) sonos.containerCache.get(bitmap);
                                        if (drawable != null) {
                                            ((ItemTag) view.getTag()).hasArt = true;
                                            view.setPadding(3, 0, 0, 0);
                                            view.setCompoundDrawablePadding(5);
                                            view.setCompoundDrawables(drawable, null, view.getCompoundDrawables()[2], null);
                                        }
                                    }
                                }
                                // Marks that an albumArtURI was seen, cached or not.
                                // SonosIconUpdater receives the inverse.
                                hasArt = true;
                            } else if (tagName.equals("res")) {
                                ((ItemTag) view.getTag()).resourceUri = text;
                            } else if (tagName.equals("item")) {
                                count++;
                                view.setHapticFeedbackEnabled(true);
                                SonosMenuListener2 menuClickListener = new SonosMenuListener2(sonos, view);
                                view.setOnCreateContextMenuListener(new SonosContextMenu(sonos, menuClickListener));
                                view.setOnTouchListener(new AppletBase.AppletListener() {
                                    @Override
                                    public final void onTextBound(AXTextView view) {
                                        sonos.highlightView(view, sonos.containerCache);
                                        AXTextView listTextbox = (AXTextView) sonos.findBrowseParent(view).trackContainer.getChildAt(sonos.page1Index);
                                        if (!(listTextbox == null || listTextbox == view)) {
                                            sonos.unhighlightView(listTextbox, sonos.containerCache);
                                        }
                                        // The tapped queue row becomes page1Index.
                                        sonos.page1Index = ((ItemTag) view.getTag()).index;
                                        // 0x1000 is bit 4096: getType points the transport at the
                                        // queue and seeks to page1Index + 1.
                                        sonos.stateFlags |= 0x1000;
                                        android.support.v4.media.c_2.c(sonos.label, sonos.thread.settings.host);
                                    }

                                    @Override
                                    public final void onTextUnbound(AXTextView view) {
                                        if (((ItemTag) view.getTag()).index != sonos.page1Index) {
                                            sonos.unhighlightView(view, sonos.containerCache);
                                        }
                                    }

                                    @Override
                                    public final int getHighlightColor() {
                                        return sonos.highlightColor;
                                    }

                                    @Override
                                    public final boolean isEnabled() {
                                        return sonos.loading;
                                    }

                                    @Override
                                    public final Runnable createUpdate(AXTextView view) {
                                        return android.support.v4.media.c_2.a(this, view);
                                    }

                                    @Override
                                    public final boolean onTouch(View view, MotionEvent event) {
                                        android.support.v4.media.c_2.b(this, view, event);
                                        return false;
                                    }
                                });
                                sonos.postNow(new SonosIconUpdater(!hasArt, view, sonos));
                                // item and hasArt are reset so the next item starts clean.
                                view = null;
                                hasArt = false;
                            }
                            text = null;
                            break;
                        case 4:
                            text = xpp.getText();
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
                // itemCount2 is the queue length used by paging and by the enqueue tasks.
                sonos.itemCount2 = count;
                // A selection past the end is moved to the last row. For example, 5 rows with
                // page1Index 7 becomes 4. An empty queue keeps its index.
                if (sonos.page1Index < count || count <= 0) {
                    sonos.postNow(new ViewBatchAction(applets, 2));
                    return;
                }
                sonos.page1Index = count - 1;
                sonos.postNow(new SonosRefreshTask(applets, sonos, 0));
                return;
            }
            // queueId stays 0 until a QueueID element says otherwise, so an UpdateID before any
            // QueueID still counts as queue 0.
            int queueId = 0;
            while (eventType != 1) {
                switch (eventType) {
                    case 2:
                        String name2 = xpp.getName();
                        if (name2.equals("QueueID")) {
                            queueId = Integer.parseInt(xpp.getAttributeValue(0));
                        } else if (name2.equals("UpdateID") && queueId == 0) {
                            name2 = xpp.getAttributeValue(0);
                            // The same UpdateID as last time means nothing changed, and the method
                            // returns without raising a flag.
                            if (sonos.queueVersion == Integer.parseInt(name2)) {
                                return;
                            }
                            sonos.queueVersion = Integer.parseInt(xpp.getAttributeValue(0));
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
            // Bit 4 re-browses the queue unless this UpdateID equals pendingVersion, which case
            // 8192 sets one ahead before its own removal.
            if (sonos.pendingVersion != sonos.queueVersion) {
                sonos.stateFlags |= 4;
            }
        }

        /**
         * Reads RenderingControl LastChange events. Volume and Mute elements carry the channel as
         * attribute 0 and the value as attribute 1. Only the Master channel is taken.
         */
        public static void parseRenderingControl(XmlPullParser xpp, final Sonos sonos, int eventType) throws IOException, XmlPullParserException {
            while (eventType != 1) {
                switch (eventType) {
                    case 2:
                        String name = xpp.getName();
                        if (!name.equals("Volume")) {
                            if (!name.equals("Mute")) {
                                break;
                            } else if (xpp.getAttributeValue(0).equals("Master")) {
                                final int mute = Integer.parseInt(xpp.getAttributeValue(1));
                                // Any positive value means muted. Case 8388608 sends the opposite
                                // of this.
                                sonos.muted = mute > 0;
                            }
                        } else if (!xpp.getAttributeValue(0).equals("Master")) {
                            break;
                        } else {
                            final int volume = Integer.parseInt(xpp.getAttributeValue(1));
                            // volumeLevel feeds getValue for the slider and the ±2 volume keys in
                            // dispatch.
                            sonos.volumeLevel = volume;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        }


        /**
         * Namespace awareness is required because parse routes by getNamespace. A factory failure
         * returns null.
         */
        public static XmlPullParser createPullParser() {

            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                return factory.newPullParser();

            } catch (XmlPullParserException ex) {
                return null;
            }
        }

        /**
         * Builds the browse list from a SMAPI getMetadata SOAP response. Rows exist only inside
         * getMetadataResult. Each mediaCollection or mediaMetadata element starts a row, its child
         * elements fill the tag, and the row is posted when the element closes.
         */
        public static void parseBrowse(XmlPullParser parser, Sonos thread, int eventType)
                throws IOException, XmlPullParserException {

            int i = 0;
            boolean onStack = false;
            String text = null;

            byte[] temp = axrMarker;

            int requestId;
            Set<WidgetElement> marks = thread.getAppletsByBit(2);

            thread.postNow(new SonosUiUpdater(marks, thread, 0));
            // Unlike the other list parsers, the selection is reset before the staleness check,
            // even for a response that is then dropped.
            thread.focusedIndex = 0;

            // True when navigateBack started this request; used to reselect the entry that was
            // being left.
            boolean runningTrack = thread.browseInFlight;
            thread.browseInFlight = false;

            synchronized (thread.pendingRequests) {

                if ((i = thread.pendingRequests.size() - 1) == -1) {
                    return;
                }

                /* Only the latest pending request is handled: */
                if (thread.pendingRequests.indexOf(Integer.valueOf(thread.requestCounter)) != i) {
                    return;
                } else {

                    // Taken from the last slot, which the check above proved equals
                    // requestCounter.
                    requestId = (Integer) thread.pendingRequests.get(i);
                }
            }

            i = 0;

            if (thread.requestCounter == requestId) {

                AXTextView itemView = null;
                ItemTag tag = null;
                int index = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {

                        case XmlPullParser.START_TAG:

                            String xmlTag = parser.getName();

                            if ("getMetadataResult".equals(xmlTag)) {

                                // Rows are only built after getMetadataResult opens, so the SOAP
                                // header and fault parts create none.
                                onStack = true;

                            } else if (("mediaCollection".equals(xmlTag))
                                    || ("mediaMetadata".equals(xmlTag))) {

                                /* Start a new entry: */
                                if (onStack) {

                                    // A new tag and view are created for every entry. Later child
                                    // elements fill them until the closing tag posts the view.
                                    tag = new ItemTag();
                                    itemView = new AXTextView(thread.thread.context);
                                }
                            }

                            break;

                        case XmlPullParser.END_TAG:

                            String closingTag = parser.getName();

                            if (text == null) {
                                text = "";
                            }

                            if ("mediaCollection".equals(closingTag)
                                    || "mediaMetadata".equals(closingTag)) {

                                if (onStack) {

                                    itemView.setHapticFeedbackEnabled(true);
                                    SonosMenuListener h = new SonosMenuListener(thread, itemView, 2);

                                    itemView.setOnCreateContextMenuListener
                                            (new SonosContextMenuListener(thread, h, 2));

                                    // i counts posted entries and becomes itemCount after the
                                    // loop.
                                    i++;

                                    itemView.setOnTouchListener(new AppletBase.AppletListener() {

                                        @Override
                                        public final void onTextBound(final AXTextView view) {

                                            if (!((ItemTag) view.getTag()).container) {

                                                /* Send as a long click for a menu action: */
                                                view.setPressed(true);
                                                view.performLongClick();

                                            } else {

                                                /* Choose this directory and/or expand it: */
                                                thread.highlightView(view, thread.drawableCache);

                                                /* Previously selected entry: */
                                                AXTextView fwdView = (AXTextView) thread.findBrowseParent(view).trackContainer.getChildAt(thread.focusedIndex);

                                                /* Unhighlight any current view: */
                                                if (fwdView != null && fwdView != view) {
                                                    thread.unhighlightView(fwdView, thread.drawableCache);
                                                }

                                                /* Remember the selected entry: */
                                                thread.focusedIndex = Integer.valueOf(((ItemTag) view.getTag()).index);
                                                thread.stateFlags |= 8;

                                                /* Update the concerned Applet: */
                                                android.support.v4.media.c_2.c(thread.label, thread.thread.settings.host);
                                            }
                                        }

                                        @Override
                                        public final void onTextUnbound(final AXTextView view) {

                                            // User released on this entry, so remove the
                                            // highlight unless it is the selected one:

                                            if (Integer.valueOf(((ItemTag) view.getTag()).index) != thread.focusedIndex) {
                                                thread.unhighlightView(view, thread.drawableCache);
                                            }
                                        }

                                        @Override
                                        public final boolean isEnabled() {
                                            return thread.loading;
                                        }

                                        @Override
                                        public final int getHighlightColor() {
                                            return thread.highlightColor;
                                        }

                                        @Override
                                        public final boolean onTouch(View view, MotionEvent event) {
                                            android.support.v4.media.c_2.b(this, view, event);
                                            return false;
                                        }

                                        @Override
                                        public final Runnable createUpdate(final AXTextView view) {
                                            return android.support.v4.media.c_2.a(this, view);
                                        }

                                    });

                                    /* Stop if a newer request has superseded this one: */
                                    if (thread.requestCounter != requestId) {
                                        // A newer request ends the parse before this entry is
                                        // posted and before the level is recorded.
                                        return;
                                    }

                                    // The finished row is posted to the UI with mode 2.
                                    thread.postNow(new SonosTextViewTask(thread, itemView, 2));
                                }

                            } else if ("itemType".equals(closingTag)) {

                                if (onStack) {

                                    // ============== TEXT VIEW PROPERTIES ====================

                                    itemView.setHorizontalFadingEdgeEnabled(true);

                                    // Row styling happens here, on itemType, so an entry without
                                    // itemType keeps an unstyled view.
                                    TextViewHelper.applyEllipsize(itemView, null, TextUtils.TruncateAt.MARQUEE, 1);
                                    itemView.setMaxLines(1);

                                    itemView.setAllCaps(false);
                                    itemView.setGravity(Gravity.LEFT);

                                    TextViewHelper.applyTextStyle(itemView, thread.textStyle);

                                    itemView.setTypeface(thread.textStyle.typeface);

                                    itemView.setTag(tag);
                                    itemView.setClickable(true);

                                    // Every itemType but track becomes a container with folder and
                                    // arrow icons. album, playlist, favorites, artist and program
                                    // map to their upnp classes.
                                    if (!"track".equals(text)) {

                                        tag.container = true;

                                        /* Add to this an indentation and an object icon: */
                                        itemView.setPadding(3, 0, 0, 0);
                                        itemView.setCompoundDrawablesWithIntrinsicBounds(
                                                (Drawable) thread.drawableCache.get(IconCache.getInstance().leftIcon),
                                                null,
                                                (Drawable) thread.drawableCache.get(IconCache.getInstance().rightIcon),
                                                null);

                                        itemView.setCompoundDrawablePadding(5);

                                        if ("album".equals(text)) {
                                            tag.upnpClass = "object.container.album.musicAlbum";

                                        } else if ("playlist".equals(text)
                                                || "favorites".equals(text)) {
                                            tag.upnpClass = "object.container.playlistContainer";

                                        } else if ("artist".equals(text)) {
                                            tag.upnpClass = "object.container.person.musicArtist";

                                        } else if ("program".equals(text)) {
                                            tag.upnpClass = "object.container";

                                        } else if ("stream".equals(text)) {

                                            // Streams are playable broadcasts: not containers,
                                            // with no icons, and with the broadcast class that
                                            // dispatchCommand sends as the transport URI.
                                            tag.container = false;
                                            itemView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                            itemView.setCompoundDrawablePadding(5);
                                            tag.upnpClass = "object.item.audioItem.audioBroadcast";
                                            tag.broadcast = true;

                                            /* favorites or default: */
                                        } else if ("favorites".equals(text)) {
                                            tag.upnpClass = "object.container";
                                        } else {
                                            tag.upnpClass = "object.container";
                                        }

                                    } else {

                                        tag.container = false;
                                        // Tracks keep no icons here and get the musicTrack class
                                        // that the source cases test.
                                        tag.upnpClass = "object.item.audioItem.musicTrack";
                                    }

                                    /* Select the entry that matches the previous root: */
                                    if (runningTrack && tag.objectId != null && tag.objectId.equals(thread.rootContainerId)) {
                                        // tag.objectId is set by the id end tag, so it is only
                                        // known here when id closes before itemType in the
                                        // response.
                                        thread.focusedIndex = index;
                                    }

                                    // focusedIndex was reset to 0 above, so the first entry is
                                    // highlighted unless the check above picked another one.
                                    if (thread.focusedIndex == index) {
                                        /* highlight */
                                        thread.highlightView(itemView, thread.drawableCache);
                                    } else {
                                        /* unhighlight */
                                        thread.unhighlightView(itemView, thread.drawableCache);
                                    }

                                    // The index is assigned after the highlight test, so index
                                    // still names this row's position there.
                                    tag.index = index++;
                                }

                            } else if ("id".equals(closingTag)) {

                                if (onStack) {
                                    tag.objectId = text;
                                }

                            } else /* Artwork: */

                                if (("albumArtURI".equals(closingTag))
                                        || ("logo".equals(closingTag))) {

                                    if (onStack) {

                                        /* Relative URIs are resolved against the device: */
                                        if (!isHttpUrl(text)) {

                                            URL u = new URL(thread.device.location);
                                            text = "http://" + u.getHost() + ":" + u.getPort() + URLDecoder.decode(text, "UTF-8");
                                        }

                                        tag.albumArt = text;

                                        /* Use the cached artwork if it is already loaded: */

                                        if (text != null) {

                                            final Bitmap cache = (Bitmap) thread.bitmapCache.get(text);

                                            if (cache != null && cache != placeholderBitmap) {

                                                final BitmapDrawable drawable = (BitmapDrawable) thread.drawableCache.get(cache);

                                                if (drawable != null) {

                                                    ((ItemTag) itemView.getTag()).hasArt = true;

                                                    itemView.setPadding(3, 0, 0, 0);
                                                    itemView.setCompoundDrawablePadding(5);
                                                    itemView.setCompoundDrawables(drawable,
                                                            null, itemView.getCompoundDrawables()[2],
                                                            null);
                                                }
                                            }
                                        }
                                    }

                                } else if ("title".equals(closingTag)) {

                                    if (onStack) {
                                        itemView.setText(text);
                                    }

                                } else if ("artist".equals(closingTag)) {

                                    if (onStack) {
                                        tag.artist = text;
                                    }

                                } else if (("canEnumerate".equals(closingTag))
                                        || ("canPlay".equals(closingTag))
                                        || ("canScroll".equals(closingTag))) {

                                    // Ignore these flags:

                                } else /* Encountered SOAP error: */
                                    if ("Fault".equals(closingTag)) {

                                        // On Client.SessionIdInvalid the stored session credential
                                        // of the current source type is dropped. The next
                                        // loginSmapi, refreshMogLink or requestDeviceLinkCode then
                                        // requests a new one.
                                        if ("Client.SessionIdInvalid".equals(text)) {

                                            LogHandler.logWarning("Sonos Applet", "SessionIdInvalid.  SessionId reset.");

                                            switch (thread.sourceType) {

                                                case MUSIC_SOURCE:
                                                    thread.musicSessionId = null;
                                                    break;

                                                case ALBUM_SOURCE:
                                                    thread.albumSessionId = null;
                                                    break;

                                                case ISONG_SOURCE:
                                                    thread.googleAuth = null;
                                                    break;
                                            }

                                        } else {
                                            LogHandler.logWarning("Sonos Applet", "SOAP ERROR! " + text);
                                        }
                                    }

                            text = null;
                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                    }

                    eventType = parser.next();
                }
            }

            thread.itemCount = i;
            thread.rootContainerId = thread.currentObjectId;
            // The entry's title becomes the shown page title together with the id.
            thread.rootTitle = thread.currentTitle;
            thread.currentObjectId = null;

            synchronized (thread.pendingRequests) {

                if (requestId == thread.requestCounter) {
                    thread.pendingRequests.clear();
                }
            }

            if (runningTrack) {

                float v = 0;

                if (i > 0) {
                    // Fraction of the list above the restored row. For example, 3 of 12 gives
                    // 0.25, and zero rows give 0.
                    v = (float) (thread.focusedIndex) / (float) (thread.itemCount);
                }

                thread.postNow(new TrackTextUpdateTask(marks, thread, v));

            } else {
                thread.postNow(new SonosRefreshTask(marks, thread, 1));
            }
        }
    }


	/**
	 * Polls the playback position and passes it on to the applets.
	 */
	public final class PositionPoller extends TimerTask {
    	/**
    	 * One handler per poller, reused for every GetPositionInfo result.
    	 */
    	public PositionElementHandler handler = new PositionElementHandler();
		public final Sonos sonos = Sonos.this;

		@Override
		public final void run() {
			// Polling only sends requests while allowSearch or allowRepeat is set.
			if(allowSearch || allowRepeat) {
                if(avTransportService != null) {
					NameValuePair[] nvp = { new NameValuePair("InstanceID", "0") };
					try {
						// The timer thread sends the action. A failure is ignored and the next
						// tick tries again.
						avTransportService.invokeAction("GetPositionInfo", nvp, null, null, handler);
					}catch(Exception e) {	}
				}
			}
		}

		/**
		 * Handles the GetPositionInfo result.
		 */
		public final class PositionElementHandler implements XmlElementHandler {
			public final PositionPoller poller = PositionPoller.this;
			@Override
			public final void onElement(String sIBuff, int eventType, Attributes attr, Object state, Object interleave) {
				// Only successful results (event 0) are used.
				if (eventType != 0) return;

				hasPositionInfo = true;
				// RelTime is H:MM:SS. For 0:02:05 the split gives [0, 02, 05], so min is 2 and sec
				// is 5. The hour is ignored.
				String[] temp = JalrarenHelper.splitChar(attr.getValue("RelTime"), ':', 4);
            	if(temp.length == 3) {
		            int min = Integer.parseInt(temp[1]);
		            int sec = Integer.parseInt(temp[2]);
                    MediaInfo playable = listModel;
	            	int duration = playable.duration;
                    // For a 245-second duration this gives 4 minutes and 5 seconds for the
                    // progress task.
                    int timed_s = duration % 60;
                    int timedM = (duration / 60) % 60;
                    // The position in seconds (2*60+5 = 125 in the example) is kept in
                    // stateVersion, which the ±10 s seeks in dispatchCommand start from.
                    stateVersion = ((min * 60) + sec);
		            postNow(new ProgressUpdater(this, min, sec, timedM, timed_s));
            	}
			}
		}
	}


	/**
	 * End marker passed to ByteSearch.extractBetween in setStatus; bytes of the project GUID up to
	 * it form a cipher key.
	 */
	public static final byte[] axrMarker = "AXR$".getBytes();
	/**
	 * Shared 1x1 bitmap placed in bitmapCache while an art URL is loading. It is compared by
	 * identity, so a real bitmap never matches it.
	 */
	public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	/**
	 * The player this applet controls. onDeviceFound sets it for a zone player at the thread's
	 * endpoint address, and close2 clears it.
	 */
	public CachedResponse device;
	/**
	 * Service used for the queue browse, RemoveAllTracks and queue events.
	 */
	public ContentDirectoryService queueService;
	/**
	 * Receives the transport actions: play, pause, stop, seek, set URI, enqueue and position
	 * polling.
	 */
	public ContentDirectoryService avTransportService;	
	/**
	 * Receives SetMute and SetVolume, whose events are parsed by parseRenderingControl.
	 */
	public ContentDirectoryService deviceProperties;
	/**
	 * The player's own content directory, used for browses, favourites, CreateObject and
	 * DestroyObject.
	 */
	public ContentDirectoryService contentService;
	/**
	 * Content directories of other media servers, keyed by their device UDN. Every access
	 * synchronizes on the set, which may still be null before the first server is found.
	 */
	public HashSet clients;
	/**
	 * The position poller. Access is guarded by the applets lock, and it is null while nothing
	 * polls.
	 */
	public Timer refreshTimer;
	/**
	 * Drawables for the browse page, keyed by bitmap and guarded by the bitmapCache lock.
	 */
	public HashMap drawableCache;
	/**
	 * Drawables for the queue page, keyed by bitmap and guarded by the bitmapCache lock.
	 */
	public HashMap containerCache;
	/**
	 * Now-playing data shared with the now-playing views; startApplet creates it.
	 */
	public MediaInfo listModel;
	/**
	 * Pending command bits. getType handles the lowest one with dispatchCommand and clears it when
	 * that returns true.
	 */
	public int stateFlags;
	/**
	 * Number of rows on the browse page, used for scroll fractions and paging.
	 */
	public int itemCount;
	/**
	 * Number of rows on the queue page, used the same way for page1Index.
	 */
	public int itemCount2;
	public HttpResourceLoader eventListener;
	/**
	 * False until getType has confirmed the hardware check and posted the startup runnable;
	 * wakeThread resets it.
	 */
	public boolean connected2 = false;
	/**
	 * Art URL to bitmap, or to placeholderBitmap while loading. Its monitor is the lock for all
	 * image caches.
	 */
	public final HashMap bitmapCache = new HashMap<>();
	/**
	 * The colours start at -1 (opaque white) until setStatus parses the configured values.
	 */
	public int textColor = -1;
	public int highlightTextColor = -1;
	public int highlightColor = -1;
	/**
	 * Passed to the tap helper on every selection. setStatus turns an empty value into null.
	 */
	public String label = null;
	/**
	 * Parsed from setStatus. Gates the now-playing art loading and icon setup.
	 */
	public boolean allowShuffle = true;
	/**
	 * Parsed from setStatus. Passed to the track layout and enables position polling.
	 */
	public boolean allowRepeat = true;
	/**
	 * Parsed from setStatus. Enables polling and the seek-bar seek of case 1073741824.
	 */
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
	/**
	 * Target volume for SetVolume, set by the ±2 keys and by the volume slider.
	 */
	public int browseDepth = 0;
	public volatile int volumeLevel = 0;
	public volatile boolean muted = false;
	/**
	 * Written by the event parser and read by dispatch, handleEvent and needsReconnect.
	 */
	public volatile byte transportState = -1;
	/**
	 * Written by the event parser; the toggles in dispatchCommand compute the next mode from it.
	 */
	public volatile byte playMode = -1;
	public volatile boolean crossfade = false;
	/**
	 * Number of tracks in the queue, as last evented.
	 */
	public volatile int retryCount = 0;
	/**
	 * Current track number, as last evented.
	 */
	public volatile int errorCount = 0;
	public volatile String trackDuration = null; 
	/**
	 * Playback position in seconds from the last poll, moved by the ±10 s seeks.
	 */
	public volatile int stateVersion = 0;
	/**
	 * Last queue UpdateID seen. -2 and -1 differ so the first event raises bit 4.
	 */
	public volatile int queueVersion = -2;
	/**
	 * Queue UpdateID expected after the app's own track removal.
	 */
	public volatile int pendingVersion = -1;
	public int navDepth = 0;
	/**
	 * Back stack with room for 20 levels. pushNavEntry drops the oldest entry when it is full.
	 */
	public final StringTriple[] navStack = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null};
	/**
	 * Index of the selected browse row; also the index used by findSelectedItemView and
	 * findSelectedTag.
	 */
	public int focusedIndex = 0;
	/**
	 * Index of the selected queue row.
	 */
	public int page1Index = 0;
	/**
	 * True while browseChildren and parseBrowseResult walk a tree to enqueue it; blocks the queue
	 * browse.
	 */
	public boolean browsing = false;
	/**
	 * Id of the level on screen. _axroot_ marks the root source menu.
	 */
	public String rootContainerId = "_axroot_";
	/**
	 * Field initializers run after the superclass constructor, so the inherited thread is already
	 * set here.
	 */
	public String rootTitle = thread.context.getString(com.jalraren.mobileapp.R.string.music);
	public String currentTrackUri = "";
	public String avTransportUri = "";
	/**
	 * Last favourites update id handled by browseObject; an equal id is ignored.
	 */
	public String lastQuery = "";
	/**
	 * Id of the level being fetched. It is null once a parser has recorded the level.
	 */
	public String currentObjectId = null;
	public String currentTitle = null;
	public boolean hasPositionInfo = false;
	/**
	 * Set when the player is found; getType sends no commands until then.
	 */
	public boolean deviceFound = false;
	/**
	 * True while the root source menu is shown. onItemSelected then keeps the id selectSource
	 * chose.
	 */
	public boolean atRoot = true;
	/**
	 * Increased for every new request. A response is only applied while its id is the last entry
	 * of pendingRequests and equals requestCounter.
	 */
	public int requestCounter = 0;
	public final ArrayList pendingRequests = new ArrayList<>();
	/**
	 * Device whose content is browsed; null for sources that have no UPnP server.
	 */
	public String currentDeviceUdn = null;
	/**
	 * UDN of the previous level's device, saved by pushNavEntry for going back.
	 */
	public String previousDeviceUdn = null;
	public String errorMessage = null;
	/**
	 * Session credentials per SMAPI source. They are null until a login succeeds or after a
	 * session fault.
	 */
	public String musicSessionId = null;
	public String albumSessionId = null;
	public String googleAuth = null;
	public String motionId = null;
	public String addedName = null;
	public PandoraClient activeSession = null;
	public boolean pandoraLoggedIn = false;
	/**
	 * Which source the browse level belongs to: 0 local or OPML, 1, 2, 3 and 4 the SOAP sources of
	 * the MUSIC_SOURCE, ALBUM_SOURCE and ISONG_SOURCE constants, and -1 for unknown.
	 */
	public int sourceType = 0;
	/**
	 * Set when a browse request goes out; the scroll and select paths check it first.
	 */
	public boolean loading = false;    
	/**
	 * Chooses what bit 2 builds: 0 the root menu, 1 the music library.
	 */
	public byte browseStage = 0;
	public boolean avTransportReady = false;
	public boolean contentReady = false;
	public boolean loggedIn = false;
	public boolean connected = false;
	/**
	 * Holds a FavoritesUpdateID that arrived while no browse page was open, despite the name.
	 */
	public String albumArtUri = null;
	/**
	 * Holds a queue LastChange that arrived while no queue page was open.
	 */
	public String artistName = null;
	/**
	 * Holds a transport LastChange that arrived while no now-playing page was open.
	 */
	public String albumName = null;
	/**
	 * Counter advanced by 50 per getType call; see the waits computed there.
	 */
	public int idleMillis = -5000;
	/**
	 * Mirrors onConnectionChanged; while true, closeConnections keeps discovery running.
	 */
	public boolean dragging = false;
	/**
	 * Set when discovery was stopped; runCycle then posts the restart task.
	 */
	public boolean hasPendingAdd = false;
	/**
	 * Set by navigateBack for the duration of its request; the parsers read it to restore the
	 * selection.
	 */
	public boolean browseInFlight = false;
    /**
     * Constants for the sourceType values whose session credential a SOAP fault clears.
     */
    private static final int MUSIC_SOURCE = 1;
    private static final int ALBUM_SOURCE = 3;
    private static final int ISONG_SOURCE = 4;

	// Event data that arrives while no matching element is shown is kept until one is
	public ServiceEventListener favoritesListener = new ServiceEventListener()
	{
		@Override
		public final void onEvent(ContentDirectoryService service, Attributes attrs)
		{
			// The content directory's event carries FavoritesUpdateID; the other services' events
			// carry an escaped LastChange document.
			if (service == contentService)
			{
				String updateId = attrs.getValue("FavoritesUpdateID");
				Set<WidgetElement> selected = getAppletsByBit(2);

				if (selected.isEmpty())
				{
					// Without a browse page the id is stashed, and addApplet replays it when such
					// a page is added.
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
					if (getAppletsByBit(1).isEmpty())
					{
						// Without a queue page the event is stashed for addApplet layer 1.
						artistName = eventData;
						return;
					}
				}	
				else if (service == avTransportService && getAppletsByBit(0).isEmpty())
				{
					// Without a now-playing page the event is stashed for addApplet layer 0.
					albumName = eventData;
					return;
				}

				// RenderingControl events always reach the parser, as do queue and transport
				// events when their pages are open.
				loadXmlMenu(eventData);
			}		
		}
	};
	/**
	 * Lets onDeviceFound log and take the player's UDN only on the first match. wakeThread re-arms
	 * it.
	 */
	public boolean autoPlay = true;
	/**
	 * Sends the HTTP and SOAP requests; responses go to eventHandler.
	 */
	public HttpRequester browseFilter = new HttpRequester();
	public MenuListener eventHandler = new MenuListener();
	public MogClient smapiClient = new MogClient();
	
	public Sonos(AppletSocketThread thread)
	{
		super(thread);
		// Registers the applet as the thread's device.
		thread.device = this;
	}

	// Builds an instant-play DIDL-Lite item from a browse result and hands it on as a new container
	public static void addFavoriteFromResult(Sonos sonos, AXTextView view, int result, Attributes attributes)
	{
		// Only a successful BrowseMetadata result (0) is turned into an entry. Other results do
		// nothing.
		if (result == 0)
		{
			String title = (String) view.getText();
			String value = attributes.getValue("Result");
			StringBuilder builder = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"\" parentID=\"FV:2\" restricted=\"0\"><dc:title>")
					.append(title).append("</dc:title><r:type>instantPlay</r:type>");
			String xml = Escapers.unescapeXml(value);
			// The JPEG_SM art tag is preferred. 43 is its length, so the URL starts right after
			// it.
			int artIndex = xml.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");

			if (artIndex != -1)
			{
				artIndex += 43;
				String artUri = xml.substring(artIndex, xml.indexOf("</upnp:albumArtURI>", artIndex));
				builder.append("<upnp:albumArtURI>");
				builder.append(artUri);
				builder.append("</upnp:albumArtURI>");
			}
			else
			{
				// 17 is the length of upnp:albumArtURI>, so a miss gives 16 and fails the test.
				int artStart = xml.indexOf("upnp:albumArtURI>") + 17;

				if (artStart > 17)
				{
					String artUri = xml.substring(artStart, xml.indexOf("</upnp:albumArtURI>", artStart));
					builder.append("<upnp:albumArtURI>");
					builder.append(artUri);
					builder.append("</upnp:albumArtURI>");
				}
			}

			// The class decides whether the id is read from a container or an item element, and
			// how the description reads.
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

			// The first parentID in the document is taken.
			int parentStart = xml.indexOf("parentID=\"") + 10;
			String parentId = xml.substring(parentStart, xml.indexOf("\"", parentStart));
			String udn = null;
			// 74 is the length of the cdudn desc opening tag. A miss gives -1 + 74 = 73, which
			// fails the test, and udn stays null so the device's own currentDeviceUdn is used further down.
			int udnStart = xml.indexOf("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">") + 74;

			if (udnStart > 74)
				udn = xml.substring(udnStart, xml.indexOf("</desc>", udnStart));

			builder.append("<res ");
			// 19 is the length of <res protocolInfo=". When found, everything up to </res> is
			// copied after a fresh protocolInfo=".
			int protocolStart = xml.indexOf("<res protocolInfo=\"") + 19;

			if (protocolStart > 19)
			{
				String resource = xml.substring(protocolStart, xml.indexOf("</res>", protocolStart));
				builder.append("protocolInfo=\"");
				builder.append(resource);
			}
			else
			{
				// Without protocolInfo first, the attributes and body of any res are copied
				// instead.
				int resStart = xml.indexOf("<res ") + 5;

				if (resStart > 5)
				{
					int resEnd = xml.indexOf("</res>", resStart);
					StringBuilder resource = new StringBuilder(xml.substring(resStart, resEnd));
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
				// Containers always get RINCON_AssociatedZPUDN, which parseBrowseResponse maps
				// back to currentDeviceUdn when the entry is later listed.
				udn = "RINCON_AssociatedZPUDN";
				element = "container";
			}
			else
			{
				builder.append("</res><r:description>By ");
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
			// Title, class and id go into the inner document unescaped, between the &lt; and &gt;
			// entities.
			StringBuilders.appendAll(builder, "\" parentID=\"", parentId, "\" restricted=\"true\"&gt;&lt;dc:title&gt;", title);
			builder.append("&lt;/dc:title&gt;&lt;upnp:class&gt;").append(upnpClass)
					.append("&lt;/upnp:class&gt;&lt;desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"&gt;");

			// A UDN from the result wins; otherwise the device's currentDeviceUdn is used, and an empty desc
			// is written if neither is known.
			if (udn == null)
			{
				String deviceUdn = sonos.currentDeviceUdn;

				if (deviceUdn != null)
					udn = Escapers.escapeXml(deviceUdn);
				else
					udn = "";
			}

			// The finished document is XML-escaped as a whole and created in container FV:2.
			sonos.createContainer(Escapers.escapeXml(builder.append(udn).append("&lt;/desc&gt;&lt;/").append(element)
					.append("&gt;&lt;/DIDL-Lite&gt;</r:resMD></item></DIDL-Lite>").toString()));
		}
	}

	/**
	 * Only the exact schemes "http" and "https" pass. Malformed addresses return false instead of
	 * throwing.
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

		// A relative path such as /a throws in the URL constructor and therefore returns false,
		// which makes the parsers resolve it against the player.
		return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
	}

	// Key presses set request flags that are handled later; repeated presses drive long-click actions
	@Override
	public final int dispatch(int keyId, boolean repeat, boolean frameChanged, ActionButton button)
	{
		// First presses set bits for getType; held presses (repeat) run the long-press actions
		// below.
		if (!repeat) 
		{
			switch (keyId)
			{
				case 10000:
					// 0x800000 is bit 8388608, the mute toggle.
					stateFlags |= 0x800000;
					break;
				case 10001:
					// Volume steps by 2 from the last evented level: 30 sends 32, and the minus
					// key sends 28.
					browseDepth = volumeLevel + 2;
					stateFlags |= 0x1000000;
					break;
				case 10002:
					browseDepth = volumeLevel - 2;
					stateFlags |= 0x1000000;
					break;
				case 10007:
				{
					// While a browse is loading, select keys are ignored.
					if (!loading)
					{
						ItemTag tag = findSelectedTag();

						if (tag != null)
						{
							// On the root menu a select picks the source. Inside a level,
							// containers open through bit 8.
							if (atRoot)
								selectSource(tag.objectId);
							else if (tag.container)
								stateFlags |= 8;
							else
							{
								// 0x40 is bit 64, play now. SonosTask is also posted after 10 ms.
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
								selectSource(tag.objectId);
							else if (tag.container)
								stateFlags |= 8;
							else
							{
								// 0x20 is bit 32, add to the queue. SonosActionTask is also posted
								// after 10 ms.
								stateFlags |= 0x20;
								postDelayed(new SonosActionTask(this, 0), 10);
							}
						}
					}
					break;
				}
				case 10009:
					// 0x10 is bit 16, back one level; ignored at the root.
					if (!atRoot)
						stateFlags |= 0x10;
					break;
				case 10014:
					// 0x2000 is bit 8192, remove the selected queue track. 0x4000 below is bit
					// 16384, clear the queue.
					stateFlags |= 0x2000;
					break;
				case 10015:
					stateFlags |= 0x4000;
					break;
				case 10016:
					// 0x1000 is bit 4096, which starts the queue at the selected row.
					stateFlags |= 0x1000;
					break;
				case 10017:
					// 0x8000 is bit 32768, Play.
					stateFlags |= 0x8000;
					break;
				case 10018:
					// This key plays when not playing and otherwise pauses (0x10000, bit 65536).
					if (transportState != 1)
					{
						stateFlags |= 0x8000;
						break;
					}
					stateFlags |= 0x10000;
					break;
				case 10019:
					if (transportState != 1)
					{
						stateFlags |= 0x8000;
						break;
					}

					// confirmRequired is set by a held press while stopped; the release then sends
					// Stop (0x20000, bit 131072) instead of Pause.
					if (button.confirmRequired)
					{
						stateFlags |= 0x20000;
						button.confirmRequired = false;
					}
					else
						stateFlags |= 0x10000;

					// Long-click is turned off again on release, so the next hold starts over with
					// its first-repeat delay.
					button.setLongClickable(false);
					break;
				case 10020:
					stateFlags |= 0x10000;
					break;
				case 10021:
					stateFlags |= 0x20000;
					break;
				case 10022:
					// A short press is Next (0x80000, bit 524288); after a hold the release only
					// ends the drag.
					if (!button.dragging)
						stateFlags |= 0x80000;
					else
						button.dragging = false;

					button.setLongClickable(false);
					break;
				case 10023:
					// A short press is Previous (0x40000, bit 262144); after a hold the release
					// only ends the drag.
					if (!button.dragging)
						stateFlags |= 0x40000;
					else
						button.dragging = false;

					button.setLongClickable(false);
					break;
				case 10024:
					// 0x400000 toggles shuffle, 0x200000 toggles repeat, and 0x100000 toggles
					// crossfade.
					stateFlags |= 0x400000;
					break;
				case 10025:
					stateFlags |= 0x200000;
					break;
				case 10026:
					stateFlags |= 0x100000;
					break;
				case 10027:
					// Bit 2 with stage 0 returns to the root menu.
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
					if (transportState == 0)
					{
						// The first repeat only makes the button long-clickable and returns 800.
						// Later repeats set confirmRequired and post ControlUpdateTask.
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
					// The first repeat returns 300. Each later one seeks 10 s forward (0x20000000,
					// bit 536870912) and returns 400.
					if (!button.isLongClickable())
					{
						button.setLongClickable(true);
						return 300;
					}

					button.dragging = true;
					stateFlags |= 0x20000000;
					applyTitle(button);
					return 400;
				} 
				case 10023: 
				{
					// Same as the key above, but 0x10000000 is bit 268435456, 10 s back.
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
					postNow(new app.applet.DispatchRunnable(this, button, 11));
					// Held paging keys post their task on every repeat; the returned value is 120
					// when frameChanged is set and 400 otherwise.
					return frameChanged ? 120 : 400;
				case 10004:
					postNow(new DispatchRunnable(this, button, 8));
					return frameChanged ? 120 : 400;
				case 10005:
					postNow(new SwitchRunnable2(this, button, 11));
					return frameChanged ? 120 : 400;
				case 10006:
					postNow(new TaskRunnable2(this, button, 9));
					return frameChanged ? 120 : 400;
				case 10010:
					postNow(new DispatchRunnable2(this, button, 9));
					return frameChanged ? 120 : 400;
				case 10011:
					postNow(new MultiStepTask(this, button, 12));
					return frameChanged ? 120 : 400;
				case 10012:
					postNow(new app.fragment.DispatchRunnable(this, button, 12));
					return frameChanged ? 120 : 400;
				case 10013:
					postNow(new UiActionRunnable(this, button, 10));
					return frameChanged ? 120 : 400;
				default:
					break;
			}
		}
		
		// Keys without a long-press action return 0.
		return 0;
	}

	public final void seekTo(int seconds) 
	{
		if (avTransportService != null)
		{
			// Minutes wrap at 60 and no hour is written, so 125 seconds gives 0:02:05.
			NameValuePair args[] = new NameValuePair[] {
					new NameValuePair("InstanceID", "0"), new NameValuePair("Unit", "REL_TIME"),
					new NameValuePair("Target", String.format("0:%02d:%02d", (seconds / 60) % 60, seconds % 60))
			};

			try
			{
				// No callback is given and a failure is ignored.
				avTransportService.invokeAction("Seek", args, null, null, null);
			} 
			catch (Exception exception) 
			{
			}
		}
	}


   /**
    * Executes one pending command bit for getType. Returning false keeps the bit for a later cycle
    * (no device yet, no browse page, queue busy). Returning true clears it, even when the needed
    * service is missing and nothing was sent.
    */
   public final boolean dispatchCommand(int command) {
      switch (command) {
         case 1:
            if (this.device == null) {
               return false;
            }

            // Bit 1 is raised by startApplet, runCycle and addApplet. It only posts SonosTask2
            // once a device exists.
            thread.postToHandler(new SonosTask2(this, 1));
            break;
         case 2: // Open the root menu or the music library
            // browseStage picks the level: 0 rebuilds the root source menu, 1 browses the music
            // library container A: on the player's own content directory.
            if (this.browseStage == 0) {
               if (this.getAppletsByBit(2).isEmpty()) {
                  return false;
               }

               // Resets the browse state to the root: sourceType 0, atRoot, and the _axroot_
               // sentinel as both the shown and the fetched id, which BrowseCallback and
               // navigateBack test for.
               this.itemCount = 0;
               this.focusedIndex = 0;
               this.sourceType = 0;
               this.atRoot = true;
               this.rootTitle = thread.context.getString(R.string.music);
               this.rootContainerId = "_axroot_";
               this.currentObjectId = "_axroot_";
               synchronized (this.pendingRequests) {
                  // The new id makes any response still in flight stale.
                  this.pendingRequests.add(++this.requestCounter);
               }

               boolean pendingOut = this.browseInFlight;
               // The back stack is emptied at the root.
               this.navDepth = 0;
               this.postNow(new RefreshTask(this, pendingOut, 1));
            } else if (this.browseStage == 1) {
               if (this.getAppletsByBit(2).isEmpty()) {
                  return false;
               }

               this.itemCount = 0;
               this.focusedIndex = 0;
               this.sourceType = 0;
               this.atRoot = false;
               this.rootTitle = thread.context.getString(R.string.music_library);
               // _axmusiclibrary_ is a sentinel for navigateBack, which turns it back into bit 2
               // with stage 1. The real browse below asks for A:.
               this.currentObjectId = "_axmusiclibrary_";
               if (this.contentService != null) {
                  // The id is taken before the lock and added inside it. SonosBrowseParser gets it
                  // to test for staleness.
                  int rid = ++this.requestCounter;
                  synchronized (this.pendingRequests) {
                     this.pendingRequests.add(rid);
                  }

                  this.loading = true;
                  boolean pendingIn = this.browseInFlight;
                  this.browseInFlight = false;
                  this.postNow(new SonosTitleRefresh(this, pendingIn));
                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("ObjectID", "A:"),
                     new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                     new NameValuePair("Filter", "*"),
                     new NameValuePair("StartingIndex", "0"),
                     new NameValuePair("RequestedCount", "500"),
                     new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")
                  };

                  try {
                     // Integer 0 and TRUE are the same markers BrowseCallback uses; here
                     // SonosBrowseParser receives the result.
                     this.contentService.invokeAction("Browse", args, Integer.valueOf(0), Boolean.TRUE, new SonosBrowseParser(this, pendingIn, rid));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
               }
            }
            break;
         case 4:
            // The queue is browsed only when the queue service exists, the player is connected and
            // no recursive enqueue (browsing) is running. Otherwise false keeps bit 4 pending.
            if (this.queueService != null && this.connected && !this.browsing) {
               NameValuePair[] browseArgs = new NameValuePair[]{
                  new NameValuePair("QueueID", "0"),
                  new NameValuePair("StartingIndex", "0"),
                  new NameValuePair("RequestedCount", "500")
               };

               try {
                  // Flag 10 makes BrowseCallback parse the result as the queue list; FALSE means
                  // no back-stack push.
                  this.queueService.invokeAction("Browse", browseArgs, Integer.valueOf(10), Boolean.FALSE, new BrowseCallback());
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
               break;
            }
            return false;
         case 8:
            if (this.device == null) {
               return false;
            }

            // A select while loading is consumed and dropped.
            if (!this.loading) {
               this.onItemSelected();
            }
            break;
         case 16:
            if (this.device == null) {
               return false;
            }

            // At the root there is nothing to go back to, so returning true discards bit 16.
            if (this.atRoot) {
               return true;
            }

            this.navigateBack();
            break;
         case 32:
         case 64:
         case 512: {
            if (this.device == null) {
               return false;
            }

            // Bits 32 (queue), 64 (play now) and 512 act on the selected browse row. 64 calls
            // playUri; 32 and 512 call enqueueUri with asPlayNow set only for 512; setTransportUri
            // uses the next URI only for 512.
            AXTextView view = this.findSelectedItemView();
            if (view == null) {
               break;
            }

            ItemTag tag = (ItemTag) view.getTag();
            if (this.avTransportService != null) {
               // A row that is not on the player's own server is handled here. A known client
               // server is asked directly; otherwise the source type builds the URI.
               if (!this.device.udn.equals(this.currentDeviceUdn)) {
                  ContentDirectoryService matchedClient = null;
                  if (this.clients != null) {
                     synchronized (this.clients) {
                        Iterator clientIterator = this.clients.iterator();

                        while (clientIterator.hasNext()) {
                           ContentDirectoryService client = (ContentDirectoryService) clientIterator.next();
                           if (client.device.udn.equals(this.currentDeviceUdn)) {
                              matchedClient = client;
                              break;
                           }
                        }
                     }
                  }

                  if (matchedClient != null) {
                     // A container without its own res is expanded by dispatchToActiveService,
                     // which browses its children and enqueues them in batches through
                     // parseBrowseResult.
                     if (tag.container && tag.resourceUri == null) {
                        this.dispatchToActiveService(tag.objectId);
                        break;
                     }

                     NameValuePair[] args = new NameValuePair[]{
                        new NameValuePair("ObjectID", tag.objectId),
                        new NameValuePair("BrowseFlag", "BrowseMetadata"),
                        new NameValuePair("Filter", "*"),
                        new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "")
                     };

                     try {
                        // SonosResultHandler receives the item's full metadata together with the
                        // command and the tag.
                        matchedClient.invokeAction("Browse", args, null, null, new SonosResultHandler(this, command, tag));
                     } catch (Exception ignored) {
                        // A failed action is not reported
                     }
                     break;
                  }

                  switch (this.sourceType) {
                     case 0:
                        // Source 0 sends the row's own URI and metadata as the transport URI, or
                        // as the next URI for 512.
                        this.setTransportUri(tag.resourceUri, tag.description, command == 512, new DispatchTask4(this, command, 1));
                        break;
                     case 1:
                        if (tag.objectId != null) {
                           String uri;
                           String itemId;
                           // Non-track objects become an x-rincon-cpcontainer URI with colons
                           // escaped, so id a:b gives x-rincon-cpcontainer:0004006ca%3ab. Tracks
                           // get the other URI form and a prefixed item id.
                           if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              uri = "x-rincon-cpcontainer:0004006c" + tag.objectId.replace(":", "%3a");
                              itemId = tag.objectId;
                           } else {
                              uri = "x-sonos-spotify:00030020" + tag.objectId.replace(":", "%3a");
                              itemId = "00030020" + tag.objectId;
                           }

                           if (command == 64) {
                              this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, itemId, tag.upnpClass, "SA_RINCON3079_" + this.errorMessage));
                              break;
                           }

                           // itemCount2, the queue's row count at this moment, is handed to the
                           // follow-up task.
                           int page = this.itemCount2;
                           this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, itemId, tag.upnpClass, "SA_RINCON3079_" + this.errorMessage),
                                 command == 512, new SonosQueueTask(this, command, page));
                        }
                        break;
                     case 2:
                        // Source 2 builds broadcast metadata from the row text and sets it as the
                        // transport URI.
                        this.setTransportUri(tag.resourceUri, this.buildBroadcastMetadata((String) view.getText()), command == 512,
                              new TargetTask(this, command, 1));
                        break;
                     case 3: {
                        String objectId = tag.objectId;
                        if (objectId != null) {
                           String uri;
                           boolean enqueue;
                           // Source 3 queues tracks and containers. Broadcasts replace the
                           // transport URI, always as the current URI since setNextUri is false.
                           if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              uri = "x-sonos-http:" + objectId + ".mp3?sid=15&flags=32";
                              enqueue = true;
                           } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                              uri = "x-sonosapi-radio:" + objectId + "?sid=15&flags=104";
                              enqueue = false;
                           } else {
                              uri = "x-rincon-cpcontainer:" + objectId;
                              enqueue = true;
                           }

                           if (enqueue) {
                              if (command == 64) {
                                 this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId));
                                 break;
                              }

                              int page = this.itemCount2;
                              this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId),
                                    command == 512, new SonosQueueTask2(this, command, page));
                              break;
                           }

                           this.setTransportUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId),
                                 false, new DeviceTask(this, command, 2));
                        }
                        break;
                     }
                     case 4: {
                        String objectId = tag.objectId;
                        if (objectId != null) {
                           String uri;
                           boolean enqueue;
                           // Source 4 follows the same three-way split as source 3 with its own
                           // URI schemes and desc text.
                           if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                              uri = "x-sonos-http:" + objectId + ".mp3?sid=151&flags=32";
                              enqueue = true;
                           } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                              uri = "x-sonosprog-http:" + objectId + "?sid=151&flags=32";
                              enqueue = false;
                           } else {
                              uri = "x-rincon-cpcontainer:" + objectId;
                              enqueue = true;
                           }

                           if (enqueue) {
                              if (command == 64) {
                                 this.playUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                                 break;
                              }

                              int page = this.itemCount2;
                              this.enqueueUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_" + this.accountId),
                                    command == 512, new SonosQueueTask3(this, command, page));
                              break;
                           }

                           this.setTransportUri(uri, MogClient.buildDidlLite(this.smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"),
                                 false, new ViewUpdateRunnable2(this, command, 0));
                        }
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               }

               // On the player's own server, broadcasts are set as the transport URI; 64 plays at
               // once; other commands enqueue with QueueRetryTask.
               if (tag.broadcast) {
                  this.setTransportUri(tag.resourceUri, tag.description, command == 512, new DeviceTask(this, command, 2));
                  break;
               }

               if (command == 64) {
                  this.playUri(tag.resourceUri, tag.description);
                  break;
               }

               int page = this.itemCount2;
               this.enqueueUri(tag.resourceUri, tag.description, command == 512, new QueueRetryTask(this, command, page));
            }
            break;
         }
         case 128:
            if (this.device == null) {
               return false;
            }

            // Bit 128 replaces the queue with the selected row through playSelected.
            this.playSelected();
            break;
         case 256:
         case 4096:
            if (this.avTransportService != null) {
               // The queue URI is built from the UDN without uuid:, so uuid:R1 gives
               // x-rincon-queue:R1#0. The transport is pointed at it only if it is not already
               // there.
               String queueUri = "x-rincon-queue:" + this.device.udn.substring(5) + "#0";
               if (!this.avTransportUri.equals(queueUri)) {
                  this.setCurrentOrNextUri(command, queueUri);
               }

               if (command == 4096) {
                  // TRACK_NR counts from 1 while page1Index counts from 0, so queue row 0 seeks to
                  // track 1.
                  this.seekToTrack(this.page1Index + 1);
               }
            }
            break;
         case 1024:
            // Bit 1024 creates an FV:2 entry for the selected row through createContainer.
            if (this.contentService != null && !this.loading) {
               AXTextView view = this.findSelectedItemView();
               if (view == null) {
                  break;
               }

               ItemTag tag = (ItemTag) view.getTag();
               ContentDirectoryService serviceTablet = null;
               if (this.device.udn.equals(this.currentDeviceUdn)) {
                  serviceTablet = this.contentService;
               } else if (this.clients != null) {
                  synchronized (this.clients) {
                     Iterator clientIterator = this.clients.iterator();

                     while (clientIterator.hasNext()) {
                        ContentDirectoryService client = (ContentDirectoryService) clientIterator.next();
                        if (client.device.udn.equals(this.currentDeviceUdn)) {
                           serviceTablet = client;
                           break;
                        }
                     }
                  }
               }

               // Rows of a known server are fetched with BrowseMetadata, and SonosResultForwarder
               // receives the result with the row view.
               if (serviceTablet != null) {
                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("ObjectID", tag.objectId),
                     new NameValuePair("BrowseFlag", "BrowseMetadata"),
                     new NameValuePair("Filter", "*"),
                     new NameValuePair("StartingIndex", "0"),
                     new NameValuePair("RequestedCount", "500"),
                     new NameValuePair("SortCriteria", "")
                  };

                  try {
                     serviceTablet.invokeAction("Browse", args, null, null, new SonosResultForwarder(this, view));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
                  break;
               }

               switch (this.sourceType) {
                  case 0:
                     // Source 0 rows (OPML stations) get a stream protocolInfo and their own
                     // resourceUri.
                     this.createContainer(this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonosapi-stream:*:*:*\">", tag.resourceUri,
                           "TuneIn Station", "0", "object.item.audioItem.audioBroadcast", "SA_RINCON65031_"));
                     break;
                  case 1: {
                     String uri;
                     String itemId;
                     if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        uri = "x-rincon-cpcontainer:0004006c" + tag.objectId.replace(":", "%3a");
                        itemId = tag.objectId;
                     } else {
                        uri = "x-sonos-spotify:" + tag.objectId.replace(":", "%3a");
                        itemId = "00030020" + tag.objectId;
                     }

                     // Arguments by position: row text, art URI, protocolInfo prefix ending in ">,
                     // resource URI, description, item id, class, and desc text.
                     String didl = this.buildDidlMetadata(
                        (String) view.getText(),
                        tag.albumArt,
                        "sonos.com-spotify:*:audio/x-spotify:*\">",
                        uri,
                        "By " + tag.artist,
                        itemId,
                        tag.upnpClass,
                        "SA_RINCON3079_" + this.errorMessage
                     );
                     this.createContainer(didl);
                     break;
                  }
                  case 2:
                     this.createContainer(this.buildDidlMetadata((String) view.getText(), null, "pandora.com-pndrradio:*:audio/x-pandora-radio:*\">",
                           tag.resourceUri, "Pandora Radio Station", tag.objectId, "object.item.audioItem.audioBroadcast", "SA_RINCON3_" + this.accountName));
                     break;
                  case 3:
                     if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        // Sources 3 and 4 write the built URI back into tag.resourceUri before the
                        // metadata is built, so the row keeps it afterwards.
                        tag.resourceUri = "x-sonos-http:" + tag.objectId + ".mp3?sid=15&flags=32";
                     } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonosapi-radio:" + tag.objectId + "?sid=15&flags=104";
                     } else {
                        tag.resourceUri = "x-rincon-cpcontainer:" + tag.objectId;
                     }

                     this.createContainer("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)
                           ? this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonosapi-radio:*:*:*\">", tag.resourceUri,
                                 "MOG Radio Station", tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId)
                           : this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonos-http:*:*:*\">", tag.resourceUri,
                                 "By " + tag.artist, tag.objectId, tag.upnpClass, "SA_RINCON3847_" + this.accountId));
                     break;
                  case 4:
                     if ("object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonos-http:" + tag.objectId + ".mp3?sid=151&flags=32";
                     } else if ("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)) {
                        tag.resourceUri = "x-sonosprog-http:" + tag.objectId + "?sid=151&flags=32";
                     } else {
                        tag.resourceUri = "x-rincon-cpcontainer:" + tag.objectId;
                     }

                     this.createContainer("object.item.audioItem.audioBroadcast".equals(tag.upnpClass)
                           ? this.buildDidlMetadata((String) view.getText(), tag.albumArt, "sonos.com-http:*:*:*\">", tag.resourceUri,
                                 "Google Play Radio Station", tag.objectId, tag.upnpClass, "SA_RINCON151_")
                           : this.buildDidlMetadata((String) view.getText(), tag.albumArt, "x-sonos-http:*:*:*\">", tag.resourceUri,
                                 "By " + tag.artist, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                     break;
                  default:
                     break;
               }
            }
            break;
         case 2048: // Delete the selected object
            if (this.contentService != null && !this.loading) {
               ItemTag selected = this.findSelectedTag();
               // Only rows read with resMD can be deleted; description3 holds their own id.
               if (selected != null && selected.browsable) {
                  String objectId = selected.description3;
                  if (objectId != null) {
                     NameValuePair[] args = new NameValuePair[]{new NameValuePair("ObjectID", objectId)};

                     try {
                        this.contentService.invokeAction("DestroyObject", args, null, null, null);
                     } catch (Exception ignored) {
                        // A failed action is not reported
                     }
                  }
               }
            }
            break;
         case 8192: // Remove the current track / clear the queue
         case 16384:
            if (command == 8192) {
               if (this.avTransportService != null) {
                  ItemTag selected = null;
                  // Every queue page is scanned; the last one with a row at page1Index supplies
                  // the tag.
                  for (WidgetElement element : this.getAppletsByBit(1)) {
                     View child = (AXTextView) ((PageHostView.SlidingPageView) element.view).trackContainer.getChildAt(this.page1Index);
                     if (child != null) {
                        selected = (ItemTag) child.getTag();
                     }
                  }

                  if (selected == null) {
                     break;
                  }

                  NameValuePair[] args = new NameValuePair[]{
                     new NameValuePair("InstanceID", "0"),
                     new NameValuePair("ObjectID", selected.objectId),
                     new NameValuePair("UpdateID", "0")
                  };

                  try {
                     // pendingVersion is set one ahead. When the queue event then carries UpdateID
                     // queueVersion+1, parseItems leaves bit 4 clear and the queue is not browsed
                     // again.
                     this.pendingVersion = this.queueVersion + 1;
                     this.avTransportService.invokeAction("RemoveTrackFromQueue", args, null, null, new CallbackAdapter(this));
                  } catch (Exception ignored) {
                     // A failed action is not reported
                  }
               }
               break;
            }

            if (this.queueService != null) {
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("QueueID", "0"), new NameValuePair("UpdateID", "0")
               };

               try {
                  // page1Index is reset before the call so the selection points at row 0 of the
                  // emptied queue.
                  this.page1Index = 0;
                  this.queueService.invokeAction("RemoveAllTracks", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 32768: // Playback commands
         case 65536:
         case 131072:
            if (this.avTransportService != null) {
               NameValuePair[] args = null;
               String action = null;
               // 32768 is Play at speed 1, 65536 Pause and 131072 Stop, all on instance 0.
               switch (command) {
                  case 32768:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0"), new NameValuePair("Speed", "1")
                     };
                     action = "Play";
                     break;
                  case 65536:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0")
                     };
                     action = "Pause";
                     break;
                  case 131072:
                     args = new NameValuePair[]{
                        new NameValuePair("InstanceID", "0")
                     };
                     action = "Stop";
               }

               try {
                  this.avTransportService.invokeAction(action, args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 262144: // Next / Previous
         case 524288:
            if (this.avTransportService != null) {
               NameValuePair[] args = new NameValuePair[]{new NameValuePair("InstanceID", "0")};

               try {
                  // 524288 maps to Next and 262144 to Previous.
                  this.avTransportService.invokeAction(command == 524288 ? "Next" : "Previous", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 1048576: // Crossfade / play mode
         case 2097152:
         case 4194304:
            if (this.avTransportService != null) {
               NameValuePair[] args = new NameValuePair[2];
               args[0] = new NameValuePair("InstanceID", "0");
               String action = null;
               String mode = "SHUFFLE_NOREPEAT";
               switch (command) {
                  case 1048576:
                     // Sends the opposite of the last evented crossfade state.
                     args[1] = new NameValuePair("CrossfadeMode", this.crossfade ? "False" : "True");
                     action = "SetCrossfadeMode";
                     break;
                  case 2097152:
                     // Toggles repeat and keeps shuffle: NORMAL gives REPEAT_ALL, REPEAT_ALL gives
                     // NORMAL, SHUFFLE_NOREPEAT gives SHUFFLE, and SHUFFLE gives SHUFFLE_NOREPEAT
                     // (mode's initial value). An unknown playMode (-1) sends null.
                     switch (this.playMode) {
                        case 0:
                           mode = "REPEAT_ALL";
                           break;
                        case 1:
                           mode = "NORMAL";
                           break;
                        case 2:
                           mode = "SHUFFLE";
                           break;
                        case 3:
                           break;
                        default:
                           mode = null;
                     }

                     args[1] = new NameValuePair("NewPlayMode", mode);
                     action = "SetPlayMode";
                     break;
                  case 4194304:
                     // Toggles shuffle and keeps repeat: NORMAL gives SHUFFLE_NOREPEAT, REPEAT_ALL
                     // gives SHUFFLE, SHUFFLE_NOREPEAT gives NORMAL, and SHUFFLE gives REPEAT_ALL.
                     switch (this.playMode) {
                        case 0:
                           break;
                        case 1:
                           mode = "SHUFFLE";
                           break;
                        case 2:
                           mode = "NORMAL";
                           break;
                        case 3:
                           mode = "REPEAT_ALL";
                           break;
                        default:
                           mode = null;
                     }

                     args[1] = new NameValuePair("NewPlayMode", mode);
                     action = "SetPlayMode";
               }

               try {
                  this.avTransportService.invokeAction(action, args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 8388608: // Mute toggle
            if (this.deviceProperties != null) {
               // Sends the opposite of the last evented mute state.
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("InstanceID", "0"),
                  new NameValuePair("Channel", "Master"),
                  new NameValuePair("DesiredMute", this.muted ? "False" : "True")
               };

               try {
                  this.deviceProperties.invokeAction("SetMute", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 16777216: // Volume set
            if (this.deviceProperties != null) {
               // DesiredVolume is the target in browseDepth, set by the ±2 keys or the slider.
               NameValuePair[] args = new NameValuePair[]{
                  new NameValuePair("InstanceID", "0"),
                  new NameValuePair("Channel", "Master"),
                  new NameValuePair("DesiredVolume", Integer.toString(this.browseDepth))
               };

               try {
                  this.deviceProperties.invokeAction("SetVolume", args, null, null, null);
               } catch (Exception ignored) {
                  // A failed action is not reported
               }
            }
            break;
         case 268435456:
         case 536870912:
            if (command == 268435456) {
               // stateVersion is the last polled position, moved locally as well, so two quick
               // presses from 125 give 115 and then 105 (0:01:45).
               this.stateVersion -= 10;
               this.seekTo(this.stateVersion);
            } else {
               this.stateVersion += 10;
               this.seekTo(this.stateVersion);
            }
            break;
         case 1073741824:
            // Seeks to the seek bar of the first now-playing page, and only when allowSearch is
            // set.
            Iterator appletIterator = this.getAppletsByBit(0).iterator();

            while (appletIterator.hasNext()) {
               PageHostView.StackedPageView currentPage = (PageHostView.StackedPageView) ((WidgetElement) appletIterator.next()).view;
               if (this.allowSearch) {
                  this.seekTo(currentPage.trackLayout.seekBar.getProgress());
                  break;
               }
            }
            break;
         default:
            break;
      }

      return true;
   }


    /**
     * Sends SetAVTransportURI, or SetNextAVTransportURI when setNextUri is set, to the AVTransport service.
     * @return false if the action could not be sent
     */
    public final boolean setTransportUri(String track, String metadata, boolean setNextUri, Runnable postCallbackTask) {
        String method;
        NameValuePair[] actionArgs;
        // The current form replaces what plays; the next form sets the following URI.
        if (!setNextUri) {
            actionArgs = new NameValuePair[] {
                    new NameValuePair("InstanceID", "0"),
                    new NameValuePair("CurrentURI", track),
                    new NameValuePair("CurrentURIMetaData", metadata)
            };
            method = "SetAVTransportURI";
        } else {
            actionArgs = new NameValuePair[] {
                    new NameValuePair("InstanceID", "0"),
                    new NameValuePair("NextURI", track),
                    new NameValuePair("NextURIMetaData", metadata)
            };
            method = "SetNextAVTransportURI";
        }
        try {
            // CallbackDispatcher runs postCallbackTask from the action's result.
            avTransportService.invokeAction(method, actionArgs, null, null,
                    new CallbackDispatcher(postCallbackTask, 2));
            return true;
        } catch (Exception e) {
            // Any exception, including one caused by a null avTransportService, returns false; the
            // task then never runs.
            return false;
        }
    }

    // 4096 selects the current URI, any other value the next one
    public final void setCurrentOrNextUri(int focusUri, String resourceUri) {
        // 256 sets the next URI and 4096 the current one. Both send empty metadata.
        final NameValuePair[] args = new NameValuePair[] {
                new NameValuePair("InstanceID", "0"),
                new NameValuePair(focusUri == 4096 ? "CurrentURI" : "NextURI", resourceUri),
                new NameValuePair(focusUri == 4096 ? "CurrentURIMetaData" : "NextURIMetaData", "")
        };
        try {
            avTransportService.invokeAction(focusUri == 4096 ? "SetAVTransportURI" : "SetNextAVTransportURI",
                    args, null, null, null);
        } catch (Exception e) { }
    }

    @Override
    public final boolean runCycle() {
        // Only a successful base cycle marks the thread connected and queues bit 1.
        if (super.runCycle()) {
            synchronized (this) {
                AppletSocketThread appletThread = thread;
                appletThread.connected = true;
                stateFlags |= 1;
                // hasPendingAdd is set when discovery was stopped; SonosActionRunnable with mode 0
                // is posted here in that case.
                if (hasPendingAdd) {
                    appletThread.postToHandler(new SonosActionRunnable(this, 0));
                }
                WifiWakeLock monitor = com.jalraren.mobile.JalrarenHelper.wifiAndPower;
                if (monitor != null) {
                    // The wake lock is released once the cycle succeeds.
                    monitor.release(this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds an escaped DIDL-Lite item so that it only holds the id, parent id, resource,
     * album art, title, class, creator and album.
     */
    public final String rebuildDidlItem(String response) {
        // The input arrives XML-escaped and is unescaped before the searches below.
        response = Escapers.unescapeXml(response);
        StringBuilder didl = new StringBuilder(800).append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
        // The class decides whether the id comes from a container or an item element.
        int classStart = response.indexOf("<upnp:class>") + "<upnp:class>".length();
        String itemClass = response.substring(classStart, response.indexOf("</upnp:class>", classStart));
        int i;
        String elementId;
        if ("object.container".equals(itemClass)) {
            i = response.indexOf("<container id=\"") + "<container id=\"".length();
            elementId = response.substring(i, response.indexOf("\"", i));
        } else {
            i = response.indexOf("<item id=\"") + "<item id=\"".length();
            elementId = response.substring(i, response.indexOf("\"", i));
        }
        didl.append(elementId);
        didl.append("\" parentID=\"");
        // parentID is searched from the id's position, so it belongs to the same element.
        i = response.indexOf("parentID=\"", i) + "parentID=\"".length();
        didl.append(response.substring(i, response.indexOf("\"", i))).append("\" restricted=\"true\">");
        didl.append("<res ");

        i = response.indexOf("<res protocolInfo=\"") + "<res protocolInfo=\"".length();
        // A match gives more than 19; a miss gives 18 and falls back to copying any res.
        if (i > "<res protocolInfo=\"".length()) {
            String part = response.substring(i, response.indexOf("</res>", i));
            didl.append("protocolInfo=\"").append(part);
        } else {
            i = response.indexOf("<res ") + "<res ".length();

            if (i > "<res ".length()) {
                int end = response.indexOf("</res>", i);
                StringBuilder part = new StringBuilder(response.substring(i, end));

                // drop the codec attribute
                int codecStart = part.indexOf(" microsoft:codec=\"");
                if (codecStart != -1) {
                    // Deletes from the attribute's leading space through its closing quote, so
                    // nothing of the attribute remains.
                    part.delete(codecStart, part.indexOf("\"", codecStart + " microsoft:codec=\"".length()) + 1);
                }
                didl.append(part);
            }
        }
        didl.append("</res>");

        // The JPEG_SM art is preferred over a plain albumArtURI.
        i = response.indexOf("<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">");
        if (i != -1) {
            i = i + "<upnp:albumArtURI dlna:profileID=\"JPEG_SM\">".length();
            String part = response.substring(i, response.indexOf("</upnp:albumArtURI>", i));
            didl.append("<upnp:albumArtURI>").append(part).append("</upnp:albumArtURI>");
        } else {
            i = response.indexOf("<upnp:albumArtURI>") + "<upnp:albumArtURI>".length();
            if (i > "<upnp:albumArtURI>".length()) {
                String part = response.substring(i, response.indexOf("</upnp:albumArtURI>", i));
                didl.append("<upnp:albumArtURI>").append(part).append("</upnp:albumArtURI>");
            }
        }
        i = response.indexOf("<dc:title>") + "<dc:title>".length();
        if (i > "<dc:title>".length()) {
            String part = response.substring(i, response.indexOf("</dc:title>", i));
            didl.append("<dc:title>").append(part).append("</dc:title>");
        }
        didl.append("<upnp:class>").append(itemClass).append("</upnp:class>");
        i = response.indexOf("<dc:creator>") + "<dc:creator>".length();
        // 12 is the length of <dc:creator>, so a miss gives 11 and the creator is left out.
        if (i > 11) {
            String part = response.substring(i, response.indexOf("</dc:creator>", i));
            didl.append("<dc:creator>").append(part).append("</dc:creator>");
        }

        // <upnp:album> ends with >, so it never matches the albumArtURI tag.
        i = response.indexOf("<upnp:album>") + "<upnp:album>".length();
        if (i > 11) {
            String part = response.substring(i, response.indexOf("</upnp:album>", i));
            didl.append("<upnp:album>").append(part).append("</upnp:album>");
        }
        // The rebuilt document is escaped again for use as a SOAP argument.
        return Escapers.escapeXml(didl.append("</item></DIDL-Lite>").toString());
    }

    @Override
    public final void pause() {
        // getType sees paused once, returns 500, and clears it.
        paused = true;
        thread.connected = false;
    }

    @Override
    public final boolean addApplet(WidgetElement applet) {
        // A layer of -1 is taken from the applet's name, so name 2 makes a browse page.
        if (applet.layer == -1) {
            String name = applet.name;
            if (name != null) {
                applet.layer = Integer.parseInt(name);
            }
        }
        switch (applet.layer) {
            case 0:
                // A transport service whose subscription ended clears avTransportReady.
                if ((this.avTransportService != null) && (this.avTransportService.isSubscribed() == false)) {
                    this.avTransportReady = false;
                }
                this.stateFlags |= 1;
                // Event data stashed by favoritesListener while no page of this kind was open is
                // replayed now.
                if (this.albumName != null) {
                    this.thread.postToHandler(new SonosUpdateRunnable(this, 1));
                }
                break;
            case 1:
                // A queue service whose subscription ended clears connected, which makes case 4
                // keep bit 4 pending.
                if ((this.queueService != null) && (this.queueService.isSubscribed() == false)) {
                    this.connected = false;
                }
                this.stateFlags |= 1;
                if (this.artistName != null) {
                    this.thread.postToHandler(new SonosTask(this, 1));
                }
                break;
            case 2:
                if ((this.contentService != null) && (this.contentService.isSubscribed() == false)) {
                    this.contentReady = false;
                }
                this.stateFlags |= 1;
                // A browse page without a view gets bits 1 and 2 with stage 0, so the root menu is
                // built for it.
                if (applet.view == null) {
                    this.stateFlags |= 3;
                    this.browseStage = 0;
                }
                if (this.albumArtUri != null) {
                    this.thread.postToHandler(new SonosTask2(this, 2));
                }
                break;
        }
        return super.addApplet(applet);
    }

    @Override
    public final boolean handleEvent(int keyCode, ActionButton button) {
        // Reports on/off state for the stateful keys: mute, playing, paused, stopped, shuffle
        // (modes 2 and 3), repeat (modes 1 and 3) and crossfade.
        switch (keyCode) {
            case 10000:
                return this.muted;
            case 10017:
            case 10018:
            case 10019:
                return this.transportState == 1;
            case 10020:
                return this.transportState == 2;
            case 10021:
                return this.transportState == 0;
            case 10024:
                return this.playMode == 2 || this.playMode == 3;
            case 10025:
                return this.playMode == 1 || this.playMode == 3;
            case 10026:
                return this.crossfade;
            default:
                return false;
        }
    }

    // browses the media server whose device is the current one
    public final void dispatchToActiveService(String objectId) {
        ContentDirectoryService contentDirectoryService = null;
        if (clients != null) {
            synchronized (clients) {
                for (ContentDirectoryService service : ((HashSet<ContentDirectoryService>) clients)) {
                    // Only a client server whose UDN equals currentDeviceUdn is browsed; without
                    // one, nothing happens.
                    if (service.device.udn.equals(currentDeviceUdn)) {
                        contentDirectoryService = service;
                        break;
                    }
                }
            }
        }
        if (contentDirectoryService != null) {
            // A null list starts a fresh walk for parseBrowseResult.
            browseChildren(contentDirectoryService, objectId, null);
        }
    }

    public final void addUrisToQueue(ContentDirectoryService service, XmlPullParser parser, InputStream stream, List entries,
            List queuedEntries, String objectId, String uris, String urisMetadata, int uriCount) {
        // The batch from parseBrowseResult is enqueued as the next items. NumberOfURIs gives the
        // count, uris are space-separated and the metadata is escaped once here.
        NameValuePair[] args = {
                new NameValuePair("InstanceID", "0"),
                new NameValuePair("UpdateID", "0"),
                new NameValuePair("NumberOfURIs", Integer.toString(uriCount)),
                new NameValuePair("EnqueuedURIs", uris),
                new NameValuePair("EnqueuedURIsMetaData", Escapers.escapeXml(urisMetadata)),
                new NameValuePair("ContainerURI", ""),
                new NameValuePair("ContainerMetaData", ""),
                new NameValuePair("DesiredFirstTrackNumberEnqueued", "0"),
                new NameValuePair("EnqueueAsNext", "True")
        };
        try {
            avTransportService.invokeAction("AddMultipleURIsToQueue", args, null, null,
                    new QueueAddCallback(this, parser, stream, service, entries, queuedEntries, objectId));
        } catch (Exception e) {
            // When sending fails, the stream is closed and the walk ends.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    // picks the browse source from a prefix such as "fav:", "mus:", "local:", "rad:" or "upnp:<udn>"
    public final void selectSource(String source) {
        // Each prefix sets the device and object to fetch, then raises bit 8 (or bit 2 for the
        // library) so onItemSelected browses it. FV: is the player's favourites container.
        if (source.equals("fav:")) {
            CachedResponse current = device;
            if (current != null) {
                previousDeviceUdn = currentDeviceUdn = current.udn;
                currentObjectId = "FV:";
                stateFlags |= 8;
            }
        } else if (source.equals("mus:")) {
            CachedResponse current = device;
            if (current != null) {
                previousDeviceUdn = currentDeviceUdn = current.udn;
                stateFlags |= 2;
                browseStage = 1;
            }
        } else if (source.equals("local:")) {
            // local: browses object 0 of the Registry's own server.
            previousDeviceUdn = currentDeviceUdn = Registry.instance.device.udn;
            currentObjectId = "0";
            stateFlags |= 8;
        } else if (source.equals("rad:")) {
            if (device != null && device.udn != null) {
                // rad: clears the device so onItemSelected finds no server and, with sourceType 0,
                // fetches the http directory URL as OPML.
                currentDeviceUdn = null;
                previousDeviceUdn = null;
                currentObjectId = new StringBuilder("http://legato.radiotime.com/Browse.ashx?partnerId=Sonos&serial=")
                        .append(device.udn.substring(5)).toString();
                stateFlags |= 8;
            }
        } else {
            if (source.startsWith("upnp:")) {
                // upnp: is followed by a server UDN. Only a server present in clients is selected,
                // and the method returns whether it was found or not.
                String udn = source.substring(5);
                synchronized (clients) {
                    for (ContentDirectoryService service : (HashSet<ContentDirectoryService>) clients) {
                        if (!service.device.udn.equals(udn)) {
                            continue;
                        }
                        currentDeviceUdn = udn;
                        previousDeviceUdn = udn;
                        currentObjectId = "0";
                        stateFlags |= 8;
                        break;
                    }
                    return;
                }
            }
            // The SOAP sources post their own runnables on the handler thread; only when a player
            // exists.
            if (source.startsWith("spotify:") && device != null) {
                thread.postToHandler(new SwitchRunnable2(this, source, 12));
            } else if (source.equals("pandora:") && device != null) {
                thread.postToHandler(new TaskRunnable2(this, source, 10));
            } else if (source.startsWith("mog:") && device != null) {
                thread.postToHandler(new DispatchRunnable2(this, source, 10));
            } else if (source.startsWith("play:") && device != null) {
                thread.postToHandler(new MultiStepTask(this, source, 13));
            }
        }
    }

    @Override
    public final void close2() {
        // The device and each service are dropped together with their ready flags.
        this.device = null;
        if (queueService != null) {
            queueService.unsubscribe();
            queueService = null;
            connected = false;
        }
        if (avTransportService != null) {
            avTransportService.unsubscribe();
            avTransportService = null;
            avTransportReady = false;
        }
        if (deviceProperties != null) {
            deviceProperties.unsubscribe();
            deviceProperties = null;
            loggedIn = false;
        }
        if (contentService != null) {
            contentService.unsubscribe();
            contentService = null;
            contentReady = false;
        }

        WifiWakeLock monitor = com.jalraren.mobile.JalrarenHelper.wifiAndPower;
        if (monitor != null) {
            monitor.release(this);
        }
        if (eventListener != null) {
            // The event listener is shut down on a new thread by SonosMaintenanceTask.
            new Thread(new SonosMaintenanceTask(this, 0)).start();
        }
        synchronized (applets) {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }
        // All cached art is dropped; the drawable maps keep their entries.
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
        Registry.clear();
        // Stashed event data from favoritesListener is discarded.
        albumArtUri = null;
        artistName = null;
        albumName = null;
        super.close2();
    }

    public final void refreshMogLink(int responseHash) {
        String sessionId = this.albumSessionId;
        if (sessionId != null) {
            // Metadata is fetched only while the request is still the newest; an older request
            // just returns.
            if (responseHash == this.requestCounter) {
                MogClient.sendGetMetadata(this.smapiClient, this.currentObjectId, sessionId, false, "sonos1.mog.com/gateway", false);
            }
        } else {
            // Without a session, the source-3 credentials request one; SonosResponseCallback
            // carries the request id for the follow-up.
            MogClient.sendGetSessionId(this.smapiClient, this.accountId, this.accountPassword, "sonos1.mog.com/gateway",
                    new SonosResponseCallback(this, responseHash, 1));
        }
    }

    @Override
    public final void reset() {
        super.reset();
        Set<WidgetElement> now = getAppletsByBit(0);
        Set<WidgetElement> queue = getAppletsByBit(1);
        Set<WidgetElement> browse = getAppletsByBit(2);
        // Pages of each kind that are gone get their cleanup task; for now playing, the poller is
        // also stopped.
        if (now.isEmpty()) {
            this.thread.postToHandler(new SonosTask2(this, 0));
            synchronized (applets) {
                if (this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                    this.refreshTimer = null;
                }
            }
        }
        if (queue.isEmpty()) {
            this.thread.postToHandler(new SonosActionTask(this, 1));
        }
        if (browse.isEmpty()) {
            this.thread.postToHandler(new SonosViewTask2(this, 0));
        }
    }

    // escaped DIDL-Lite metadata for a broadcast item with the given title
    public final String buildBroadcastMetadata(String title) {
        // The title is inserted without escaping, and accountName completes the SA_RINCON3_ desc.
        // The whole document is escaped on return.
        String itemHeader = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"" +
                " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"\" parentID=\"-1\" restricted=\"true\"><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>" +
                "<dc:title>" + title + "</dc:title><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">SA_RINCON3_" +
                this.accountName + "</desc></item></DIDL-Lite>";
        return Escapers.escapeXml(itemHeader);
    }

    @Override
    public final PageHostView createInstance(WidgetElement appletWriter) {
        final PageHostView view;
        PageHostView.SlidingPageView scrollView;
        // Layer 0 is the now-playing view, 1 the queue list with containerCache, 2 the browse list
        // with drawableCache titled rootTitle; others get a plain view.
        switch (appletWriter.layer) {
            case 0: {
                PageHostView.StackedPageView nowViewBuilder = new PageHostView.StackedPageView(thread.context, appletWriter, this);
                view = nowViewBuilder;
                nowViewBuilder.setupText(textStyle, textColor,
                        thread.context.getString(com.jalraren.mobileapp.R.string.now_playing));
                nowViewBuilder.setupTrackLayout(this.listModel, textStyle, true, allowRepeat, allowSearch,
                        new SonosTitleUpdater(this, nowViewBuilder));
                nowViewBuilder.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, nowViewBuilder.trackLayout.textSize));
                if (allowShuffle) {
                    nowViewBuilder.trackLayout.setupIcon(false, 0);
                }
                nowViewBuilder.trackLayout.attachToPrevious(0);
                if (!textStyle.transparent) {
                    view.setBackgroundColor(textStyle.backgroundColor);
                }
                break;
            }
            case 1: {
                scrollView = new PageHostView.SlidingPageView(thread.context, appletWriter, this);
                view = scrollView;
                scrollView.setupText(textStyle, textColor,
                        thread.context.getString(com.jalraren.mobileapp.R.string.queue));
                // The row height for the list is measured from the title text view and used for
                // every row and icon size.
                int scrollHeight = measureTextHeight(scrollView.textView, view, textStyle);
                scrollView.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight);
                scrollView.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, scrollHeight));
                scrollView.setupScrollLayout(false);
                scrollView.scrollView.setOnScrollChangedListener(this);
                if (!textStyle.transparent) {
                    view.setBackgroundColor(textStyle.backgroundColor);
                }
                if (this.containerCache == null) {
                    this.containerCache = new HashMap<>();
                }
                // The icon drawables are created once per map, while the map is still empty.
                cacheBitmaps(scrollView, this.containerCache);
                break;
            }
            case 2: {
                scrollView = new PageHostView.SlidingPageView(thread.context, appletWriter, this);
                view = scrollView;
                scrollView.setupText(textStyle, textColor, rootTitle);
                int scrollHeight = measureTextHeight(scrollView.textView, view, textStyle);
                scrollView.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight);
                scrollView.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, scrollHeight));
                scrollView.setupScrollLayout(true);
                scrollView.scrollView.setOnScrollChangedListener(this);
                if (!textStyle.transparent) {
                    view.setBackgroundColor(textStyle.backgroundColor);
                }
                if (this.drawableCache == null) {
                    this.drawableCache = new HashMap<>();
                }
                cacheBitmaps(scrollView, this.drawableCache);
                break;
            }
            default:
                view = new PageHostView(thread.context, appletWriter, this);
                break;
        }
        return view;
    }

    // with a known auth token fetches metadata, otherwise asks the SMAPI service for a device link code
    public final void requestDeviceLinkCode(int responseHash) {
        String auth = this.googleAuth;
        // With googleAuth known, metadata is fetched in the loginToken form, but only for the
        // newest request.
        if (auth != null) {
            if (responseHash == requestCounter) {
                MogClient.sendGetMetadata(this.smapiClient, this.currentObjectId, auth, true, "mclients.googleapis.com/music/sonos/wsf/smapi", false);
            }
        } else {
            // Otherwise a getDeviceLinkCode request goes out, and SonosResponseCallback mode 0
            // handles it with the request id.
            SonosResponseCallback callback = new SonosResponseCallback(this, responseHash, 0);
            StringBuilder builder = new StringBuilder();
            builder.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
            builder.append("<s:Header>");
            builder.append("<ns:credentials>");
            builder.append("<ns:deviceId>");
            builder.append(device.udn.substring(5));
            builder.append("</ns:deviceId>");
            builder.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            builder.append("</ns:credentials>").append("</s:Header>").append("<s:Body>").append("<ns:getDeviceLinkCode");
            builder.append("<ns:householdId>").append("YOUR_HOUSEHOLD_ID").append("</ns:householdId>")
                    .append("</ns:getDeviceLinkCode>");
            StringBuilder envelope = builder.append("</s:Body>").append("</s:Envelope>");
            Hashtable headers = new Hashtable<>();
            headers.put("CONNECTION", "close");
            headers.put("ACCEPT-ENCODING", "gzip");
            headers.put("USER-AGENT", "Sonos");
            headers.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1#getDeviceLinkCode\"");
            browseFilter.request("https://mclients.googleapis.com/music/sonos/wsf/smapi/", "POST", headers,
                    envelope.toString(), callback, eventHandler);
        }
    }


    /** Browses the direct children of a container; SonosResultParser handles the result. */
    public final void browseChildren(ContentDirectoryService cds, String objectId, List track) {
        // browsing stays true while the walk continues; it is cleared when sending fails here, or
        // by parseBrowseResult when nothing is left.
        browsing = true;
        NameValuePair[] args = {new NameValuePair("ObjectID", objectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                new NameValuePair("SortCriteria", "+upnp:originalTrackNumber")};
        try {
            cds.invokeAction("Browse", args, null, null, new SonosResultParser(this, cds, track, objectId));
        } catch (Exception e) {
            browsing = false;
        }
    }

    /** Applies the selected colours and arrow icon to a row. */
    public final void highlightView(AXTextView target, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        // Colours come from highlightTextColor (text) and highlightColor (background). With their default
        // of -1, both are 0xFFFFFFFF, which is opaque white.
        target.setTextColor(highlightTextColor);
        target.setBackgroundColor(highlightColor);
        target.setSelected(true);
        Drawable[] left = target.getCompoundDrawables();
        // Only rows with a right-hand drawable (the arrow) get it swapped for the selected icon;
        // the left art stays.
        if (left[2] != null) {
            target.setCompoundDrawablesWithIntrinsicBounds(left[0], null, drawables.get(IconCache.get().selectedIcon), null);
        }
    }

    /** Adds a browse row to the given page. */
    public final void addItemView(PageHostView.SlidingPageView track, int index, String title, String objectId, Bitmap storedText) {
        final AXTextView textView = new AXTextView(thread.context);
        textView.setHorizontalFadingEdgeEnabled(true);
        TextViewHelper.applyEllipsize(textView, null, TextUtils.TruncateAt.MARQUEE, 1);
        textView.setMaxLines(1);
        textView.setAllCaps(false);
        textView.setGravity(3);
        // Rows with a source icon get left padding; a null icon in the map leaves the left side
        // empty.
        if (storedText != null) {
            textView.setPadding(3, 0, 0, 0);
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(
                (Drawable) drawableCache.get(storedText), null,
                (Drawable) drawableCache.get(IconCache.get().normalIcon), null);
        textView.setCompoundDrawablePadding(5);
        TextViewHelper.applyTextStyle(textView, textStyle);
        // focusedIndex holds the selected row index, so a rebuilt list keeps the selection on the
        // same position.
        if (focusedIndex == index) {
            highlightView(textView, drawableCache);
        } else {
            unhighlightView(textView, drawableCache);
        }
        textView.setTypeface(textStyle.typeface);
        textView.setText(title);

        ItemTag itemTag = new ItemTag();
        itemTag.index = index;
        // Root rows are containers whose objectId is a source prefix for selectSource.
        itemTag.container = true;
        itemTag.objectId = objectId;
        // resourceUri is empty rather than null.
        itemTag.resourceUri = "";
        textView.setTag(itemTag);

        textView.setClickable(true);
        textView.setOnTouchListener(new AppletBase.AppletListener() {
            @Override
            public final void onTextBound(AXTextView tv) {
                highlightView(tv, drawableCache);
                // The old selection is looked up by index in this page's container, before
                // focusedIndex is overwritten below.
                AXTextView selected = (AXTextView) track.trackContainer.getChildAt(focusedIndex);
                if (selected != null && selected != tv) {
                    unhighlightView(selected, drawableCache);
                }
                focusedIndex = ((ItemTag) tv.getTag()).index;
                // A tap here selects the source at once rather than through bit 8.
                selectSource(((ItemTag) tv.getTag()).objectId);
                android.support.v4.media.c_2.c(label, thread.settings.host);
            }

            @Override
            public final void onTextUnbound(AXTextView tv) {
                if (((ItemTag) tv.getTag()).index != focusedIndex) {
                    unhighlightView(tv, drawableCache);
                }
            }

            @Override
            public final int getHighlightColor() {
                return highlightColor;
            }

            @Override
            public final boolean isEnabled() {
                return loading;
            }

            @Override
            public final Runnable createUpdate(AXTextView tv) {
                return android.support.v4.media.c_2.a(this, tv);
            }

            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                android.support.v4.media.c_2.b(this, view, event);
                return false;
            }
        });
        // itemCount counts root rows for paging and scroll fractions.
        itemCount++;
        track.trackContainer.addView(textView, track.trackParams);
    }

    /** Fetches metadata once a session id is known, otherwise requests a session id first. */
    public final void loginSmapi(int requestId) {
        String sessionId = musicSessionId;
        // With a session, metadata is fetched for the newest request only; without one, appTitle
        // and authToken request a session first.
        if (sessionId != null) {
            if (requestId == requestCounter) {
                MogClient.sendGetMetadata(smapiClient, currentObjectId, sessionId, false, "spotify.ws.sonos.com/smapi", false);
            }
        } else {
            MogClient.sendGetSessionId(smapiClient, appTitle, authToken, "spotify.ws.sonos.com/smapi", new SessionIdCallback(this, requestId));
        }
    }

    /** Inverse of highlightView. */
    public final void unhighlightView(AXTextView target, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        // Restores the style's text colour and a transparent background.
        target.setTextColor(textStyle.textColor);
        target.setBackgroundColor(0);
        target.setSelected(false);
        Drawable[] left = target.getCompoundDrawables();
        if (left[2] != null) {
            target.setCompoundDrawablesWithIntrinsicBounds(left[0], null, drawables.get(IconCache.get().normalIcon), null);
        }
    }

    /** Pushes the current browse state onto the back-stack, dropping the oldest entry when it is full. */
    public final void pushNavEntry() {
        // The root level is never stored; reaching it empties the stack.
        if (atRoot) {
            navDepth = 0;
            return;
        }
        // A full stack shifts down by one: entries 1 to 19 move to 0 to 18, slot 19 is freed, and
        // the new entry takes it.
        if (navDepth == navStack.length) {
            System.arraycopy(navStack, 1, navStack, 0, navStack.length - 1);
            --navDepth;
            navStack[navDepth] = null;
        }
        StringTriple entry = new StringTriple();

        // The level now on screen is saved: its id, title and the previous device UDN.
        entry.name = rootContainerId;
        entry.title = rootTitle;
        entry.artUri = previousDeviceUdn;
        navStack[navDepth] = entry;
        ++navDepth;
    }

    /** Adds the view to the first page with bit 2 and a copy of it to every further one. */
    public final void addPendingViews(AXTextView lastChild) {
        Iterator iterator = getAppletsByBit(2).iterator();
        AXTextView noteView = lastChild;
        while (iterator.hasNext()) {
            WidgetElement applet = (WidgetElement) iterator.next();
            PageHostView.SlidingPageView track = (PageHostView.SlidingPageView) applet.view;
            // A View can have only one parent, so every page after the first gets a clone.
            if (noteView == null) {
                noteView = cloneTextView(lastChild);
            }
            track.trackContainer.addView(noteView, track.trackParams);
            noteView = null;
        }
    }

    /** Queues a URI as the next item via AddURIToQueue. */
    public final boolean enqueueUri(String uri, String metaData, boolean asPlayNow, Runnable callback) {
        // DesiredFirstTrackNumberEnqueued is 1 for asPlayNow and 0 otherwise; items always go in
        // as next.
        NameValuePair[] args = {new NameValuePair("InstanceID", "0"), new NameValuePair("EnqueuedURI", uri),
                new NameValuePair("EnqueuedURIMetaData", metaData), new NameValuePair("DesiredFirstTrackNumberEnqueued", asPlayNow ? "1" : "0"),
                new NameValuePair("EnqueueAsNext", "True")};
        try {
            // MultiCallback2 runs the callback after the result; a failure returns false without
            // running it.
            avTransportService.invokeAction("AddURIToQueue", args, null, null, new MultiCallback2(callback, 3));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onDeviceLost(CachedResponse device) {
        try {
            ContentDirectoryService cds = device.getService();
            if (cds != null) {
                HashSet set = clients;
                if (set != null) {
                    synchronized (set) {
                        // The lost device's server is removed under the set's lock.
                        clients.remove(cds);
                    }
                }
                // The root menu lists servers, and the current level may belong to this device, so
                // both cases rebuild the root.
                if (atRoot || device.udn.equals(currentDeviceUdn)) {
                    stateFlags |= 2;
                    browseStage = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sets destination Rect on all drawables in the given cache map. */
    public final void setIconBounds(Map<Bitmap, ScaledBitmapDrawable> map, Rect bounds) {
        // Nothing changes until the icons are loaded and the map exists.
        if (IconCache.get().normalIcon == null || map == null) {
            return;
        }
        // The bitmapCache lock guards the drawable maps as well.
        synchronized (bitmapCache) {
            for (ScaledBitmapDrawable d : map.values()) {
                d.setBounds(bounds);
            }
        }
    }

    public final void showLoadingRow(PageHostView.SlidingPageView track, boolean animate) {
        // A snapshot of the visible rows is placed on top while the track container shows a
        // progress indicator, then the two are swapped.
        LinearLayout scrollChild = track.collectVisibleViews(textBounds);
        track.scrollView.layout.addView(scrollChild, 0);
        track.trackContainer.addView(track.getProgressIndicator());
        track.switchTrack(true);
        track.swapTracks(track.trackContainer, scrollChild, animate);
    }

    /** Loads or applies the album art of the rows that are visible on the page. */
    @Override
    public final void onPageReady(Page pageView) {
        ViewGroup parent = (ViewGroup) ((View) pageView).getParent();
        if (parent instanceof PageHostView.SlidingPageView) {
            PageHostView.SlidingPageView track = (PageHostView.SlidingPageView) parent;
            int pageType = track.container.layer;
            Map bitmapsByUrl;
            // Only queue (1) and browse (2) pages load art, each with its own drawable map.
            if (pageType != 1) {
                if (pageType != 2) {
                    return;
                }
                bitmapsByUrl = drawableCache;
            } else {
                bitmapsByUrl = containerCache;
            }
            // Visible range of the scroll view in container coordinates.
            int top = track.scrollView.getScrollY();
            int bottom = track.scrollView.getHeight() + top;
            synchronized (pageView) {
                int count = track.trackContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = track.trackContainer.getChildAt(i);
                    if (child instanceof AXTextView) {
                        AXTextView attrMap = (AXTextView) child;
                        ItemTag tag = (ItemTag) attrMap.getTag();
                        if (attrMap.getTop() + attrMap.getHeight() >= top) {
                            // Rows are ordered by top, so the first row below the visible bottom
                            // ends the loop.
                            if (attrMap.getTop() > bottom) {
                                return;
                            }
                            if (!tag.hasArt && tag.albumArt != null) {
                                Bitmap bitmap;
                                synchronized (bitmapCache) {
                                    bitmap = (Bitmap) bitmapCache.get(tag.albumArt);
                                    // Putting the placeholder marks the URL as loading, so the
                                    // next pass does not queue it again.
                                    if (bitmap == null) {
                                        bitmapCache.put(tag.albumArt, placeholderBitmap);
                                    }
                                }
                                if (bitmap == null) {
                                    // A missing bitmap is loaded on the worker thread.
                                    thread.postToWorker(new ThumbnailLoadTask(this, tag, track, attrMap, bitmapsByUrl));
                                } else if (bitmap != placeholderBitmap) {
                                    ScaledBitmapDrawable drawable;
                                    synchronized (bitmapCache) {
                                        drawable = (ScaledBitmapDrawable) bitmapsByUrl.get(bitmap);
                                        if (drawable == null) {
                                            drawable = new ScaledBitmapDrawable(track.getResources(), bitmap);
                                            Rect bounds = this.textBounds;
                                            // Drawables are squares 4 px smaller than a row, so a
                                            // 40 px row gives 36x36.
                                            int ix = track.trackParams.height - 4;
                                            bounds.set(0, 0, ix, ix);
                                            drawable.setBounds(this.textBounds);
                                            bitmapsByUrl.put(bitmap, drawable);
                                        }
                                    }
                                    IconPaddingTask p = new IconPaddingTask(tag, attrMap, drawable);
                                    // A loaded bitmap is applied to the row through
                                    // IconPaddingTask on the UI thread.
                                    postNow(p);
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /** Creates an object from the given elements in container FV:2. */
    public final void createContainer(String elements) {
        // CreateObject adds the given escaped DIDL to FV:2; a failure is ignored.
        NameValuePair[] args = {new NameValuePair("ContainerID", "FV:2"), new NameValuePair("Elements", elements)};
        try {
            contentService.invokeAction("CreateObject", args, null, null, null);
        } catch (Exception ignored) { }
    }

    /**
     * Opens the selected row: browses it when a service of its device is known,
     * otherwise acts on the row's source type.
     */
    public final void onItemSelected() {
        AXTextView textView = findSelectedItemView();
        if (textView == null) {
            return;
        }
        ItemTag tag = (ItemTag) textView.getTag();
        // Every selection registers a new request id, which makes older responses stale.
        int id = requestCounter + 1;
        requestCounter = id;
        synchronized (pendingRequests) {
            pendingRequests.add(Integer.valueOf(id));
        }
        previousDeviceUdn = currentDeviceUdn;
        // Rows with resMD carry their own device and source type.
        if (tag.browsable) {
            currentDeviceUdn = tag.description2;
            sourceType = tag.childCount;
        }
        // The player's own content directory serves its own UDN; other UDNs are looked up in
        // clients.
        boolean isOwnDevice = device.udn.equals(currentDeviceUdn);
        ContentDirectoryService clientServices = null;
        if (isOwnDevice) {
            clientServices = contentService;
        } else {
            HashSet set = clients;
            if (set != null) {
                synchronized (set) {
                    for (ContentDirectoryService client : (HashSet<ContentDirectoryService>) clients) {
                        if (client.device.udn.equals(currentDeviceUdn)) {
                            clientServices = client;
                            break;
                        }
                    }
                }
            }
        }
        // At the root, the id chosen by selectSource is kept; inside a level, the row's objectId
        // is fetched.
        if (!atRoot) {
            currentObjectId = tag.objectId;
        } else {
            atRoot = false;
        }
        if (clientServices != null) {
            NameValuePair[] params = {new NameValuePair("ObjectID", currentObjectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                    new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"), new NameValuePair("RequestedCount", "500"),
                    new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
            try {
                loading = true;
                postNow(new SonosActionTask(this, 3));
                // Integer 0 makes BrowseCallback build the list, and TRUE pushes the current level
                // first.
                clientServices.invokeAction("Browse", params, 0, Boolean.TRUE, new BrowseCallback());
            } catch (Exception e) {
            }
        } else {
            switch (sourceType) {
                case 0:
                    // Source 0 without a server fetches http ids as OPML; FALSE marks a forward
                    // browse.
                    if (currentObjectId != null && currentObjectId.startsWith("http")) {
                        loading = true;
                        postNow(new SonosViewTask2(this, 2));
                        browseFilter.request(currentObjectId, null, null, null, Boolean.FALSE, eventHandler);
                    }
                    break;
                case 1:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosActionRunnable(this, 2));
                    // Source 1 logs in or fetches metadata; 3 and 4 use their own helpers, each
                    // with the request id.
                    loginSmapi(id);
                    break;
                case 2:
                    currentTitle = (String) textView.getText();
                    break;
                case 3:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosUpdater(this, 1));
                    refreshMogLink(id);
                    break;
                case 4:
                    currentTitle = (String) textView.getText();
                    loading = true;
                    postNow(new SonosMaintenanceTask(this, 2));
                    requestDeviceLinkCode(id);
                    break;
                default:
                    break;
            }
        }
    }

    /** Takes a player on this host as the own device; other devices' services are collected as clients. */
    @Override
    public final void onDeviceFound(CachedResponse device) {
        try {
            Device endpoint = thread.endpoint;
            if (endpoint != null) {
                InetAddress address = endpoint.address;
                // Only a device at the thread's endpoint address can be the player.
                if (address != null && address.getHostAddress().equals(new URL(device.location).getHost())) {
                    // Of those, only a zone player becomes the controlled device.
                    if (device.deviceType.endsWith("ZonePlayer:1")) {
                        this.device = device;
                        if (this.autoPlay) {
                            LogHandler.logWarning("Sonos Applet", "Device found: " + device.friendlyName);
                            previousDeviceUdn = currentDeviceUdn = device.udn;
                            this.autoPlay = false;
                        }
                        this.deviceFound = true;
                    }
                    return;
                }
            }
            // Any other device with a content directory joins clients.
            ContentDirectoryService cds = device.getService();
            if (cds != null) {
                if (this.clients == null) {
                    this.clients = new HashSet<>();
                }
                synchronized (this.clients) {
                    clients.add(cds);
                }
                // The root menu lists servers, so a new one rebuilds it while at the root.
                if (this.atRoot) {
                    stateFlags |= 2;
                    browseStage = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean startApplet() {
        enabled = true;
        (listModel = new MediaInfo()).title = thread.context.getString(com.jalraren.mobileapp.R.string.now_playing);
        LogHandler.logInfo("Sonos Applet", "init");
        // Bit 1 is the only pending command at start.
        stateFlags = 1;
        AppletSocketThread appletThread = thread;
        appletThread.autoReconnect = false;
        appletThread.legacyHandshake = true;
        appletThread.useThreadPool = true;
        // The applet only starts when getCurrentIndex returns 2 and startWith(0) succeeds.
        if (getCurrentIndex() != 2 || !startWith((byte) 0)) {
            return false;
        }
        super.startApplet();
        return true;
    }

    /** Builds the escaped DIDL-Lite metadata for an instant-play item. */
    public final String buildDidlMetadata(String title, String uri, String albumName, String artist, String genre, String resourceUri, String upnpClass, String year) {
        StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item><dc:title>")
                .append(title).append("</dc:title><r:type>instantPlay</r:type>");
        if (uri != null) {
            sb.append("<upnp:albumArtURI>").append(uri).append("</upnp:albumArtURI>");
        }
        // Despite the names, albumName is the protocolInfo prefix ending in "> and artist the
        // resource URI placed inside res.
        StringBuilders.appendAll(sb, "<res protocolInfo=\"", albumName, artist, "</res><r:description>");
        sb.append(genre).append("</r:description><r:resMD>")
                .append("&lt;DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"&gt;&lt;item id=\"");
        // Arguments by position: the resource URI becomes the inner item id, genre the description
        // and year the desc text. The inner parts are escaped, and the whole document is escaped
        // again.
        return Escapers.escapeXml(sb.append(Escapers.escapeXml(resourceUri.replace(":", "%3a"))).append("\" parentID=\"").append(Escapers.escapeXml("-1"))
                .append("\" restricted=\"true\"&gt;&lt;dc:title&gt;").append(Escapers.escapeXml(title))
                .append("&lt;/dc:title&gt;&lt;upnp:class&gt;").append(Escapers.escapeXml(upnpClass))
                .append("&lt;/upnp:class&gt;&lt;desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\"&gt;")
                .append(Escapers.escapeXml(year))
                .append("&lt;/desc&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</r:resMD></item></DIDL-Lite>").toString());
    }

    /** Returns the tag of the selected row on the first page that has one. */
    public final ItemTag findSelectedTag() {
        for (WidgetElement applet : getAppletsByBit(2)) {
            // The selected row is the child at focusedIndex on the first browse page that has one.
            View child = (AXTextView) ((PageHostView.SlidingPageView) applet.view).trackContainer.getChildAt(this.focusedIndex);
            if (child != null) {
                return (ItemTag) child.getTag();
            }
        }
        return null;
    }

    /** Walks up the view hierarchy to find the enclosing SlidingPageView. */
    public final PageHostView.SlidingPageView findBrowseParent(AXTextView view) {
        View parent;
        // The loop climbs to the first PageHostView ancestor and returns it cast as a
        // SlidingPageView, or null if there is none.
        for (parent = (ViewGroup) view.getParent(); parent != null && !(parent instanceof PageHostView); parent = (ViewGroup) parent.getParent()) {
        }
        return (PageHostView.SlidingPageView) parent;
    }


    public final AXTextView cloneTextView(AXTextView view) {
        AXTextView clonedView = new AXTextView(view.getContext());
        clonedView.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        clonedView.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        clonedView.setScrollingMode(view.getScrollingMode());
        clonedView.setEllipsize(view.getEllipsize());
        clonedView.setMaxLines(view.getMaxLines());
        clonedView.setTransformationMethod(view.getTransformationMethod());
        clonedView.setGravity(view.getGravity());
        clonedView.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] compoundDrawables = view.getCompoundDrawables();
        clonedView.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3]);
        clonedView.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        clonedView.applyAutoSizeFromView(view);
        clonedView.setTypeface(view.getTypeface());
        clonedView.setPaintFlags(view.getPaintFlags());
        clonedView.setClickable(view.isClickable());
        clonedView.setTextColor(view.getTextColors());
        clonedView.setBackground(view.getBackground());
        clonedView.setSelected(view.isSelected());
        clonedView.setText(view.getText());
        // The clone shares the same tag and listeners as the original.
        clonedView.setTag(view.getTag());
        clonedView.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        clonedView.setOnCreateContextMenuListener(view.getOnCreateContextMenuListener());
        clonedView.setOnTouchListener(view.getOnTouchListener());
        return clonedView;
    }

    public final AXTextView findSelectedItemView() {
        for (WidgetElement element : getAppletsByBit(2)) {
            // Same lookup as findSelectedTag, but returns the view itself.
            AXTextView childAt = (AXTextView) ((SlidingPageView) element.view).trackContainer.getChildAt(focusedIndex);
            if (childAt != null) {
                return childAt;
            }
        }
        return null;
    }

    @Override
    public final void wakeThread() {
        super.wakeThread();
        HttpResourceLoader loader = this.eventListener;
        if (loader != null) {
            // The event listener is shut down and dropped.
            loader.shutdown(true);
            this.eventListener = null;
        }
        AppletSocketThread socketThread = thread;
        socketThread.postToHandler(socketThread.exportTask);
        // Discovery state is reset, so getType runs its hardware check again and waits 101 calls
        // before retrying.
        connected2 = false;
        autoPlay = true;
        deviceFound = false;
        idleMillis = -5000;
    }

    public final void browseObject(Set<WidgetElement> set, String query) {
        // Only a new favourites update id causes a reload.
        if (query != null && !query.equals(this.lastQuery)) {
            this.lastQuery = query;
            String rootId = rootContainerId;
            // The reload runs only while an FV:2 container is shown.
            if (rootId != null && rootId.startsWith("FV:2")) {
                synchronized (pendingRequests) {
                    pendingRequests.add(Integer.valueOf(++requestCounter));
                }
                String objectId = currentObjectId = rootContainerId;
                NameValuePair[] params = {new NameValuePair("ObjectID", objectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                        new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                        new NameValuePair("RequestedCount", "500"),
                        new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                try {
                    loading = true;
                    postNow(new ViewUpdateTask(set, 2));
                    // Integer 0 builds the list, and FALSE means no back-stack push.
                    contentService.invokeAction("Browse", params, 0, Boolean.FALSE, new BrowseCallback());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onConnectionChanged(boolean active) {
        synchronized (this) {
            // dragging mirrors the connection state for closeConnections.
            dragging = active;
            // When the thread is closing, discovery is stopped once; hasPendingAdd makes runCycle
            // post the restart later.
            if (thread.closing && !hasPendingAdd) {
                HttpResourceLoader loader = this.eventListener;
                if (loader != null) {
                    loader.stopAndClear();
                }
                Registry registry = Registry.instance;
                if (registry != null) {
                    registry.stop();
                }
                hasPendingAdd = true;
            }
            return;
        }
    }

    public final void loadXmlMenu(String input) {
        if (input != null) {
            // Event data arrives escaped; flag 0 routes it by namespace.
            Parser.parse(Parser.createPullParser(), this, new StringReader(Escapers.unescapeXml(input)), 0);
            postResult(new NetworkEvent(this, 0, 255));
        }
    }

    @Override
    public final void onAppletChanged(WidgetElement element, boolean updateBounds) {
        int layer = element.layer;
        if (layer != 1) {
            if (layer == 2) {
                SlidingPageView page = (SlidingPageView) element.view;
                int count = itemCount;
                // Scrolls the browse page to the selection. For example, row 10 of 40 in a 2000 px
                // container gives 500, applied only when the container is taller than the view.
                float ratio = count > 0 ? (float) focusedIndex / count : 0.0F;
                int offset = page.trackContainer.getHeight() > page.scrollView.getHeight()
                        ? (int) (page.trackContainer.getHeight() * ratio) : 0;
                PagingScrollView2 scrollView = page.scrollView;
                scrollView.scrollChanged = true;
                scrollView.scrollTo(0, offset);
                if (updateBounds) {
                    Rect bounds = this.textBounds;
                    int size = page.trackParams.height - 4;
                    bounds.set(0, 0, size, size);
                    setIconBounds(drawableCache, this.textBounds);
                    forEachChildOfClass(this.updater, page, AXTextView.class);
                }
            }
        } else {
            SlidingPageView page = (SlidingPageView) element.view;
            if (updateBounds) {
                Rect bounds = this.textBounds;
                int size = page.trackParams.height - 4;
                bounds.set(0, 0, size, size);
                // The queue page also updates the text size used by the updater.
                setIconBounds(containerCache, this.textBounds);
                ViewUpdater viewUpdater = this.updater;
                viewUpdater.textSize = page.textView.getTextSize();
                forEachChildOfClass(viewUpdater, page, AXTextView.class);
            }
        }
    }

    public final void cacheBitmaps(SlidingPageView page, Map<Bitmap, ScaledBitmapDrawable> map) {
        IconCache icons = IconCache.getInstance();
        // The icons are loaded before the map is filled.
        icons.load(page.getResources(), 8191);
        // A map that already has entries keeps them.
        if (map != null && map.isEmpty()) {
            Rect bounds = this.textBounds;
            int size = page.trackParams.height - 4;
            bounds.set(0, 0, size, size);
            synchronized (bitmapCache) {
                ScaledBitmapDrawable serviceDrawable = new ScaledBitmapDrawable(page.getResources(), icons.serviceIcon, this.textBounds);
                map.put(icons.serviceIcon, serviceDrawable);
                ScaledBitmapDrawable playlistDrawable = new ScaledBitmapDrawable(page.getResources(), icons.playlistIcon, this.textBounds);
                map.put(icons.playlistIcon, playlistDrawable);
                ScaledBitmapDrawable genreDrawable = new ScaledBitmapDrawable(page.getResources(), icons.genreIcon, this.textBounds);
                map.put(icons.genreIcon, genreDrawable);
                ScaledBitmapDrawable radioDrawable = new ScaledBitmapDrawable(page.getResources(), icons.radioIcon, this.textBounds);
                map.put(icons.radioIcon, radioDrawable);
                ScaledBitmapDrawable favoriteDrawable = new ScaledBitmapDrawable(page.getResources(), icons.favoriteIcon, this.textBounds);
                map.put(icons.favoriteIcon, favoriteDrawable);
                ScaledBitmapDrawable queueDrawable = new ScaledBitmapDrawable(page.getResources(), icons.queueIcon, this.textBounds);
                map.put(icons.queueIcon, queueDrawable);
                ScaledBitmapDrawable libraryDrawable = new ScaledBitmapDrawable(page.getResources(), icons.libraryIcon, this.textBounds);
                map.put(icons.libraryIcon, libraryDrawable);
                ScaledBitmapDrawable trackDrawable = new ScaledBitmapDrawable(page.getResources(), icons.trackIcon, this.textBounds);
                map.put(icons.trackIcon, trackDrawable);
                ScaledBitmapDrawable artistDrawable = new ScaledBitmapDrawable(page.getResources(), icons.artistIcon, this.textBounds);
                map.put(icons.artistIcon, artistDrawable);
                ScaledBitmapDrawable albumDrawable = new ScaledBitmapDrawable(page.getResources(), icons.albumIcon, this.textBounds);
                map.put(icons.albumIcon, albumDrawable);
                ScaledBitmapDrawable backDrawable = new ScaledBitmapDrawable(page.getResources(), icons.backIcon, this.textBounds);
                map.put(icons.backIcon, backDrawable);
                ScaledBitmapDrawable folderDrawable = new ScaledBitmapDrawable(page.getResources(), icons.folderIcon, this.textBounds);
                map.put(icons.folderIcon, folderDrawable);
            }
        }
    }

    @Override
    public final void onTimeout() {
        // All image caches are emptied under one lock.
        synchronized (bitmapCache) {
            bitmapCache.clear();
            HashMap map = drawableCache;
            if (map != null) {
                map.clear();
            }
            HashMap map1 = containerCache;
            if (map1 != null) {
                map1.clear();
            }
            return;
        }
    }

    public final void scrollNext(ActionButton button, WidgetElement element) {
        SlidingPageView page = (SlidingPageView) element.view;
        int layer = element.layer;
        int index;
        int count;
        HashMap map;
        if (layer != 1) {
            if (layer != 2) {
                return;
            }
            if (loading) {
                return;
            }
            index = this.focusedIndex;
            count = itemCount;
            map = drawableCache;
        } else {
            index = page1Index;
            count = itemCount2;
            map = containerCache;
        }
        int target;
        // The selection stops at the last row.
        if (index < count - 1) {
            target = index + 1;
        } else {
            target = index;
        }
        int height = page.scrollView.getHeight();
        int offset;
        if (count > 0) {
            // Offset is the target's share of the view height. For example, target 3 of 12 with a
            // 600 px view gives 150. An empty list gives -1, which skips scrolling.
            offset = (int) ((float) target / count * height);
        } else {
            offset = -1;
        }
        // The highlight moves only when a previous row exists.
        if (target > 0 && target < count) {
            AXTextView childAt = (AXTextView) page.trackContainer.getChildAt(target);
            AXTextView previous = (AXTextView) page.trackContainer.getChildAt(target - 1);
            if (childAt != null && previous != null) {
                highlightView(childAt, map);
                unhighlightView(previous, map);
            }
        }
        if (offset != -1) {
            if (offset >= page.scrollView.getScrollY()) {
                // Bottom edge of the target row; scroll only when it would fall below the visible
                // area.
                int bottom = page.trackParams.height + offset - 4;
                int scrollY = page.scrollView.getScrollY();
                if (bottom <= page.scrollView.getHeight() + scrollY) {
                    if (index != target) {
                        applyTitle(button);
                    }
                } else {
                    page.scrollView.smoothScrollTo(0, offset);
                    applyTitle(button);
                }
            } else {
                page.scrollView.smoothScrollTo(0, offset);
                applyTitle(button);
            }
        }
        // The new index is stored for the page's layer.
        int currentLayer = element.layer;
        if (currentLayer != 1) {
            if (currentLayer == 2) {
                this.focusedIndex = target;
            }
        } else {
            page1Index = target;
        }
    }

    public final void scrollPrevious(ActionButton button, WidgetElement element) {
        SlidingPageView page = (SlidingPageView) element.view;
        int layer = element.layer;
        int index;
        int count;
        HashMap map;
        if (layer != 1) {
            if (layer != 2) {
                return;
            }
            if (loading) {
                return;
            }
            index = this.focusedIndex;
            count = itemCount;
            map = drawableCache;
        } else {
            index = page1Index;
            count = itemCount2;
            map = containerCache;
        }
        int target;
        // The selection stops at row 0.
        if (index > 0) {
            target = index - 1;
        } else {
            target = index;
        }
        int height = page.scrollView.getHeight();
        int offset;
        if (count > 0) {
            offset = (int) ((float) target / count * height);
        } else {
            offset = -1;
        }
        // Target 0 with a next row moves the highlight too.
        if (target >= 0) {
            AXTextView childAt = (AXTextView) page.trackContainer.getChildAt(target);
            AXTextView next = (AXTextView) page.trackContainer.getChildAt(target + 1);
            if (childAt != null && next != null) {
                highlightView(childAt, map);
                unhighlightView(next, map);
            }
        }
        if (offset != -1) {
            if (offset >= page.scrollView.getScrollY()) {
                int scrollY = page.scrollView.getScrollY();
                // Scrolls only when the target is above the visible area or past its bottom.
                if (offset <= page.scrollView.getHeight() + scrollY) {
                    if (index != target) {
                        applyTitle(button);
                    }
                } else {
                    page.scrollView.smoothScrollTo(0, offset);
                    applyTitle(button);
                }
            } else {
                page.scrollView.smoothScrollTo(0, offset);
                applyTitle(button);
            }
        }
        int currentLayer = element.layer;
        if (currentLayer != 1) {
            if (currentLayer == 2) {
                this.focusedIndex = target;
            }
        } else {
            page1Index = target;
        }
    }

    /** Pops the last browse level and reloads it from its source. */
    public final void navigateBack() {
        // Only one back navigation runs at a time; the flag is cleared by a parser or by a
        // failure.
        if (!browseInFlight) {
            browseInFlight = true;
            synchronized (pendingRequests) {
                // The new id makes responses to the abandoned level stale.
                pendingRequests.add(Integer.valueOf(++requestCounter));
            }
            int depth = this.navDepth;
            // An empty stack returns to the root menu.
            if (depth > 0) {
                int top = depth - 1;
                this.navDepth = top;
                StringTriple[] stack = this.navStack;
                StringTriple entry = stack[top];
                currentObjectId = entry.name;
                currentTitle = entry.title;
                String udn = currentDeviceUdn = entry.artUri;
                ContentDirectoryService service = null;
                // The entry is taken and its slot cleared.
                stack[top] = null;
                if (device.udn.equals(udn)) {
                    service = contentService;
                } else {
                    HashSet set = clients;
                    if (set != null) {
                        synchronized (set) {
                            for (ContentDirectoryService candidate : (HashSet<ContentDirectoryService>) clients) {
                                if (candidate.device.udn.equals(currentDeviceUdn)) {
                                    service = candidate;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The sentinels restore the root or library menu through bit 2.
                if ("_axroot_".equals(currentObjectId)) {
                    stateFlags |= 2;
                    browseStage = 0;
                } else if ("_axmusiclibrary_".equals(currentObjectId)) {
                    stateFlags |= 2;
                    browseStage = 1;
                } else if (service != null) {
                    NameValuePair[] params = {new NameValuePair("ObjectID", currentObjectId), new NameValuePair("BrowseFlag", "BrowseDirectChildren"),
                            new NameValuePair("Filter", "*"), new NameValuePair("StartingIndex", "0"),
                            new NameValuePair("RequestedCount", "500"),
                            new NameValuePair("SortCriteria", "+upnp:originalTrackNumber,+dc:title")};
                    try {
                        loading = true;
                        postNow(new SonosActionTask(this, 2));
                        // FALSE stops BrowseCallback from pushing the level being left.
                        service.invokeAction("Browse", params, 0, Boolean.FALSE, new BrowseCallback());
                    } catch (Exception e) {
                        browseInFlight = false;
                    }
                } else {
                    int source = sourceType;
                    // Without a server, the source type chooses the refetch; true asks
                    // SonosQueueCallback for the return behaviour.
                    if (source != 0) {
                        if (source != 1) {
                            if (source != 2) {
                                if (source != 3) {
                                    if (source == 4) {
                                        loading = true;
                                        postNow(new SonosMaintenanceTask(this, 1));
                                        MogClient.sendGetMetadata(smapiClient, currentObjectId, googleAuth, true, "mclients.googleapis.com/music/sonos/wsf/smapi", true);
                                    }
                                } else {
                                    loading = true;
                                    postNow(new SonosUpdater(this, 0));
                                    MogClient.sendGetMetadata(smapiClient, currentObjectId, albumSessionId, false, "sonos1.mog.com/gateway", true);
                                }
                            } else {
                                // Source 2 has no refetch and returns to the root.
                                stateFlags |= 2;
                                browseStage = 0;
                            }
                        } else {
                            loading = true;
                            postNow(new SonosActionRunnable(this, 1));
                            MogClient.sendGetMetadata(smapiClient, currentObjectId, musicSessionId, false, "spotify.ws.sonos.com/smapi", true);
                        }
                    } else {
                        String objectId = currentObjectId;
                        if (objectId != null && objectId.startsWith("http")) {
                            loading = true;
                            postNow(new SonosViewTask2(this, 1));
                            // TRUE marks the HTTP request as a return for MenuListener.
                            this.browseFilter.request(currentObjectId, null, null, null, Boolean.TRUE, eventHandler);
                        }
                    }
                }
            } else {
                stateFlags |= 2;
                browseStage = 0;
            }
        }
    }

    @Override
    public final void setStatus(String status) {
        try {
            // The status string is split on '|', with up to 32 fields; &pipe; inside a field
            // stands for '|'.
            String[] parts = JalrarenHelper.splitChar(status, '|', 32);
            textColor = JalrarenHelper.parseColor(parts[0]);
            highlightTextColor = JalrarenHelper.parseColor(parts[1]);
            highlightColor = JalrarenHelper.parseColor(parts[2]);
            label = parts[3];
            // The three flags are YES/NO, compared without case.
            allowShuffle = parts[4].equalsIgnoreCase("YES");
            allowRepeat = parts[5].equalsIgnoreCase("YES");
            allowSearch = parts[6].equalsIgnoreCase("YES");
            appTitle = parts[7];
            authToken = parts[8].replace("&pipe;", "|");
            accountName = parts[9];
            pandoraKey = parts[10].replace("&pipe;", "|");
            accountId = parts[11];
            accountPassword = parts[12].replace("&pipe;", "|");
            // Fields 13 to 15 are read only when at least 16 fields arrived.
            if (parts.length >= 16) {
                extraField1 = parts[13].replace("&pipe;", "|");
                extraField2 = parts[14].replace("&pipe;", "|");
                extraField3 = parts[15].replace("&pipe;", "|");
            }
            // Stored credentials are encrypted with a key taken from the session's key data
            if (!"".equals(accountPassword)) {
                // Each non-empty secret is Base91-encoded and run through an Rc4Cipher keyed with
                // the projectGuid bytes between a four-byte marker and axrMarker.
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.sessionHandle.projectGuid, "MOG#".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                accountPassword = new String(cipher.crypt(Base91Codec.encode(accountPassword.getBytes())), Charsets.DEFAULT);
            }
            if (!"".equals(authToken)) {
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.sessionHandle.projectGuid, "SPOT".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                authToken = new String(cipher.crypt(Base91Codec.encode(authToken.getBytes())), Charsets.DEFAULT);
            }
            if (!"".equals(pandoraKey)) {
                byte[] key = ByteSearch.extractBetween(JalrarenHelper.session.sessionHandle.projectGuid, "PAND".getBytes(), axrMarker);
                AesCipher.Rc4Cipher cipher = new AesCipher.Rc4Cipher(key);
                pandoraKey = new String(cipher.crypt(Base91Codec.encode(pandoraKey.getBytes())), Charsets.DEFAULT);
            }
            // An empty label is stored as null.
            if (label.length() == 0) {
                label = null;
            }
            Registry.init(thread.context);
        } catch (Exception e) {
            // Any exception, such as too few fields, logs and closes the applet.
            LogHandler.logWarning("Sonos Applet", "init failed");
            close2();
        }
    }


    /**
     * Layer 1 pages through itemCount2 rows using page1Index and containerCache. Layer 2 uses
     * itemCount, focusedIndex and drawableCache and is ignored while loading.
     */
    public final void scrollDownPage(ActionButton keyConfig, WidgetElement element) {
        PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) element.view;
        int layer = element.layer;
        int currentPage;
        int totalPages;
        HashMap containerMap;

        switch (layer) {
            case 1:
                currentPage = page1Index;
                totalPages = itemCount2;
                containerMap = this.containerCache;
                break;
            case 2:
                if (loading) {
                    return;
                }

                currentPage = focusedIndex;
                totalPages = itemCount;
                containerMap = this.drawableCache;
                break;
            default:
                return;
        }

        int pageHeight = pageView.trackContainer.getHeight();
        int pageindex;

        // A scroll at or past the container's height jumps to the last row.
        if (pageView.scrollView.getScrollY() >= pageHeight) {
            pageindex = totalPages - 1;
        } else if (pageHeight == 0) {
            pageindex = 0;
        } else {
            int scrollOffset = pageView.scrollView.getScrollY();
            int viewHeight = pageView.scrollView.getHeight();
            // The row at the bottom edge becomes the target. For example, a 300 px view at scroll
            // 0 in a 1200 px container of 40 rows gives round(0.25*40) = 10, capped at the last
            // row.
            pageindex = Math.min(Math.round((float)(viewHeight + scrollOffset) / (float)pageHeight * (float)totalPages), totalPages - 1);
        }
        int scrollYPos;
        if (totalPages > 0) {
            // The target row becomes the top of the view: row 10 of 40 in 1200 px gives 300.
            float fraction = (float)pageindex / (float)totalPages;
            scrollYPos = (int)(fraction * pageHeight);
        } else {
            scrollYPos = 0;
        }
        // A move to a different row shifts the highlight and updates the title.
        if (pageindex > 0 && pageindex != currentPage) {
            AXTextView view = (AXTextView) pageView.trackContainer.getChildAt(pageindex);
            AXTextView previousView = (AXTextView) pageView.trackContainer.getChildAt(currentPage);
            if (view != null && previousView != null) {
                highlightView(view, containerMap);
                unhighlightView(previousView, containerMap);
            }
            applyTitle(keyConfig);
        } else {
            // bottom edge of the track row at the target position
            int trackBottom = pageView.trackParams.height + scrollYPos - 4;
            int scrollY = pageView.scrollView.getScrollY();
            if (trackBottom > pageView.scrollView.getHeight() + scrollY) {
                applyTitle(keyConfig);
            }
        }
        // The scroll always runs, even when the row is unchanged.
        pageView.scrollView.smoothScrollTo(0, scrollYPos);

        switch (element.layer) {
            case 1:
                page1Index = pageindex;
                break;
            case 2:
                focusedIndex = pageindex;
                break;
            default: break;
        }
    }

    public final void scrollUpPage(ActionButton keyConfig, WidgetElement element) {
        PageHostView.SlidingPageView pageView = (PageHostView.SlidingPageView) element.view;
        int layer = element.layer;
        int currentPage;
        int totalPages;
        HashMap containerMap;
        switch (layer) {
            case 1:
                currentPage = page1Index;
                totalPages = itemCount2;
                containerMap = containerCache;
                break;
            case 2:
                if (loading) {
                    return;
                }
                currentPage = focusedIndex;
                totalPages = itemCount;
                containerMap = drawableCache;
                break;
            default:
                return;
        }

        int pageHeight = pageView.trackContainer.getHeight();
        int pageindex;
        // Near the top, the first row is chosen.
        if (pageView.scrollView.getScrollY() <= pageView.scrollView.getHeight() && pageHeight > 0) {
            pageindex = 0;
        } else {
            // The row one view height above becomes the target. For example, scroll 900 with a 300
            // px view in a 1200 px container of 40 rows gives round(0.5*40) = 20.
            pageindex = Math.round((float)(pageView.scrollView.getScrollY() - pageView.scrollView.getHeight()) / (float)pageHeight * (float)totalPages);
        }

        int scrollYPos;
        if (totalPages > 0) {
            float fraction = (float)pageindex / (float)totalPages;
            scrollYPos = (int)(fraction * pageHeight);
        } else {
            scrollYPos = 0;
        }
        // Index 0 counts too, unlike in scrollDownPage.
        if (pageindex >= 0 && pageindex != currentPage) {
            AXTextView view = (AXTextView) pageView.trackContainer.getChildAt(pageindex);
            AXTextView previousView = (AXTextView) pageView.trackContainer.getChildAt(currentPage);
            if (view != null && previousView != null) {
                highlightView(view, containerMap);
                unhighlightView(previousView, containerMap);
            }
            applyTitle(keyConfig);
        } else if (scrollYPos < pageView.scrollView.getScrollY()) {
            applyTitle(keyConfig);
        }
        pageView.scrollView.smoothScrollTo(0, scrollYPos);

        switch (element.layer) {
            case 1:
                page1Index = pageindex;
                break;
            case 2:
                focusedIndex = pageindex;
                break;
            default: break;
        }
    }

    @Override
    public final boolean closeConnections() {
        // Nothing is closed unless the base class closed its connections.
        if (!super.closeConnections())
            return false;

        synchronized (this) {

            synchronized (applets) {
                Timer timer = this.refreshTimer;
                if (timer != null) {
                    timer.cancel();
                    this.refreshTimer = null;
                }
            }

            // needsReconnect decides whether the wake lock is kept for playback that depends on
            // this host.
            boolean reconn = needsReconnect();

            thread.postToHandler(new SonosStopTask(this, reconn));
            if (reconn) {
                WifiWakeLock wakeLock = JalrarenHelper.wifiAndPower;
                if (wakeLock != null)
                    wakeLock.acquire(this);
            }
            // While the connection is active (dragging), discovery keeps running.
            if (!dragging) {
                HttpResourceLoader listener = this.eventListener;
                if (listener != null)
                    listener.stopAndClear();
                // the other devices' services go with the devices the listener forgets; the
                // searches on resume find them again
                HashSet set = clients;
                if (set != null)
                    synchronized (set) {
                        set.clear();
                    }
                Registry registry = Registry.instance;
                if (registry != null)
                    registry.clear();
                hasPendingAdd = true;
            }
            return true;
        }
    }

    public final boolean startPlayback() {
        NameValuePair playSpeed[] = new NameValuePair[2];
        NameValuePair p1 = new NameValuePair("InstanceID", "0");
        NameValuePair p2 = new NameValuePair("Speed", "1");
        playSpeed[0] = p1;
        playSpeed[1] = p2;
        try {
            // Play at speed 1 on instance 0; false on any failure.
            avTransportService.invokeAction("Play", playSpeed, null, null, null);
            return true;
        }

        catch (Exception e) {
            return false;
        }
    }

    @Override
    public final boolean needsReconnect() {
        try {
            // True only while not stopped, playing the queue, and the current track comes from the
            // Registry's own server, the one local: browses.
            if (transportState != 0) {
                String transportUri = this.avTransportUri;
                if (transportUri != null && transportUri.startsWith("x-rincon-queue:")) {
                    Registry registry = Registry.instance;
                    if (registry != null && currentTrackUri != null) {
                        CachedResponse cached = registry.device;
                        if (cached != null && cached.address.equals((new URL(currentTrackUri)).getHost())) {
                            return true;
                        }
                    }
                }
            }
        }

        catch (MalformedURLException e) {
        }
        return false;
    }

    public final void parseBrowseResult(XmlPullParser parser, InputStream inputStream, ContentDirectoryService service,
                                        List<String> containerIds, List<String> itemIds, String parentId) {
        browsing = true;
        StringBuilder resourceUri = new StringBuilder();
        StringBuilder metadata = new StringBuilder();
        String titleText = null;
        boolean inItem = false;
        int itemCount = 0;

        try {
            // The first next() moves past the document start before the loop reads the event type.
            parser.next();
            for (int event = parser.getEventType(); event != 1; event = parser.next()) {
                switch (event) {
                case 2: // start tag
                    String tagName = parser.getName();
                    if (tagName.equals("container")) {
                        // Containers are only collected; they are browsed after this level.
                        containerIds.add(parser.getAttributeValue(0));
                    }

                    else if (tagName.equals("item")) {
                        // Each item starts its own DIDL document with the given parent id.
                        metadata.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"");
                        metadata.append(parser.getAttributeValue(0));
                        metadata.append("\" parentID=\"");
                        metadata.append(parentId);
                        metadata.append("\">");
                        inItem = true;
                    }

                    break;
                case 3: // end tag
                    String endName = parser.getName();
                    if (endName.equals("item")) {
                        // The server's UDN goes into the cdudn desc of every item.
                        metadata.append("<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">");
                        metadata.append(service.device.udn);
                        metadata.append("</desc></item></DIDL-Lite> ");
                        ++itemCount;
                        // hand over a full batch and let the enqueue step continue parsing
                        if (itemCount == 16) {
                            // The open stream and parser are handed over, so parsing continues
                            // after the batch is queued.
                            addUrisToQueue(service, parser, inputStream, containerIds, itemIds, parentId, resourceUri.toString(), metadata.toString(), itemCount);
                            return;
                        }
                    }

                    else if (endName.equals("class")) {
                        // Only the musicTrack class is written; other classes are left out.
                        if ("object.item.audioItem.musicTrack".equals(titleText)) {
                            metadata.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
                        }
                    }

                    else if (endName.equals("res") && inItem) {
                        // The first res of an item is added with & escaped and a trailing space.
                        resourceUri.append(titleText.replace("&", "&amp;"));
                        resourceUri.append(' ');
                        inItem = false;
                    }

                    else if (endName.equals("albumArtURI")) {
                        metadata.append("<upnp:albumArtURI>");
                        metadata.append(titleText);
                        metadata.append("</upnp:albumArtURI>");
                    }

                    else if (endName.equals("title")) {
                        metadata.append("<dc:title>");
                        metadata.append(titleText);
                        metadata.append("</dc:title>");
                    }
                    titleText = null;
                    break;
                case 4: // text
                    titleText = parser.getText();
                    break;
                default:
                    break;
                }
            }
        }

        catch (XmlPullParserException e) {
            ;
        }
        catch (IOException e) {
            ;
        }
        // The stream is closed when the document ends or fails.
        if (inputStream != null) {
            try {
                inputStream.close();
            }

            catch (IOException e) {
                ;
            }
        }
        // The remaining items, fewer than 16, are sent as a final batch.
        if (itemCount > 0) {
            addUrisToQueue(service, parser, inputStream, containerIds, itemIds, parentId, resourceUri.toString(), metadata.toString(), itemCount);
            return;
        }

        if (containerIds.size() > 0) {
            String containerId = (String) containerIds.get(0);
            containerIds.remove(0);
            // When the last container is taken, the item list is passed on; otherwise the
            // container list is.
            if (containerIds.size() == 0) {
                browseChildren(service, containerId, itemIds);
            } else {
                browseChildren(service, containerId, containerIds);
            }
        }

        else if (itemIds != null && itemIds.size() > 0) {
            String itemId = (String) itemIds.get(0);
            itemIds.remove(0);
            browseChildren(service, itemId, itemIds);
        }

        else {
            // With nothing left, browsing is cleared and queue browses can run again.
            browsing = false;
        }
    }

    public final void playSelected() {
        AXTextView selectedView = findSelectedItemView();
        if (selectedView == null) {
            return;
        }
        ItemTag tag = (ItemTag) selectedView.getTag();
        if (avTransportService != null) {
            // A row on another server replaces the queue with that server's content.
            if (!device.udn.equals(currentDeviceUdn)) {
                ContentDirectoryService targetService = null;
                HashSet servers = clients;
                if (servers != null) {
                    synchronized (servers) {
                        for (Iterator it = clients.iterator(); it.hasNext();) {
                            ContentDirectoryService cds = (ContentDirectoryService) it
                                    .next();
                            if (cds.device.udn.equals(currentDeviceUdn)) {
                                targetService = cds;
                                break;
                            }
                        }
                    }
                }
                if (targetService != null) {
                    // A container without res is cleared first; EventQueryTask then receives the
                    // tag.
                    if (tag.container && tag.resourceUri == null) {
                        if (queueService != null) {
                            NameValuePair queueParams[] = new NameValuePair[2];
                            NameValuePair removeAll = new NameValuePair(
                                    "QueueID", "0");
                            NameValuePair update = new NameValuePair("UpdateID",
                                    "0");

                            queueParams[0] = removeAll;
                            queueParams[1] = update;
                            try {
                                queueService.invokeAction("RemoveAllTracks",
                                        queueParams, null, null, new EventQueryTask(
                                                this, tag));
                            }

                            catch (Exception e) {
                            }
                        }
                    } else {
                        NameValuePair browseParams[] = new NameValuePair[6];
                        NameValuePair id = new NameValuePair("ObjectID",
                                tag.objectId);
                        NameValuePair browseFlag = new NameValuePair(
                                "BrowseFlag", "BrowseMetadata");
                        NameValuePair filter = new NameValuePair("Filter", "*");
                        NameValuePair startingIndex = new NameValuePair(
                                "StartingIndex", "0");
                        NameValuePair requestedCount = new NameValuePair(
                                "RequestedCount", "500");
                        NameValuePair sortCriteria = new NameValuePair(
                                "SortCriteria", "");

                        browseParams[0] = id;
                        browseParams[1] = browseFlag;
                        browseParams[2] = filter;
                        browseParams[3] = startingIndex;
                        browseParams[4] = requestedCount;
                        browseParams[5] = sortCriteria;
                        try {
                            // PromptInputHandler receives the item's metadata and the tag.
                            targetService.invokeAction("Browse", browseParams,
                                    null, null, new PromptInputHandler(this, tag));
                        }

                        catch (Exception e) {
                        }
                    }
                } else {
                    // Without a server, the source type builds the URI and metadata.
                    switch (sourceType) {
                    case 1:
                        if (tag.objectId != null) {
                            String uri, objectId;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("x-rincon-cpcontainer:0004006c");
                                sb.append(tag.objectId.replace(":", "%3a"));
                                uri = sb.toString();
                                objectId = tag.objectId;
                            } else {
                                StringBuilder sb = new StringBuilder();
                                sb.append("x-sonos-spotify:00030020");
                                sb.append(tag.objectId.replace(":", "%3a"));
                                uri = sb.toString();

                                StringBuilder sb2 = new StringBuilder();
                                sb2.append("00030020");
                                sb2.append(tag.objectId);
                                objectId = sb2.toString();
                            }
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("SA_RINCON3079_");
                            sb2.append(errorMessage);

                            replaceQueueWith(uri, MogClient.buildDidlLite(smapiClient, objectId, tag.upnpClass, sb2.toString()));
                        }
                        break;
                    case 2:
                        // Source 2 uses broadcast metadata from the row text.
                        replaceQueueWith(tag.resourceUri, buildBroadcastMetadata((String) selectedView.getText()));
                        break;
                    case 3:
                        if (tag.objectId != null) {
                            StringBuilder sb = new StringBuilder();
                            String uri;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                sb.append("x-rincon-cpcontainer:");
                                sb.append(tag.objectId);
                                sb.append("?sid=15&flags=32");
                            } else {
                                sb.append("x-sonos-http:");
                                sb.append(tag.objectId);
                                sb.append(".mp3?sid=15&flags=32");
                            }
                            uri = sb.toString();

                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("SA_RINCON3847_");
                            sb2.append(accountId);

                            replaceQueueWith(uri, MogClient.buildDidlLite(smapiClient, tag.objectId, tag.upnpClass, sb2.toString()));
                        }
                        break;
                    case 4:
                        // Source 4 builds its URI from resourceUri rather than objectId.
                        if (tag.resourceUri != null) {
                            StringBuilder sb = new StringBuilder();
                            String uri;
                            if (!"object.item.audioItem.musicTrack".equals(tag.upnpClass)) {
                                sb.append("x-rincon-cpcontainer:");
                                sb.append(tag.resourceUri);
                                sb.append("?sid=151&flags=32");
                            } else {
                                sb.append("x-sonos-http:");
                                sb.append(tag.resourceUri);
                                sb.append(".mp3?sid=151&flags=32");
                            }
                            uri = sb.toString();

                            replaceQueueWith(uri, MogClient.buildDidlLite(smapiClient, tag.objectId, tag.upnpClass, "SA_RINCON151_"));
                        }
                        break;
                    case 0:
                        // Source 0 replaces the queue with the row's own URI and metadata.
                        replaceQueueWith(tag.resourceUri, tag.description);
                    }
                }
            } else {
                // On the player's own server, the row's URI and metadata are used directly.
                replaceQueueWith(tag.resourceUri, tag.description);
            }
        }
    }

    public final void replaceQueueWith(String uri, String metaData) {
        // Without a queue service, nothing is sent.
        if (queueService != null) {
            NameValuePair queueParams[] = new NameValuePair[2];
            NameValuePair removeAll = new NameValuePair("QueueID", "0");
            NameValuePair update = new NameValuePair("UpdateID", "0");
            queueParams[0] = removeAll;
            queueParams[1] = update;
            try {
                ContentDirectoryService transport = avTransportService;
                // RemoveAllTracks goes first; SonosEnqueueHandler then receives the transport, URI
                // and metadata.
                queueService.invokeAction("RemoveAllTracks", queueParams, null,
                        null, new SonosEnqueueHandler(this, transport,
                                uri, metaData));
            }

            catch (Exception e) {
            }
        }
    }

    @Override
    public final int getType() {
        // Before startup is confirmed, the method looks for a session device that has an address
        // and no host.
        if (!connected2) {
            AppState currentSession = JalrarenHelper.session;
            boolean hasHardware = false;

            if (currentSession != null) {
                // Jalraren hardware is present when a device has an address and no host
                for (Iterator<Device> it = currentSession.devices.iterator(); it.hasNext();) {
                    Device hardware = it.next();
                    if (hardware.address != null && hardware.host == null) {
                        hasHardware = true;
                        break;
                    }
                }
            }

            if (!hasHardware) {
                // Without one, idleMillis climbs 50 per call. Starting at -5000, the first message
                // comes after 101 calls, and later ones every 301 calls after the reset to -15000.
                idleMillis += 50;
                if (idleMillis > 0) {
                    connected2 = false;
                    idleMillis = -15000;
                    LogHandler.logDebug("Sonos", "Free Version with no Jalraren Hardware..");
                    JalrarenHelper.sendStatus(thread.context.getString(com.jalraren.mobileapp.R.string.applet_free));
                }
                return 50;
            }

            // With hardware and a ready thread, the startup runnable is posted once.
            if (thread.isReady()) {
                thread.postToHandler(new SonosUpdateRunnable(this, 0));
                connected2 = true;
            }
        }
        else if (!deviceFound) { // don't process commands if device has not been found yet
            // While no player is found, after 101 calls connected2 is cleared so startup repeats.
            idleMillis += 50;
            if (idleMillis > 0) {
                connected2 = false;
                idleMillis = -5000;
            }
        }
        else {
            // A pause is reported once with 500.
            if (paused) {
                paused = false;
                return 500;
            }
            // Nothing is dispatched while the thread is disconnected.
            if (!thread.connected) {
                return 800;
            }
            // dispatch the lowest pending command flag
            for (long l = 1; l <= 0x40000000; l <<= 1) {
                // Bits are tried from lowest to highest. A bit whose command returns false is left
                // set and the next bit is tried; the first success is cleared and the method
                // returns 1.
                if ((stateFlags & l) > 0 && dispatchCommand((int) l)) {
                    stateFlags &= ~l; // reset the stateFlags
                    return 1;
                }
            }
        }
        return 50;
    }

    public final void seekToTrack(int trackNumber) {
        NameValuePair actionParams[] = new NameValuePair[3];
        NameValuePair instanceId = new NameValuePair("InstanceID", "0");
        NameValuePair unit = new NameValuePair("Unit", "TRACK_NR");
        // Target is the track number as text.
        NameValuePair target = new NameValuePair("Target", Integer
                .toString(trackNumber));
        actionParams[0] = instanceId;
        actionParams[1] = unit;
        actionParams[2] = target;
        try {
            // SonosStartHandler receives the result; a failure is ignored.
            avTransportService.invokeAction("Seek", actionParams, null, null,
                    new SonosStartHandler(this));
        }

        catch (Exception e) {
        }
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        slider.setOnSliderChangeListener(new LayoutListener() {
                @Override
                public final void onItemChanged(SliderView view, int value, boolean fromUser) {
                    // Only user moves set the target volume and raise bit 0x1000000 (16777216).
                    if (fromUser) {
                        Sonos sonos = Sonos.this;
                        sonos.browseDepth = value;
                        sonos.stateFlags |= 0x1000000;
                    }
                }

                @Override
                public final void onHidden() {
                }

                @Override
                public final void onShown() {
                }
            }
        );
    }

    @Override
    public final void onPageChanged(Page page, int index) {
    }

    public final boolean playUri(String uri, String metaData) {
        // Enqueues as next with no play-now position and no callback.
        return enqueueUri(uri, metaData, false, null);
    }

    @Override
    public final int getMaxValue(Object item) {
        // Volume scale is 0 to 100.
        return 100;
    }

    @Override
    public final MediaInfo getPrimaryApplet() {
        return listModel;
    }

    @Override
    public final int getValue(Object item) {
        // The slider shows the last evented volume.
        return volumeLevel;
    }

    @Override
    public final boolean isSupportedType(int id) {
        // 10020 + 7 is 10027, so the ids 10000 to 10027 inclusive that dispatch handles are
        // supported.
        return id >= 10000 && id <= 10020 + 7;
    }
}
