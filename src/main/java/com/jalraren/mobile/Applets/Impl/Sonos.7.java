package com.jalraren.mobile.Applets.Impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import app.applet.AppletBase;
import app.applet.DispatchRunnable2;
import app.applet.MediaInfo;
import app.async.HttpRequester;
import app.async.ResponseHandler;
import app.device2.WifiWakeLock;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.DeviceListener;
import app.http.XmlElementHandler;
import app.layout.Page;
import app.layout.WidgetElement;
import app.logging.LogHandler;
import app.state.StopDispatchTask;
import app.tasks.DispatchRunnable;
import app.tasks.ProgressUpdater;
import app.tasks.SetUpdateTask;
import app.tasks.SonosQueueCallback;
import app.tasks.SonosUiUpdater;
import app.tasks.SonosViewTask;
import app.tasks.TrackChangeTask;
import app.tasks.ViewSetRunnable;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import escape.Escapers;

import net.jalvovia.header.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("ClickableViewAccessibility")
public final class Sonos extends AppletBase implements DeviceListener, Page.PageListener {

	/**
	 * Not read anywhere in this class; Parser.parseTransportEvent copies it into a local that it
	 * never uses.
	 */
	public static final byte[] axrMarker = "AXR$".getBytes();
	/**
	 * A 1x1 ALPHA_8 bitmap holds a single byte of pixel data, which keeps this shared static as
	 * small as a bitmap can be.
	 */
	public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	/**
	 * Title, artist, album and duration of the current track.
	 */
	public MediaInfo listModel;
	/**
	 * Polls the playback position while a track is playing.
	 */
	public Timer refreshTimer;
    public CachedResponse device;
    public ContentDirectoryService avTransportService;
    public int stateFlags;
    public CachedResponse deviceEntry;
	public boolean allowSearch = true;
	public boolean allowRepeat = true;
	public String pendingQuery = null;
	public String accountPassword = null;
	public int browseDepth = 0;
    /**
     * 0 stopped, 1 playing, 2 paused, 3 transitioning.
     */
	public volatile byte transportState = (byte) -1;
    /**
     * 0 normal, 1 repeat all, 2 shuffle without repeat, 3 shuffle.
     */
	public volatile byte playMode = (byte) -1;
	public volatile boolean crossfade = false;
	/**
     * Number of tracks reported by the transport.
     */
	public volatile int retryCount = 0;
	/**
     * Index of the current track.
     */
	public volatile int errorCount = 0;
	public volatile String trackDuration = null;
	/**
     * Current playback position in seconds.
     */
	public volatile int stateVersion = 0;
	public int browseRetries = 0;
	public boolean browsing = false;
    /**
     * Same literal that BrowseCallback compares currentObjectId against; both must change
     * together.
     */
    public String rootContainerId = "_axroot_";
    public String currentTrackUri = "";
    public String avTransportUri = "";
    public String currentObjectId = null;
    public boolean hasPositionInfo = false;
    public int requestCounter = 0;
    /**
     * Ids of the browse requests sent; only the response to the last one is parsed.
     */
    public final ArrayList pendingRequests = new ArrayList<>();
    public String errorMessage = null;
    public byte browseStage = (byte) 0;
    public boolean hasPendingAdd = false;
    public boolean browseInFlight = false;
	public HttpRequester httpRequester = new HttpRequester();
	public MenuListener eventHandler = new MenuListener();

    public static final class StringTriple {
    	public String name;
    	public String artUri;
    	public String title;
    }

    /**
     * Builds and sends SOAP requests to a Sonos music service.
     */
    public final class MogClient {

    	/**
    	 * Builds the escaped DIDL-Lite metadata of an item.
    	 */
    	public static String buildDidlLite(MogClient instance, String id, String artUri, String title)
    	{
    		// Colons in the id become %3a before the whole document is escaped. This lets the
    		// DIDL-Lite travel as text inside a SOAP element. The artUri argument fills upnp:class
    		// and title fills desc.
    		return Escapers.escapeXml("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\""+id.replace(":", "%3a")+"\" parentID=\"-1\" restricted=\"true\"><upnp:class>"+artUri+"</upnp:class><desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">"+title+"</desc></item></DIDL-Lite>");
    	}

    	/**
    	 * Sends a getDeviceAuthToken request.
    	 */
    	public static void sendGetDeviceAuthToken(MogClient instance, String host, StreamCallback cm) {
    		// 47 is '/'; a host such as "a/b" gives "a", and a host with no slash is used whole.
    		int hostEnd = host.indexOf(47);
    		// host name without the path, for the HOST header
    		String hostName = hostEnd > -1 ? host.substring(0, hostEnd) : host;
    		StringBuilder soapBody = new StringBuilder();
            soapBody.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
            soapBody.append("<s:Header>");
            soapBody.append("<ns:credentials>");
            soapBody.append("<ns:deviceId>");
            // Drops the first five characters of the device id. An id shorter than five characters
            // throws StringIndexOutOfBoundsException.
            soapBody.append(instance.getOwner().device.id.substring(5));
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
		    // The port is written out to match the https URL built below, which uses the default
		    // port 443.
		    additionalHeaders.put("HOST", hostName+":443");
		    additionalHeaders.put("USER-AGENT", "Sonos");
		    additionalHeaders.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1" + "#getDeviceAuthToken" + "\"");

    		instance.getOwner().httpRequester.request("https://"+host+"/", "POST", additionalHeaders, soapBody.toString(), cm, instance.getOwner().eventHandler);
    	}

    	/**
    	 * Sends a getMetadata request for the given id.
    	 */
    	public static void sendGetMetadata(MogClient instance, String id, String sessionId, boolean playNow, String host, boolean queue) {
    		StringBuilder soapBody = new StringBuilder();

    		soapBody.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://www.sonos.com/Services/1.1\">");
    		soapBody.append("<s:Header>");
            soapBody.append("<ns:credentials>");

            // playNow selects loginToken credentials; otherwise the plain sessionId header is
            // sent. In both cases sessionId supplies the value.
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
            soapBody.append(instance.getOwner().device.id.substring(5));
            soapBody.append("</ns:deviceId>");
            soapBody.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            soapBody.append("</ns:credentials>");
            soapBody.append("</s:Header>");
            soapBody.append("<s:Body>");
            soapBody.append("<ns:getMetadata>");
            soapBody.append("<ns:id>");
            soapBody.append(id);
            soapBody.append("</ns:id>");
            // Only the first page is requested: index 0, up to 100 entries.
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

    		// Unlike the two https requests, this one goes over plain http. Its response goes to a
    		// SonosQueueCallback carrying the queue flag.
    		instance.getOwner().httpRequester.request("http://"+host+"/", "POST", additionalHeaders, soapBody.toString(), new SonosQueueCallback(instance,queue), instance.getOwner().eventHandler);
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
            soapBody.append(instance.getOwner().device.id.substring(5));
            soapBody.append("</ns:deviceId>");
            soapBody.append("<ns:deviceProvider>Sonos</ns:deviceProvider>");
            soapBody.append("</ns:credentials>");
            soapBody.append("</s:Header>");
            soapBody.append("<s:Body>");
            soapBody.append("<ns:getSessionId>");
            soapBody.append("<ns:username>");
            soapBody.append(username);
            soapBody.append("</ns:username>");
            soapBody.append("<ns:password>");
            soapBody.append(password);
            soapBody.append("</ns:password>");
            soapBody.append("</ns:getSessionId>");
            soapBody.append("</s:Body>");
            soapBody.append("</s:Envelope>");

            Hashtable additionalHeaders = new Hashtable<>();
	    	additionalHeaders.put("CONNECTION", "close");
		    additionalHeaders.put("ACCEPT-ENCODING", "gzip");
		    additionalHeaders.put("USER-AGENT", "Sonos");
		    additionalHeaders.put("SOAPACTION", "\"http://www.sonos.com/Services/1.1" + "#getSessionId" + "\"");

    		instance.getOwner().httpRequester.request("https://"+host+"/", "POST", additionalHeaders, soapBody.toString(), cm, instance.getOwner().eventHandler);
    	}

    	/**
    	 * The static builders take the client as a parameter and reach the enclosing applet
    	 * through this accessor.
    	 */
    	private Sonos getOwner() { return Sonos.this; }
    }

    /**
     * Receives the response stream of a request, or null when the request failed.
     */
    public interface StreamCallback {
    	void onStream(InputStream is);
    }

    /**
     * Handles the HTTP responses of the requests sent through the HTTP requester.
     */
    public final class MenuListener implements ResponseHandler {
		@Override
		public final void onResponse(InputStream instream, HttpURLConnection conn, Object cbinstance) {
			try {
	    		// Any failure first tells a StreamCallback with null, then tries to read a SOAP
	    		// fault from the body.
	    		if((instream == null) || (conn == null) || (conn.getResponseCode() != 200)) {
	    			if (cbinstance != null) {
                        if (cbinstance instanceof StreamCallback)
	    				    ((StreamCallback)cbinstance).onStream(null);
	    			}

                    try {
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
                                        // faultcode and ExceptionInfo take the last text seen
                                        // before their end tag.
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

                        // Only these login and session faults raise message 3; other faults are
                        // parsed and dropped.
                        if("Client.LoginInvalid".equals(faultcode) || "Client.LoginUnsupported".equals(faultcode) || "Client.LoginUnauthorized".equals(faultcode) || "Client.LoginDisabled".equals(faultcode) || "Client.SessionIdInvalid".equals(faultcode))
                            JalrarenHelper.sendMessage(3, exceptionInfo);

                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The error stream is read to its end before closing.
                    instream = conn.getErrorStream();
                    if (instream != null) {
                        while (instream.read() != -1) ;
                        instream.close();
                    }
	    			return;
	    		}

	    		// a request that is not a browse hands the stream to its callback
	    		if(!(cbinstance instanceof Boolean)) {
	    			((StreamCallback)cbinstance).onStream(instream);
	    			return;
	    		}

                // A Boolean callback object marks a browse request; true means a refresh of the
                // current level.
                boolean refresh = (Boolean)cbinstance;

                // only the response to the most recent browse request is parsed
                ArrayList pool = pendingRequests;
                int id;
                // indexOf finds the first match. The response is parsed only if requestCounter
                // sits in the last slot and nowhere earlier. An empty list returns at once.
                synchronized(pool) {
                    int idx = pendingRequests.size() - 1;
                    if((idx != -1) && (pendingRequests.indexOf(Integer.valueOf(requestCounter)) == idx)) {
                        id = (Integer) pendingRequests.get(idx);
                    }
                    else return;
                }

                // requestCounter is read again outside the lock, so a browse started in between
                // drops this response.
                if (id == requestCounter) {
	    		    browseRetries = 0;
                    // A refresh reloads the same level, so no navigation entry is added for it.
                    if (!refresh) pushNavEntry();

	    		    try {
                        Parser.parse(Parser.createPullParser(), Sonos.this, new InputStreamReader(instream), 0);
	    		    } catch(IllegalStateException ignored) {
                    } finally {
                        // Cleared in finally so a parse that throws IllegalStateException does not
                        // leave a browse marked in flight.
                        browseInFlight = false;
                    }
                }
	    	} catch (IOException e) { e.printStackTrace(); }
		}
	}

    /**
     * Handles the result of a content directory browse.
     */
    public final class BrowseCallback implements XmlElementHandler {

        @Override
        public final void onElement(String objectId, int errorCode, Attributes res, Object cbinstance, Object listener) {
            int mode = (Integer) cbinstance;
            // At the root container only mode 10 is accepted; anything else counts as an error.
            // Errors set bit 2 of stateFlags and reset browseStage.
            if ((errorCode != 0) || ("_axroot_".equals(currentObjectId) && (mode != 10)))
            {
                LogHandler.logWarning("ContentBrowseInvokeHandler - Error: ", "" + errorCode);
                stateFlags |= 2;
                browseStage = 0;
                return;
            }

            if ((Boolean) listener)
                pushNavEntry();

    		// The Result attribute is passed through escapeJs before being parsed.
    		String comm = Escapers.escapeJs(res.getValue("Result"));
            Parser.parse(Parser.createPullParser(), Sonos.this, new StringReader(comm), mode);
            browseInFlight = false;
        }
    }

    /**
     * Parses transport events and DIDL-Lite metadata.
     */
    public static final class Parser {

		public static void parseTransportEvent(XmlPullParser xpp, Sonos instance, int eventType) throws IOException, XmlPullParserException {

			String method;

			Set<WidgetElement> coll;

			byte[] axr = Sonos.axrMarker;
			// Only applets registered under bit 0 receive the updates posted below.
			coll = instance.getAppletsByBit(0);
			if(coll.isEmpty()) return; // return if there are no applets open

			boolean isAudioBroadcast = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG)
				{
					method = xpp.getName();
					if(method.equals("TransportState")) {
						method = xpp.getAttributeValue(0);
		                if(method.equals("STOPPED")) {
		                	// STOPPED acts only on a change, so repeated STOPPED events do not
		                	// clear the track or post again.
		                	if(instance.transportState != (byte)0) {
			                    instance.transportState = (byte) 0;

			                    // The timer is replaced under the applets lock, the same lock used
			                    // when it is restarted below.
			                    synchronized (instance.applets)
			                    {
			                        if (instance.refreshTimer != null) {
			                            instance.refreshTimer.cancel();
			                            instance.refreshTimer = null;
			                        }
			                    }

			                    instance.listModel.duration = 0;
			                    instance.listModel.artist = null;
			                    instance.listModel.album = null;

			                    instance.postNow(new StopDispatchTask(coll, instance, 13));
		                	}
		                }
		                else if(method.equals("PLAYING")) {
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
						// Any positive value turns crossfade on.
						instance.crossfade = (Integer.parseInt(xpp.getAttributeValue(0)) > 0);
					}
					else if(method.equals("NumberOfTracks")) {
						instance.retryCount = Integer.parseInt(xpp.getAttributeValue(0));
                        if(instance.retryCount == 0) {
                        	instance.listModel.title = instance.thread.context.getString(R.string.no_music);
		                    instance.listModel.artist = null;
		                    instance.listModel.album = null;
		                    instance.postNow(new ViewSetRunnable(coll, instance, 1));
                        }
					}
					else if(method.equals("CurrentTrack")) {
						instance.errorCount = Integer.parseInt(xpp.getAttributeValue(0));
                        instance.postNow(new TrackChangeTask(coll, instance, 0));
                    }
					else if(method.equals("CurrentTrackDuration")) {
						instance.trackDuration = xpp.getAttributeValue(0);
						// The duration reads as H:MM:SS, and only minutes and seconds are used.
						// "0:03:25" gives 205 seconds.
						if(!instance.trackDuration.equals("0:00:00")) {
							String[] temp = JalrarenHelper.splitChar(instance.trackDuration, ':', 4);
	                		if(temp.length == 3) {
								int mins = Integer.parseInt(temp[1]);
								int secs = Integer.parseInt(temp[2]);
		                		instance.listModel.duration = (mins*60) + secs;

			                    // The poller restarts only while playing and only if a timer
			                    // already exists. A cancelled java.util.Timer cannot be
			                    // rescheduled, so a new one is made. It polls at once, then every
			                    // 1000 ms.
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
                        	instance.listModel.duration = 0;
						    instance.postNow(new DispatchRunnable2(coll, instance, 12));
                        }
					}
					else if(method.equals("CurrentTrackURI")) {
                        method = xpp.getAttributeValue(0);
                        if (method != null)
                            isAudioBroadcast = method.startsWith("pndrradio-http:");
                        instance.currentTrackUri = method;
                    }
					else if(method.equals("CurrentTrackMetaData")) {
                        // Modes 1, 2 and 3 tell parse whether the metadata is for the current
                        // track, the next track or the transport URI.
                        parse(createPullParser(), instance, new StringReader(xpp.getAttributeValue(0)), 1);
					}
					else if(method.equals("NextTrackMetaData")) {
                        parse(createPullParser(), instance, new StringReader(xpp.getAttributeValue(0)), 2);
					}
					else if(method.equals("AVTransportURI")) {
						method = xpp.getAttributeValue(0);

                        // Only a new, non-empty URI clears the shown track. An empty URI is still
                        // stored below.
                        if(!method.equals(instance.avTransportUri) && !method.equals("")) {
                            instance.listModel.title = null;
                            instance.listModel.artist = null;
                            instance.listModel.album = null;
                            instance.postNow(new SetUpdateTask(coll, 2));
                        }

                        // The wake lock is released on every AVTransportURI event, changed or not.
                        WifiWakeLock lock = JalrarenHelper.wifiAndPower;
                        if(lock != null) lock.release(instance);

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
    }

	/**
	 * Polls the playback position and passes it on to the applets.
	 */
	public final class PositionPoller extends TimerTask {
    	public PositionHandler handler = new PositionHandler();

		@Override
		public final void run() {
			// No position is polled when both search and repeat are disallowed.
			if(allowSearch || allowRepeat) {
                if(avTransportService != null) {
					NameValuePair[] nvp = { new NameValuePair("InstanceID", "0") };
					try {
						// Exceptions are swallowed because an uncaught exception in a TimerTask
						// ends the Timer thread and stops all later polls.
						avTransportService.invokeAction("GetPositionInfo", nvp, null, null, handler);
					}catch(Exception e) {	}
				}
			}
		}

		/**
		 * Handles the GetPositionInfo result.
		 */
		public final class PositionHandler implements XmlElementHandler {
			@Override
			public final void onElement(String sIBuff, int eventType, Attributes attr, Object state, Object interleave) {
				// A nonzero result code leaves the previous position in place.
				if (eventType != 0) return;

				hasPositionInfo = true;
				// RelTime is read as H:MM:SS and its hours field is not used. "0:01:10" stores 70
				// in stateVersion.
				String[] temp = JalrarenHelper.splitChar(attr.getValue("RelTime"), ':', 4);
            	if(temp.length == 3) {
		            int min = Integer.parseInt(temp[1]);
		            int sec = Integer.parseInt(temp[2]);
                    MediaInfo playable = listModel;
	            	int duration = playable.duration;
                    // The track duration is split for display; 205 seconds gives 3 minutes and 25
                    // seconds.
                    int timed_s = duration % 60;
                    int timedM = (duration / 60) % 60;
                    stateVersion = ((min * 60) + sec);
		            postNow(new ProgressUpdater(this, min, sec, timedM, timed_s));
            	}
			}
		}
	}
}
