package com.jalraren.mobile.Applets.Impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.jalraren.mobile.UIElements.AXTextView;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;

import app.applet.AppletBase;
import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.FontStyle;
import app.device.TextViewHelper;
import app.http.DeviceListener;
import app.layout.Page;
import app.layout.Styleable;
import app.layout.WidgetElement;
import app.logging.ByteSearch;
import app.logging.CommandHolder;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;
import transition.TransitionUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class JalrarenMediaPlayer extends AppletBase
        implements NetworkEvent.NetworkListener, Page.PageListener, DeviceListener {

    /**
     * One 1x1 alpha-only bitmap, created once when the class loads and shared by every instance.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    public static final class PlayerSetup extends PageHostView.StackedPageView {
        public PlayerSetup(Context context, WidgetElement widgetElement, AppletBase instance) {
            super(context, widgetElement, instance);
        }

        @Override
        public final void setInstance(AppletBase instance) {
            // Rebinds the layout to the new instance's datastore. The instance must be a non-null
            // JalrarenMediaPlayer once the layout exists.
            super.setInstance(instance);
            if (trackLayout != null)
                trackLayout.setDatastore(((JalrarenMediaPlayer) instance).datastore);
        }
    }
    public static final class ControlBar extends PageHostView.DualTrackPageView {
        public ControlBar(Context context, WidgetElement widgetElement, AppletBase instance) {
            super(context, widgetElement, instance);
        }

        @Override
        public final void switchTrack(boolean z) {
            // Visibility is changed before super runs, so the base class sees the new state.
            if(z) {
                textView.setVisibility(View.VISIBLE);
                constraintSet.r(4096, 0);
            } else {
                textView.setVisibility(View.GONE);
                constraintSet.r(4096, 8);
            }
            super.switchTrack(z);
        }

        @Override
        public final void setInstance(AppletBase instance) {
            super.setInstance(instance);
            if (trackLayout != null)
                trackLayout.setDatastore(((JalrarenMediaPlayer) instance).datastore);
        }
    }
    public static final class ListItemView extends PageHostView.TextPageView implements PageHostView.PlayingTrackHolder {

        public final class TrackInfoLayout extends MediaInfo.PlayerOverlayView {

            public static final int DEFAULT_MODE = 0;

            public TrackInfoLayout(Context context, MediaInfo datastore, PageHostView presenter, ConstraintLayout parentLayout, ConstraintSet constraintSet) {
                super(context, datastore, presenter, parentLayout, constraintSet, 0);
                // updateText writes into the row's own text view rather than a view of this
                // layout.
                titleView = ListItemView.this.textView;
            }

            /**
             * When showTitle is false, the parts are joined with " - " and null parts are skipped.
             * For example, "A", null, "C" gives "A - C" with no leading separator.
             */
            public final void updateText() {
                StringBuilder title = new StringBuilder();

                ListItemView listItemView = ListItemView.this;
                if (!listItemView.showTitle) {
                    String primary = TransitionUtils.primaryText;
                    if (primary != null)
                        title.append(primary);
                    if (TransitionUtils.secondaryText != null) {
                        if (title.length() > 0)
                            title.append(" - ");
                        title.append(TransitionUtils.secondaryText);
                    }
                    if (TransitionUtils.tertiaryText != null) {
                        if (title.length() > 0)
                            title.append(" - ");
                        title.append(TransitionUtils.tertiaryText);
                    }
                }

                // With no track text, the zone's source name is shown and the icon is hidden. If
                // the index is invalid, the text becomes empty and the icon keeps its visibility.
                if (title.length() == 0) {
                    JalrarenMediaPlayer instance = (JalrarenMediaPlayer) listItemView.getInstance();
                    if (instance != null && instance.state.hasValidIndex()) {
                        ZoneManager.Source source = ZoneManager.getInstance().zones[instance.state.index].getSource();
                        if (source != null)
                            title.append(source.getSourceName(getContext(), ZoneManager.getInstance().zones[instance.state.index].output));

                        ImageView view = iconView;
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                } else {
                    ImageView view = iconView;
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                }

                titleView.setText(title);
            }

            /**
             * Start, pause and stop all refresh the text, since any of them can change what is
             * playing.
             */
            @Override
            public final void onStart() {
                updateText();
            }

            @Override
            public final void onPause() {
                updateText();
            }

            @Override
            public final void onStop() {
                updateText();
            }
        }

        public boolean showTitle;
        public TrackInfoLayout trackInfo;

        public ListItemView(Context context, WidgetElement widgetElement, AppletBase instance) {
            super(context, widgetElement, instance);
        }

        @Override
        public final void setInstance(AppletBase instance) {
            super.setInstance(instance);
            if (trackInfo != null)
                trackInfo.setDatastore(((JalrarenMediaPlayer) instance).datastore);
        }

        /**
         * trackInfo is dereferenced without a check, so setupText must have created it first.
         * previousSize is captured before any rescale so a size change can be detected.
         */
        @Override
        public final void updateHeight() {
            JalrarenMediaPlayer instance = (JalrarenMediaPlayer) getInstance();

            if (instance != null) {
                Styleable styleable = element.zoneHolder;

                YogaValue widthValue = styleable.getWidthValue();
                FontStyle fontStyle = styleable.getFontRef();
                // with neither a width nor a font of its own, the text is fitted to the view's height
                boolean fitToHeight = widthValue == YogaValue.UNDEFINED && (fontStyle == null || fontStyle.typeface == null);

                int previousSize = trackInfo.textSize;
                int iconSize = -1;
                // Rescales when no size exists yet (0) or when the width is a percentage, because
                // the available space then changes with the parent.
                if (previousSize == 0 || !fitToHeight && widthValue.unit == YogaUnit.PERCENT) {
                    boolean curFontApplied = ((fontStyle == FontStyle.FONT) || (fontStyle != null && fontStyle.typeface != null));
                    // Forcing -1 guarantees newSize differs below, so a font applied before layout
                    // still triggers a remeasure.
                    if (curFontApplied && textView.getHeight() == 0)
                        previousSize = -1;

                    trackInfo.applyScale(instance.measureTextSize(textView, this, styleable), textView.getTextSize());
                    constraintSet.h(4096, trackInfo.textSize);
                }

                if (fitToHeight) {
                    TextViewHelper.applyTextStyle(textView, styleable);

                    int textSize = instance.fitTextLines(textView, getHeight(), 0, 1);
                    trackInfo.applyScale(textSize, textView.getTextSize());
                    constraintSet.h(4096, trackInfo.textSize);
                }

                if (trackInfo.iconView != null) {
                    // The icon is capped at a quarter of the row width. For example, width 200 and
                    // text size 40 gives min(50, 40) = 40. A result of 0 leaves iconSize at -1.
                    int width = Math.min(getMeasuredWidth() / 4, trackInfo.textSize);
                    if (width > 0)
                        iconSize = width;

                    trackInfo.setMargins(trackInfo.iconView, iconSize, iconSize);
                }

                int newSize = trackInfo.textSize;
                if (newSize != previousSize) {
                    constraintSet.h(4096, newSize);
                    remeasure();
                }

                // Reports whether the size changed, so the applet can skip work when it did not.
                instance.onAppletChanged(element, trackInfo.textSize != previousSize);
            }
        }

        @Override
        public final void setupText(Styleable styleable, int width, String string) {
            JalrarenMediaPlayer instance = (JalrarenMediaPlayer) getInstance();

            if (instance != null) {
                // The passed string is ignored. The text comes from trackInfo.updateText instead.
                super.setupText(styleable, width, "");
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setHorizontalFadingEdgeEnabled(true);
                // The marquee relies on the horizontal fading edge enabled just above.
                TextViewHelper.applyEllipsize(textView, styleable, TextUtils.TruncateAt.MARQUEE, 2);

                trackInfo =
                        new TrackInfoLayout(getContext(), instance.datastore, this, this, constraintSet);

                trackInfo.textSize = instance.measureTextSize(textView, this, styleable);
                trackInfo.setId(4097);
                trackInfo.setOrientation(LinearLayout.HORIZONTAL);
                trackInfo.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                addView(trackInfo);
                constraintSet.c.remove(Integer.valueOf(4096));
                constraintSet.k(4096).d.V = 0;
                constraintSet.p(4096, 1.0f);

                removeView(textView);
            }
        }

        @Override
        public final MediaInfo.PlayerOverlayView getPlayingTrackLayout() {
            return trackInfo;
        }
    }

    public static final class TextStyle implements Styleable {

        /**
         * Prefers the element's own zoneHolder and falls back to the applet's styleTag. Throws
         * IllegalStateException if neither is a TextStyle, and ClassCastException if zoneHolder is
         * some other Styleable.
         */
        public static TextStyle fromElement(WidgetElement element) {
            Styleable style = element.zoneHolder;

            if (style != null)
                return (TextStyle) style;

            Object tag = element.applet.styleTag;
            if (!(tag instanceof TextStyle))
                throw new IllegalStateException();

            return (TextStyle) tag;
        }

        public static void refreshZone(PlayerState playerState) {
            // Runs only when a zone was set and no source was chosen explicitly, so a source set
            // through setSource is never replaced by the zone's current source.
            if ((playerState.flags & PlayerState.FLAG_ZONE_SET) != 0 && (playerState.flags & PlayerState.FLAG_SOURCE_SET) == 0) {

                if(playerState.hasValidIndex()) {
                    ZoneManager.Source audioZone = ZoneManager.getInstance().zones[playerState.index].getSource();

                    if (audioZone != null)
                        applySource(playerState, audioZone.index);
                }
            }
        }

        /**
         * Recomputes currentId, FLAG_ACTIVE and mode for a slot. The previous id and flags are
         * saved first, so mode is reset to -1 only when one of them actually changed.
         */
        public static void applySource(PlayerState playerState, int nextSlot) {
            final byte cur = playerState.currentId;
            final byte curFlags = playerState.flags;

            playerState.currentId = -1;
            // clears every flag but the zone and source ones
            playerState.flags &= ~0x3f;
            // isInputIndex is tested first, so any slot it accepts never reaches the numeric
            // ranges below. The cast throws ClassCastException if that source is not a
            // DistributedSource.
            if (ZoneManager.Source.isInputIndex(nextSlot)) {
                ZoneManager.DistributedSource source =
                        (ZoneManager.DistributedSource) ZoneManager.getInstance().sources[nextSlot];

                if (source.zoneLink == null) {
                    playerState.mode = -1;
                } else {
                    playerState.currentId = (byte) nextSlot;
                    if (source.isMediaSource()) {
                        CommandHolder link = source.zoneLink;
                        // A ready link marks the zone active and returns early, skipping the
                        // modeFor branch below.
                        if (link.type == 5 || link.type == 20 || link.isReady()) {
                            playerState.flags |= PlayerState.FLAG_ACTIVE;

                            if (cur != playerState.currentId || curFlags != playerState.flags)
                                playerState.mode = -1;

                            return;
                        }

                        playerState.mode = ByteSearch.modeFor(nextSlot);
                        playerState.flags &= ~PlayerState.FLAG_ACTIVE;
                    } else {
                        // Active only if this source has a route to the player's zone. currentId
                        // is still set to the slot either way.
                        if (source.findRouteValue(playerState.index) != -1)
                            playerState.flags |= PlayerState.FLAG_ACTIVE;

                        if (cur != playerState.currentId || curFlags != playerState.flags)
                            playerState.mode = -1;

                    }


                }
            } else if (nextSlot >= 18 && nextSlot < 26) {
                if (playerState.hasValidIndex()
                        && ZoneManager.getInstance().zones[playerState.index].output != null
                        && ZoneManager.getInstance().zones[playerState.index].output.isConnected()) {
                    playerState.flags |= PlayerState.FLAG_ACTIVE;
                    playerState.currentId = (byte) nextSlot;

                    if (cur != playerState.currentId || curFlags != playerState.flags)
                        playerState.mode = -1;
                } else {
                    playerState.currentId = (byte) nextSlot;
                    // The slot maps to mode 0 to 7, for example slot 20 gives mode 2.
                    playerState.mode = (byte)(nextSlot - 18);
                    playerState.flags &= ~PlayerState.FLAG_ACTIVE;
                }
            } else if (playerState.hasValidIndex() && nextSlot >= 0 && nextSlot < 16) {
                if(ZoneManager.getInstance().sources[nextSlot].findRouteValue(playerState.index) != -1) {
                    playerState.flags |= PlayerState.FLAG_ACTIVE;
                    playerState.currentId = (byte) nextSlot;
                }

                if (cur != playerState.currentId || curFlags != playerState.flags)
                    playerState.mode = -1;
            } else {
                playerState.mode = -1;
            }
        }

        public static final class TrackMetadata {
            public String title = null;
            public String artist = null;
            public String album = null;
            public String genre = null;
        }

        public int textColor;
        public int glowColor;

        public int paddingTop;
        public int borderStyle;

        public float lineHeight;
        public Typeface typeface;

        public boolean bold;

        public int gravity;
        public int textAlign;

        public FontStyle fontFamily;

        public int marginTop;
        public int opacity;
        public int borderWidth;
        public int zIndex;

        public YogaValue unitValue = YogaValue.UNDEFINED;

        public boolean isItalic = false;
        public boolean isUnderlined = false;
        public boolean isSelectable = false;

        public final TrackMetadata span = new TrackMetadata();

        public PlayerState zoneState;

        public TextStyle(PlayerState zoneState) {
            this.zoneState = zoneState;
        }

        @Override
        public final int getAlignment() {
            return textAlign;
        }

        @Override
        public final int getBorderStyle() {
            return borderStyle;
        }

        @Override
        public final int getBorderWidth() {
            return borderWidth;
        }

        @Override
        public final Typeface getTypeface() {
            return typeface;
        }

        @Override
        public final float getLineHeight() {
            return lineHeight;
        }

        @Override
        public final int getOpacity() {
            return opacity;
        }

        @Override
        public final int getPaddingTop() {
            return paddingTop;
        }

        @Override
        public final int getMarginTop() {
            return marginTop;
        }

        @Override
        public final int getZone() {
            return zoneState.index;
        }

        /**
         * A new zone invalidates the state, so isPassive returns false until valid is set again.
         * It also sets FLAG_ZONE_SET, which refreshZone requires.
         */
        @Override
        public final void setZone(int index) {
            zoneState.index = index;
            zoneState.valid = false;
            zoneState.flags |= PlayerState.FLAG_ZONE_SET;
        }

        @Override
        public final YogaValue getWidthValue() {
            return unitValue;
        }

        @Override
        public final boolean isPassive() {
            return zoneState.valid;
        }

        @Override
        public final FontStyle getFontRef() {
            return fontFamily;
        }

        @Override
        public final Styleable copyStyle() {
            // The clone would otherwise share zoneState with this style. PlayerState's clone is
            // shallow, so buffer is still shared, and span is shared too. Returns null if cloning
            // fails.
            try {
                TextStyle clone = (TextStyle) this.clone();

                if (zoneState != null)
                    clone.zoneState = (PlayerState) zoneState.clone();
                return clone;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public final void setSource(int newSlot) {
            // The flag is set before applySource. Its mask keeps bit 7, so the flag stays set and
            // refreshZone skips this state afterwards.
            zoneState.flags |= PlayerState.FLAG_SOURCE_SET;

            applySource(zoneState, newSlot);
        }
    }

    public static final class PlayerState implements Cloneable {
        private static final int FLAG_ACTIVE = 1;
        private static final int FLAG_MUTED = 1 << 2;
        private static final int FLAG_ZONE_SET = 1 << 6;
        /**
         * This is -128 as an int. Because a byte flags value is sign-extended in the & test, bit 7
         * still matches.
         */
        private static final int FLAG_SOURCE_SET = (byte) (1 << 7);

        public boolean valid;
        public byte[] buffer;

        public byte mode;
        public byte flags;
        public byte currentId;

        /**
         * -1 means no zone yet, so hasValidIndex is false until setZone runs.
         */
        public int index = -1;
        public byte group = -1;

        public final boolean hasValidIndex() {
            // Guards every zones[index] lookup. Valid indices are 0 to 95.
            return index >= 0 && index < 96;
        }

        public final boolean hasAudioOutput() {
            // Tests bits 1 and 3, which none of the named flags cover.
            return (flags & 0xa) != 0;
        }

        @Override
        public final Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }

        public final boolean isActive() {
            return (flags & FLAG_ACTIVE) != 0;
        }

        public final boolean isLocked() {
            return (flags & FLAG_MUTED) != 0;
        }
    }

    public ZoneManager.Source activeSource;
    public int itemCount;
    public int itemOffset;
    public String statusText;
    public int columnCount;
    public boolean paused;
    public int layoutWidth;
    public int layoutHeight;
    public byte pendingCommand;
    public int pollCount;
    public MediaInfo datastore;
    public CommandHolder commandLink;
    public boolean autoplay = true;
    public int lastRefreshTime = -5000;
    public boolean showArtwork = true;
    public short maxItems = 256;
    public int titleCount = 0;
    public final String[] titles = new String[20];
    public String currentTitle = "";
    public boolean browsing = false;
    public boolean refreshPending = false;

    public final PlayerState state = new PlayerState();

    public static final class MediaItem implements Cloneable {
        public int index;
        public int flags;
        public int kind;
        public byte category;
        public boolean selected;

        public String objectId;
        public String title;
        public String subtitle;
        public String artist;
        public String album;
        public String albumArtUri;

        public Object payload;
        public TextStyle style;

        public Map<Bitmap, Drawable> drawables;

        public MediaItem(Map<Bitmap, Drawable> drawables) {
            this.drawables = drawables;
        }

        /**
         * Skips the work only when both the cached style and the view's tag already match. A
         * reference view's pixel text size takes precedence over the style's own size, so rows
         * match the reference.
         */
        public final void applyStyle(TextStyle textStyle, AXTextView targetView, AXTextView reference) {
            if (style != textStyle || targetView.getTag() != textStyle) {
                style = textStyle;

                if (reference != null)
                    targetView.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, reference.getTextSize());
                else
                    TextViewHelper.applyTextStyle(targetView, textStyle);

                targetView.setTypeface(style.typeface);

                int borderStyle = style.borderStyle;
            }
        }

        @Override
        public final Object clone() {
            try {
                MediaItem dst = (MediaItem) super.clone();
                // Clearing style makes the copy's first applyStyle call with a non-null style
                // always restyle its view.
                dst.style = null;
                return dst;
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }
    }

    public interface PlaybackTask extends Runnable {
    }

    public static final class MediaSessionHolder {
        public static MediaBrowserCompat browser;
        public static MediaControllerCompat.f_2 controller;
        public static WeakReference<JalrarenMediaPlayer> owner = new WeakReference<>(null);

        /**
         * Synchronized on the class with every other method here. Only the current owner gets the
         * browser, and any other player gets null.
         */
        public static synchronized MediaBrowserCompat getBrowser(JalrarenMediaPlayer player) {
            return player == owner.get() ? browser : null;
        }

        public static synchronized void setController(MediaControllerCompat compat) {
            controller = compat.a.a();
        }

        public static synchronized void clearController() {
            controller = null;
        }

        /**
         * Only the owner can release. The browser reference is dropped whether or not the inner
         * call runs, and the owner becomes an empty reference.
         */
        public static synchronized void release(JalrarenMediaPlayer player) {
            if (player == owner.get()) {
                if (browser != null) {
                    if (browser.a.b())
                        browser.a.d();

                    browser = null;
                }
                owner = new WeakReference<>(null);
            }
        }
    }
}
