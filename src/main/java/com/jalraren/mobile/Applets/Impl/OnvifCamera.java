package com.jalraren.mobile.Applets.Impl;

import android.net.wifi.WifiManager;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.device2.WsDiscovery;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.logging.LogHandler;
import app.tasks.NoOpTask;

import java.net.DatagramSocket;

/**
 * ONVIF camera applet. Holds a reference on the shared {@link WsDiscovery}
 * listener while it is running.
 */
public final class OnvifCamera extends AppletBase {

    /**
     * Advanced by 50 on every cycle and set back to -5000 once it passes zero
     * or the thread is woken.
     */
    public int pollOffset = -5000;

    public OnvifCamera(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    /** Marks the thread as connected once the base cycle succeeds. */
    @Override
    public boolean runCycle() {
        // The connected flag is set under this object's lock.
        if (super.runCycle()) {
            synchronized (this) {
                thread.connected = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Drops this applet's reference on the shared WS-Discovery listener. When
     * the last reference is gone, stops it and frees its multicast lock and
     * socket.
     */
    @Override
    public void close2() {
        WsDiscovery disco = WsDiscovery.instance;
        if (disco == null) {
            disco = WsDiscovery.instance = new WsDiscovery();
        }
        // retries counts the applets holding the listener. When the last one closes, it is
        // stopped, unpublished, and its lock and socket released.
        if (--disco.retries <= 0) {
            if (disco != null) {
                disco.stopped = true;
                disco.interrupt();
            }
            WsDiscovery.instance = null;
            WifiManager.MulticastLock lock = disco.multicastLock;
            if (lock != null) {
                lock.release();
                disco.multicastLock = null;
            }
            DatagramSocket sock = disco.socket;
            if (sock != null) {
                sock.close();
                disco.socket = null;
            }
        }
        super.close2();
    }

    /**
     * Configures the thread, takes a reference on the shared WS-Discovery
     * listener and starts the applet.
     */
    @Override
    public boolean startApplet() {
        this.enabled = true;

        this.thread.autoReconnect = false;
        this.thread.legacyHandshake = true;
        this.thread.useThreadPool = true;

        WsDiscovery discovery = WsDiscovery.instance;
        if (discovery == null) {
            discovery = WsDiscovery.instance = new WsDiscovery();
        }
        // The reference is taken even if the start checks below fail, so each startApplet needs a
        // matching close2.
        discovery.retries++;

        LogHandler.logInfo("ONVIF Camera Applet", "init");

        // Only start method 2 is accepted.
        if (getCurrentIndex() != 2 || !this.startWith((byte) 0)) {
            return false;
        }
        super.startApplet();
        return true;
    }

    /** Posts the thread's poll task and resets pollOffset. */
    @Override
    public void wakeThread() {
        super.wakeThread();
        this.thread.postToHandler(this.thread.exportTask);
        this.pollOffset = -5000;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        synchronized (this) {
            return;
        }
    }

    @Override
    public boolean closeConnections() {
        if (super.closeConnections()) {
            synchronized (this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts a NoOpTask while the thread is ready, advances pollOffset and
     * asks to be called again in 50 ms.
     */
    @Override
    public int getType() {
        if (this.thread.isReady()) {
            this.thread.postToHandler(NoOpTask.EMPTY);
        }
        // pollOffset starts at -5000. After 101 calls it reaches 50 and is reset, which is about 5
        // s at 50 ms per call.
        if ((this.pollOffset += 50) > 0) {
            this.pollOffset = -5000;
        }
        return 50;
    }

    @Override
    public int dispatch(int type, boolean mainClick, boolean ctrlClick, ActionButton control) {
        return 0;
    }

    @Override
    public boolean handleEvent(int type, ActionButton control) {
        return false;
    }

    @Override
    public int getMaxValue(Object control) {
        return 100;
    }

    @Override
    public int getValue(Object control) {
        return 0;
    }

    @Override
    public boolean isSupportedType(int type) {
        // 0x2710..0x2711 is 10000..10001.
        return type >= 0x2710 && type <= 0x2711;
    }

    @Override
    public void setStatus(String params) {
    }

    @Override
    public void onMaxChanged(SliderView slider) {
        // Slider moves on this applet are ignored.
        slider.setOnSliderChangeListener(new NoOpSliderListener());
    }

    @Override
    public byte[] getResponseData() {
        return null;
    }

    @Override
    public int getTimeoutMs() {
        return 30_000;
    }
}
