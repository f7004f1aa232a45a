/*
 * Provides the shared base for device applets: each instance is tied to an AppletSocketThread,
 * tracks the widget elements it drives, and posts work to that thread's UI handler. Subclasses are
 * built reflectively by createApplet, bound to widgets through addApplet, and started with
 * startApplet, startIfPresent or startWith, which take the endpoint device from the session by the
 * text style's deviceIndex. updateChildren walks a layout tree and registers matching text, button
 * and slider elements in pendingUpdates, while postRefresh queues a BrowseParser for a zone.
 * closeConnections sets the thread's closing flag and closes sockets; runCycle later consumes that
 * flag, and close2 shuts the thread down for good. Text helpers measure line heights from the
 * paint and fit whole lines into a given height.
 */
package app.applet;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Bticino;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;

import app.device.ChainableRunnable;
import app.device.FontStyle;
import app.device.TextViewHelper;
import app.action.AppState;
import app.device2.Device;
import app.fragment.DispatchRunnable;
import app.layout.ActionButton;
import app.layout.Container;
import app.layout.NodeLayoutItem;
import app.layout.Page;
import app.layout.Page2;
import app.layout.LayoutItem;
import app.layout.SliderView;
import app.layout.Styleable;
import app.layout.TextElement;
import app.layout.TextStyle;
import app.layout.WidgetElement;
import app.layout.YogaAnimatedView;
import app.logging.LogHandler;
import app.logging.NetworkEvent;

public abstract class AppletBase implements NetworkEvent.ChangeListener {

    /**
     * Callbacks for text views bound to an applet; it extends View.OnTouchListener, whose onTouch
     * is declared again here.
     */
    public interface AppletListener extends View.OnTouchListener {

        void onTextBound(AXTextView v);

        void onTextUnbound(AXTextView v);

        Runnable createUpdate(AXTextView v);

        boolean isEnabled();

        int getHighlightColor();

        @Override
        boolean onTouch(View v, MotionEvent event);
    }

    /**
     * Socket thread that owns this applet; the constructor leaves it null when given null, yet
     * methods such as postNow, close2 and startApplet use it without a null check.
     */
    public AppletSocketThread thread;
    public boolean enabled = true;
    public Socket socket;
    public boolean paused = false;
    /**
     * Token for postResult, set once in the constructor; Android's Handler matches tokens by
     * reference, so this same boxed Integer must be used both to remove and to post.
     */
    public Integer handlerToken;
    public TextStyle textStyle;
    /**
     * Scratch rectangle that every getLineHeight call overwrites.
     */
    public Rect textBounds = new Rect();

    /**
     * Copy-on-write set, so the loops in getVisibleApplets, hasVisibleApplet and addApplet can
     * iterate while another thread adds elements or close2 clears them.
     */
    public final CopyOnWriteArraySet<WidgetElement> applets = new CopyOnWriteArraySet<>();

    /**
     * Elements registered through onStateChanged; every access is synchronized on this set because
     * HashSet itself is not synchronized.
     */
    public final HashSet<NetworkEvent.NetworkListener> pendingUpdates = new HashSet<>();
    /**
     * Returned by getVisibleApplets when nothing matches, so that case allocates nothing.
     */
    public final HashSet<WidgetElement> emptySet = new HashSet<>();

    /**
     * One shared ViewUpdater whose fields each withArgs call overwrites.
     */
    public final ViewUpdater updater = new ViewUpdater();

    // Applets whose layer is in the mask and that sit on the thread's current root page
    public final Set<WidgetElement> getVisibleApplets(int mask) {
        // Created lazily. A mask of -1 has every bit set, so every layer passes; Java uses only
        // the low five bits of a shift count, so layer 33 tests bit 1. For example, mask 0b101
        // accepts layers 0 and 2. The page test compares references.
        Set<WidgetElement> found = null;

        for (WidgetElement applet : applets) {
            if ((mask & (1 << applet.layer)) != 0) {
                if (thread.settings == applet.getPage().getRootPage()) {
                    if (found == null) {
                        found = new HashSet<>();
                    }
                    found.add(applet);
                }
            }
        }

        return found == null ? emptySet : found;
    }

    public final Set<WidgetElement> getAppletsByBit(int layer) {
        // Turns a layer number into a one-bit mask: layer 3 gives mask 8.
        return getVisibleApplets(1 << layer);
    }

    public final boolean hasVisibleApplet(int mask) {
        // Same test as getVisibleApplets, but it returns on the first match and builds no set.
        for (WidgetElement applet : applets) {
            if ((mask & (1 << applet.layer)) != 0) {
                if (thread.settings == applet.getPage().getRootPage()) {
                    return true;
                }
            }
        }

        return false;
    }

    public AppletBase(AppletSocketThread thread) {
        if (thread != null) {
            this.thread = thread;
            // lastStatus minus a fixed offset; the token keeps this value even after close2 sets
            // lastStatus to -1.
            handlerToken = this.thread.lastStatus - 123456789;
            // Each new applet replaces the thread's callbackHolder, which startApplet and runCycle
            // later post to the shared handler.
            this.thread.callbackHolder = new CallbackHolder(this, 0);
        }
    }

    /**
     * The class name is built from applet.applet.appletClass and needs a constructor taking
     * AppletSocketThread. Any reflective failure is logged and null is returned, so callers must
     * handle null.
     */
    public static AppletBase createApplet(WidgetElement applet, AppletSocketThread device) {
        try {
            // The simple name is appended to a fixed package without checks, so a missing or
            // mistyped name ends in the ClassNotFoundException branch.
            AppletBase base = (AppletBase) Class.forName("com.jalraren.mobile.Applets.Impl." + applet.applet.appletClass)
                    .getDeclaredConstructor(AppletSocketThread.class)
                    .newInstance(device);

            (base.textStyle = applet.applet).attachFont(device);

            return base;
        } catch (ClassNotFoundException e) {
            LogHandler.logWarning("Applet REFLECT", "ClassNotFoundException: " + e.getMessage());
        } catch (InstantiationException e) {
            LogHandler.logWarning("Applet REFLECT", "InstantiationException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogHandler.logWarning("Applet REFLECT", "IllegalAccessException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogHandler.logWarning("Applet REFLECT", "IllegalArgumentException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            // Reports the message of the exception thrown inside the constructor itself.
            LogHandler.logWarning("Applet REFLECT", "InvocationTargetException: " + e.getTargetException().getMessage());
        } catch (NoSuchMethodException e) {
            LogHandler.logWarning("Applet REFLECT", "NoSuchMethodException: " + e.getMessage());
        }

        return null;
    }

    public boolean isBticinoApplet() {
        return this instanceof Bticino;
    }

    public boolean isSamePage(Page2 page, WidgetElement element) {
        return element.applet.id == thread.lastStatus;
    }

    public boolean isOnPage(LayoutItem view) {
        // A view counts as on the page when its applet id equals the thread's lastStatus; once
        // close2 sets lastStatus to -1, only applets whose id is -1 still match.
        return view.getApplet().id == thread.lastStatus;
    }

    public final void applyTitle(ActionButton button) {
        String source = null;
        Matcher matcher;

        // Sound precedence: a sound named in the button's actionArgument, then the session's
        // clickSound, then the default click if sounds are enabled. hovered is set only when one
        // of these paths runs.
        if (button.actionArgument != null) {
            matcher = JalrarenHelper.pattern.matcher(button.actionArgument);

            // Each find overwrites source, so the first group of the last match is used; with no
            // match, source stays null and is passed on as null.
            while (matcher.find()) {
                source = matcher.group(1);
            }

            JalrarenHelper.SoundPlayer.playSound(source);
            button.hovered = true;
        } else {
            AppState session = JalrarenHelper.session;

            if (session != null && session.sessionHandle.clickSound != null) {
                matcher = JalrarenHelper.pattern.matcher(JalrarenHelper.session.sessionHandle.clickSound);

                while (matcher.find()) {
                    source = matcher.group(1);
                }

                JalrarenHelper.SoundPlayer.playSound(source);
                button.hovered = true;
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
                button.hovered = true;
            }
        }
    }

    public PageHostView createInstance(WidgetElement applet) {
        return new PageHostView(thread.context, applet, this);
    }

    public void onDestroy() {
    }

    public void onTimeout() {
    }

    public void onIdle() {
    }

    public boolean startApplet() {
        // The callback is posted only when the applet is enabled and a callbackHolder exists, but
        // the refresh below is queued in every case and the method always returns true.
        if (enabled && thread.callbackHolder != null) {
            Handler handler = HandlerHolder.getInstance().getHandler();
            if (handler == null) {
                // handler not ready yet: wait briefly and try once more
                try {
                    // Sleeps on the calling thread for 10 ms; if the second lookup is also null,
                    // the callback is dropped with no further retry.
                    Thread.sleep(10L);
                    Handler retryHandler = HandlerHolder.getInstance().getHandler();
                    if (retryHandler != null) {
                        retryHandler.post(thread.callbackHolder);
                    }
                } catch (InterruptedException ignored) {
                }
            } else {
                handler.post(thread.callbackHolder);
            }
        }
        // 255 refreshes all zones.
        postRefresh(255);
        return true;
    }

    public Lock getLock() {
        return null;
    }

    public void onVisibilityChanged(int visibility) {
    }

    public void close2() {
        // The quitRequested check makes every later call a no-op.
        if (!thread.quitRequested) {
            if (thread.quitRequested = true) {
                // Removes everything posted with the thread as token, which covers postNow,
                // postDelayed and postRefresh but not postResult, whose token is handlerToken.
                thread.uiHandler.removeCallbacksAndMessages(thread);

                if (thread.legacyHandshake) {
                    if (thread.handler != null) {
                        thread.handler.removeCallbacksAndMessages(null);
                        // The worker handler loses its pending messages, receives message 4, and
                        // is then dropped so nothing more is posted to it.
                        thread.handler.sendEmptyMessage(4);
                        thread.handler = null;
                    }

                    thread.interrupt();
                } else {
                    thread.interrupt();
                }

                Handler handler;
                if ((handler = HandlerHolder.getInstance().getHandler()) != null) {
                    // Only callbacks posted with the thread as token are removed here; those
                    // posted with handler.post carry no token.
                    handler.removeCallbacksAndMessages(thread);
                }

                synchronized (thread) {
                    // The device is kept while an auto-reconnecting thread is still alive;
                    // otherwise the reference is released.
                    if (!thread.autoReconnect || !thread.isAlive()) {
                        thread.device = null;
                    }
                }

                synchronized (this) {
                    thread.lastStatus = -1;

                    // The thread leaves dirtyRefs before the handover below, so the handover
                    // cannot pick this same thread again.
                    textStyle.dirtyRefs.remove(thread);

                    if (textStyle.styleRef == thread) {
                        textStyle.styleRef = null;

                        // Hands the style to the first remaining thread the iterator yields and
                        // marks the style dirty; if none remains, styleRef stays null.
                        Iterator<AppletSocketThread> it = textStyle.dirtyRefs.iterator();
                        if (it.hasNext()) {
                            textStyle.styleRef = it.next();
                            textStyle.dirty = true;
                        }
                    }

                    applets.clear();
                }

                synchronized (pendingUpdates) {
                    pendingUpdates.clear();
                }

                LogHandler.logInfo("Applet", "closed");
            }
        }
    }

    public void reset() {
        // Drops every registration, then queues a full refresh.
        synchronized (pendingUpdates) {
            pendingUpdates.clear();
        }
        postRefresh(255);
    }

    /**
     * Returns the deviceType of the device whose index equals deviceIndex. Returns -1 when
     * deviceIndex is -1, there is no session, or nothing matches.
     */
    public final synchronized int getCurrentIndex() {
        if (textStyle.deviceIndex != -1) {
            AppState session = JalrarenHelper.session;

            if (session != null) {
                for (Device device : session.devices) {
                    // The first device with a matching index wins.
                    if (device.index == textStyle.deviceIndex) {
                        return device.deviceType;
                    }
                }
            }
        }

        return -1;
    }

    public byte[] getInitialData() {
        return null;
    }

    public void wakeThread() {
        // notify needs the thread's monitor, hence the synchronized block; nothing is signalled
        // while device is null.
        if (thread.device != null) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    public final void postResult(final NetworkEvent event) {
        DispatchRunnable dispatch = new DispatchRunnable(this, event, 1);
        Integer token = handlerToken;
        // Removing before posting collapses bursts: an event that arrives within the 5 ms delay
        // replaces the queued one, so only the latest event is dispatched.
        thread.uiHandler.removeCallbacksAndMessages(token);
        thread.uiHandler.postAtTime(dispatch, token, SystemClock.uptimeMillis() + 5);
    }

    public final void forEachView(ChainableRunnable next, List<AXTextView> views) {
        // Feeds each view to next through withArgs and then runs it; with the shared ViewUpdater
        // both calls reuse one set of fields, so runs must not overlap.
        for (AXTextView view : views) {
            next.withArgs(view).run();
        }
    }

    public final void forEachChildOfClass(ChainableRunnable next, ViewGroup container, Class clazz) {
        View view;

        // Walks children from last to first and descends into each ViewGroup before testing that
        // group itself.
        for (int i = container.getChildCount() - 1; i >= 0; --i) {
            if ((view = container.getChildAt(i)) instanceof ViewGroup) {
                forEachChildOfClass(next, (ViewGroup) view, clazz);
            }

            // getClass equality matches the exact class only, so subclasses of clazz are skipped.
            if (view.getClass() == clazz) {
                next.withArgs(view).run();
            }
        }
    }

    // Binds every applet-backed element in the tree whose zone matches (255 matches all zones)
    @SuppressWarnings("unchecked")
    public final void updateChildren(Container view, int i) {
        // The checks run in order and each ends with continue, so an item is handled only by the
        // first type it matches.
        for (LayoutItem item : (ArrayList<LayoutItem>) view.children) {
            if (item instanceof Container) {
                updateChildren((Container) item, i);
                continue;
            }

            if (item instanceof YogaAnimatedView) {
                updateChildren(((YogaAnimatedView) item).getPopUpLayout(), i);
                continue;
            }

            if (item instanceof Page) {
                // A page's contents are walked through its detach container.
                updateChildren(((Page) item).getContents().detach, i);
                continue;
            }

            if (item instanceof TextElement) {
                if (((TextElement) item).applet != null) {
                    // Text elements match on zone; 255 matches any zone.
                    if ((((TextElement) item).zone == i || i == 255) && isOnPage(item)) {
                        onStateChanged((TextElement) item, true);
                    }
                }

                continue;
            }

            // Widget and node items are not walked or registered.
            if (item instanceof WidgetElement || item instanceof NodeLayoutItem) {
                continue;
            }

            if (item instanceof ActionButton) {
                if (((ActionButton) item).actionListener != null) {
                    // Buttons match on index rather than zone and also need isSupportedType to
                    // accept their sourceCode.
                    if ((((ActionButton) item).index == i || i == 255) && isOnPage(item) && isSupportedType(((ActionButton) item).sourceCode)) {
                        onStateChanged((ActionButton) item, true);
                    }
                }

                continue;
            }

            if (item instanceof SliderView) {
                if (((SliderView) item).applet != null) {
                    if ((((SliderView) item).zone == i || i == 255) && isOnPage(item)) {
                        // The order is the onMaxChanged hook, then setMax from getMaxValue (0 in
                        // this base class), then registration.
                        onMaxChanged((SliderView) item);
                        ((SliderView) item).setMax(getMaxValue(item));
                        onStateChanged((SliderView) item, true);
                    }
                }
            }
        }
    }

    public boolean setCurrentPage(Page2 page) {
        // Compares references and returns true only when the page actually changes.
        if (thread.settings != page) {
            thread.settings = page;
            return true;
        }
        return false;
    }

    public final int measureTextHeight(AXTextView view, PageHostView instance, Styleable style) {
        // An explicit line height wins. A percent value is taken of the host's measured height, so
        // 50 percent of 400 gives 200; any other unit is multiplied by scaleX, so 20 at 1.5 gives
        // 30.
        YogaValue value = style.getLineHeight();

        if (value != YogaValue.UNDEFINED) {
            if (value.unit == YogaUnit.PERCENT) {
                return Math.round(value.value * instance.getMeasuredHeight() * 0.01F);
            }
            return Math.round(value.value * instance.container.getPage().host.scaleX);
        }

        // Fonts that have a typeface, or that are FontStyle.FONT, use the fixed default height;
        // all others are measured from the view's paint.
        if (style.getFontRef() != null && (style.getFontRef().typeface != null || style.getFontRef() == FontStyle.FONT)) {
            return getDefaultHeight(instance);
        }

        return getLineHeight(view.getPaint());
    }

    @Override
    public final void onStateChanged(NetworkEvent.NetworkListener listener, boolean bound) {
        // Synchronized on the set, as in reset and close2.
        synchronized (pendingUpdates) {
            if (bound) {
                pendingUpdates.add(listener);
            } else {
                pendingUpdates.remove(listener);
            }
        }
    }

    public String getTextOverride(int zone, ActionButton button) {
        return null;
    }

    public void onLayoutChanged(Styleable label) {
    }

    // Returns false only when the applet was already registered and nothing changed
    public boolean addApplet(WidgetElement applet) {
        textStyle = applet.applet;
        boolean changed;

        if (applet.view == null) {
            // A mask of -1 selects every applet on the current root page; without then holds the
            // registered applets off that page, whose views may be reused.
            Set<WidgetElement> found = getVisibleApplets(-1);
            Set<WidgetElement> without = new HashSet<>(applets);

            without.removeAll(found);

            for (WidgetElement a : without) {
                // Only a same-layer applet whose view's container is not on the current page
                // qualifies.
                if (a.layer != applet.layer || found.contains(a.view.container)) {
                    continue;
                }

                AppletBase base;

                // The view moves to the new applet only if it has no owner or belongs to this
                // applet; either way, the loop stops at the first qualifying candidate.
                if ((base = a.view.getInstance()) == null || base == this) {
                    a.view.setContainer(applet);
                }
                break;
            }

            // Checked again after the reuse step: if applet.view is still null a new host view is
            // created, otherwise the existing one is rebound to this instance.
            if (applet.view == null) {
                applet.view = createInstance(applet);
            } else {
                applet.view.setInstance(this);
            }

            applets.add(applet);
            changed = true;
        } else {
            AppletBase base;

            // For an existing view: with no owner it is claimed; if bound to another element it is
            // taken over only when that element is off the page and this applet owns the view,
            // otherwise a fresh view is made; if owned by another applet, a fresh view is made.
            if ((base = applet.view.getInstance()) == null) {
                applet.view.setInstance(this);
                applet.view.setContainer(applet);
                changed = true;
            } else if (applet.view.container != applet) {
                if (!getVisibleApplets(-1).contains(applet.view.container) && base == this) {
                    applet.view.setInstance(this);
                    applet.view.setContainer(applet);
                } else {
                    applet.view = createInstance(applet);
                }
                changed = true;
            } else if (base == this) {
                changed = false;
            } else {
                applet.view = createInstance(applet);
                changed = true;
            }
        }

        // An applet without a zone holder falls back to the applet's own text style.
        if (applet.zoneHolder == null) {
            // zoneHolder is filled only when null, so one set earlier is kept.
            applet.zoneHolder = textStyle;
        }

        // In the first branch the applet was already added above, so add returns false but changed
        // is true. False comes only when the applet was already registered, its view belongs to
        // this applet, and the view is bound to it.
        if (!applets.add(applet) && !changed) {
            return false;
        }

        return true;
    }

    public final void postRefresh(int zone) {
        // Posted with the thread as token, so close2 cancels refreshes still queued.
        postNow(new BrowseParser(this, zone, 0));
    }

    public int getDefaultHeight(PageHostView applet) {
        // scaleX times a fixed 21.6, rounded: a scaleX of 1.5 gives 32.4, which rounds to 32.
        return Math.round(applet.container.getPage().host.scaleX * 21.6f);
    }

    public abstract int dispatch(int code, boolean down, boolean longClick, ActionButton button);

    public void onMaxChanged(SliderView view) {
    }

    public final synchronized boolean startIfPresent() {
        // endpoint is set to the first device whose index matches, and the thread starts only when
        // that device's lastIndex is above -1; otherwise false is returned and endpoint stays as
        // assigned. Thread.start throws IllegalThreadStateException on a second call, so this can
        // succeed only once per thread.
        AppState session = JalrarenHelper.session;

        if (session == null) {
            return false;
        }

        for (Device device : session.devices) {
            if (device.index == textStyle.deviceIndex) {
                thread.endpoint = device;

                if (thread.endpoint.lastIndex > -1) {
                    thread.start();
                    return true;
                } else {
                    break;
                }
            }
        }

        return false;
    }

    public boolean runCycle() {
        boolean reopened;

        synchronized (thread) {
            reopened = false;

            // skipOnce uses up one cycle and does nothing else.
            if (thread.skipOnce) {
                thread.skipOnce = false;
            } else if (thread.closing) {
                // Handles the closing flag set by closeConnections: runs the idle hook, clears the
                // flag, and wakes a thread waiting on the monitor when it reconnects
                // automatically.
                thread.device.onIdle();

                if (thread.autoReconnect) {
                    thread.closing = false;
                    thread.notify();
                } else {
                    thread.closing = false;
                }

                if (thread.legacyHandshake) {
                    Device endpoint = thread.endpoint;
                    if (endpoint != null) {
                        // In the legacy handshake mode, connected mirrors whether the endpoint has
                        // an address.
                        thread.connected = endpoint.address != null;
                    }
                }

                if (thread.callbackHolder != null) {
                    Handler handler = HandlerHolder.getInstance().getHandler();
                    if (handler != null) {
                        handler.post(thread.callbackHolder);
                    }
                }

                reopened = true;
            }
        }

        // True only when the closing branch ran.
        return reopened;
    }

    public final synchronized boolean startWith(byte mode) {
        AppState session = JalrarenHelper.session;

        if (session == null) {
            return false;
        }

        // Both branches choose the endpoint the same way; any nonzero mode also switches the
        // thread to UDP. If no device matches, endpoint keeps its earlier value and the thread
        // still starts, and a second start throws.
        if (mode == 0) {
            for (Device device : session.devices) {
                if (device.index == textStyle.deviceIndex) {
                    thread.endpoint = device;
                    break;
                }
            }
        } else {
            for (Device device : session.devices) {
                if (device.index == textStyle.deviceIndex) {
                    thread.endpoint = device;
                    break;
                }
            }

            thread.useUdp = true;
        }

        thread.start();
        return true;
    }

    public boolean closeConnections() {
        synchronized (thread) {
            // Returns false while a close is pending or a skip is set, so teardown runs once until
            // runCycle clears the flag.
            if (thread.closing || thread.skipOnce) {
                return false;
            }

            thread.closing = true;

            if (thread.autoReconnect || thread.legacyHandshake) {
                thread.connected = false;
            }

            if (!thread.useUdp) {
                if (thread.device.getConnection() != null) {
                    try {
                        thread.device.getConnection().close();
                        // cipher is cleared only when close returns without an IOException.
                        thread.cipher = null;
                    } catch (IOException ignored) {
                    }
                }
            } else {
                if (thread.device.getDatagramSocket() != null) {
                    // In this base class getDatagramSocket returns null, so the UDP branch closes
                    // something only when a subclass overrides it.
                    thread.device.getDatagramSocket().close();
                }
            }

            if (thread.device instanceof Bticino) {
                if (!thread.useUdp) {
                    if (thread.device.getSocket() != null) {
                        try {
                            thread.device.getSocket().close();
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    if (thread.device.getUdpSocket() != null) {
                        thread.device.getUdpSocket().close();
                    }
                }
            }

            if (thread.keepAliveTimer != null) {
                thread.keepAliveTimer.cancel();
                thread.keepAliveTimer = null;
            }

            if (thread.writer != null) {
                thread.writer.interrupt();
                thread.writer = null;

                // reserved is reset only when a writer existed; sendBytes passes this flag on to
                // trySend.
                thread.reserved = false;
            }

            return true;
        }
    }

    public boolean sendBytes(byte[] data, int length) {
        AppletSocketThread current = thread;
        return current.trySend(data, length, current.reserved);
    }

    public void pause() {
        paused = true;
    }

    /**
     * setSocket and attachSocket write the same field, and getSocket and getConnection both read
     * it.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public Socket getConnection() {
        return socket;
    }

    public void attachSocket(Socket socket) {
        this.socket = socket;
    }

    public void setUdpSocket(DatagramSocket socket) {
    }

    public DatagramSocket getUdpSocket() {
        return null;
    }

    public DatagramSocket getDatagramSocket() {
        return null;
    }

    public byte[] getResponseData() {
        return null;
    }

    public final void postDelayed(final Runnable r, int delayMs) {
        // Posted with the thread as token, so close2 cancels it.
        thread.uiHandler.postAtTime(r, thread, SystemClock.uptimeMillis() + delayMs);
    }

    public final void postNow(final Runnable r) {
        thread.uiHandler.postAtTime(r, thread, SystemClock.uptimeMillis());
    }

    public final void replaceCallback(final Runnable r, Object token) {
        thread.uiHandler.removeCallbacksAndMessages(token);
        // Removes everything under the caller's token and then posts at once, so at most one
        // callback per token stays queued from this method.
        thread.uiHandler.postAtTime(r, token, SystemClock.uptimeMillis() + 0);
    }

    public String getLabel(Object widget) {
        // Decimal text of getValue; the base getValue gives "0".
        return Integer.toString(getValue(widget));
    }

    public void onAppletChanged(WidgetElement applet, boolean bind) {
    }

    public int getValue(Object component) {
        return 0;
    }

    public int getMaxValue(Object component) {
        return 0;
    }

    // Scales the text so whole lines fill the given height and returns the resulting line height
    public final int fitTextLines(AXTextView view, int lineCount, int reserve, int extraMargin) {
        // lineCount is used here as a height in pixels, and reserve whole lines are taken from it
        // first. Example: with a line height of 28, reserve 1 and lineCount 200, available is 172,
        // which gives 6 lines and a remainder of 4.
        float source = view.getTextSize();
        TextPaint paint = view.getPaint();

        int contentHeight = getLineHeight(paint);
        int baseline = contentHeight * reserve;
        int available = lineCount - baseline;
        int targetLines;
        int remainder;
        int totalLines;

        // A zero line height returns 0 before any division by it.
        if (contentHeight == 0) {
            return 0;
        }

        targetLines = available / contentHeight;
        remainder = available % contentHeight;

        // Not even one line fits: the text size is scaled by remainder over line height, so 10 of
        // 28 gives 10/28 of the size. The count is then redone against the full lineCount, not
        // available; abs guards a negative remainder.
        if (targetLines <= 0) {
            if (remainder != 0) {
                view.setTextSizeDimension(0, source / (Math.abs((float) contentHeight / remainder)));
            }

            contentHeight = getLineHeight(paint);

            targetLines = lineCount / contentHeight;
            remainder = lineCount % contentHeight;
        } else if (targetLines > extraMargin) {
            view.setTextSizeDimension(0, ((float) (contentHeight + (((targetLines - extraMargin) * contentHeight) + remainder) / targetLines)) / contentHeight * source);

            contentHeight = getLineHeight(paint);
            targetLines = available / contentHeight;
            remainder = available % contentHeight;
        }

        if ((totalLines = targetLines + reserve) > 0) {
            // A remainder of at least 0.9 of a line shrinks each line so the last fits: a height
            // of 30, remainder 28 and 2 lines gives 30-2/2 = 29. Otherwise the remainder is spread
            // out: 14 over 7 lines adds 2.
            if ((((float) remainder) / contentHeight) >= 0.9f) {
                contentHeight -= (contentHeight - remainder) / totalLines;
            } else {
                contentHeight += remainder / totalLines;
            }
        }

        // The layout params are changed in place; no requestLayout is issued here.
        view.getLayoutParams().height = contentHeight;
        return contentHeight;
    }

    // Text bounds of a sample string plus a quarter of that height as line spacing
    public final int getLineHeight(Paint paint) {
        // Example: bounds with top -15 and bottom 4 have height 19, so 4+19 = 23, plus 23/4 = 5,
        // gives 28.
        paint.getTextBounds("WygMI", 0, 5, textBounds);
        int lineHeight;
        return (lineHeight = textBounds.bottom + (int) (textBounds.height())) + (lineHeight / 4);
    }

    public abstract int getType();

    public abstract void setStatus(String status);

    public abstract boolean isSupportedType(int type);

    public abstract boolean handleEvent(int what, ActionButton parent);

    public boolean needsReconnect() {
        return false;
    }

    public int parseResponse(byte[] buffer, int bytes, int offset) {
        return 0;
    }

    public int getTimeoutMs() {
        // Default of 30000 ms, which subclasses may override.
        return 30000;
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onInit() {
    }

    public int getCommandCode(String arg) {
        return 0;
    }

    public MediaInfo getPrimaryApplet() {
        return null;
    }

    /**
     * Used in two steps: withArgs with a size stores the target, then forEachView passes each view
     * through withArgs and run.
     */
    public static final class ViewUpdater implements ChainableRunnable {
        public AXTextView view;
        public float textSize;

        @Override
        public final ChainableRunnable withArgs(final Object... args) {
            // A non-view argument must be a Float, because the cast unboxes; any other type throws
            // ClassCastException.
            if (args[0] instanceof AXTextView) {
                view = (AXTextView) args[0];
            } else {
                textSize = (float) args[0];
            }

            return this;
        }

        @Override
        public final void run() {
            // The size is applied only when it differs and fixedTextSize is not set, but the
            // drawables are set again in every case.
            if (view.getTextSize() != textSize && !view.fixedTextSize) {
                TextViewHelper.applyRawTextSize(view, textSize);
            }

            // re-set the drawables so they are laid out again for the new text size
            Drawable[] drawables = view.getCompoundDrawables();
            view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }
}
