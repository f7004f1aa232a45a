/*
 * getType runs on each poll tick: until sessionId is set it works toward pairing, then it turns
 * the bit flags gathered in pendingActions into requests, while dispatch sends transport, volume
 * and key commands at once. Every request goes through sendCommand, which builds the URL and hands
 * an AppleTVRequestTask to the worker pool; replies reach ResponseHandler objects, such as the
 * inner list handlers, which read the bytes and post screen work with postNow. List replies are
 * cached by path and query in responseCache, artwork by key in bitmapCache. busy marks a browse
 * load in flight, and requestId numbers browse loads and menu rebuilds.
 */
package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.async.ResponseHandler;
import app.action.AppState;
import app.core.AppHelper;
import app.device.InputTextView;
import app.device.TextViewHelper;
import app.device2.Device;
import app.layout.ActionButton;
import app.layout.Page;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.layout2.ScaledBitmapDrawable;
import app.logging.ByteSearch;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.tasks.AppleTVActionRunnable;
import app.tasks.AppleTVRefreshRunnable;
import app.tasks.AppleTVRequestTask;
import app.tasks.AppleTvResponseHandler;
import app.tasks.AppleTvResponseHandler2;
import app.tasks.BrowseRefresher;
import app.tasks.CallbackAdapter;
import app.tasks.DispatchTask2;
import app.tasks.DurationTextUpdater;
import app.tasks.ImageLoadTask;
import app.tasks.MultiCallback2;
import app.tasks.MultiStepTask;
import app.tasks.PromptInputHandler;
import app.tasks.QueueTask;
import app.tasks.StreamHelper;
import app.tasks.SwitchRunnable;
import app.tasks.SwitchRunnable2;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Applet that browses and controls an Apple TV or an iTunes library as a DACP remote: HTTP
 * requests to port 3689 of the layout device's address, DMAP (tag, big-endian length, payload)
 * replies. Layer 0 shows now playing, layer 1 the Up Next queue, layer 2 the library browser.
 */
public final class AppleTV extends AppletBase implements Page.PageListener {
    /** Placeholder kept in bitmapCache while an artwork load is in flight. */
    public static final Bitmap BLANK_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    // DMAP tags searched in the replies
    public static final byte[] headerTag = "ceQR".getBytes();
    /**
     * Several names share one tag: databaseTag and statusTag are both mstt, recordTag and
     * listItemTag both mlit, and titleTag, textTag and albumTag all minm, so a search with any of
     * them finds the same bytes.
     */
    public static final byte[] databaseTag = "mstt".getBytes();
    public static final byte[] statusTag = "mstt".getBytes();
    public static final byte[] listingTag = "mlcl".getBytes();
    public static final byte[] recordTag = "mlit".getBytes();
    public static final byte[] listItemTag = "mlit".getBytes();
    public static final byte[] itemIdTag = "miid".getBytes();
    public static final byte[] titleTag = "minm".getBytes();
    public static final byte[] textTag = "minm".getBytes();
    public static final byte[] albumTag = "minm".getBytes();
    public static final byte[] artistTag = "asar".getBytes();
    public static final byte[] secondaryIdTag = "mper".getBytes();
    public static final byte[] containerIdTag = "abpl".getBytes();
    public static final byte[] fallbackTag = "abgn".getBytes();
    public static final byte[] itemsTag = "ceQS".getBytes();
    public static final byte[] idTag = "ceQs".getBytes();
    public static final byte[] nameTag = "ceQn".getBytes();
    public static final byte[] extraIdTag = "asai".getBytes();
    public static final byte[] indexTag = "ceQI".getBytes();
    /**
     * parsePlayStatus reads cant as the time remaining and cast as the total, both counted in
     * milliseconds.
     */
    public static final byte[] durationTag = "cant".getBytes();
    public static final byte[] positionTag = "cast".getBytes();
    public static final byte[] revisionTag = "cmsr".getBytes();
    public static final byte[] playStateTag = "caps".getBytes();
    public static final byte[] trackTag = "cann".getBytes();
    public static final byte[] trackArtistTag = "cana".getBytes();
    public static final byte[] trackAlbumTag = "canl".getBytes();
    /**
     * cmvo is read as a number of 1 to 4 bytes into nowPlaying.volume, which dispatch keeps
     * between 0 and 100.
     */
    public static final byte[] volumeTag = "cmvo".getBytes();
    /**
     * Prompt replies list keys and values as alternating cmce and cmcv entries; parseLoginResponse
     * pairs each key with the next value after it.
     */
    public static final byte[] promptKeyTag = "cmce".getBytes();
    public static final byte[] promptValueTag = "cmcv".getBytes();

    // settings from OPTIONAL_DATA
    public int textColor = -1, selectedColor = -1, selectedBackground = -1;
    public String serverName = null;
    /**
     * scrollToNowPlaying also decides whether a now-playing page sets up its icon, and a changed
     * track only sets flag 0x20 when it is on and a layer 0 page exists.
     */
    public boolean showCover = true, showControls = true, scrollToNowPlaying = true, animate = true;
    /**
     * Before a session, a button press posts AppleTVActionRunnable when clientId is null and
     * AppleTVRefreshRunnable otherwise.
     */
    public String clientId = null;
    /**
     * Set only when OPTIONAL_DATA has at least 14 parts; otherwise they keep their last values,
     * null at first.
     */
    public String mainLink = null, altLink = null, altLabel = null, extraLabel = null, hostLabel = null;
    public String statusMessage = null, infoMessage = null;

    // session with the device
    public String sessionId = null;
    /**
     * databaseId names the /databases/ path of every library request; containerId, written by
     * ActionBinding, is the container whose items every non-playlist track list queries.
     */
    public long databaseId = 0, containerId = 0;
    /**
     * Last cmsr value of a play status reply; a reply without one leaves it as it was.
     */
    public int revision = 1;
    /**
     * Zero until the first tick with a session; each prompt reply adds one, and sendKey and the
     * prompt update send the current value as prompt-id.
     */
    public int promptId = 0;
    /** Keyboard session id of the last prompt; sent back with typed text and remote keys. */
    public int volumeLevel = 0;
    public final ResponseHandler defaultHandler = new StreamHelper(0);
    /**
     * Reply bodies keyed by path and query without the session id; readReply fills it and request
     * answers from it, both under its own monitor.
     */
    public final HashMap<String, byte[]> responseCache = new HashMap<>();
    /**
     * requestRefresh adds each id it takes; loadItems and requestRefresh change requestId inside
     * this list's monitor.
     */
    public final ArrayList<Integer> pendingIds = new ArrayList<>();
    public int requestId = 0;
    /**
     * Bit flags for the next tick: 1 pair, 2 read play status and volume, 4 read Up Next, 0x10
     * prompt update, 0x20 worker SwitchRunnable 2, 0x100 add with mode 2, 0x200 clear then add
     * with mode 1, 0x400 remove the Up Next row, 0x1000 play the Up Next row, 0x2000 add with mode
     * 1, 0x4000 add with mode 3.
     */
    public volatile int pendingActions = 0;
    /**
     * getType reads and clears all bits in one getAndSet, so a bit set after that call waits for
     * the following tick.
     */
    private static final AtomicIntegerFieldUpdater<AppleTV> PENDING_ACTIONS = AtomicIntegerFieldUpdater.newUpdater(AppleTV.class, "pendingActions");
    /**
     * pollCounter grows by 50 a tick and asks for the play status on reaching 2000; timeoutCounter
     * paces pairing before a session, as traced in getType.
     */
    public int timeoutCounter = -5000, pollCounter = 0;
    public SocketWriterThread socketWriter;

    // now playing
    public final MediaInfo nowPlaying = new MediaInfo();
    public int playState = 0;
    public boolean playing = true;
    /**
     * Elapsed play time in milliseconds: set from each play status reply and advanced by
     * PositionTask between replies.
     */
    public int elapsedMs = 0;
    /**
     * Its monitor guards positionTimer and positionTask, shared by parsePlayStatus and close2.
     */
    public final HashSet observers = new HashSet();
    public Timer positionTimer;
    public PositionTask positionTask;

    // lists
    public byte sortMode = 0;
    /**
     * busy is set while a browse list loads and blocks moving the layer 2 highlight and opening
     * another item; a failed list reply clears it.
     */
    public boolean busy = false, refreshPending = false;
    /**
     * Only whether it is non-zero matters here: requestRefresh passes that to BrowseRefresher.
     */
    public long lastRequestTime = 0;
    /**
     * itemCount and currentIndex describe the layer 2 browser, queueLength and queueIndex the
     * layer 1 Up Next list.
     */
    public int itemCount = 0, currentIndex = 0, queueLength = 0, queueIndex = 0;
    /**
     * Row drawables keyed by bitmap, one map for the browser and one for Up Next, each built
     * lazily by createInstance.
     */
    public HashMap<Bitmap, ScaledBitmapDrawable> artworkCache, queueArtworkCache;
    /**
     * artworkKey to bitmap; BLANK_BITMAP marks a key whose load has started. Its monitor also
     * guards the drawable maps while onPageReady and cacheIcons fill them.
     */
    public final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Text shown in the soft keyboard, shared with the InputTextView and its PromptInputHandler
     * made in startApplet.
     */
    public final StringBuilder promptText = new StringBuilder();
    public InputTextView textInput;

    /**
     * Registers this applet as the socket thread's device.
     */
    public AppleTV(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    /**
     * Joins four bytes, most significant first: 00 00 01 2C gives 300. The caller must keep offset
     * + 3 inside the array.
     */
    public static int readBigEndian32(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
    }

    /**
     * The low word is masked so its sign bit does not spread into the high word: 00 00 00 01 FF FF
     * FF FF gives 8589934591.
     */
    public static long readBigEndian64(byte[] b, int offset) {
        return ((long) readBigEndian32(b, offset) << 32) | (readBigEndian32(b, offset + 4) & 0xFFFFFFFFL);
    }

    /**
     * Writing offset <= b.length - length instead of offset + length <= b.length keeps a huge
     * length from overflowing: with 10 bytes, offset 4 fits length 6 but not 7.
     */
    private static boolean fits(byte[] b, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= b.length - length;
    }

    /** The payload of the first tag found from offset on as text, or null. */
    private static String readText(byte[] b, int offset, byte[] tag) {
        // The tag is searched anywhere from offset on, not only inside a given record, so the
        // first match in the rest of the reply wins.
        int pos = ByteSearch.indexOf(b, offset, tag);
        if (pos == -1 || !fits(b, pos, 8)) return null;
        // Each DMAP entry is a 4-byte tag, a 4-byte length and then the payload at pos + 8; a
        // length that runs past the array gives null.
        int length = readBigEndian32(b, pos + 4);
        return fits(b, pos + 8, length) ? new String(b, pos + 8, length, StandardCharsets.UTF_8) : null;
    }

    /** The payload of the first tag found from offset on as a number of 1 to 4 bytes, or def. */
    private static int readNumber(byte[] b, int offset, byte[] tag, int def) {
        int pos = ByteSearch.indexOf(b, offset, tag);
        if (pos == -1 || !fits(b, pos, 8)) return def;
        int length = readBigEndian32(b, pos + 4);
        // Lengths outside 1 to 4 give def, since the value must fit an int.
        if (length < 1 || length > 4 || !fits(b, pos + 8, length)) return def;
        int value = 0;
        // Bytes are shifted in most significant first: payload 01 2C gives 300; a 4-byte payload
        // with the top bit set comes out negative.
        for (int i = 0; i < length; i++) value = value << 8 | (b[pos + 8 + i] & 0xFF);
        return value;
    }

    private static void writeTag(ByteArrayOutputStream out, String tag, String value) {
        // The entry layout readText reads: tag cmbe with value menu becomes cmbe, 00 00 00 04,
        // menu; the length counts UTF-8 bytes, not characters.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        int n = data.length;
        out.write(tag.getBytes(), 0, 4);
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(data, 0, n);
    }

    private static String encode(Object value) {
        try {
            // URLEncoder writes a space as '+', which DAAP queries read as AND.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // text is not expected to run.
            return String.valueOf(value);
        }
    }

    private static String term(String field, Object value) {
        // Quotes a field and its encoded value: term("daap.songartist", "Blue Sky") gives
        // 'daap.songartist:Blue%20Sky'.
        return "'" + field + ":" + encode(value) + "'";
    }

    /**
     * Builds http://address:3689path?query for the layout device and runs it on the worker pool.
     * With post set the request is a POST carrying body (empty when body is null). Returns false
     * while the device has no address or the URL cannot be built.
     */
    public final boolean sendCommand(boolean post, String path, String query, byte[] body, ResponseHandler handler) {
        // Without a resolved endpoint address no request is made and the caller learns it from
        // false.
        InetAddress address = thread.endpoint != null ? thread.endpoint.address : null;
        if (address == null) return false;
        try {
            URL url = new URL("http", address.getHostAddress(), 3689, query == null ? path : path + "?" + query);
            HttpURLConnection conn = openConnection(url);
            // The prompt update is answered only when the device shows or hides its keyboard.
            if (path.startsWith("/controlpromptupdate")) conn.setReadTimeout(0);
            // A body forces POST even when post is false; a POST without a body gets an empty one,
            // so executeWithRetry still writes a zero-length body.
            if (post || body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (body == null) body = new byte[0];
            }
            // url.openConnection does not connect, so a false return means the URL or connection
            // object could not be made, not that the device failed to answer.
            thread.postToWorker(new AppleTVRequestTask(this, conn, body, handler));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Every request carries the Viewer-Only-Client header and waits at most 3 s to connect and
        // 8 s for data; the prompt update later lifts the read limit with 0, which means no limit.
        conn.setRequestProperty("Viewer-Only-Client", "1");
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(8000);
        return conn;
    }

    /**
     * Writes the body, if any, and hands the reply to handler. An early end of stream reopens the
     * same URL, at most 6 times; other I/O errors hand over the error stream.
     */
    public final void executeWithRetry(HttpURLConnection conn, byte[] body, ResponseHandler handler, int retry) {
        try {
            // setFixedLengthStreamingMode must come before getOutputStream; it sends a
            // Content-Length instead of buffering the body.
            if (body != null) {
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.flush();
            }
            // getInputStream sends the request and throws for HTTP error codes, which lands in the
            // IOException branch below.
            handler.onResponse(conn.getInputStream(), conn, null);
        } catch (EOFException e) {
            // retry counts reopenings: starting from 0 the URL can be reopened with 1 to 6, and
            // the call holding 6 gives up, handing the handler a null stream.
            if (retry++ > 5) {
                handler.onResponse(null, conn, null);
                return;
            }
            // URL and method are read before disconnect, as the new connection must repeat them;
            // the method is only set again when there is a body.
            URL url = conn.getURL();
            String method = conn.getRequestMethod();
            conn.disconnect();
            try {
                HttpURLConnection again = openConnection(url);
                if (body != null) {
                    again.setRequestMethod(method);
                    again.setDoOutput(true);
                }
                // conn is cleared so the finally block does not disconnect the old connection a
                // second time; the nested call disconnects its own.
                conn = null;
                executeWithRetry(again, body, handler, retry);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                handler.onResponse(null, conn, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The handler gets the error body, which may be null, together with conn so it can
            // read the response code itself.
            handler.onResponse(conn.getErrorStream(), conn, null);
        } finally {
            // The connection is closed after the handler returns, so a handler must finish reading
            // inside onResponse.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reply body of a list request: the cached bytes when state holds them, else the body of a 2xx
     * reply, which is cached under key. A failed reply is logged and drained, and gives null.
     */
    public final byte[] readReply(InputStream in, HttpURLConnection conn, Object state, String key) {
        // A byte array as state is already the reply, so in and conn are not read.
        if (state instanceof byte[]) return (byte[]) state;
        try {
            int code = conn.getResponseCode();
            // Only 200 to 206 count as success; the key passed in, the request's path and query,
            // is where the body is cached.
            if (code >= 200 && code <= 206) {
                byte[] data = AppHelper.readAllBytes(in);
                synchronized (responseCache) {
                    responseCache.put(key, data);
                }
                return data;
            }
            LogHandler.logWarning("AppleTV Applet", "2 Failed with Code: " + code);
            // A failed reply's body and error stream are read to the end before closing, which
            // lets HttpURLConnection reuse the kept-alive socket.
            if (in != null) {
                while (in.read() != -1);
                in.close();
            }
            InputStream es = conn.getErrorStream();
            if (es != null) {
                while (es.read() != -1);
                es.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Reply to the prompt (keyboard) update: shows or hides the soft keyboard. */
    public final void parseLoginResponse(byte[] data) {
        // Each prompt reply advances promptId, so the next prompt request and key entries carry
        // the new id.
        ++promptId;
        String text = null, type = null;
        int pos = 8;
        // Walks key-value pairs: each cmce key is followed by the next cmcv value. With key
        // kKeybMsgKey_SessionID (21 bytes) at 20, pos becomes 49; a value of length 3 found at 49
        // moves pos to 60.
        while ((pos = ByteSearch.indexOf(data, pos, promptKeyTag)) != -1 && fits(data, pos, 8)) {
            int length = readBigEndian32(data, pos + 4);
            if (!fits(data, pos + 8, length)) break;
            String key = new String(data, pos + 8, length, StandardCharsets.UTF_8);
            pos += 8 + length;
            String value = readText(data, pos, promptValueTag);
            // A key without a value after it ends the walk.
            if (value == null) break;
            pos = ByteSearch.indexOf(data, pos, promptValueTag) + 8 + value.getBytes(StandardCharsets.UTF_8).length;
            if ("kKeybMsgKey_SessionID".equals(key)) {
                try {
                    // The keyboard session id is kept in volumeLevel, which sendKey sends as cmcc;
                    // text that is not a number keeps the previous value.
                    volumeLevel = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
            } else if ("kKeybMsgKey_String".equals(key)) {
                text = value;
            } else if ("kKeybMsgKey_MessageType".equals(key)) {
                type = value;
            }
        }
        // A reply without a message type, or one arriving before startApplet made the input view,
        // changes nothing.
        if (type == null || textInput == null) return;
        // Message type 2 closes the keyboard; any other type opens it with the device's text.
        if ("2".equals(type)) {
            textInput.imeVisible = false;
            postNow(new DispatchTask2(this, 0));
        } else {
            // promptText is replaced with the device's text, left empty when the reply has none.
            promptText.setLength(0);
            if (text != null) promptText.append(text);
            textInput.imeVisible = true;
            InputMethodManager imm = (InputMethodManager) thread.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            postNow(new QueueTask(this, imm, text, 1));
        }
    }

    /** Reply to a play status or volume request: updates now playing and its pages. */
    public final void parsePlayStatus(byte[] data) {
        if (data == null) return;
        // Volume is taken from any reply, including the getproperty reply that has no play state;
        // the current value is kept when cmvo is absent.
        nowPlaying.volume = readNumber(data, 8, volumeTag, nowPlaying.volume);
        int state = readNumber(data, 8, playStateTag, -1);
        // Without caps the rest is skipped, so a volume-only reply leaves track and time alone.
        if (state == -1) return;
        revision = readNumber(data, 8, revisionTag, revision);
        String title = readText(data, 8, trackTag);
        // changed compares the new title with the old one, null-safe: null to null is unchanged,
        // null to a title is changed.
        boolean changed = title == null ? nowPlaying.title != null : !title.equals(nowPlaying.title);
        nowPlaying.title = title;
        nowPlaying.artist = readText(data, 8, trackArtistTag);
        nowPlaying.album = readText(data, 8, trackAlbumTag);
        int remaining = readNumber(data, 8, durationTag, 0);
        nowPlaying.duration = readNumber(data, 8, positionTag, 0);
        // Example: cast 240000 and cant 180000 give 60000 ms elapsed; absent tags count as 0.
        int elapsed = nowPlaying.duration - remaining;
        nowPlaying.position = elapsed;
        // The local clock restarts when the state changes or the device's time drifts more than 2
        // s from it: a local 61000 against 60000 keeps running.
        boolean restart = state != playState || Math.abs(elapsed - elapsedMs) > 2000;
        playState = state;
        elapsedMs = elapsed;
        synchronized (observers) {
            // The first reply has no task yet, so one is always made then.
            if (restart || positionTask == null) {
                // The old timer is cancelled first so that only one task advances elapsedMs.
                if (positionTimer != null) positionTimer.cancel();
                positionTimer = null;
                // A fresh task is made even when not playing, so postTime has an owner; only state
                // 4 schedules it.
                positionTask = new PositionTask();
                // 4 is playing; 2 stopped and 3 paused leave the time standing.
                if (playState == 4) {
                    positionTimer = new Timer();
                    positionTimer.scheduleAtFixedRate(positionTask, 1000, 1000);
                }
            }
            // postTime runs on every reply with caps, so a paused or stopped track still shows the
            // device's latest time.
            postTime(positionTask);
        }
        Set<WidgetElement> pages = getAppletsByBit(0);
        for (WidgetElement element : pages) {
            // Every layer 0 page is refreshed with DispatchRunnable 1 on each reply while
            // playState is 2 or lower; above that a page is only refreshed, with SwitchRunnable2,
            // when the title changed.
            if (playState <= 2) {
                postNow(new app.applet.DispatchRunnable(this, element.view, 1));
            } else if (changed) {
                postNow(new SwitchRunnable2(this, element.view, 1));
            }
        }
        // A new title while playState is above 2 refreshes title, artist and album text of every
        // layer 0 page through postNow, and sets 0x4 so Up Next is read again next tick.
        if (playState > 2 && changed) {
            postNow(() -> {
                for (WidgetElement element : getAppletsByBit(0)) {
                    MediaInfo.PlayerOverlayView layout = ((PageHostView.StackedPageView) element.view).trackLayout;
                    layout.setTitleText();
                    layout.setArtistText();
                    layout.setAlbumText();
                }
            });
            if (scrollToNowPlaying && !pages.isEmpty()) pendingActions |= 0x20;
            pendingActions |= 0x4;
        }
    }

    /** Posts the time of now playing, split in hours, minutes and seconds, to the layer 0 pages. */
    public final void postTime(PositionTask owner) {
        // Negative times count as 0. Example: 3723000 ms elapsed gives 1 h, 2 min, 3 s; the order
        // passed is total hours, elapsed hours, minutes and seconds, then total minutes and
        // seconds.
        int elapsed = Math.max(elapsedMs, 0) / 1000;
        int total = Math.max(nowPlaying.duration, 0) / 1000;
        postNow(new DurationTextUpdater(owner, total / 3600, elapsed / 3600, elapsed / 60 % 60, elapsed % 60, total / 60 % 60, total % 60));
    }

    /** Opens a browse item on the layer 2 pages: sends the request its type needs. */
    public final void loadItems(PlaylistItem item) {
        // Nothing is loaded before a session exists.
        if (sessionId == null) return;
        busy = true;
        // A new request id makes a pending menu rebuild stand down.
        synchronized (pendingIds) {
            ++requestId;
        }
        // The highlight returns to the first row of the new list.
        currentIndex = 0;
        postNow(new app.applet.DispatchRunnable2(this, item, 2));
        String db = "/databases/" + databaseId;
        // sortMode picks the mediakind value: 0 gives 1, 1 gives 2, 2 gives 64 and 3 gives 4.
        int kind = sortMode == 1 ? 2 : sortMode == 2 ? 64 : sortMode == 3 ? 4 : 1;
        String mediaKind = term("com.apple.itunes.mediakind", kind);
        // A row marked by bindItemView as a track list asks for the tracks themselves, keyed for
        // the cache by its full path and query.
        if (item.selected) {
            // Items of a playlist come from its own container, all others from the library's.
            String path = db + "/containers/" + (item.type == 7 ? item.itemId : containerId) + "/items";
            String query = "meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum&type=music&sort=album";
            // Example: a genre row of type 5 with tag Rock and kind 1 adds
            // query=('daap.songgenre:Rock'+'com.apple.itunes.mediakind:1').
            if (item.type != 7) query += "&query=(" + itemQuery(item, mediaKind) + ")";
            request(path, query, new ItemListRequest(path + "?" + query));
            return;
        }
        // Other rows open a menu level: type 1 lists playlists, 2 artists, 3, 19 and 20 albums,
        // any other type the genres.
        switch (item.type) {
            case 1: {
                String path = db + "/containers";
                String query = "meta=dmap.itemname,dmap.itemid,daap.baseplaylist";
                request(path, query, new ResponseCallback(path + "?" + query));
                break;
            }
            case 2: {
                String path = db + "/groups";
                String query = "meta=dmap.itemname,dmap.itemid&type=music&group-type=artists&sort=album&query=(" + mediaKind + ")";
                request(path, query, new PlaylistLoader(path + "?" + query));
                break;
            }
            case 3:
            case 19:
            case 20: {
                String path = db + "/groups";
                // Type 20 adds a term for a play count of 0 to the album query.
                String query = "meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist&type=music&group-type=albums&sort=album&query=("
                        + mediaKind + (item.type == 20 ? "+" + term("daap.songuserplaycount", 0) : "") + ")";
                request(path, query, new AlbumListHandler(path + "?" + query));
                break;
            }
            default: {
                String path = db + "/browse/genres";
                String query = "filter=(" + mediaKind + ")";
                request(path, query, new ParseHandler(path + "?" + query));
                break;
            }
        }
    }

    /** Sends a list request, or hands its cached reply straight to the handler. */
    public final void request(String path, String query, ResponseHandler handler) {
        // The cache key is path and query without the session id, matching the key each handler
        // passes to readReply.
        byte[] cached;
        synchronized (responseCache) {
            cached = responseCache.get(path + "?" + query);
        }
        if (cached != null) {
            // A cached reply is posted to the worker pool with the handler instead of making a
            // request.
            thread.postToWorker(new app.fragment.DispatchRunnable(handler, cached, 3));
        } else if (!sendCommand(false, path, query + "&session-id=" + sessionId, null, handler)) {
            // With no address nothing will answer, so busy is cleared here.
            busy = false;
        }
    }

    /** DAAP query that selects the tracks of an item, by the item's type. */
    public final String itemQuery(PlaylistItem item, String mediaKind) {
        // Picks the selection by row type; the row's tag holds the text or id put into the term.
        // Example: type 4 with tag Blue Sky gives 'daap.songartist:Blue%20Sky'+mediaKind; unlisted
        // types select the single item by itemId.
        switch (item.type) {
            case 4:
                return term("daap.songartist", item.tag) + "+" + mediaKind;
            case 5:
            case 14:
            case 18:
                return term("daap.songgenre", item.tag) + "+" + mediaKind;
            case 8:
            case 21:
                return term("daap.songalbumid", item.tag);
            case 10:
                return mediaKind + "+" + term("com.apple.itunes.is-rental", 1);
            case 11:
            case 15:
                return mediaKind + "+" + term("daap.songuserplaycount", 0);
            case 6:
            case 12:
            case 16:
                return mediaKind;
            default:
                return term("dmap.itemid", item.itemId);
        }
    }

    /** The item of the row at currentIndex on the first layer 2 page that has one. */
    public final PlaylistItem findSelectedItem() {
        // Takes the child at currentIndex, so the rows' order in trackContainer must match their
        // index; only layer 2 pages are asked.
        for (WidgetElement element : getAppletsByBit(2)) {
            View view = ((PageHostView.SlidingPageView) element.view).trackContainer.getChildAt(currentIndex);
            if (view != null) return (PlaylistItem) view.getTag();
        }
        return null;
    }

    /** Adds the selected browse item to Up Next (mode 2 at the end, 3 next, 1 playing now). */
    public final void queueItem(PlaylistItem item, int mode, ResponseHandler handler) {
        String query;
        // A playlist row is queued as a container by its item id; other rows reuse the browse
        // selection of itemQuery.
        if (item.type == 7) {
            query = "query=" + term("dmap.itemid", item.itemId) + "&query-modifier=containers";
        } else {
            // Same sortMode to mediakind mapping as loadItems.
            int kind = sortMode == 1 ? 2 : sortMode == 2 ? 64 : sortMode == 3 ? 4 : 1;
            query = "query=(" + itemQuery(item, term("com.apple.itunes.mediakind", kind)) + ")";
        }
        // handler receives the device's answer; getType passes one that asks for Up Next and
        // status again.
        sendCommand(false, "/ctrl-int/1/playqueue-edit", "command=add&" + query + "&mode=" + mode + "&session-id=" + sessionId, null, handler);
    }

    /** Sends remote keys to the device as prompt entries, each once the device has answered the one before. */
    public final void sendKey(String... commands) {
        // commands must hold at least one entry. The body is two prompt entries: cmcc with the
        // keyboard session id kept in volumeLevel, and cmbe with the command.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        writeTag(out, "cmcc", Integer.toString(volumeLevel));
        writeTag(out, "cmbe", commands[0]);
        // Each command's reply sends the rest, so a three-part swipe goes out as three requests in
        // order; the last one is sent with no handler.
        sendCommand(true, "/ctrl-int/1/controlpromptentry", "prompt-id=" + promptId + "&session-id=" + sessionId, out.toByteArray(),
                commands.length == 1 ? null : (in, conn, state) -> sendKey(Arrays.copyOfRange(commands, 1, commands.length)));
    }

    /** Rebuilds the browse menu of the current sort mode. */
    public final void requestRefresh() {
        synchronized (pendingIds) {
            // The new id goes into pendingIds under the same monitor that loadItems uses to
            // advance requestId.
            pendingIds.add(Integer.valueOf(++requestId));
        }
        refreshPending = true;
        busy = true;
        currentIndex = 0;
        // BrowseRefresher gets whether lastRequestTime has been set, not its value.
        postNow(new BrowseRefresher(this, lastRequestTime != 0));
    }

    public final void schedule(Runnable r, int delayMs) {
        postDelayed(r, delayMs);
    }

    public final AXTextView createItemView(int index, byte type, String text, Bitmap icon) {
        // Builds one browse row: artwork on the left, the normal icon on the right, one marquee
        // line. artworkCache must already exist, which createInstance ensures for a layer 2 page.
        AXTextView view = new AXTextView(thread.context);
        view.setHorizontalFadingEdgeEnabled(true);
        TextViewHelper.applyEllipsize(view, null, TextUtils.TruncateAt.MARQUEE, 1);
        view.setMaxLines(1);
        view.setAllCaps(false);
        // Gravity 3 is Gravity.LEFT.
        view.setGravity(3);
        view.setPadding(3, 0, 0, 0);
        // A bitmap that has no drawable in artworkCache gives null, leaving that side empty.
        view.setCompoundDrawablesWithIntrinsicBounds((Drawable) artworkCache.get(icon), null, (Drawable) artworkCache.get(IconCache.get().normalIcon), null);
        view.setCompoundDrawablePadding(5);
        TextViewHelper.applyTextStyle(view, textStyle);
        view.setTypeface(textStyle.typeface);
        view.setText(text);
        // The row item starts with its index, type and text; itemId and artworkKey are left for
        // the caller to set.
        PlaylistItem item = new PlaylistItem();
        item.index = index;
        item.type = type;
        item.tag = text;
        view.setTag(item);
        view.setClickable(true);
        view.setHapticFeedbackEnabled(true);
        // The row at currentIndex is drawn highlighted from the start.
        if (currentIndex == index) {
            highlightView(view, artworkCache);
        } else {
            unhighlightView(view, artworkCache);
        }
        return view;
    }

    /** Adds a menu row to a page; items marks a row that opens a plain list of tracks or videos. */
    public final void bindItemView(PageHostView.SlidingPageView page, AXTextView view, boolean items) {
        ((PlaylistItem) view.getTag()).selected = items;
        // Each row gets its own touch listener bound to the page it is added to, and every row
        // uses the page's shared row layout params.
        view.setOnTouchListener(new AppleTVSlotListener(this, page));
        page.trackContainer.addView(view, page.trackParams);
    }

    public final AXTextView cloneView(AXTextView view) {
        // Copies the look and state of a row for another page; the touch listener and drawables
        // are shared with the original, the tag item is not.
        AXTextView clone = new AXTextView(view.getContext());
        clone.setHorizontalFadingEdgeEnabled(view.isHorizontalFadingEdgeEnabled());
        clone.setMarqueeRepeatLimit(view.getMarqueeRepeatLimit());
        clone.setEllipsize(view.getEllipsize());
        clone.setMaxLines(view.getMaxLines());
        clone.setTransformationMethod(view.getTransformationMethod());
        clone.setGravity(view.getGravity());
        clone.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        Drawable[] drawables = view.getCompoundDrawables();
        clone.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        clone.setCompoundDrawablePadding(view.getCompoundDrawablePadding());
        clone.applyAutoSizeFromView(view);
        clone.setTypeface(view.getTypeface());
        clone.setClickable(view.isClickable());
        clone.setTextColor(view.getTextColors());
        clone.setBackground(view.getBackground());
        clone.setSelected(view.isSelected());
        clone.setText(view.getText());
        // Each copy gets its own item, so that its artwork state is its own.
        PlaylistItem item = (PlaylistItem) view.getTag();
        PlaylistItem copy = new PlaylistItem();
        copy.index = item.index;
        copy.itemId = item.itemId;
        copy.type = item.type;
        copy.tag = item.tag;
        copy.artworkKey = item.artworkKey;
        copy.selected = item.selected;
        clone.setTag(copy);
        clone.setHapticFeedbackEnabled(view.isHapticFeedbackEnabled());
        clone.setOnTouchListener(view.getOnTouchListener());
        return clone;
    }

    public final void highlightView(AXTextView view, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        view.setTextColor(selectedColor);
        view.setBackgroundColor(selectedBackground);
        view.setSelected(true);
        Drawable[] current = view.getCompoundDrawables();
        // Only the right-hand icon is swapped to the selected one, and only when the row has one
        // and a drawable map is given; the left artwork stays.
        if (current[2] != null && drawables != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(current[0], null, drawables.get(IconCache.get().selectedIcon), null);
        }
    }

    public final void unhighlightView(AXTextView view, Map<Bitmap, ScaledBitmapDrawable> drawables) {
        view.setTextColor(textColor);
        view.setBackgroundColor(0);
        view.setSelected(false);
        Drawable[] current = view.getCompoundDrawables();
        // Mirror of highlightView: normal colours, no background, and the right icon back to the
        // normal one.
        if (current[2] != null && drawables != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(current[0], null, drawables.get(IconCache.get().normalIcon), null);
        }
    }

    /** Moves the highlight of a list by one row (step 1 or -1) or one page (step 0 with a direction). */
    public final void moveSelection(ActionButton button, WidgetElement element, int step) {
        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
        boolean queue = element.layer == 1;
        // Only the layer 1 queue and the layer 2 browser move; the browser stays put while busy.
        if (!queue && (element.layer != 2 || busy)) return;
        int index = queue ? queueIndex : currentIndex;
        int count = queue ? queueLength : itemCount;
        Map<Bitmap, ScaledBitmapDrawable> map = queue ? queueArtworkCache : artworkCache;
        // The target is clamped to the list: count 10, index 8 and step 5 give 9; index 9 and step
        // 1 give 9 again, which returns without change.
        int target = Math.max(0, Math.min(count - 1, index + step));
        // An empty list stops here whatever the target.
        if (count <= 0 || target == index) return;
        // Children are looked up by position, so row index and child position must agree.
        AXTextView from = (AXTextView) page.trackContainer.getChildAt(index);
        AXTextView to = (AXTextView) page.trackContainer.getChildAt(target);
        if (from != null) unhighlightView(from, map);
        if (to != null) {
            highlightView(to, map);
            int top = to.getTop();
            int scrollY = page.scrollView.getScrollY();
            // The list scrolls only when the target row is not fully visible, and then brings its
            // top to the top of the view.
            if (top < scrollY || top + to.getHeight() > scrollY + page.scrollView.getHeight()) {
                page.scrollView.smoothScrollTo(0, top);
            }
        }
        applyTitle(button);
        // The index is stored last, after the old row was found by the previous value.
        if (queue) queueIndex = target;
        else currentIndex = target;
    }

    private int rowsPerPage(WidgetElement element) {
        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) element.view;
        // How many rows fit in the visible scroll height, at least 1: 600 px with 50 px rows gives
        // 12; a row height of 0 or less, such as MATCH_PARENT, gives 1. scrollTowardStart and
        // scrollTowardEnd move by this many rows.
        return page.trackParams.height > 0 ? Math.max(1, page.scrollView.getHeight() / page.trackParams.height) : 1;
    }

    public final void stepForward(ActionButton button, WidgetElement element) {
        moveSelection(button, element, 1);
    }

    public final void stepBackward(ActionButton button, WidgetElement element) {
        moveSelection(button, element, -1);
    }

    public final void scrollTowardStart(ActionButton button, WidgetElement element) {
        moveSelection(button, element, -rowsPerPage(element));
    }

    public final void scrollTowardEnd(ActionButton button, WidgetElement element) {
        moveSelection(button, element, rowsPerPage(element));
    }

    /** The widget's name gives its layer: 0 now playing, 1 Up Next, 2 the browser. */
    @Override
    public final boolean addApplet(WidgetElement applet) {
        // A widget keeps a layer already set; otherwise its name must be a number, or parseInt
        // throws NumberFormatException.
        if (applet.layer == -1 && applet.name != null) {
            applet.layer = Integer.parseInt(applet.name);
        }
        return super.addApplet(applet);
    }

    @Override
    public final PageHostView createInstance(WidgetElement applet) {
        PageHostView view;
        switch (applet.layer) {
            case 0: {
                // Layer 0 is a stacked page with the now-playing header and a track layout bound
                // to nowPlaying.
                PageHostView.StackedPageView page = new PageHostView.StackedPageView(thread.context, applet, this);
                view = page;
                page.setupText(textStyle, textColor, thread.context.getString(R.string.now_playing));
                // Seeking on the now-playing page goes to an AppleTVSeekListener for this page.
                page.setupTrackLayout(nowPlaying, textStyle, true, showCover, showControls, new AppleTVSeekListener(this, page));
                // the artwork of now playing (DispatchRunnable 1, 2)
                if (scrollToNowPlaying) page.trackLayout.setupIcon(false, 0);
                // Width 0 in ConstraintLayout.LayoutParams means match constraints; the header is
                // one default row high.
                page.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, getDefaultHeight(page)));
                break;
            }
            case 1:
            case 2: {
                // Layers 1 and 2 are scrolling lists headed queue or music.
                PageHostView.SlidingPageView page = new PageHostView.SlidingPageView(thread.context, applet, this);
                view = page;
                page.setupText(textStyle, textColor, thread.context.getString(applet.layer == 1 ? R.string.queue : R.string.music));
                int height = getDefaultHeight(page);
                // One LayoutParams object, one default row high, is shared by every row of the
                // page and later sizes the icons.
                page.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                page.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
                page.setupScrollLayout(applet.layer == 2);
                // The applet listens to scroll changes of each list page.
                page.scrollView.setOnScrollChangedListener(this);
                if (applet.layer == 1) {
                    // Each layer's map is made once and shared by all its pages; as cacheIcons
                    // only fills an empty map, every page of a layer uses icons sized to the first
                    // page's rows.
                    if (queueArtworkCache == null) queueArtworkCache = new HashMap<>();
                    cacheIcons(page, queueArtworkCache);
                } else {
                    if (artworkCache == null) artworkCache = new HashMap<>();
                    cacheIcons(page, artworkCache);
                }
                break;
            }
            // Other layers get a plain PageHostView.
            default:
                view = new PageHostView(thread.context, applet, this);
                break;
        }
        return view;
    }

    /** Puts the row icons, sized to the page's rows, into an empty drawable map. */
    public final void cacheIcons(PageHostView.SlidingPageView page, Map<Bitmap, ScaledBitmapDrawable> map) {
        IconCache icons = IconCache.get();
        icons.load(page.getResources(), 8191);
        // The icons are loaded on every call, even when the map is already filled and the method
        // returns.
        if (!map.isEmpty()) return;
        // Icons are square, the row height minus 4: a 48 px row gives 44 px. textBounds is reused
        // as scratch for each drawable.
        int size = page.trackParams.height - 4;
        textBounds.set(0, 0, size, size);
        // The fill runs under the bitmapCache monitor, which onPageReady also holds while it adds
        // drawables to the same maps.
        synchronized (bitmapCache) {
            for (Bitmap icon : new Bitmap[]{icons.normalIcon, icons.selectedIcon, icons.placeholder, icons.playlistIcon, icons.artistIcon, icons.albumIcon, icons.trackIcon, icons.genreIcon}) {
                // Icons that did not load are skipped, so lookups for them give null.
                if (icon != null) map.put(icon, new ScaledBitmapDrawable(page.getResources(), icon, textBounds));
            }
        }
    }

    @Override
    public final void onPageChanged(Page page, int position) {
    }

    /** Loads the artwork of the rows now in view. */
    @Override
    public final void onPageReady(Page pageView) {
        ViewGroup parent = (ViewGroup) ((View) pageView).getParent();
        // Only list pages load artwork; a page inside any other parent is ignored.
        if (!(parent instanceof PageHostView.SlidingPageView)) return;
        PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) parent;
        HashMap<Bitmap, ScaledBitmapDrawable> map = page.container.layer == 1 ? queueArtworkCache : artworkCache;
        // The visible window runs from the scroll position to that plus the scroll view height.
        int top = page.scrollView.getScrollY();
        int bottom = top + page.scrollView.getHeight();
        for (int i = 0; i < page.trackContainer.getChildCount(); i++) {
            View child = page.trackContainer.getChildAt(i);
            if (!(child instanceof AXTextView) || child.getTop() + child.getHeight() < top) continue;
            // Rows are stacked in order, so the first row below the window ends the loop.
            if (child.getTop() > bottom) return;
            PlaylistItem item = (PlaylistItem) child.getTag();
            // Rows that already show artwork or have no key are left alone.
            if (item.hasArtwork || item.artworkKey == null) continue;
            Bitmap bitmap;
            synchronized (bitmapCache) {
                bitmap = bitmapCache.get(item.artworkKey);
                // Claiming the key with BLANK_BITMAP under the lock makes only the first caller
                // start a load; others see the placeholder and skip the row.
                if (bitmap == null) bitmapCache.put(item.artworkKey, BLANK_BITMAP);
            }
            if (bitmap == null) {
                // ImageLoadTask fetches the picture on the worker pool with the row, page and map
                // it needs.
                thread.postToWorker(new ImageLoadTask(this, item, page, map, 0));
            } else if (bitmap != BLANK_BITMAP) {
                ScaledBitmapDrawable drawable;
                synchronized (bitmapCache) {
                    drawable = map.get(bitmap);
                    // A drawable is made once per bitmap and map, sized like the row icons, so
                    // rows sharing artwork share it.
                    if (drawable == null) {
                        drawable = new ScaledBitmapDrawable(page.getResources(), bitmap);
                        int size = page.trackParams.height - 4;
                        textBounds.set(0, 0, size, size);
                        drawable.setBounds(textBounds);
                        map.put(bitmap, drawable);
                    }
                }
                // The ready drawable reaches the row through a QueueTask posted with postNow.
                postNow(new QueueTask(item, child, drawable, 0));
            }
        }
    }

    @Override
    public final MediaInfo getPrimaryApplet() {
        return nowPlaying;
    }

    /**
     * The poll tick. Before a session it pairs with the device (only with a Jalraren controller in
     * the session, as for the other network applets); then it sends what pendingActions asks for,
     * at most one group per tick, and asks for the play status about every 2 s.
     */
    @Override
    public final int getType() {
        // Until the socket thread is ready the tick returns 100 and does nothing else.
        if (!thread.isReady()) return 100;
        if (sessionId == null) {
            // timeoutCounter starts at -5000 and grows by 50 a tick. With a controller present, a
            // pairing request goes out and the counter drops to -10000; without one, the first
            // tick past 0 shows the applet_free status and waits 15000 more, while bit 1 stays
            // set.
            timeoutCounter += 50;
            if ((pendingActions & 1) != 0) {
                boolean hasJalraren = false;
                AppState current = JalrarenHelper.session;
                if (current != null) {
                    // A controller counts as present when a device of the current session has an
                    // address and no host.
                    for (Device device : current.devices) {
                        if (device.address != null && device.host == null) {
                            hasJalraren = true;
                            break;
                        }
                    }
                }
                if (hasJalraren) {
                    // The bit is cleared so only one pairing request is made; a later count past 0
                    // sets it again.
                    pendingActions &= ~1;
                    // A login that brings no session is tried again 10 s later.
                    timeoutCounter = -10000;
                    LogHandler.logInfo("AppleTV Applet", "pairing");
                    // /server-info starts pairing; its reply goes to MultiCallback2.
                    sendCommand(false, "/server-info", null, null, new MultiCallback2(this, 0));
                } else if (timeoutCounter > 0) {
                    timeoutCounter = -15000;
                    LogHandler.logDebug("AppleTV Applet", "Free Version with no Jalraren Hardware..");
                    JalrarenHelper.sendStatus(thread.context.getString(R.string.applet_free));
                }
            } else if (timeoutCounter > 0) {
                pendingActions |= 1;
            }
            return 50;
        }
        // Bits taken here are cleared in the field; a bit not acted on below is gone.
        int actions = PENDING_ACTIONS.getAndSet(this, 0);
        // The first tick with a session starts listening for the device's keyboard prompts.
        if (promptId == 0) {
            promptId = 1;
            actions |= 0x10;
        }
        // session starts with & as it is appended to other parameters.
        String session = "&session-id=" + sessionId;
        if ((actions & 0x10) != 0) {
            sendCommand(false, "/controlpromptupdate", "prompt-id=" + promptId + session, null, new AppleTvResponseHandler(this, 0));
        }
        // 0x7F00 covers the list bits 0x100 to 0x4000; one request is sent per tick in the order
        // remove, play Up Next row, clear and add, then add with mode 1, 3 or 2, and any other
        // list bit taken in the same tick is not sent.
        if ((actions & 0x7F00) != 0) {
            PlaylistItem item = findSelectedItem();
            // Up Next and now playing are read again once the device has answered the edit.
            ResponseHandler edited = (in, conn, state) -> pendingActions |= 0x6;
            if ((actions & 0x400) != 0) {
                // Remove and play act on the highlighted Up Next row, queueIndex.
                sendCommand(false, "/ctrl-int/1/playqueue-edit", "command=remove&items=" + queueIndex + session, null, edited);
            } else if ((actions & 0x1000) != 0) {
                sendCommand(false, "/ctrl-int/1/playqueue-edit", "command=playnow&index=" + queueIndex + session, null, edited);
            } else if (item != null) {
                if ((actions & 0x200) != 0) {
                    // The requests run on a pool: the item is added once the device has cleared Up Next.
                    sendCommand(false, "/ctrl-int/1/cue", "command=clear" + session, null, (in, conn, state) -> queueItem(item, 1, edited));
                } else if ((actions & 0x2000) != 0) {
                    queueItem(item, 1, edited);
                } else if ((actions & 0x4000) != 0) {
                    queueItem(item, 3, edited);
                } else if ((actions & 0x100) != 0) {
                    queueItem(item, 2, edited);
                }
            }
        }
        // Up Next is only read while some layer 1 page exists.
        if ((actions & 0x4) != 0 && !getAppletsByBit(1).isEmpty()) {
            sendCommand(false, "/ctrl-int/1/playqueue-contents", "span=100" + session, null, new AppleTvResponseHandler2(this, 0));
        }
        // 0x20 runs SwitchRunnable 2 on the worker pool rather than through postNow.
        if ((actions & 0x20) != 0) {
            thread.postToWorker(new SwitchRunnable(this, 2));
        }
        pollCounter += 50;
        // Bit 2 forces the status and volume requests at once; otherwise they go out when
        // pollCounter reaches 2000, every 40 ticks.
        if ((actions & 0x2) != 0 || pollCounter >= 2000) {
            pollCounter = 0;
            sendCommand(false, "/ctrl-int/1/playstatusupdate", "revision-number=1" + session, null, new CallbackAdapter(this));
            sendCommand(false, "/ctrl-int/1/getproperty", "properties=dmap.volume" + session, null, new AppleTvResponseHandler(this, 1));
        }
        return 50;
    }

    /**
     * Buttons 10000-10025. Transport, volume and remote keys are sent at once; list actions set
     * pendingActions for getType; held list buttons repeat their step.
     */
    @Override
    public final int dispatch(int code, boolean repeat, boolean longClick, ActionButton button) {
        // Before a session only a fresh press does anything, posting the runnable picked by
        // clientId; held repeats return 0.
        if (sessionId == null) {
            if (!repeat) postNow(clientId == null ? new AppleTVActionRunnable(this, button, 0) : new AppleTVRefreshRunnable(this, button, 0));
            return 0;
        }
        String session = "session-id=" + sessionId;
        // Held buttons: 10018 to 10025 post their runnable again and return the next delay, 120
        // after a long click and 400 otherwise; any other code returns 0.
        if (repeat) {
            switch (code) {
                case 10018:
                    postNow(new SwitchRunnable2(this, button, 0));
                    return longClick ? 120 : 400;
                case 10019:
                    postNow(new app.applet.TaskRunnable2(this, button, 1));
                    return longClick ? 120 : 400;
                case 10020:
                    postNow(new app.applet.DispatchRunnable2(this, button, 1));
                    return longClick ? 120 : 400;
                case 10021:
                    postNow(new MultiStepTask(this, button, 0));
                    return longClick ? 120 : 400;
                case 10022:
                    postNow(new app.fragment.DispatchRunnable(this, button, 2));
                    return longClick ? 120 : 400;
                case 10023:
                    postNow(new app.fragment.UiActionRunnable(this, button, 1));
                    return longClick ? 120 : 400;
                case 10024:
                    postNow(new AppleTVRefreshRunnable(this, button, 1));
                    return longClick ? 120 : 400;
                case 10025:
                    postNow(new AppleTVActionRunnable(this, button, 1));
                    return longClick ? 120 : 400;
            }
            return 0;
        }
        switch (code) {
            case 10000:
                sendCommand(false, "/ctrl-int/1/playpause", session, null, null);
                // Transport keys set bit 2 so the next tick reads the new play status.
                pendingActions |= 2;
                break;
            case 10001:
                sendCommand(false, "/ctrl-int/1/nextitem", session, null, null);
                pendingActions |= 2;
                break;
            case 10002:
                sendCommand(false, "/ctrl-int/1/previtem", session, null, null);
                pendingActions |= 2;
                break;
            case 10003:
            case 10004:
                // Volume moves by 5 within 0 to 100 and is set locally before the device answers:
                // 98 + 5 gives 100, 3 - 5 gives 0.
                nowPlaying.volume = Math.max(0, Math.min(100, nowPlaying.volume + (code == 10003 ? 5 : -5)));
                sendCommand(false, "/ctrl-int/1/setproperty", "dmap.volume=" + nowPlaying.volume + "&" + session, null, null);
                break;
            case 10005:
                // Swipes are sent as a touchDown, touchMove, touchUp sequence of points, chained
                // by sendKey so they arrive in order.
                sendKey("touchDown&time=0&point=20,275", "touchMove&time=1&point=20,220", "touchUp&time=2&point=20,220");
                break;
            case 10006:
                sendKey("touchDown&time=0&point=20,220", "touchMove&time=1&point=20,275", "touchUp&time=2&point=20,275");
                break;
            case 10007:
                sendKey("touchDown&time=0&point=75,100", "touchMove&time=1&point=20,100", "touchUp&time=2&point=20,100");
                break;
            case 10008:
                sendKey("touchDown&time=0&point=20,100", "touchMove&time=1&point=75,100", "touchUp&time=2&point=75,100");
                break;
            case 10009:
                sendKey("select");
                break;
            case 10010:
                sendKey("menu");
                break;
            case 10011:
                // Toggles the soft keyboard
                if (textInput.imeVisible) {
                    postNow(new DispatchTask2(this, 0));
                } else {
                    InputMethodManager imm = (InputMethodManager) thread.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    postNow(new QueueTask(this, imm, promptText.toString(), 1));
                }
                // The flag flips after the post, so the press after a hide opens the keyboard with
                // promptText.
                textInput.imeVisible = !textInput.imeVisible;
                break;
            case 10012:
                requestRefresh();
                break;
            case 10013:
                // Each press cycles sortMode 0, 1, 2, 3, 0 and rebuilds the menu for the new media
                // kind.
                sortMode = (byte) ((sortMode + 1) % 4);
                requestRefresh();
                break;
            case 10014: {
                PlaylistItem item = findSelectedItem();
                // Opens the highlighted row unless a list is still loading.
                if (item != null && !busy) loadItems(item);
                break;
            }
            case 10015:
                // List actions only set bits for getType to send on the next tick: 10015 clear and
                // add, 10016 add with mode 2, 10017 play the highlighted Up Next row.
                pendingActions |= 0x200;
                break;
            case 10016:
                pendingActions |= 0x100;
                break;
            case 10017:
                pendingActions |= 0x1000;
                break;
            case 10018:
                postNow(new SwitchRunnable2(this, button, 0));
                break;
            case 10019:
                postNow(new app.applet.TaskRunnable2(this, button, 1));
                break;
            case 10020:
                postNow(new app.applet.DispatchRunnable2(this, button, 1));
                break;
            case 10021:
                postNow(new MultiStepTask(this, button, 0));
                break;
            case 10022:
                postNow(new app.fragment.DispatchRunnable(this, button, 2));
                break;
            case 10023:
                postNow(new app.fragment.UiActionRunnable(this, button, 1));
                break;
            case 10024:
                postNow(new AppleTVRefreshRunnable(this, button, 1));
                break;
            case 10025:
                postNow(new AppleTVActionRunnable(this, button, 1));
                break;
        }
        return 0;
    }

    @Override
    public final boolean handleEvent(int code, ActionButton button) {
        // The play/pause button is lit while playing.
        return code == 10000 && playState == 4;
    }

    @Override
    public final boolean isSupportedType(int code) {
        // Codes 10000 to 10025, the 26 buttons dispatch knows.
        return code >= 10000 && code <= 10025;
    }

    /**
     * OPTIONAL_DATA, split at '|': text colour, selected text colour, selected background, click
     * sound, show time, show progress, show artwork, animate (YES/NO), pairing GUID, then five
     * action strings run after list actions ("&pipe;" stands for '|').
     */
    @Override
    public final void setStatus(String status) {
        try {
            // Up to 32 parts; the first 9 are read without a length check, so a shorter string,
            // like a bad colour, throws, is caught below and closes the applet.
            String[] parts = JalrarenHelper.splitChar(status, '|', 32);
            textColor = JalrarenHelper.parseColor(parts[0]);
            selectedColor = JalrarenHelper.parseColor(parts[1]);
            selectedBackground = JalrarenHelper.parseColor(parts[2]);
            serverName = parts[3].length() == 0 ? null : parts[3];
            showCover = parts[4].equalsIgnoreCase("YES");
            showControls = parts[5].equalsIgnoreCase("YES");
            scrollToNowPlaying = parts[6].equalsIgnoreCase("YES");
            animate = parts[7].equalsIgnoreCase("YES");
            clientId = parts[8].length() == 0 ? null : parts[8];
            // The five link strings need all 14 parts; with fewer they are not touched.
            if (parts.length >= 14) {
                mainLink = parts[9].replace("&pipe;", "|");
                altLink = parts[10].replace("&pipe;", "|");
                altLabel = parts[11].replace("&pipe;", "|");
                extraLabel = parts[12].replace("&pipe;", "|");
                hostLabel = parts[13].replace("&pipe;", "|");
            }
        } catch (Exception e) {
            LogHandler.logWarning("AppleTV Applet", "init failed");
            close2();
        }
    }

    @Override
    public final boolean startApplet() {
        enabled = true;
        thread.autoReconnect = false;
        thread.legacyHandshake = true;
        thread.useThreadPool = true;
        nowPlaying.title = thread.context.getString(R.string.now_playing);
        statusMessage = thread.context.getString(R.string.connecting);
        infoMessage = thread.context.getString(R.string.login_err);
        // The input view exists only once startApplet has run; reset and dispatch 10011 expect it
        // to be there.
        textInput = new InputTextView(thread.context, promptText, new PromptInputHandler(this, promptText));
        textInput.setId(0x1014);
        textInput.setFocusableInTouchMode(true);
        textInput.setMaxLines(1);
        textInput.setAllCaps(false);
        // Bit 1 lets the first ticks work toward pairing.
        pendingActions |= 1;
        LogHandler.logInfo("AppleTV Applet", "init");
        // The settings above stay in place even when this returns false.
        if (getCurrentIndex() == 2 && startWith((byte) 0)) {
            super.startApplet();
            return true;
        }
        return false;
    }

    @Override
    public final void reset() {
        super.reset();
        // The input view has one parent, the first visible applet's view.
        if (textInput.getParent() != null) ((ViewGroup) textInput.getParent()).removeView(textInput);
        // The loop stops after the first visible applet; with none, the input view stays detached.
        for (WidgetElement applet : getVisibleApplets(-1)) {
            applet.view.addView(textInput);
            break;
        }
    }

    @Override
    public final void onIdle() {
        // When idle, the next tick reads play status, volume and Up Next.
        pendingActions |= 0x6;
    }

    @Override
    public final void close2() {
        // The timer is stopped under the observers monitor, the same lock parsePlayStatus takes to
        // replace it.
        synchronized (observers) {
            if (positionTimer != null) positionTimer.cancel();
            positionTimer = null;
        }
        if (socketWriter != null) {
            try {
                // Errors while closing the socket are ignored; the field is cleared either way.
                socketWriter.socket.close();
            } catch (IOException ignored) {
            }
            socketWriter = null;
        }
        // An open soft keyboard is hidden before the applet closes.
        if (textInput != null && textInput.imeVisible) {
            ((InputMethodManager) thread.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }
        super.close2();
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        slider.setOnSliderChangeListener(new AppleTVSliderListener());
    }

    @Override
    public final int getValue(Object obj) {
        return 0;
    }

    @Override
    public final int getMaxValue(Object obj) {
        // 100 matches the range dispatch keeps nowPlaying.volume in.
        return 100;
    }

    /** A browse or queue row. */
    public static final class PlaylistItem {
        /**
         * The row's position in its list.
         */
        public int index;
        /**
         * Matched by dmap.itemid queries and, for playlist rows, used as the container id.
         */
        public long itemId;
        /**
         * Chooses the request in loadItems and the query in itemQuery and queueItem.
         */
        public byte type;
        /**
         * Row text set by createItemView; itemQuery puts it into the term.
         */
        public Object tag;
        /**
         * Key into bitmapCache; null means the row has no artwork to load.
         */
        public String artworkKey;
        /**
         * When set, onPageReady skips the row.
         */
        public boolean hasArtwork;
        /**
         * Set by bindItemView for rows that open a track list.
         */
        public boolean selected;
    }

    /** The raw socket opened by TargetTask. */
    public static final class SocketWriterThread {
        /**
         * Only the socket is kept; close2 closes it.
         */
        public final Socket socket;

        public SocketWriterThread(Socket socket) {
            this.socket = socket;
        }
    }

    /** Advances the shown time by one second while playing. */
    public final class PositionTask extends TimerTask {
        public final AppleTV outer = AppleTV.this;

        @Override
        public final void run() {
            // Adds one second a tick but stops at the total: duration 180000 and elapsed 179500
            // give 180000.
            elapsedMs = Math.min(elapsedMs + 1000, nowPlaying.duration);
            postTime(this);
        }
    }

    /** Genres (browse reply) for the layer 2 pages. */
    public final class ParseHandler implements ResponseHandler {
        public final AppleTV outer = AppleTV.this;
        /**
         * The path and query the reply is cached under; request uses the same string to look it
         * up.
         */
        public final String key;

        public ParseHandler(String key) {
            this.key = key;
        }

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            byte[] data = readReply(in, conn, state, key);
            // A null reply means no list will be built, so busy is cleared to let the browser take
            // input again.
            if (data != null) postNow(new app.applet.DispatchRunnable(this, data, 4));
            else busy = false;
        }
    }

    /** Artists (group reply) for the layer 2 pages. */
    public final class PlaylistLoader implements ResponseHandler {
        public final AppleTV outer = AppleTV.this;
        /**
         * Same cache key rule as ParseHandler; the artist list is posted through UiActionRunnable
         * kind 2.
         */
        public final String key;

        public PlaylistLoader(String key) {
            this.key = key;
        }

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            byte[] data = readReply(in, conn, state, key);
            if (data != null) postNow(new app.fragment.UiActionRunnable(this, data, 2));
            else busy = false;
        }
    }

    /** Albums and podcasts (group reply) for the layer 2 pages. */
    public final class AlbumListHandler implements ResponseHandler {
        public final AppleTV tv = AppleTV.this;
        /**
         * Key for the album query, including any play-count term added for type 20.
         */
        public final String key;

        public AlbumListHandler(String key) {
            this.key = key;
        }

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            byte[] data = readReply(in, conn, state, key);
            if (data != null) postNow(new app.fragment.DispatchRunnable(this, data, 4));
            else busy = false;
        }
    }

    /** Playlists (container reply) for the layer 2 pages. */
    public final class ResponseCallback implements ResponseHandler {
        public final AppleTV outer = AppleTV.this;
        /**
         * Key for the containers query of type 1 rows.
         */
        public final String key;

        public ResponseCallback(String key) {
            this.key = key;
        }

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            byte[] data = readReply(in, conn, state, key);
            if (data != null) postNow(new app.tasks.DispatchRunnable(this, data, 0));
            else busy = false;
        }
    }

    /** Tracks and videos (item reply) for the layer 2 pages. */
    public final class ItemListRequest implements ResponseHandler {
        public final AppleTV outer = AppleTV.this;
        /**
         * Key for a track list, built from the item path and query in loadItems.
         */
        public final String key;

        public ItemListRequest(String key) {
            this.key = key;
        }

        @Override
        public final void onResponse(InputStream in, HttpURLConnection conn, Object state) {
            byte[] data = readReply(in, conn, state, key);
            // Success posts MultiStepTask kind 3 with the bytes; failure clears busy as the other
            // handlers do.
            if (data != null) postNow(new MultiStepTask(this, data, 3));
            else busy = false;
        }
    }
}
