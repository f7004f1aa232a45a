/*
 * Routes several unrelated callbacks through one object: the constructor stores a target and an
 * integer kind, and each interface method casts target to the type it expects. The packet,
 * page-strip and producer callbacks ignore kind. The response and XML callbacks branch on it: kind
 * 0 handles an AppleTV seek reply and kind 1 reads a preset count, while any other kind falls
 * through to a content directory parser or a plain Runnable. Each kind must be paired with a
 * matching target, or the cast throws ClassCastException when the callback fires.
 */
package app.tasks;

import app.async.HttpExchange;
import app.async.HttpResponseHandler;
import app.async.ResponseHandler;
import app.concurrent.ValueRunner;
import app.events.EventContext;
import app.http.ContentDirectoryService;
import app.http.Dispatcher;
import app.http.SsdpListener;
import app.http.XmlElementHandler;
import app.core.AppHelper;
import app.logging.ByteSearch;
import app.logging.LogHandler;
import dispatch.EventHost;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.AppleTVSeekListener;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.SourcePageWizard;
import com.jalraren.mobile.UIElements.wizard.StepPagerStrip;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.jar.Attributes;

public final class CallbackDispatcher implements ResponseHandler, XmlElementHandler, StepPagerStrip.PageChangeListener, ValueRunner.Producer, HttpResponseHandler {

    // selects which callback body runs for the given target
    public final int kind;

    /**
     * Cast differently by each callback (SourcePageWizard, Dispatcher, AppleTVSeekListener,
     * ContentDirectoryService, EventHost, GraceReciva or Runnable), so a mismatched target fails
     * at the callback and not at construction.
     */
    public final Object target;

    /**
     * Kind 3: a tap on the wizard's step strip shows that step, at most the last page.
     */
    @Override
    public final void onPageStripSelected(int position) {
        SourcePageWizard wizard = (SourcePageWizard) target;
        // Clamps to the last valid page: with 4 pages, a tap reported at 7 becomes 3.
        position = Math.min(wizard.pagerAdapter.getCount() - 1, position);
        // Skips setCurrentItem when the pager already shows that page.
        if (wizard.viewPager.getCurrentItem() != position) {
            wizard.viewPager.setCurrentItem(position);
        }
    }

    @Override
    public final void onPacketReceived(SocketAddress src, InetAddress addr, int port, byte[] packet, int len) {
        Dispatcher dispatcher = (Dispatcher)target;
        HttpExchange response = HttpExchange.parse(packet, len);

        // A null result from parse drops the packet without notifying anyone.
        if(response != null) {
            String loc = response.getHeader("LOCATION");
            response.getHeader("ST");
            String usn = response.getHeader("USN");

            String cachecontrol = response.getHeader("CACHE-CONTROL");
            // Takes everything after the first '=' of CACHE-CONTROL, so "max-age=1800" gives
            // "1800".
            String strTimeOut
                    = cachecontrol.substring(cachecontrol.indexOf("=") + 1).trim();

            int timeout = 0;

            // A non-numeric value leaves timeout at 0 and the packet is still reported.
            try {
                timeout = Integer.parseInt(strTimeOut);
            } catch(Exception e) {
                // ignore
            }

            // keep only the part before "::"
            int colIdx = usn.indexOf("::");

            // For a USN such as "uuid:abc::urn:x" only "uuid:abc" is kept.
            if(colIdx != -1) {
                usn = usn.substring(0, colIdx);
            }

            // A USN that is empty after the cut is not reported; otherwise every listener gets the
            // sender's address, the USN, the timeout and LOCATION.
            if(!usn.isEmpty()) {
                for(SsdpListener listener : dispatcher.listeners) {
                    listener.onDeviceFound(((InetSocketAddress)src).getAddress(), usn, timeout, loc);
                }
            }
        }
    }

    @Override
    public final void onResponse(InputStream in, HttpURLConnection stream, final Object state){
        switch(kind){
            case 0: {
                AppleTVSeekListener seekListener = (AppleTVSeekListener)target;

                try {
                    int responseCode = stream.getResponseCode();

                    // The listed 2xx codes all count as success; any other code takes the default
                    // branch.
                    switch(responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_ACCEPTED:
                        case HttpURLConnection.HTTP_CREATED:
                        case HttpURLConnection.HTTP_NO_CONTENT:
                        case HttpURLConnection.HTTP_RESET:
                        case HttpURLConnection.HTTP_PARTIAL:
                        case HttpURLConnection.HTTP_NOT_AUTHORITATIVE: {
                            int di = 0;
                            byte[] resp = AppHelper.readAllBytes(in);
                            // Searches for the duration tag from byte 8 onward; the big-endian
                            // 32-bit value sits 8 bytes past the tag's offset.
                            int durationInOffset = ByteSearch.indexOf(resp, 8, AppleTV.durationTag);

                            if(durationInOffset != -1) {
                                di = AppleTV.readBigEndian32(resp, durationInOffset + 8);
                            } else {
                                // Without a duration tag, di stays 0 and the position search below
                                // starts at byte 8.
                                durationInOffset = 0;
                            }

                            final int positionInOffset = ByteSearch.indexOf(resp, durationInOffset + 8, AppleTV.positionTag);

                            if(positionInOffset != -1) {
                                // The value after the position tag becomes duration and elapsedMs
                                // is that minus di: 200 after the position tag and 30 after the
                                // duration tag give duration 200 and elapsedMs 170.
                                seekListener.tv.nowPlaying.duration = AppleTV.readBigEndian32(resp, positionInOffset + 8);
                                seekListener.tv.elapsedMs = (seekListener.tv.nowPlaying.duration - di);
                            }

                            // Holding the observers lock keeps the timer swap from interleaving
                            // with other code that locks the same object; the old timer is
                            // cancelled before being replaced.
                            synchronized(seekListener.tv.observers) {
                                if(seekListener.tv.positionTimer != null) {
                                    seekListener.tv.positionTimer.cancel();
                                }

                                seekListener.tv.positionTimer = new Timer();

                                // Only playState 4 schedules PositionTask, first after one second
                                // and then every second; in any other state the new Timer stays
                                // idle.
                                if(seekListener.tv.playState == 4) {
                                    seekListener.tv.positionTask = seekListener.tv.new PositionTask();
                                    seekListener.tv.positionTimer.scheduleAtFixedRate(seekListener.tv.positionTask, 1000, 1000);
                                }
                            }

                            break;
                        }
                        default: {
                            LogHandler.logWarning("AppleTV Applet", "1 Failed with Code: " + responseCode);

                            // Both the body and the error stream are read to the end and closed,
                            // which lets HttpURLConnection reuse the underlying connection.
                            if(in != null) {
                                while(in.read() != -1);
                                in.close();
                            }

                            InputStream errStream = stream.getErrorStream();

                            if(errStream != null) {
                                while(errStream.read() != -1);
                                errStream.close();
                            }

                            break;
                        }
                    }
                }

                catch(IOException e) {
                    // An IOException while reading the code or body is only printed, leaving the
                    // timer as it was.
                    e.printStackTrace();
                }

                break;
            }
            default:
                // Any kind other than 0 passes the whole response and state to the content
                // directory parser.
                ContentDirectoryService.parseResponse((ContentDirectoryService)target, in, stream, state);
        }
    }

    @Override
    public final Object produce() {
        EventHost refresher = (EventHost)target;

        // Schedules each active transport context from the store with the value 1; an empty list
        // schedules nothing.
        for(com.google.android.datatransport.runtime.TransportContext context : refresher.store.loadActiveContexts()) {
            refresher.handler.schedule(context, 1);
        }

        return null;
    }

    @Override
    public final void onElement(String localName, int depth, Attributes axt, Object child, Object context) {
        switch(kind) {
            case 1: {
                GraceReciva radio = (GraceReciva)target;
                // Kind 1 stores RetNumberOfPresetsValue; a missing or non-numeric attribute makes
                // parseInt throw NumberFormatException.
                radio.presetCount = Integer.parseInt(axt.getValue("RetNumberOfPresetsValue"));
                break;
            }

            default: {
                Runnable task = (Runnable)target;

                // Other kinds run the target only for a depth-0 element, and skip a null target.
                if((depth == 0) && (task != null)) {
                    task.run();
                }

                break;
            }
        }
    }

    public CallbackDispatcher(Object obj, int ident) {
        kind = ident;
        this.target = obj;
    }
}
