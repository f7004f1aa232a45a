/*
 * Remote-control applet that turns button events into HTTP POST commands, such as "keypress/Home",
 * sent to the location URL of a discovered device. getType is polled and drives discovery: while a
 * suitable known device exists it posts an ExportTask and counts a timeout. onDeviceFound adopts
 * only a device whose URL host equals the thread endpoint's address. dispatch maps button ids to
 * keypress, keydown or keyup commands; sendKey builds each request with openConnection and queues
 * it on the worker, where fetchWithRetry writes the body and hands the reply to a handler. The
 * suspended and pendingRefresh flags are read and written under the applet's own lock by runCycle,
 * closeConnections and onConnectionChanged.
 */
package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.d1_2;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.ExportTask;
import app.async.ResponseHandler;
import app.device.InputTextView;
import app.device2.Device;
import app.http.CachedResponse;
import app.http.DeviceListener;
import app.http.HttpResourceLoader;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.logging.LogHandler;
import app.action.AppState;
import app.tasks.DispatchTask2;
import app.tasks.DispatchTask3;
import app.tasks.MultiCallback;
import app.tasks.ResponseHelper;
import app.tasks.SwitchRunnable;
import app.tasks.SwitchRunnable2;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

public final class Roku extends AppletBase implements DeviceListener {
    /**
     * Session stopped by stopAndClear in closeConnections and onConnectionChanged, and shut down
     * and dropped in wakeThread; null means there is none.
     */
    public HttpResourceLoader session;
    /**
     * scanning and deviceFound track discovery in getType; suspended and pendingRefresh are only
     * changed under synchronized(this); firstDeviceLog limits the found-device log to once per
     * wakeThread.
     */
    public boolean scanning = false, deviceFound = false, suspended = false, pendingRefresh = false, firstDeviceLog = true;
    /**
     * Negative countdown that getType raises by 50 per call, acting once it passes 0.
     */
    public int timeoutCounter = -5000;
    /**
     * Target device; sendKey does nothing while it is null, onDeviceFound sets it and close2
     * clears it.
     */
    public CachedResponse device;
    public ResponseHelper mode = ResponseHelper.BLOB_READER;
    /**
     * Hidden one-line text field built in startApplet and attached in reset; its imeVisible flag
     * records whether the applet has shown the keyboard.
     */
    public InputTextView inputView;

    public Roku(AppletSocketThread thread) {
        super(thread);
        // Registers the applet with its socket thread so the thread can call back into it.
        thread.device = this;
    }

    /**
     * Release events (isPress false) send keyup and clear confirmRequired if an earlier keydown
     * set it, otherwise a single keypress; press events with isDown send keydown once and set the
     * flag, so repeated down events send nothing more. For example, holding Up sends keydown/Up,
     * and releasing then sends keyup/Up; a release with no hold sends keypress/Up. A press without
     * isDown returns 100 for the handled ids; unknown ids and every other path return 0.
     */
    @Override
    public final int dispatch(int buttonId, boolean isPress, boolean isDown, ActionButton button) {
        if (!isPress) {
            switch (buttonId) {
                case 10005:
                    if (!button.confirmRequired)
                        sendKey("keypress/Select");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Select");
                    }
                    break;
                case 10010:
                    if (!button.confirmRequired)
                        sendKey("keypress/Info");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Info");
                    }
                    break;
                case 10006:
                    if (!button.confirmRequired)
                        sendKey("keypress/Back");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Back");
                    }
                    break;
                case 10007:
                    if (!button.confirmRequired)
                        sendKey("keypress/Rev");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Rev");
                    }
                    break;
                case 10008:
                    if (!button.confirmRequired)
                        sendKey("keypress/Fwd");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Fwd");
                    }
                    break;
                case 10003:
                    if (!button.confirmRequired)
                        sendKey("keypress/Right");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Right");
                    }
                    break;
                case 10002:
                    if (!button.confirmRequired)
                        sendKey("keypress/Left");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Left");
                    }
                    break;
                case 10000:
                    if (!button.confirmRequired)
                        sendKey("keypress/Up");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Up");
                    }
                    break;
                case 10001:
                    if (!button.confirmRequired)
                        sendKey("keypress/Down");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Down");
                    }
                    break;
                case 10004:
                    if (!button.confirmRequired)
                        sendKey("keypress/Home");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Home");
                    }
                    break;
                case 10009:
                    if (!button.confirmRequired)
                        sendKey("keypress/Play");
                    else {
                        button.confirmRequired = false;
                        sendKey("keyup/Play");
                    }
                    break;
                case 10011:
                    // Toggles the on-screen keyboard
                    if (inputView.imeVisible) postNow(new d1_2(this, 5));
                    else {
                        // The keyboard service comes from the thread's context and is passed with
                        // the applet to the posted task.
                        InputMethodManager imm = (InputMethodManager) thread.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        postNow(new SwitchRunnable2(this, imm, 10));
                    }
                    // Only the release path handles 10011; flipping the flag after posting makes
                    // the next release take the other branch.
                    inputView.imeVisible = !inputView.imeVisible;
                    break;
            }
        } else {
            switch (buttonId) {
                case 10005:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Select");
                    }
                    break;
                case 10010:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Info");
                    }
                    break;
                case 10006:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Back");
                    }
                    break;
                case 10007:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Rev");
                    }
                    break;
                case 10008:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Fwd");
                    }
                    break;
                case 10000:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Up");
                    }
                    break;
                case 10001:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Down");
                    }
                    break;
                case 10004:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Home");
                    }
                    break;
                case 10002:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Left");
                    }
                    break;
                case 10003:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Right");
                    }
                    break;
                case 10009:
                    if (!isDown) return 100;
                    if (!button.confirmRequired) {
                        button.confirmRequired = true;
                        sendKey("keydown/Play");
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * On a successful cycle, marks the thread connected and, if closeConnections or
     * onConnectionChanged left pendingRefresh set, posts a SwitchRunnable to the handler; the lock
     * keeps the flag consistent with those methods.
     */
    @Override
    public final boolean runCycle() {
        if (super.runCycle()) {
            synchronized (this) {
                thread.connected = true;
                if (pendingRefresh) thread.postToHandler(new SwitchRunnable(this, 7));
                return true;
            }
        }
        return false;
    }

    @Override
    public final void pause() {
        // Undoes runCycle's connected flag, so the thread no longer counts as connected.
        paused = true;
        thread.connected = false;
    }

    public final boolean sendKey(String cmd) {
        if (device != null) {
            URL url;
            try {
                url = new URL(device.location + cmd);
                // Rebuilding through the multi-argument URI constructor quotes characters not
                // allowed in a URL, such as spaces in the path, before converting back.
                URI uri = new URI(
                        url.getProtocol(),
                        url.getUserInfo(),
                        url.getHost(),
                        url.getPort(),
                        url.getPath(),
                        url.getQuery(),
                        url.getRef());
                url = uri.toURL();
                HttpURLConnection conn = openConnection(url);
                // Credentials embedded in the location are URL-decoded and sent as a Basic
                // Authorization header, since HttpURLConnection does not send URL user info by
                // itself.
                if (url.getUserInfo() != null) {
                    String userInfo =
                            "Basic " +
                                    new String(
                                            Base64.encode(URLDecoder.decode(url.getUserInfo(), "UTF-8").getBytes(), Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", userInfo);
                }
                // The request runs later on the worker thread; this call does not wait for it.
                thread.postToWorker(new DispatchTask3(this, conn, null, null, 2));
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends body, if any, and hands the input stream to r; on an IOException the error stream goes
     * to r instead. On EOFException it reopens the same URL and calls itself with retry raised:
     * starting from 0, calls run with retry 0 to 6, so at most seven attempts, and if the last
     * fails r is never called. A null body sends the POST with no content.
     */
    public final void fetchWithRetry(HttpURLConnection con, String body, ResponseHandler r, int retry) {
        try {
            if (body != null) {
                byte[] data = body.getBytes();
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it all.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                out.write(data);
                out.flush();
            }
            r.onResponse(con.getInputStream(), con, null);
        } catch (EOFException e) {
            // The connection ended early; retry on a fresh connection a limited number of times
            if (retry++ > 5) return;
            URL url = con.getURL();
            con.disconnect();
            // Nulling con stops the finally block from disconnecting it again; the recursive call
            // disconnects its own connection.
            con = null;
            try {
                fetchWithRetry(openConnection(url), body, r, retry);
            } catch (IOException ioe) {
                // If reopening fails, the original EOFException is printed and r is not called.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // getInputStream also throws here for HTTP error codes; after a failure with no server
            // reply, getErrorStream returns null, so r must accept a null stream.
            e.printStackTrace();
            r.onResponse(con.getErrorStream(), con, null);
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Returns an unconnected, configured connection with a 3 s connect and 5 s read timeout; the
     * caller must disconnect it, as fetchWithRetry does.
     */
    public final HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection client;
        client = (HttpURLConnection) url.openConnection();
        client.addRequestProperty("Content-Type", "text/plain; charset=\"utf-8\"");
        client.setConnectTimeout(3000);
        client.setReadTimeout(5000);
        // Every connection is opened for output so fetchWithRetry can write a body, and is a POST
        // as ECP wants (Android makes an output connection a POST by itself, the JVM does not).
        client.setDoOutput(true);
        client.setRequestMethod("POST");
        return client;
    }

    @Override
    public final void close2() {
        // Clearing device first makes any later sendKey return false.
        device = null;
        // Hides the keyboard only when the applet has it marked as shown, using the input view's
        // window token.
        if ((inputView != null) && inputView.imeVisible)
            ((InputMethodManager) thread
                    .context
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        // The session task runs on a new thread, so close2 does not wait for it.
        if (session != null) new Thread(new DispatchTask2(this, 1)).start();
        super.close2();
    }

    @Override
    public final void reset() {
        super.reset();
        // A view can have only one parent and addView throws if it already has one, so it is
        // detached first.
        if (inputView.getParent() != null) ((ViewGroup) inputView.getParent()).removeView(inputView);
        // Only the first visible applet receives the input view; with none, it stays detached.
        for (WidgetElement applet : getVisibleApplets(-1)) {
            // at a size: a view of no size takes no focus (target SDK 28 on), so no typed keys
            applet.view.addView(inputView, 1, 1);
            break;
        }
    }

    /**
     * Matches by comparing the endpoint's IP string with the host part of the device location, so
     * a location whose host is a name is not matched. Any exception, such as from a malformed
     * location, is printed and the device is ignored.
     */
    @Override
    public final void onDeviceFound(CachedResponse device) {
        try {
            if ((thread.endpoint != null) && (thread.endpoint.address != null)) {
                if (thread.endpoint.address.getHostAddress().equals(new URL(device.location).getHost())) {
                    this.device = device;
                    // Logs only the first match until wakeThread sets firstDeviceLog again.
                    if (firstDeviceLog) {
                        LogHandler.logWarning("Roku Applet", "Device found: " + device.friendlyName);
                        firstDeviceLog = false;
                    }
                    deviceFound = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lost notices are ignored; the device stays in use until close2 clears it or a later match
     * replaces it.
     */
    @Override
    public final void onDeviceLost(CachedResponse device) {
    }

    @Override
    public final boolean handleEvent(int eventId, ActionButton button) {
        return false;
    }

    @Override
    public final void setStatus(String message) {
    }

    /**
     * Sets thread options and builds the input view before the start check, so the view exists
     * whether or not the check passes. Returns true only when getCurrentIndex is 2 and startWith
     * succeeds, after running the base start.
     */
    @Override
    public final boolean startApplet() {
        enabled = true;
        thread.autoReconnect = false;
        thread.legacyHandshake = true;
        thread.useThreadPool = true;
        inputView = new InputTextView(thread.context, null, new MultiCallback(this, 1));
        inputView.setId(0x1013);
        inputView.setFocusableInTouchMode(true);
        inputView.setMaxLines(1);
        inputView.setAllCaps(false);
        LogHandler.logInfo("Roku Applet", "init");
        if ((getCurrentIndex() == 2) && startWith((byte) 0)) {
            super.startApplet();
            return true;
        }
        return false;
    }

    @Override
    public final void onMaxChanged(SliderView slider) {
        // The listener's callbacks are empty, so slider moves send no command.
        slider.setOnSliderChangeListener(new RokuSliderListener());
    }

    /**
     * Exactly the twelve ids 10000 to 10011, all of which dispatch handles on release.
     */
    @Override
    public final boolean isSupportedType(int type) {
        return type >= 10000 && type <= 10011;
    }

    /**
     * Always returns 50 and raises timeoutCounter by 50 on each counted call. While scanning
     * without a found device, the counter goes from -5000 past 0 on the 101st call (-5000 + 100 ×
     * 50 = 0, which is not above 0), ending the scan so a later call may start another. Once a
     * device is found, scanning stays true and the counter stops.
     */
    @Override
    public final int getType() {
        if (scanning) {
            if (!deviceFound) {
                timeoutCounter += 50;
                if (timeoutCounter > 0) {
                    scanning = false;
                    timeoutCounter = -5000;
                }
            }
        } else {
            // Scanning needs a known device with an address and no host set
            boolean hasJalraren = false;
            AppState current = JalrarenHelper.session;
            if (current != null) {
                for (Device device : current.devices) {
                    if ((device.address != null) && (device.host == null)) {
                        hasJalraren = true;
                        break;
                    }
                }
            }
            if (hasJalraren) {
                // With a suitable device but a thread that is not ready, nothing happens and the
                // counter does not move.
                if (thread.isReady()) {
                    thread.postToHandler(new ExportTask(this, 3));
                    scanning = true;
                }
            } else {
                // Without one, the counter keeps counting; each time it passes 0 it resets to
                // -15000, so after the first notice the free-version status repeats every 301
                // calls.
                timeoutCounter += 50;
                if (timeoutCounter > 0) {
                    scanning = false;
                    timeoutCounter = -15000;
                    LogHandler.logDebug("Roku Applet", "Free Version with no Jalraren Hardware..");
                    JalrarenHelper.sendStatus(thread.context.getString(R.string.applet_free));
                }
            }
        }
        return 50;
    }

    /**
     * Under the lock, a close while not suspended stops the session and sets pendingRefresh for
     * the next runCycle; while suspended the session is left alone. imeVisible is cleared either
     * way.
     */
    @Override
    public final boolean closeConnections() {
        if (super.closeConnections()) {
            synchronized (this) {
                if (!suspended) {
                    if (session != null) session.stopAndClear();
                    pendingRefresh = true;
                }
                inputView.imeVisible = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns no data; getValue and getMaxValue likewise give fixed values of 0 and 100.
     */
    @Override
    public final byte[] getResponseData() {
        return null;
    }

    @Override
    public final int getValue(Object obj) {
        return 0;
    }

    @Override
    public final int getMaxValue(Object obj) {
        return 100;
    }

    @Override
    public final int getTimeoutMs() {
        return 30000;
    }

    /**
     * Records suspension for closeConnections; if the thread is closing and no refresh is pending,
     * it does the same stop, and the pendingRefresh check keeps the session from being stopped
     * repeatedly.
     */
    @Override
    public final void onConnectionChanged(boolean suspended) {
        synchronized (this) {
            this.suspended = suspended;
            if (thread.closing && !pendingRefresh) {
                if (session != null) session.stopAndClear();
                pendingRefresh = true;
            }
        }
    }

    /**
     * Returns the applet to its starting discovery state: the session is shut down and dropped,
     * the export task is posted, and scanning, deviceFound, firstDeviceLog and timeoutCounter get
     * their initial values so getType begins a fresh scan. device itself is kept.
     */
    @Override
    public final void wakeThread() {
        super.wakeThread();
        if (session != null) {
            session.shutdown(true);
            session = null;
        }
        thread.postToHandler(thread.exportTask);
        scanning = false;
        firstDeviceLog = true;
        deviceFound = false;
        timeoutCounter = -5000;
    }
}
