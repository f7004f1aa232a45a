package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.tasks.IntegraRefreshTask;
import app.tasks.MultiStepTask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Applet for an Integra receiver: layer 0 shows its NET/USB list (rows with selection icons) and
 * the now-playing lines (title, artist, album) in the same page, with a status line and a header.
 * The receiver's message vocabulary is not in this tree, so nothing is parsed from the socket;
 * the list, text and layout tasks in app.tasks do the view work.
 */
public final class IntegraReceiver extends AppletBase {
    /** The receiver's command table; its entries are lost. */
    public static final String[][] commandTable = new String[0][];

    // settings from OPTIONAL_DATA
    public int highlightColor = 0;

    // now playing
    public final MediaInfo nowPlaying = new MediaInfo();
    /** Title waiting for the UI thread; IntegraRefreshTask and IntegraLayoutTask copy it in. */
    public String currentTitle = null;
    /** Mode the now-playing lines are laid out in: 1 left-aligned, 2 centred. */
    public int mode = 1;
    /** 1 while the iPod is unavailable. */
    public int ipodStatus = 0;

    // list
    /** Index of the selected list row. */
    public int selectedId = -1;
    public final HashMap<Bitmap, ScaledBitmapDrawable> drawableCache = new HashMap<>();

    /** The layer 0 page: header, list or now-playing lines in the scroll view, status line. */
    public static final class IntegraRow extends PageHostView.DualTrackPageView {
        public AXTextView statusView;
        public boolean expanded = false;

        public IntegraRow(Context context, WidgetElement applet, AppletBase instance) {
            super(context, applet, instance);
        }
    }

    public IntegraReceiver(AppletSocketThread thread) {
        super(thread);
        thread.device = this;
    }

    /** OPTIONAL_DATA: highlight colour of the selected row. */
    @Override
    public final void setStatus(String status) {
        try {
            highlightColor = JalrarenHelper.parseColor(JalrarenHelper.splitChar(status, '|', 4)[0]);
        } catch (Exception e) {
            LogHandler.logWarning("IntegraReceiver Applet", "init failed");
        }
    }

    @Override
    public final boolean startApplet() {
        LogHandler.logInfo("IntegraReceiver Applet", "init");
        enabled = true;
        switch (getCurrentIndex()) {
            case 1:
                if (startIfPresent()) {
                    super.startApplet();
                    return true;
                }
                break;
            case 2:
                if (startWith((byte) 0)) {
                    super.startApplet();
                    return true;
                }
                break;
        }
        return false;
    }

    /** The poll tick; no command of the receiver is known, so nothing is sent. */
    @Override
    public final int getType() {
        if (paused) {
            paused = false;
            return 1000;
        }
        return thread.connected ? 100 : 800;
    }

    @Override
    public final boolean isSupportedType(int type) {
        return false;
    }

    @Override
    public final int dispatch(int code, boolean repeat, boolean longClick, ActionButton button) {
        return 0;
    }

    @Override
    public final boolean handleEvent(int code, ActionButton button) {
        return false;
    }

    /** Text of a now-playing line sent as bytes; null when there is none. */
    public final String parseDetails(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** A title sent as text: shown on every page. */
    public static void processText(IntegraReceiver receiver, String text) {
        receiver.currentTitle = text;
        new IntegraRefreshTask(receiver, 1).run();
    }

    /** An album sent as text: shown on every page. */
    public static void applyText(IntegraReceiver receiver, String text) {
        receiver.nowPlaying.album = text;
        new IntegraRefreshTask(receiver, 0).run();
    }

    /** A status message: shown in the status line, and in place of the lines when none play. */
    public static void dispatchMessage(IntegraReceiver receiver, String message) {
        new MultiStepTask(receiver, message, 9).run();
    }

    /** Lists are shown while they hold rows; otherwise the page shows the now-playing lines. */
    public final boolean isRowVisible(IntegraRow row) {
        return row.trackContainer.getChildCount() > 0;
    }

    /** The status line stands in for the now-playing lines while no title is known. */
    public final boolean needsPlaceholder(IntegraRow row) {
        return nowPlaying.title == null;
    }

    /** Lays the now-playing lines out left-aligned (1) or centred (2). */
    public final void setMode(IntegraRow row, int mode) {
        row.trackLayout.setGravity(mode == 2 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
        row.remeasure();
    }

    /** A new title: the artist and album lines of the last one are hidden. */
    public final void clearRow(IntegraRow row) {
        row.trackLayout.artistView.setVisibility(8);
        row.trackLayout.albumView.setVisibility(8);
    }

    /** Shows again each now-playing line that has text. */
    public final void bindRow(IntegraRow row) {
        MediaInfo.PlayerOverlayView layout = row.trackLayout;
        layout.setTitleText();
        layout.setArtistText();
        layout.setAlbumText();
        layout.titleView.setVisibility(nowPlaying.title != null ? 0 : 8);
        layout.artistView.setVisibility(nowPlaying.artist != null ? 0 : 8);
        layout.albumView.setVisibility(nowPlaying.album != null ? 0 : 8);
        setMode(row, mode);
    }

    /** Marks a list row selected; a row with an icon gets the selected icon. */
    public final void highlightView(AXTextView view) {
        view.setBackgroundColor(highlightColor);
        view.setSelected(true);
        Drawable[] current = view.getCompoundDrawables();
        if (current[2] != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(current[0], null, drawableCache.get(IconCache.get().selectedIcon), null);
        }
    }

    /** The widget's name gives its layer; layer 0 is the receiver's page. */
    @Override
    public final boolean addApplet(WidgetElement applet) {
        if (applet.layer == -1 && applet.name != null) {
            applet.layer = Integer.parseInt(applet.name);
        }
        return super.addApplet(applet);
    }

    @Override
    public final PageHostView createInstance(WidgetElement applet) {
        if (applet.layer != 0) {
            return new PageHostView(thread.context, applet, this);
        }
        IntegraRow row = new IntegraRow(thread.context, applet, this);
        row.setupText(appletManager, appletManager.getPaddingTop(), null);
        int height = getDefaultHeight(row);
        row.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        row.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
        row.setupScrollLayout(false);
        row.createTrackLayout(nowPlaying, appletManager, true, true, false, null);
        row.statusView = new AXTextView(thread.context);
        row.statusView.setGravity(Gravity.CENTER);
        row.statusView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextViewHelper.applyTextStyle(row.statusView, appletManager);
        row.statusView.setTextColor(appletManager.getPaddingTop());
        row.statusView.setTypeface(appletManager.typeface);
        cacheIcons(row);
        return row;
    }

    /** Puts the selection icons, sized to the page's rows, into drawableCache. */
    public final void cacheIcons(IntegraRow row) {
        IconCache icons = IconCache.get();
        icons.load(row.getResources(), 8191);
        if (!drawableCache.isEmpty()) return;
        int size = row.trackParams.height - 4;
        textBounds.set(0, 0, size, size);
        for (Bitmap icon : new Bitmap[]{icons.normalIcon, icons.selectedIcon}) {
            if (icon != null) drawableCache.put(icon, new ScaledBitmapDrawable(row.getResources(), icon, textBounds));
        }
    }
}
