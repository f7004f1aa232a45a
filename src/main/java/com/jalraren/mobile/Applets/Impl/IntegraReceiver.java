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
import app.fragment.UiActionRunnable;
import app.layout.ActionButton;
import app.layout.WidgetElement;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import app.logging.LogHandler;
import app.logging.NetworkEvent;
import app.tasks.ChannelHighlighter;
import app.tasks.DispatchRunnable;
import app.tasks.IntegraLayoutTask;
import app.tasks.IntegraReceiverUpdater;
import app.tasks.IntegraRefreshTask;
import app.tasks.IntegraTask;
import app.tasks.IntegraTextUpdateTask;
import app.tasks.IntegraViewTask;
import app.tasks.MultiStepTask;
import app.tasks.ReceiverTextTask;

import com.jalraren.mobileapp.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Applet for an Integra receiver, spoken to in ISCP ("!1" + command + CR; over Ethernet each in
 * an eISCP packet; its messages end with EOF): layer 0 shows its NET/USB list (rows with
 * selection icons) and the now-playing lines (title, artist, album) in the same page, with a
 * status line and a header. parseResponse turns each message into the list, text and layout
 * tasks in app.tasks, which do the view work.
 */
public final class IntegraReceiver extends AppletBase {
    /**
     * ISCP commands: rows 0 to 6 the state queries sent on connecting, then one row per button
     * code from 10000; a toggle's second command is sent while it is on.
     */
    public static final String[][] commandTable = {
            {"PWRQSTN"}, {"SLIQSTN"}, {"NLTQSTN"}, {"NTIQSTN"}, {"NATQSTN"}, {"NALQSTN"}, {"NSTQSTN"},
            {"PWR01", "PWR00"}, {"NTCPLAY"}, {"NTCSTOP"}, {"NTCPAUSE"}, {"NTCTRUP"}, {"NTCTRDN"},
            {"NTCUP"}, {"NTCDOWN"}, {"NTCSELECT"}, {"NTCRETURN"}, {"NTCTOP"}, {"SLI2B"}, {"SLI29"}, {"SLI40"}};
    /** Bits of the commandTable rows still to send; getType sends the lowest. */
    public int pendingFlags = 0;
    public boolean powerOn;
    /** The selector position the receiver reported, two hex digits. */
    public String input;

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
        onIdle();
        switch (getCurrentIndex()) {
            case 1:
                if (startIfPresent()) {
                    super.startApplet();
                    return true;
                }
                break;
            case 2:
                // messages end with EOF (the thread's end marker), some models add CR LF
                thread.terminatorMode = true;
                thread.altEndMarker = '\n';
                if (startWith((byte) 0)) {
                    super.startApplet();
                    return true;
                }
                break;
        }
        return false;
    }

    /** The queries go again once the connection is back. */
    @Override
    public final void onIdle() {
        pendingFlags = 127;
    }

    /** Sends the lowest pending command, one a tick. */
    @Override
    public final int getType() {
        if (paused) {
            paused = false;
            onIdle();
            return 1000;
        }
        if (!thread.connected) {
            return 800;
        }
        for (int row = 0; row < commandTable.length; row++) {
            if ((pendingFlags & 1 << row) != 0) {
                String[] commands = commandTable[row];
                if (sendCommand(commands[commands.length > 1 && powerOn ? 1 : 0])) {
                    pendingFlags &= ~(1 << row);
                }
                break;
            }
        }
        return 70;
    }

    /** One ISCP command to the receiver: in an eISCP packet, or as it is on the controller's serial port. */
    public final boolean sendCommand(String command) {
        byte[] message = ("!1" + command + "\r").getBytes();
        if (thread.endpoint.deviceType == 1) {
            return sendBytes(message, message.length);
        }
        byte[] packet = new byte[16 + message.length];
        System.arraycopy("ISCP".getBytes(), 0, packet, 0, 4);
        // header size, data size (big-endian), version 1
        packet[7] = 16;
        packet[11] = (byte) message.length;
        packet[12] = 1;
        System.arraycopy(message, 0, packet, 16, message.length);
        return sendBytes(packet, packet.length);
    }

    @Override
    public final boolean isSupportedType(int type) {
        return type >= 10000 && type < 9993 + commandTable.length;
    }

    /** A press queues its button's command (row code - 10000 + 7) when the button is let go. */
    @Override
    public final int dispatch(int code, boolean repeat, boolean longClick, ActionButton button) {
        if (!repeat) {
            pendingFlags |= 1 << code - 9993;
        }
        return 0;
    }

    /** Power is lit while on, an input button while its input is selected. */
    @Override
    public final boolean handleEvent(int code, ActionButton button) {
        if (code == 10000) {
            return powerOn;
        }
        return commandTable[code - 9993][0].equals("SLI" + input);
    }

    /** Each message in the bytes: "!1", the command, its data, up to EOF, CR or LF. */
    @Override
    public final int parseResponse(byte[] buffer, int offset, int length) {
        int end = offset + length;
        for (int start = offset; start + 5 <= end; start++) {
            if (buffer[start] != '!' || buffer[start + 1] != '1') {
                continue;
            }
            int stop = start + 5;
            while (stop < end && buffer[stop] != 0x1A && buffer[stop] != '\r' && buffer[stop] != '\n') {
                stop++;
            }
            parseMessage(new String(buffer, start + 2, 3, StandardCharsets.UTF_8), Arrays.copyOfRange(buffer, start + 5, stop));
            start = stop;
        }
        return 0;
    }

    public final void parseMessage(String command, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        switch (command) {
            case "PWR":
                powerOn = text.equals("01");
                postResult(new NetworkEvent(this, 1, 255));
                if (powerOn) {
                    postNow(new IntegraLayoutTask(this, 0));
                } else {
                    postNow(new DispatchRunnable(this, thread.context.getString(R.string.standby), 6));
                    postNow(new IntegraReceiverUpdater(this, 0));
                }
                break;
            case "SLI":
                input = text;
                postResult(new NetworkEvent(this, 2048, 255));
                // the Universal Port: the iPod dock
                if (text.equals("40")) {
                    postNow(new IntegraReceiverUpdater(this, 1));
                }
                break;
            case "NLT":
                // service, UI type, layer, cursor, item count, layers, flags, icons, status: then the title
                if (text.length() >= 22) {
                    postNow(new ReceiverTextTask(this, text.substring(22), 0));
                }
                break;
            case "NLS":
            case "ILS":
                parseList(text);
                break;
            case "NTI":
                postNow(new UiActionRunnable(this, data, 8));
                break;
            case "NAT":
                postNow(new app.fragment.DispatchRunnable(this, data, 10));
                break;
            case "NAL":
                postNow(new MultiStepTask(this, data, 8));
                break;
            case "NST":
            case "IST":
                // play status: S stop, P play
                if (text.startsWith("S") || text.startsWith("P")) {
                    postNow(new DispatchRunnable(this, thread.context.getString(text.startsWith("P") ? R.string.now_playing : R.string.now_stopped), 6));
                }
                break;
            case "ITI":
                postNow(new ReceiverTextTask(this, text, 1));
                break;
            case "IAL":
                postNow(new IntegraTextUpdateTask(this, text, 1));
                break;
        }
    }

    /**
     * A list message: "C", the cursor line (- none) and P (a new page, or no list) or C (the
     * cursor moved); or A/U, the line, its item's property and its text.
     */
    public final void parseList(String text) {
        char line = text.charAt(1);
        char property = text.charAt(2);
        if (text.charAt(0) == 'C') {
            int cursor = line == '-' ? -1 : line - '0';
            if (property == 'P') {
                selectedId = cursor;
                postNow(new IntegraLayoutTask(this, 2));
                if (cursor == -1) {
                    postNow(new IntegraViewTask(this, 0));
                }
            } else {
                postNow(new ChannelHighlighter(this, selectedId, cursor));
                selectedId = cursor;
            }
        } else {
            postNow(new IntegraTask(this, property, line - '0', text.substring(3)));
            postNow(new IntegraLayoutTask(this, 0));
        }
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
        row.setupText(textStyle, textStyle.getTextColor(), null);
        int height = getDefaultHeight(row);
        row.trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        row.textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, height));
        row.setupScrollLayout(false);
        row.createTrackLayout(nowPlaying, textStyle, true, true, false, null);
        row.statusView = new AXTextView(thread.context);
        row.statusView.setGravity(Gravity.CENTER);
        row.statusView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextViewHelper.applyTextStyle(row.statusView, textStyle);
        row.statusView.setTextColor(textStyle.getTextColor());
        row.statusView.setTypeface(textStyle.typeface);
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
