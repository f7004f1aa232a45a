/*
 * Runs one of several maintenance steps, picked by type, on the shared JalrarenMediaPlayer. Type 0
 * may check Pandora licensing and add a Pandora entry, then refreshes or starts UPnP device
 * discovery. Type 2 drops the AVTransport and RenderingControl subscriptions and device
 * references, and type 3 subscribes to those services on the current device. Types 6 and default
 * move playback along the playlist, while types 1, 4 and 5 refresh views, open the text style's
 * link or rebuild page rows. Type 2 clears the subscription flags that type 3 checks before
 * subscribing.
 */
package app.tasks;

import android.graphics.drawable.Drawable;

import app.applet.PageHostView;
import app.device2.Registry;
import app.http.ContentDirectoryService;
import app.http.CachedResponse;
import app.http.HttpResourceLoader;
import app.layout.WidgetElement;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;
import app.logging.IconCache;
import radio.client.PandoraClient;
import radio.client.Song;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerTask3 implements Runnable {
    public final int type;
    public final JalrarenMediaPlayer player;

    public PlayerTask3(JalrarenMediaPlayer jalrarenMediaPlayer, int i) {
        this.type = i;
        this.player = jalrarenMediaPlayer;
    }

    @Override
    public final void run() {
        String str;
        switch (this.type) {
            case 0:
                JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
                boolean z = true;
                // The Pandora steps run only while state is inactive and the player is not
                // closing. z stays true when hasPandora is already set, so a positive answer is
                // not requested again, while a negative one is checked again on each run.
                if (!jalrarenMediaPlayer.state.isActive()) {
                    if (!jalrarenMediaPlayer.closing) {
                        if (!jalrarenMediaPlayer.hasPandora) {
                            PandoraClient pandoraClient = jalrarenMediaPlayer.session;
                            // Licensing counts as allowed only when the response passes
                            // checkStatus and its result object has isAllowed true. A JSON error
                            // or a missing key leaves it false.
                            JSONObject jSONObject = PandoraClient.post(pandoraClient.config.baseUrl + "method=test.checkLicensing", "");
                            boolean z2 = false;
                            if (pandoraClient.checkStatus(jSONObject, "Failed at isAvailable")) {
                                try {
                                    z2 = jSONObject.getJSONObject("result").optBoolean("isAllowed", false);
                                } catch (JSONException unused) {
                                }
                            }
                            jalrarenMediaPlayer.hasPandora = z2;
                            z = z2;
                        }
                        // The entry is added only when the filter and drag mode are both off and a
                        // current container exists. The container is locked during the add, and
                        // the last argument is the inverse of autoPlay.
                        if (z && !jalrarenMediaPlayer.filterActive && !jalrarenMediaPlayer.dragEnabled) {
                            CachedResponse cachedResponse = jalrarenMediaPlayer.currentContainer;
                            if (cachedResponse != null) {
                                synchronized (cachedResponse) {
                                    jalrarenMediaPlayer.addPlayerItem(jalrarenMediaPlayer.totalItems, jalrarenMediaPlayer.thread.context.getString(R.string.pandora_service), "1", 1, (Drawable) jalrarenMediaPlayer.iconMap.get(IconCache.getInstance().defaultIcon), jalrarenMediaPlayer.autoPlay ? false : true);
                                }
                            }
                        }
                    }
                }
                // An existing loader is refreshed whatever the state. Only when none exists is a
                // new one created, searching for media servers plus the MediaManager device type
                // while state is active, and the MultiZoneAmp type otherwise.
                HttpResourceLoader httpResourceLoader = jalrarenMediaPlayer.currentTask;
                if (httpResourceLoader != null) {
                    httpResourceLoader.refreshHosts();
                    return;
                } else if (jalrarenMediaPlayer.state.isActive()) {
                    jalrarenMediaPlayer.currentTask = new HttpResourceLoader("urn:schemas-upnp-org:device:MediaServer:1", "urn:jalraren-co-nz:device:MediaManager:1", jalrarenMediaPlayer);
                    return;
                } else {
                    jalrarenMediaPlayer.currentTask = new HttpResourceLoader("urn:schemas-upnp-org:device:MediaServer:1", "urn:jalraren-co-nz:device:MultiZoneAmp:1", jalrarenMediaPlayer);
                    return;
                }
            case 1:
                this.player.showAllViews();
                return;
            case 2:
                JalrarenMediaPlayer jalrarenMediaPlayer2 = this.player;
                ContentDirectoryService avTransport = jalrarenMediaPlayer2.avTransport;
                // Each service is unsubscribed and its field and flag cleared, so a later type 3
                // run can pick the services up again.
                if (avTransport != null) {
                    avTransport.unsubscribe();
                    jalrarenMediaPlayer2.avTransportSubscribed = false;
                    jalrarenMediaPlayer2.avTransport = null;
                }
                ContentDirectoryService controlPoint = jalrarenMediaPlayer2.controlPoint;
                if (controlPoint != null) {
                    controlPoint.unsubscribe();
                    jalrarenMediaPlayer2.dataLoaded = false;
                    jalrarenMediaPlayer2.controlPoint = null;
                }
                jalrarenMediaPlayer2.currentContainer = null;
                jalrarenMediaPlayer2.currentDevice = null;
                // 0x80000000 is the int sign bit; updateFlags also gets bit value 1.
                jalrarenMediaPlayer2.stateFlags |= 0x80000000;
                jalrarenMediaPlayer2.updateFlags |= 1;
                // The shared Registry instance is stopped and released only when the player is
                // active and an instance exists.
                if (jalrarenMediaPlayer2.active) {
                    Registry registry = Registry.instance;
                    if (registry != null) {
                        registry.stop();
                        Registry.instance.release();
                    }
                }
                return;
            case 3:
                JalrarenMediaPlayer jalrarenMediaPlayer3 = this.player;
                CachedResponse cachedResponse2 = jalrarenMediaPlayer3.currentDevice;
                if (cachedResponse2 != null) {
                    Iterator it = ((ArrayList) cachedResponse2.services).iterator();
                    while (it.hasNext()) {
                        ContentDirectoryService contentDirectoryService2 = (ContentDirectoryService) it.next();
                        // The service type prefixes leave out the version, so any AVTransport or
                        // RenderingControl version matches. The first AVTransport service seen
                        // while unsubscribed is stored. Only when applet 227 is visible is it
                        // subscribed, wired to the player callback and marked with stateFlags bit
                        // 0x4000; otherwise a later AVTransport service replaces it. continue
                        // keeps an AVTransport service from also being tested as RenderingControl.
                        if (!jalrarenMediaPlayer3.avTransportSubscribed && (str = contentDirectoryService2.serviceType) != null && str.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                            jalrarenMediaPlayer3.avTransport = contentDirectoryService2;
                            if (jalrarenMediaPlayer3.hasVisibleApplet(227)) {
                                contentDirectoryService2.subscribe(new MediaPlayerUiTask(jalrarenMediaPlayer3, 6));
                                jalrarenMediaPlayer3.avTransportSubscribed = true;
                                contentDirectoryService2.listener = jalrarenMediaPlayer3.callback;
                                jalrarenMediaPlayer3.stateFlags |= 0x4000;
                            }
                            continue;
                        }
                        // dataLoaded limits RenderingControl to the first matching service, and
                        // setControlledSource(null) runs before subscribing to it.
                        if (!jalrarenMediaPlayer3.dataLoaded) {
                            String str2 = contentDirectoryService2.serviceType;
                            if (str2 != null && str2.startsWith("urn:schemas-upnp-org:service:RenderingControl:")) {
                                jalrarenMediaPlayer3.controlPoint = contentDirectoryService2;
                                jalrarenMediaPlayer3.setControlledSource(null);
                                contentDirectoryService2.subscribe(new PlayerActionTask(jalrarenMediaPlayer3, 3));
                                jalrarenMediaPlayer3.dataLoaded = true;
                                contentDirectoryService2.listener = jalrarenMediaPlayer3.callback;
                            }
                        }
                    }
                    return;
                }
                return;
            case 4:
                JalrarenMediaPlayer jalrarenMediaPlayer4 = this.player;
                // textStyle.optionalData must be a TextStyle; its span title is handed to
                // handleLink.
                JalrarenHelper.handleLink(((JalrarenMediaPlayer.TextStyle) jalrarenMediaPlayer4.textStyle.optionalData).span.title, jalrarenMediaPlayer4);
                return;
            case 5:
                JalrarenMediaPlayer jalrarenMediaPlayer5 = this.player;
                Iterator it2 = jalrarenMediaPlayer5.getVisibleApplets(69).iterator();
                while (it2.hasNext()) {
                    PageHostView.SlidingPageView slidingPageView = (PageHostView.SlidingPageView) ((WidgetElement) it2.next()).view;
                    // Each visible page refreshes its text views and gets a progress row before
                    // the update time is stamped and autoPlay2 is set.
                    slidingPageView.collectTextViews();
                    jalrarenMediaPlayer5.addProgressRow(slidingPageView, true);
                }
                jalrarenMediaPlayer5.lastUpdateMillis = System.currentTimeMillis();
                jalrarenMediaPlayer5.autoPlay2 = true;
                return;
            case 6:
                JalrarenMediaPlayer jalrarenMediaPlayer6 = this.player;
                // Plays the entry after retryCount if one exists and its Song is fresh, then
                // records it as nextUri. With three entries, retryCount 1 plays entry 2 and
                // retryCount 2 does nothing.
                if (jalrarenMediaPlayer6.retryCount + 1 < jalrarenMediaPlayer6.playlist.size()) {
                    JalrarenMediaPlayer.MediaItem mediaItem = (JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer6.playlist.get(jalrarenMediaPlayer6.retryCount + 1);
                    if (((Song) mediaItem.payload).isFresh()) {
                        jalrarenMediaPlayer6.playUri(mediaItem.title, jalrarenMediaPlayer6.buildDidl(mediaItem), true, null);
                        jalrarenMediaPlayer6.nextUri = mediaItem.title;
                        return;
                    }
                    return;
                }
                return;
            default:
                JalrarenMediaPlayer jalrarenMediaPlayer7 = this.player;
                jalrarenMediaPlayer7.sendTransportAction(32, true);
                try {
                    // After transport action 32 is sent, flag 32 makes the current entry's
                    // metadata be fetched again; otherwise the next entry's is. At the end of the
                    // list an empty URI is played and nextUri is cleared. Any exception, such as
                    // an index past the end, is swallowed.
                    if (jalrarenMediaPlayer7.testFlag((byte) 32)) {
                        jalrarenMediaPlayer7.browseMetadata((JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer7.playlist.get(jalrarenMediaPlayer7.currentIndex2), true);
                        return;
                    } else if (jalrarenMediaPlayer7.currentIndex2 < jalrarenMediaPlayer7.playlist.size() - 1) {
                        jalrarenMediaPlayer7.browseMetadata((JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer7.playlist.get(jalrarenMediaPlayer7.currentIndex2 + 1), true);
                        return;
                    } else {
                        jalrarenMediaPlayer7.playUri("", "", true, null);
                        jalrarenMediaPlayer7.nextUri = "";
                        return;
                    }
                } catch (Exception unused2) {
                    return;
                }
        }
    }
}
