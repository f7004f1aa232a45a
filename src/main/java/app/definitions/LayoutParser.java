package app.definitions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaConfig;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import com.facebook.yoga.YogaWrap;

import app.action.AppState;
import app.action.LayoutInfo;

import app.applet.AppletBase;

import app.device.ChannelMarkInputStream;
import app.device.FontStyle;
import app.device.IntPairArray;
import app.device.NodeStyle;

import app.layout.ActionButton;
import app.layout.Container;
import app.layout.DualAxisScrollView;
import app.layout.ElementView;
import app.layout.HostView;
import app.layout.LayoutHostView;
import app.layout.LayoutItem;
import app.layout.NodeLayoutItem;
import app.layout.Page;
import app.layout.Page2;
import app.layout.PagingScrollView;
import app.layout.PagingScrollView2;
import app.layout.SliderView;
import app.layout.Styleable;
import app.layout.TextElement;
import app.layout.TextStyle;
import app.layout.VerticalSliderView;
import app.layout.WebViewDefinition;
import app.layout.WidgetElement;
import app.layout.YogaAnimatedView;

import app.layout2.LayoutFragment;
import app.layout2.PaddedInsetDrawable;
import app.layout2.ScaledBitmapDrawable;
import app.layout2.YogaContainerView;

import app.logging.LogHandler;
import app.logging.ZoneManager;

import app.ninepatch.ChunkData;
import app.ninepatch.ChunkResult;

import app.pool.ObjectPool;
import app.pool.PoolTask;
import app.pool.PoolTaskFactory;

import app.widget.NodeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads one layout XML file into pages plus popup, scroll-panel, applet and web view definitions,
 * storing them on the AppState given to the constructor. Parse state lives in fields (parser,
 * current element, in* flags), so the parse methods run on one thread; only image decoding uses
 * the executor.
 */
public final class LayoutParser {
    public static final int[] STATE_ENABLED_SET = new int[]{android.R.attr.state_enabled};
    public static final int[] STATE_PRESSED_SET = new int[]{android.R.attr.state_pressed};
    public static final int[] STATE_UNPRESSED_ACTIVE_SET = new int[]{R.attr.state_unpressed_active};
    /**
     * Shared transparent drawable. Cache entries reached by id hold it as a "queued, not yet
     * decoded" marker, which lets the id branches queue each entry only once.
     */
    public static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
    /**
     * A grey for the ripple: HSV value 0.4 gives 0.4 × 255 = 102 per channel, i.e. 0xFF666666.
     */
    public static final int RIPPLE_COLOUR = Color.HSVToColor(new float[]{0, 0, 0.4f});
    public boolean inWebViewDefinition, inAppletDefinition, inScrollPanelDefinition, inPopupDefinition;
    /**
     * Scratch list built in applyBackgrounds and read from this field by setButtonOverlay.
     */
    public StateListDrawable stateDrawable;
    /**
     * Text of the last non-whitespace TEXT event. It is cleared at every start tag and set to ""
     * at an end tag that had no text, so parseIntText and parseFloatText throw on an empty
     * element.
     */
    public String currentText;
    public int currentEvent;
    /**
     * Element flags used by currentNode() to find the Yoga node that yoga and
     * LEFT/TOP/WIDTH/HEIGHT tags apply to. Each parse method clears its own flag on its closing
     * tag, except the container flag.
     */
    public boolean inPage, inPopup, inScrollPanel, inImage, inButton, inSlider, inSpacer, inContainer, inApplet, inWebView;
    public ActionButton button;
    public SliderView slider;
    public TextElement image;
    public NodeLayoutItem webView;
    public WidgetElement widget;
    public ElementView spacer;
    public Container currentContainer;
    public YogaAnimatedView popupView;
    public FrameLayout scrollPanel;
    public HostView popupDefinition;
    public LayoutHostView scrollPanelDefinition;
    public Page2 page;
    public TextStyle appletDefinition;
    public WebViewDefinition webViewDefinition;
    public final boolean useRipple;
    /**
     * Cleared at the first page tag; scroll-panel, popup, applet and web view definitions are only
     * read while it is set.
     */
    public boolean beforePages;
    /**
     * Next key for a new named image in the session's drawable cache, increased by one for each
     * name not already cached.
     */
    public int imageCounter;
    public final int threadCount;
    public final ObjectPool taskPool;
    /**
     * Reused for every slider frame in applyBackgrounds; holds one frame's nine-patch padding at a
     * time.
     */
    public final Rect paddingRect;
    public final Context context;
    public final boolean isLayoutMode;
    /**
     * Length of the data-path prefix in textBuilder; image tasks cut the builder back to this
     * length before appending a file name.
     */
    public final int textLength;
    public final StringBuilder textBuilder;
    public final Resources resources;
    //region Attribute Keys
    public final String idAttr, pageTag, buttonTag, sliderTag, imageTag, webViewTag, appletTag, scrollPanelTag,
            popupTag, leftAttr, topAttr, widthAttr, heightAttr, zoneAttr, classAttr, startPageAttr, backgroundAttr,
            swipeLeftAttr, swipeRightAttr, swipeUpAttr, swipeDownAttr, dualSwipeLeftAttr, dualSwipeRightAttr,
            dualSwipeUpAttr, dualSwipeDownAttr, loadSoundAttr, loadMacroAttr, closeMacroAttr, overlayLeftAttr,
            overlayTopAttr, overlayWidthAttr, overlayHeightAttr, soundAttr, pressUpActionAttr, pressDownActionAttr,
            longPressActionAttr, overlayImageAttr, activeOverlayImageAttr, normalImageAttr, pressedImageAttr,
            activeImageAttr, actionOptionAttr, hitRegionAttr, fontStyleAttr, fontSizeAttr, fontAttr, textColourAttr,
            activeTextColourAttr, displayBoundsAttr, modeAttr, frameImageAttr, sliderImageAttr, progressColourAttr,
            extenderAttr, variableAttr, backgroundColourAttr, transparentAttr, appletClassAttr, optionalDataAttr,
            deviceAttr, urlAttr, refreshTimeAttr, orientationAttr, dynamicAttr, dynamicModeAttr, hideGroupAttr,
            dynamicFocusAttr, yogaNodeTag, containerTag, imageIdAttr, overlayImageIdAttr, activeOverlayImageIdAttr,
            normalImageIdAttr, pressedImageIdAttr, activeImageIdAttr, frameImageIdAttr, sliderImageIdAttr, textTag,
            backgroundModeAttr, activeFontStyleAttr, activeFontAttr, activeTextAttr, attributesTag,
            activeFontSizeAttr, fontScalingAttr, textAlignAttr, activeTextAlignAttr, lineHeightAttr,
            lineHeightUnitAttr, textEllipsizingAttr, fontMinSizeAttr, fontMaxSizeAttr, spacerTag;
    //endregion
    public XmlPullParser parser;
    public boolean isScaled, isPixelLayout;
    public ArrayList pageList;
    public SparseArray<TextStyle> appletDefinitions;
    public ArrayList webViewDefinitions, popupDefinitions, scrollPanelDefinitions, bitmapList;
    public ExecutorService executor;

    @SuppressWarnings("NullAway.Init")
    public LayoutParser(Context context, AppState inst, FileReader reader, int sourceType) {
        // RippleDrawable exists only from API 21, so ripple is off below that whatever the app
        // setting.
        useRipple = Build.VERSION.SDK_INT >= 21 && JalrarenHelper.rippleDrawable;
        beforePages = true;
        imageCounter = 0;
        // One thread per core minus one, kept between 1 and 16: 8 cores give 7 threads, 1 core
        // gives 1 and 32 cores give 16.
        threadCount = Math.min(16, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        // The pool keeps up to 20 image tasks per thread, e.g. 140 for 7 threads.
        taskPool = new ObjectPool(new ImageLoadTaskFactory(), threadCount * 20);
        paddingRect = new Rect();
        this.context = context;
        // Source types 1, 2 and 3 are compact layout files; every other value reads the long tag
        // names. isLayoutMode also stops zone ids from being collected on pages.
        switch (sourceType) {
            case 1:
            case 2:
            case 3:
                isLayoutMode = true;
                break;
            default:
                isLayoutMode = false;
        }
        String dataPath = JalrarenHelper.getButtonImagesDir();
        textLength = dataPath.length();
        // The data path stays in the builder as a fixed prefix; the extra 30 characters leave room
        // for a file name before the builder grows.
        textBuilder = new StringBuilder(textLength + 30);
        resources = context.getResources();
        textBuilder.append(dataPath);
        // Compact layout files use short tag names
        idAttr = isLayoutMode ? "a" : "ID";
        pageTag = isLayoutMode ? "b" : "PAGE";
        buttonTag = isLayoutMode ? "c" : "BUTTON";
        sliderTag = isLayoutMode ? "d" : "SLIDER";
        imageTag = isLayoutMode ? "e" : "IMAGE";
        webViewTag = isLayoutMode ? "f" : "WEBVIEW";
        appletTag = isLayoutMode ? "g" : "APPLET";
        scrollPanelTag = isLayoutMode ? "h" : "SCROLLPANEL";
        popupTag = isLayoutMode ? "i" : "POPUP";
        leftAttr = isLayoutMode ? "j" : "LEFT";
        topAttr = isLayoutMode ? "k" : "TOP";
        widthAttr = isLayoutMode ? "l" : "WIDTH";
        heightAttr = isLayoutMode ? "m" : "HEIGHT";
        zoneAttr = isLayoutMode ? "n" : "ZONE";
        classAttr = isLayoutMode ? "o" : "CLASS";
        startPageAttr = isLayoutMode ? "p" : "START_PAGE";
        backgroundAttr = isLayoutMode ? "q" : "BACKGROUND";
        swipeLeftAttr = isLayoutMode ? "r" : "SWIPE_LEFT";
        swipeRightAttr = isLayoutMode ? "s" : "SWIPE_RIGHT";
        swipeUpAttr = isLayoutMode ? "t" : "SWIPE_UP";
        swipeDownAttr = isLayoutMode ? "u" : "SWIPE_DOWN";
        dualSwipeLeftAttr = isLayoutMode ? "v" : "DUAL_SWIPE_LEFT";
        dualSwipeRightAttr = isLayoutMode ? "w" : "DUAL_SWIPE_RIGHT";
        dualSwipeUpAttr = isLayoutMode ? "x" : "DUAL_SWIPE_UP";
        dualSwipeDownAttr = isLayoutMode ? "y" : "DUAL_SWIPE_DOWN";
        loadSoundAttr = isLayoutMode ? "z" : "LOADSOUND";
        loadMacroAttr = isLayoutMode ? "A" : "LOADMACRO";
        closeMacroAttr = isLayoutMode ? "B" : "CLOSEMACRO";
        overlayLeftAttr = isLayoutMode ? "C" : "OVERLAY_LEFT";
        overlayTopAttr = isLayoutMode ? "D" : "OVERLAY_TOP";
        overlayWidthAttr = isLayoutMode ? "E" : "OVERLAY_WIDTH";
        overlayHeightAttr = isLayoutMode ? "F" : "OVERLAY_HEIGHT";
        soundAttr = isLayoutMode ? "G" : "SOUND";
        pressUpActionAttr = isLayoutMode ? "H" : "PRESSUPACTION";
        pressDownActionAttr = isLayoutMode ? "I" : "PRESSDOWNACTION";
        longPressActionAttr = isLayoutMode ? "J" : "LONGPRESSACTION";
        overlayImageAttr = isLayoutMode ? "K" : "OVERLAY_IMAGE";
        activeOverlayImageAttr = isLayoutMode ? "L" : "ACTIVE_OVERLAY_IMAGE";
        normalImageAttr = isLayoutMode ? "M" : "NORMAL_IMAGE";
        pressedImageAttr = isLayoutMode ? "N" : "PRESSED_IMAGE";
        activeImageAttr = isLayoutMode ? "O" : "ACTIVE_IMAGE";
        actionOptionAttr = isLayoutMode ? "P" : "ACTIONOPTION";
        hitRegionAttr = isLayoutMode ? "Q" : "HITREGION";
        fontStyleAttr = isLayoutMode ? "R" : "FONT_STYLE";
        fontSizeAttr = isLayoutMode ? "S" : "FONT_SIZE";
        fontAttr = isLayoutMode ? "T" : "FONT";
        textColourAttr = isLayoutMode ? "U" : "TEXT_COLOUR";
        activeTextColourAttr = isLayoutMode ? "V" : "ACTIVE_TEXT_COLOUR";
        displayBoundsAttr = isLayoutMode ? "W" : "DISPLAY_BOUNDS";
        modeAttr = isLayoutMode ? "X" : "MODE";
        frameImageAttr = isLayoutMode ? "Y" : "FRAME_IMAGE";
        sliderImageAttr = isLayoutMode ? "Z" : "SLIDER_IMAGE";
        progressColourAttr = isLayoutMode ? "a1" : "PROGRESS_COLOUR";
        extenderAttr = isLayoutMode ? "b1" : "EXTENDER";
        variableAttr = isLayoutMode ? "c1" : "VARIABLE";
        backgroundColourAttr = isLayoutMode ? "d1" : "BACKGROUND_COLOUR";
        transparentAttr = isLayoutMode ? "e1" : "TRANSPARENT";
        appletClassAttr = isLayoutMode ? "f1" : "APPLETCLASS";
        optionalDataAttr = isLayoutMode ? "g1" : "OPTIONAL_DATA";
        deviceAttr = isLayoutMode ? "h1" : "DEVICE";
        urlAttr = isLayoutMode ? "i1" : "URL";
        refreshTimeAttr = isLayoutMode ? "j1" : "REFRESH_TIME";
        orientationAttr = isLayoutMode ? "k1" : "ORIENTATION";
        dynamicAttr = isLayoutMode ? "T1" : "DYNAMIC";
        dynamicModeAttr = isLayoutMode ? "W1" : "DYNAMIC_MODE";
        hideGroupAttr = isLayoutMode ? "U1" : "HIDEGROUP";
        dynamicFocusAttr = isLayoutMode ? "f2" : "DYNAMIC_FOCUS";
        yogaNodeTag = isLayoutMode ? "h2" : "YGNODE";
        containerTag = isLayoutMode ? "i2" : "CONTAINER";
        imageIdAttr = isLayoutMode ? "j2" : "IMAGEID";
        overlayImageIdAttr = isLayoutMode ? "k2" : "OVERLAY_IMAGEID";
        activeOverlayImageIdAttr = isLayoutMode ? "l2" : "ACTIVE_OVERLAY_IMAGEID";
        normalImageIdAttr = isLayoutMode ? "m2" : "NORMAL_IMAGEID";
        pressedImageIdAttr = isLayoutMode ? "n2" : "PRESSED_IMAGEID";
        activeImageIdAttr = isLayoutMode ? "o2" : "ACTIVE_IMAGEID";
        frameImageIdAttr = isLayoutMode ? "p2" : "FRAME_IMAGEID";
        sliderImageIdAttr = isLayoutMode ? "q2" : "SLIDER_IMAGEID";
        textTag = isLayoutMode ? "r2" : "TEXT";
        backgroundModeAttr = isLayoutMode ? "s2" : "BACKGROUND_MODE";
        activeFontStyleAttr = isLayoutMode ? "u2" : "ACTIVE_FONT_STYLE";
        activeFontAttr = isLayoutMode ? "v2" : "ACTIVE_FONT";
        activeTextAttr = isLayoutMode ? "w2" : "ACTIVE_TEXT";
        attributesTag = isLayoutMode ? "x2" : "ATTRIBUTES";
        activeFontSizeAttr = isLayoutMode ? "y2" : "ACTIVE_FONT_SIZE";
        fontScalingAttr = isLayoutMode ? "z2" : "FONT_SCALING";
        textAlignAttr = isLayoutMode ? "a3" : "TEXT_ALIGN";
        activeTextAlignAttr = isLayoutMode ? "b3" : "ACTIVE_TEXT_ALIGN";
        lineHeightAttr = isLayoutMode ? "c3" : "LINE_HEIGHT";
        lineHeightUnitAttr = isLayoutMode ? "c3U" : "LINE_HEIGHTU";
        textEllipsizingAttr = isLayoutMode ? "d3" : "TEXT_ELLIPSIZING";
        fontMinSizeAttr = isLayoutMode ? "e3" : "FONT_MIN_SIZE";
        fontMaxSizeAttr = isLayoutMode ? "f3" : "FONT_MAX_SIZE";
        spacerTag = isLayoutMode ? "g3" : "SPACER";
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            long startTime = System.currentTimeMillis();
            // A session height of -1 means an unscaled layout. Any other value makes elements
            // absolutely positioned and fonts default to SCALED.
            isScaled = inst.sessionHandle.height != -1;
            // Long-name files are pixel layouts only below version 6.1, and compact files only
            // when scaled with a source type other than 3. In every other case isPixelLayout stays
            // false.
            if (!isLayoutMode) isPixelLayout = JalrarenHelper.adpVersion < 6.1f;
            else if (isScaled && sourceType != 3) isPixelLayout = true;
            pageList = new ArrayList<>(24);
            appletDefinitions = new SparseArray<>(10);
            webViewDefinitions = new ArrayList<>(10);
            popupDefinitions = new ArrayList<>(10);
            scrollPanelDefinitions = new ArrayList<>(10);
            bitmapList = new ArrayList<>(64);
            // Created before parsing because image tags queue decode tasks while the document is
            // still being read.
            executor = Executors.newFixedThreadPool(threadCount);
            inst.fonts = new ArrayList<>();
            if (!isScaled) {
                // A point scale factor of 0 turns off Yoga's rounding to the pixel grid. This
                // changes Yoga's shared default config.
                YogaConfig.getDefaultConfig().setPointScaleFactor(0f);
            }
            // If parsing throws, the catch blocks only print, and pages, popups and scroll panels
            // are never stored on inst. inst.fonts has already been replaced by then.
            parseDocument(inst);
            // The type-order sort runs only for pixel layouts; other layouts keep file order.
            if (isPixelLayout) sortChildren();
            inst.popups = popupDefinitions;
            inst.scrollPanels = scrollPanelDefinitions;
            inst.pages = pageList;
            LogHandler.logWarning("LayoutXMLParse", Long.toString(System.currentTimeMillis() - startTime));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path: the parser reference is dropped and the reader closed even after
            // a failure.
            parser = null;
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            // A null executor means the failure came before any decode task was queued; returning
            // skips the wait and the cache scan.
            if (executor == null) return;
        }
        // shutdown lets queued image tasks finish, and applyBackgrounds needs their drawables.
        // resetLayoutState runs once awaitTermination returns, whether all tasks finished or 120 s
        // passed; an interrupt skips it.
        if (!executor.isTerminated()) {
            executor.shutdown();
            try {
                executor.awaitTermination(120, TimeUnit.SECONDS);
                executor = null;
                resetLayoutState();
            } catch (InterruptedException ignored) {
            }
        }
        // Only cache entries holding a ScaledBitmapDrawable add their bitmap to bitmapList.
        int drawableCacheSize = inst.sessionHandle.drawableCache.size();
        for (int i = 0; i < drawableCacheSize; i++) {
            Drawable bitmapDrawable = inst.sessionHandle.drawableCache.valueAt(i).drawable;
            if (bitmapDrawable instanceof ScaledBitmapDrawable)
                bitmapList.add(((ScaledBitmapDrawable) bitmapDrawable).getBitmap());
        }
        System.gc();
    }

    /**
     * Linear search by file name, returning null when no entry has that name. Parsing uses it so
     * each image file is queued only once per session cache. Every entry needs a non-null name.
     */
    public static LayoutInfo.CacheEntry findBitmapEntry(SparseArray<LayoutInfo.CacheEntry> sparseArray, String str) {
        int size = sparseArray.size();
        for (int i = 0; i < size; i++) {
            LayoutInfo.CacheEntry entry = sparseArray.valueAt(i);
            if (entry.name.equals(str)) return entry;
        }
        return null;
    }

    /**
     * Converts a font style text such as "B|I" into its bit flags
     */
    public int parseFontStyle() {
        // Bits: B=1, I=2, U=4, S=8, so "B|U" gives 5. Unknown tokens are skipped.
        int style = 0;
        for (String str : JalrarenHelper.splitChar(currentText, '|', 8)) {
            switch (str) {
                case "B":
                    style |= 1;
                    break;
                case "I":
                    style |= 2;
                    break;
                case "S":
                    style |= 8;
                    break;
                case "U":
                    style |= 4;
                    break;
            }
        }
        return style;
    }

    /**
     * The value comes from attribute str (e.g. "Left") and its unit from str + "U" ("LeftU"). A
     * missing value (1E21F) leaves the margin as is, except that AUTO sets an auto margin even
     * without a value. UNDEFINED is treated as points.
     */
    public void parseMargin(YogaNode yogaNode, YogaEdge edge, String str) {
        float value = parseFloatAttr(str);
        switch (parseUnitAttr(str + "U", YogaUnit.UNDEFINED)) {
            case UNDEFINED:
            case POINT:
                if (value != 1E21F) yogaNode.setMargin(edge, value);
                break;
            case PERCENT:
                if (value != 1E21F) yogaNode.setMarginPercent(edge, value);
                break;
            case AUTO:
                yogaNode.setMarginAuto(edge);
        }
    }

    /**
     * Padding has no auto form here: AUTO, or a value of 1E21F, leaves the edge untouched.
     */
    public void applyPadding(YogaNode yogaNode, YogaEdge edge, float value, YogaUnit unit) {
        switch (unit) {
            case UNDEFINED:
            case POINT:
                if (value != 1E21F) yogaNode.setPadding(edge, value);
                break;
            case PERCENT:
                if (value != 1E21F) yogaNode.setPaddingPercent(edge, value);
        }
    }

    public void parsePadding(YogaNode yogaNode, YogaEdge edge, String str) {
        applyPadding(yogaNode, edge,
                parseFloatAttr(str), parseUnitAttr(str + "U", YogaUnit.UNDEFINED));
    }

    /**
     * Same attribute scheme as parseMargin; AUTO is ignored for positions.
     */
    public void parsePosition(YogaNode yogaNode, YogaEdge edge, String str) {
        float value = parseFloatAttr(str);
        switch (parseUnitAttr(str + "U", YogaUnit.UNDEFINED)) {
            case UNDEFINED:
            case POINT:
                if (value != 1E21F) yogaNode.setPosition(edge, value);
                break;
            case PERCENT:
                if (value != 1E21F) yogaNode.setPositionPercent(edge, value);
        }
    }

    /**
     * Parses an applet element, or an applet definition when {@link #inAppletDefinition} is set
     */
    public void parseApplet(Container container, AppState inst) throws IOException, XmlPullParserException {
        // Called just after the opening applet tag; reads until the matching closing tag. Leaf
        // values are taken from currentText at their end tags.
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    // In an applet instance, only the yoga node and attributes blocks are handled
                    // as nested start tags; in a definition, only the text tag is.
                    if (!inAppletDefinition) {
                        if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            widget.attributes = new NodeStyle();
                            parseAttributes(widget);
                        }
                    } else if (name.equals(textTag)) {
                        appletDefinition.fontStyle = parseIntAttr(fontStyleAttr);
                        appletDefinition.typeface = loadTypeface(parser.getAttributeValue(null, fontAttr), appletDefinition.fontStyle, inst);
                        appletDefinition.fontSize = parseIntAttr(fontSizeAttr);
                        String str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            // Font scaling code: 0 scaled, 1 fixed, 2 no preset font, in which
                            // case applyBackgrounds registers a per-size record on the page. Other
                            // numbers leave the field unchanged.
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    appletDefinition.font = FontStyle.SCALED;
                                    break;
                                case 1:
                                    appletDefinition.font = FontStyle.FIXED;
                                    break;
                                case 2:
                                    appletDefinition.font = null;
                                    break;
                            }
                        } else {
                            // Without the attribute, scaled layouts scale text and unscaled ones
                            // keep it fixed.
                            appletDefinition.font = isScaled ? FontStyle.SCALED : FontStyle.FIXED;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) appletDefinition.ellipsizing = Integer.parseInt(str);
                        appletDefinition.minFontSize = parseIntAttr(fontMinSizeAttr);
                        appletDefinition.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        // A missing line height gives the 1E21F marker, and a missing unit gives
                        // code 0.
                        appletDefinition.lineHeight = YogaValue.obtainFrom(parseFloatAttr(lineHeightAttr), YogaUnit.fromInt(parseIntAttr(lineHeightUnitAttr)));
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            // The colour text is parsed as a long so eight hex digits fit, and the
                            // int cast keeps the low 32 bits. "80FF00" becomes 0xFF80FF00.
                            // "00FF0000" also turns opaque red, so a fully transparent colour
                            // cannot be written this way.
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000; // opaque when no alpha given
                            appletDefinition.textColour = (int) colour;
                        }
                        str = parser.getAttributeValue(null, textAlignAttr);
                        if ("left".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.LEFT;
                        else if ("right".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.RIGHT;
                        else if ("center".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        // Scaled layouts always centre applet text, as does a missing or unknown
                        // alignment, which leaves gravity at 0.
                        if (appletDefinition.gravity == 0 || isScaled) appletDefinition.gravity = Gravity.CENTER;
                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(appletTag)) {
                        if (inAppletDefinition) {
                            // Definitions are keyed by their ID. Instances look them up when their
                            // own ID tag closes, so a definition must come before any applet that
                            // uses it; an unknown id gives a null applet.
                            appletDefinitions.append(appletDefinition.id, appletDefinition);
                            inAppletDefinition = false;
                        } else {
                            addChild(container, widget);
                            YogaNode yogaNode = currentNode();
                            // Scaled layouts place every element absolutely from its LEFT and TOP
                            // values.
                            if (yogaNode != null && isScaled)
                                yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            inApplet = false;
                        }
                        // This returns with currentEvent on the closing tag; the caller's loop
                        // then steps past it.
                        return;
                    }
                    if (name.equals(idAttr)) {
                        int id = parseIntText();
                        if (inAppletDefinition) appletDefinition.id = id;
                        else widget.applet = appletDefinitions.get(id);
                    } else if (!inAppletDefinition && name.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null)
                            yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (!inAppletDefinition && name.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null)
                            yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (!inAppletDefinition && name.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) {
                            yogaNode.setWidth(parseIntText());
                            // A width under 25 means hidden. The node gets width 100 and display
                            // NONE, so WIDTH 10 yields a 100-wide node that takes no space.
                            if (yogaNode.getWidth().value < 25) {
                                yogaNode.setWidth(100f);
                                yogaNode.setDisplay(YogaDisplay.NONE);
                            }
                        }
                    } else if (!inAppletDefinition && name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) {
                            yogaNode.setHeight(parseIntText());
                            if (yogaNode.getHeight().value < 25) {
                                yogaNode.setHeight(100f);
                                yogaNode.setDisplay(YogaDisplay.NONE);
                            }
                        }
                    } else if (name.equals(extenderAttr)) {
                        widget.extender = currentText;
                    } else if (name.equals(fontStyleAttr)) {
                        appletDefinition.fontStyle = parseFontStyle();
                    } else if (name.equals(fontSizeAttr)) {
                        appletDefinition.fontSize = parseIntText();
                    } else if (name.equals(fontAttr)) {
                        appletDefinition.typeface = loadTypeface(currentText, appletDefinition.fontStyle, inst);
                        appletDefinition.gravity = Gravity.CENTER;
                    } else if (name.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        appletDefinition.textColour = (int) colour;
                    } else if (name.equals(backgroundColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        appletDefinition.backgroundColour = (int) colour;
                    } else if (name.equals(transparentAttr)) {
                        appletDefinition.transparent = true;
                    } else if (name.equals(appletClassAttr)) {
                        appletDefinition.appletClass = currentText;
                    } else if (name.equals(optionalDataAttr)) {
                        appletDefinition.optionalData = currentText;
                    } else if (name.equals(deviceAttr)) {
                        appletDefinition.device = parseIntText();
                    }
                }
                break;
                case XmlPullParser.TEXT: {
                    // Whitespace-only text is dropped, so indentation between tags never becomes a
                    // value.
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                }
                break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Reads an attributes block into the item's NodeStyle until the closing attributes tag. The
     * caller must have created that NodeStyle first.
     */
    @SuppressWarnings("unchecked")
    public void parseAttributes(LayoutItem item) throws IOException, XmlPullParserException {
        NodeStyle attributes = item.getAttributes();
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    switch (name) {
                        case "custom_measure_width":
                            // Custom measuring only applies to spacers, whose view serves as the
                            // node's measure function.
                            if (inSpacer) {
                                attributes.measureWidthBase = parseFloatAttr("base");
                                attributes.measureWidthAdj = parseFloatAttr("adj");
                                item.getNode().setMeasureFunction((ElementView) item);
                            }
                            break;
                        case "custom_measure_height":
                            if (inSpacer) {
                                attributes.measureHeightBase = parseFloatAttr("base");
                                attributes.measureHeightAdj = parseFloatAttr("adj");
                                item.getNode().setMeasureFunction((ElementView) item);
                            }
                            break;
                        // Each layout entry is added to the list created by the "layouts" tag,
                        // which replaces any earlier list. The list is sorted with
                        // SpacingComparator when the block closes.
                        case "layout": {
                            NodeStyle.Spacing spacing = new NodeStyle.Spacing();
                            spacing.maxLines = parseIntAttr("max_lines");
                            spacing.thresholdWidth = YogaValue.obtainFrom(parseFloatAttr("threshold_width"), YogaUnit.fromInt(parseIntAttr("threshold_widthU")));
                            spacing.thresholdHeight = YogaValue.obtainFrom(parseFloatAttr("threshold_height"), YogaUnit.fromInt(parseIntAttr("threshold_heightU")));
                            attributes.layouts.add(spacing);
                            break;
                        }
                        // Both nodes copy the item's style as it is at this moment, so the yoga
                        // node block must come before the attributes block for the copies to
                        // include it. The collapsed node then overrides the sizes given here.
                        case "collapse": {
                            attributes.expandedNode = new YogaNode();
                            attributes.collapsedNode = new YogaNode();
                            attributes.expandedNode.copyStyle(item.getNode());
                            attributes.collapsedNode.copyStyle(item.getNode());
                            float value = parseFloatAttr("width");
                            if (value != 1E21F) {
                                // Only an explicit POINT (1) or PERCENT (2) unit applies a
                                // collapsed size; a value without a unit attribute is dropped.
                                switch (parseUnitAttr("widthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("height");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("heightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setHeightPercent(value);
                                }
                            }
                            value = parseFloatAttr("minWidth");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("minWidthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setMinWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setMinWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("minHeight");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("minHeightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setMinHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setMinHeightPercent(value);
                                }
                            }
                            value = parseFloatAttr("maxWidth");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("maxWidthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setMaxWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setMaxWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("maxHeight");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("maxHeightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.collapsedNode.setMaxHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.collapsedNode.setMaxHeightPercent(value);
                                }
                            }
                            // Unlike the sizes, thresholds default to UNDEFINED when no unit is
                            // given and keep the 1E21F marker when no value is given.
                            attributes.collapseThresholdWidth = YogaValue.obtainFrom(parseFloatAttr("threshold_width"), parseUnitAttr("threshold_widthU", YogaUnit.UNDEFINED));
                            attributes.collapseThresholdHeight = YogaValue.obtainFrom(parseFloatAttr("threshold_height"), parseUnitAttr("threshold_heightU", YogaUnit.UNDEFINED));
                            attributes.collapseFlags = parseIntAttr("flags");
                            break;
                        }
                        case "layouts":
                            attributes.layouts = new ArrayList<>();
                            break;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(attributesTag)) {
                        ArrayList list = attributes.layouts;
                        if (list != null)
                            Collections.sort(list, SpacingComparator.INSTANCE);
                        return;
                    }
                    switch (name) {
                        case "show_hide_flags":
                            attributes.showHideFlags = parseIntText();
                            break;
                        case "placeholder_type":
                            attributes.placeholderType = parseIntText();
                            break;
                        case "dynamic_zone_opts":
                            attributes.dynamicZoneOpts = parseIntText();
                            break;
                        case "dynamic_source_opts":
                            // The text must still be a valid integer, because parseIntText throws
                            // even when the result is discarded.
                            parseIntText(); // parsed but not stored
                            break;
                        case "allowed_selection_functions":
                            attributes.allowedSelectionFunctions = parseIntText();
                            break;
                        case "select_mode_default":
                            // not stored
                            break;
                        case "highlight_zone_powered": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightZonePowered = (int) colour;
                            break;
                        }
                        case "highlight_source_selected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightSourceSelected = (int) colour;
                            break;
                        }
                        case "highlight_zone_unpowered": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightZoneUnpowered = (int) colour;
                            break;
                        }
                        case "highlight_source_unselected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightSourceUnselected = (int) colour;
                            break;
                        }
                        case "highlight_selected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightSelected = (int) colour;
                            break;
                        }
                        case "highlight_unselected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightUnselected = (int) colour;
                            break;
                        }
                        case "highlight_default": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightDefault = (int) colour;
                            break;
                        }
                        case "rounded_corners":
                            attributes.roundedCorners = true;
                            break;
                        case "parentage_id":
                            attributes.parentageId = parseIntText();
                            break;
                        case "persistent_id":
                            attributes.persistentId = parseIntText();
                            break;
                        case "linked_node":
                            // not stored
                            break;
                        case "width_multiplier":
                            parseFloatText(); // parsed but not stored
                            break;
                        case "height_multiplier":
                            parseFloatText(); // parsed but not stored
                            break;
                        case "swipe_left_action":
                            attributes.swipeLeftAction = currentText;
                            break;
                        case "swipe_right_action":
                            attributes.swipeRightAction = currentText;
                            break;
                        case "pinch_action":
                            attributes.pinchAction = currentText;
                            break;
                        case "spread_action":
                            attributes.spreadAction = currentText;
                            break;
                        case "double_tap_action":
                            attributes.doubleTapAction = currentText;
                            break;
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    public void parseButton(Container container, AppState inst) throws IOException, XmlPullParserException {
        String str;
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG:
                    str = parser.getName();
                    currentText = null;
                    if (str.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (str.equals(attributesTag)) {
                        button.attributes = new NodeStyle();
                        parseAttributes(button);
                    } else if (str.equals(textTag)) {
                        button.fontStyle = parseIntAttr(fontStyleAttr);
                        button.typeface = loadTypeface(parser.getAttributeValue(null, fontAttr), button.fontStyle, inst);
                        // With no matching font file, or with custom fonts off, the button keeps
                        // the typeface its view already has.
                        if (button.typeface == null)
                            button.typeface = button.getTypeface();
                        button.fontSize = parseIntAttr(fontSizeAttr);
                        str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    button.font = FontStyle.SCALED;
                                    break;
                                case 1:
                                    button.font = FontStyle.FIXED;
                                    break;
                                case 2:
                                    button.font = null;
                                    break;
                            }
                        } else {
                            button.font = isScaled ? FontStyle.SCALED : FontStyle.FIXED;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) button.ellipsizing = Integer.parseInt(str);
                        button.minFontSize = parseIntAttr(fontMinSizeAttr);
                        button.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.textColour = (int) colour;
                        }
                        str = parser.getAttributeValue(null, activeTextColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.activeTextColour = (int) colour;
                        }
                        // TEXT_ALIGN holds a Gravity value directly; 0 (also the result when
                        // absent) becomes CENTER.
                        button.textGravity = parseIntAttr(textAlignAttr);
                        if (button.textGravity == 0) //sensible default
                            button.textGravity = Gravity.CENTER;
                    } else if (str.equals(activeTextAttr)) {
                        button.activeFontStyle = parseIntAttr(activeFontStyleAttr);
                        button.activeTypeface = loadTypeface(parser.getAttributeValue(null, activeFontAttr), button.activeFontStyle, inst);
                        if (button.activeTypeface == null)
                            button.activeTypeface = button.getTypeface();
                        button.activeFontSize = parseIntAttr(activeFontSizeAttr);
                        str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    button.activeFont = FontStyle.SCALED;
                                    break;
                                case 1:
                                    button.activeFont = FontStyle.FIXED;
                                    break;
                                case 2:
                                    button.activeFont = null;
                                    break;
                            }
                        } else {
                            button.activeFont = isScaled ? FontStyle.SCALED : FontStyle.FIXED;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) button.ellipsizing = Integer.parseInt(str);
                        // Ellipsizing and min/max sizes are shared by normal and active text, so
                        // an active text tag overwrites the normal values.
                        button.minFontSize = parseIntAttr(fontMinSizeAttr);
                        button.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, activeTextColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.activeTextColour = (int) colour;
                        }
                        button.activeTextGravity = parseIntAttr(activeTextAlignAttr);
                        if (button.activeTextGravity == 0) //sensible default
                            button.activeTextGravity = Gravity.CENTER;
                    } else if (str.equals(classAttr)) {
                        // The CLASS start tag carries packed button parameters in OPTIONAL_DATA;
                        // its text is read as buttonClass at the end tag.
                        button.params = ActionButton.ButtonParams.fromPacked(parseIntAttr(optionalDataAttr));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    str = parser.getName();
                    if (currentText == null) currentText = "";
                    if (str.equals(buttonTag)) {
                        // A button inside a scroll-panel or popup definition records that
                        // definition's pageId. The definition's ID must have closed before the
                        // button for this value to be set.
                        if (inScrollPanelDefinition) button.scrollPanelId = scrollPanelDefinition.pageId;
                        else if (inPopupDefinition) button.popupId = popupDefinition.pageId;
                        addChild(container, button);
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null && isScaled) {
                            yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                        }
                        inButton = false;
                        return;
                    }
                    if (str.equals(idAttr)) {
                        button.buttonId = parseIntText();
                        // View ids are offset per element type by multiples of 65535: buttons
                        // 65535, sliders 131070, images 196605, containers 262140, scroll panels
                        // 393210, popups 458745 and spacers 524280. Ids of different types stay
                        // apart while each id is within 0 to 65534.
                        button.setId(button.buttonId + 65535);
                    } else if (str.equals(zoneAttr)) {
                        button.zone = parseIntText();
                        int zone = button.zone;
                        // Zones 0 to 95 go into the page's zone list, except inside a dynamic
                        // scroll-panel definition or in compact layout files. Zone -100 turns on
                        // page sync instead. Other values only set button.zone.
                        if (zone >= 0 && zone < 96 && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().zoneIds.add(button.zone);
                        } else if (zone == -100) {
                            button.pageSyncEnabled = true;
                        }
                    } else if (str.equals(classAttr)) {
                        button.buttonClass = parseIntText();
                    } else if (str.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (str.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (str.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setWidth(parseIntText());
                    } else if (str.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setHeight(parseIntText());
                    } else if (str.equals(overlayLeftAttr)) {
                        // OVERLAY_LEFT creates both overlay nodes, and OVERLAY_TOP, OVERLAY_WIDTH
                        // and OVERLAY_HEIGHT write into them. LEFT must therefore close before the
                        // other three.
                        button.layoutNode = new YogaNode();
                        button.altNode = new YogaNode();
                        // low half is the normal value, high half the active value
                        int intVal = parseIntText();
                        // Low 16 bits hold the normal value and high 16 bits the active one, both
                        // read as signed shorts: 0x0014000A gives normal 10 and active 20.
                        short val1 = (short) (intVal & 0xffff), val2 = (short) (intVal >> 16);
                        // A zero high half means "same as normal". So does a high half of -1 under
                        // a negative normal value, which is only the sign extension of a single
                        // negative value: -5 arrives as 0xFFFFFFFB and gives -5 for both. An
                        // active offset of 0 therefore cannot differ from a non-zero normal one.
                        if (val1 < 0 && val2 == -1 || val2 == 0) val2 = val1;
                        button.layoutNode.setPosition(YogaEdge.LEFT, val1);
                        button.altNode.setPosition(YogaEdge.LEFT, val2);
                    } else if (str.equals(overlayTopAttr)) {
                        int intVal = parseIntText();
                        short val1 = (short) (intVal & 0xffff), val2 = (short) (intVal >> 16);
                        if (val1 < 0 && val2 == -1 || val2 == 0) val2 = val1;
                        button.layoutNode.setPosition(YogaEdge.TOP, val1);
                        button.altNode.setPosition(YogaEdge.TOP, val2);
                    } else if (str.equals(overlayWidthAttr)) {
                        int intVal = parseIntText();
                        // Sizes are unsigned 16-bit halves. The high half is used for the active
                        // node only when it is non-zero: 0x00C80064 gives 100 normal and 200
                        // active, and 0x64 gives 100 for both.
                        button.layoutNode.setWidth(intVal & 0xffff);
                        if ((intVal & 0xffff0000) != 0) intVal >>= 16;
                        button.altNode.setWidth(intVal & 0xffff);
                    } else if (str.equals(overlayHeightAttr)) {
                        int intVal = parseIntText();
                        button.layoutNode.setHeight(intVal & 0xffff);
                        if ((intVal & 0xffff0000) != 0) intVal >>= 16;
                        button.altNode.setHeight(intVal & 0xffff);
                        // OVERLAY_HEIGHT must be the last overlay tag. It attaches the normal node
                        // to the button node, and attaches the active node as well only when one
                        // of its four values differs. Otherwise both fields end up pointing at one
                        // node.
                        button.getNode().addChildAt(button.layoutNode, button.getNode().getChildCount());
                        if (!button.layoutNode.getPosition(YogaEdge.LEFT).equals(button.altNode.getPosition(YogaEdge.LEFT)) || !button.layoutNode.getPosition(YogaEdge.TOP).equals(button.altNode.getPosition(YogaEdge.TOP)) || !button.layoutNode.getWidth().equals(button.altNode.getWidth()) || !button.layoutNode.getHeight().equals(button.altNode.getHeight())) //Active overlay differs, so it gets its own node
                            button.getNode().addChildAt(button.altNode, button.getNode().getChildCount());
                        else button.altNode = button.layoutNode;
                    } else if (str.equals(appletTag)) {
                        button.appletDefinition = appletDefinitions.get(parseIntText());
                    } else if (str.equals(soundAttr)) {
                        button.sound = currentText;
                    } else if (str.equals(pressUpActionAttr)) {
                        button.pressUpAction = currentText;
                    } else if (str.equals(pressDownActionAttr)) {
                        button.pressDownAction = currentText;
                    } else if (str.equals(longPressActionAttr)) {
                        button.longPressAction = currentText;
                    } else if (str.equals(overlayImageAttr)) {
                        // Named images are shared through the session's drawable cache. An entry
                        // with this name is reused; a new one is stored under the next
                        // imageCounter key and queued for decoding. The view only reads the
                        // entry's drawable later, in applyBackgrounds.
                        button.overlayImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.overlayImage == null) {
                            button.overlayImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.overlayImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.overlayImage;
                            executor.execute(task);
                        }
                    } else if (str.equals(activeOverlayImageAttr)) {
                        button.activeOverlayImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.activeOverlayImage == null) {
                            button.activeOverlayImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.activeOverlayImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.activeOverlayImage;
                            executor.execute(task);
                        }
                    } else if (str.equals(normalImageAttr)) {
                        button.normalImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.normalImage == null) {
                            button.normalImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.normalImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.normalImage;
                            executor.execute(task);
                        }
                    } else if (str.equals(pressedImageAttr)) {
                        button.pressedImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.pressedImage == null) {
                            button.pressedImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.pressedImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.pressedImage;
                            executor.execute(task);
                        }
                    } else if (str.equals(activeImageAttr)) {
                        button.activeImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.activeImage == null) {
                            button.activeImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.activeImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.activeImage;
                            executor.execute(task);
                        }
                    } else if (str.equals(actionOptionAttr)) {
                        // ACTIONOPTION 1 latches the action and 2 holds it; any other value sets
                        // neither.
                        switch (parseIntText()) {
                            case 1:
                                button.latchAction = true;
                                break;
                            case 2:
                                button.holdAction = true;
                                break;
                        }
                    } else if (str.equals(hideGroupAttr)) {
                        button.hideGroup = parseIntText();
                    } else if (str.equals(hitRegionAttr)) {
                        button.hitRegion = IntPairArray.parse(currentText);
                    } else if (str.equals(fontStyleAttr)) {
                        button.fontStyle = parseFontStyle();
                    } else if (str.equals(fontSizeAttr)) {
                        button.fontSize = parseIntText();
                        // A FONT_SIZE tag always switches the button to scaled text.
                        button.font = FontStyle.SCALED;
                    } else if (str.equals(fontAttr)) {
                        // The typeface uses the FONT_STYLE bits read so far, so FONT_STYLE must
                        // close before FONT.
                        button.typeface = loadTypeface(currentText, button.fontStyle, inst);
                        if (button.typeface == null)
                            button.typeface = button.getTypeface();
                        button.textGravity = Gravity.CENTER;
                    } else if (str.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        button.textColour = (int) colour;
                    } else if (str.equals(activeTextColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        button.activeTextColour = (int) colour;
                    } else if (str.equals(textTag)) {
                        button.text = currentText;
                    } else if (str.equals(activeTextAttr)) {
                        button.activeText = currentText;
                    } else if (str.equals(extenderAttr)) {
                        button.extender = currentText;
                    } else if (str.equals(variableAttr)) {
                        button.variable = currentText;
                    } else if (str.equals(dynamicAttr)) {
                        button.dynamic = true;
                        // dynamicZone copies the zone at this moment, so ZONE must close before
                        // DYNAMIC.
                        button.dynamicZone = button.zone;
                    } else if (str.equals(overlayImageIdAttr)) {
                        // Id-based images refer to an entry that must already be in the cache
                        // under this key. The first reference to an undecoded entry sets
                        // TRANSPARENT_DRAWABLE as a marker and queues it; later references see the
                        // marker and only link the entry.
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.overlayImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.overlayImage = bitmapEntry;
                    } else if (str.equals(activeOverlayImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.activeOverlayImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.activeOverlayImage = bitmapEntry;
                    } else if (str.equals(normalImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.normalImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.normalImage = bitmapEntry;
                    } else if (str.equals(pressedImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.pressedImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.pressedImage = bitmapEntry;
                    } else if (str.equals(activeImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.activeImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.activeImage = bitmapEntry;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Gives each view its own drawable. Bitmaps are wrapped in a new ScaledBitmapDrawable, other
     * drawables are rebuilt from their constant state, and null is returned as is. A Drawable
     * keeps one set of bounds and state, so one instance cannot serve several views.
     */
    public Drawable copyDrawable(Resources res, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            drawable = new ScaledBitmapDrawable(res, (BitmapDrawable) drawable);
        } else if (drawable != null) {
            drawable = drawable.getConstantState().newDrawable(res);
        }
        return drawable;
    }

    @SuppressWarnings("unchecked")
    public void resetLayoutState() {
        for (LayoutHostView item : (ArrayList<LayoutHostView>) scrollPanelDefinitions) {
            applyBackgrounds(item.container, false);
            // This is set after applyBackgrounds, so the scroll-view branch there does not run for
            // this container in this call.
            item.container.getNode().setOverflow(YogaOverflow.SCROLL);
            for (Object fontStyle : item.fontStyles) ((FontStyle) fontStyle).size = 0f;
            // A dynamic panel's children are dropped once their backgrounds are built; firstItem,
            // secondItem and lastItem still reference their items.
            if (item.firstItem != null) item.container.children.clear();
        }
        for (Object entry : popupDefinitions) {
            Page2 item = (HostView) entry;
            applyBackgrounds(item.container, false);
            for (Object fontStyle : item.fontStyles) ((FontStyle) fontStyle).size = 0f;
        }
        for (Page2 item : (ArrayList<Page2>) pageList) {
            applyBackgrounds(item.container, false);
            for (Object fontStyle : item.fontStyles) ((FontStyle) fontStyle).size = 0f;
            Page2 paired = item.pairedPage;
            if (paired != null) {
                applyBackgrounds(paired.container, false);
                for (Object fontStyle : item.pairedPage.fontStyles) ((FontStyle) fontStyle).size = 0f;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void applyBackgrounds(Container parent, boolean createApplets) {
        for (Object child : parent.children) {
            LayoutItem item = (LayoutItem) child;
            if (item instanceof ActionButton) {
                ActionButton button = (ActionButton) item;
                Drawable overlayDrawable;
                boolean hasOverlay;
                if (button.overlayImage != null) {
                    // The overlay list lives in the stateDrawable field because setButtonOverlay
                    // reads it from there, so it must be built before that call. States added
                    // after the call still show, since the overlay view holds this same object.
                    stateDrawable = new StateListDrawable();
                    overlayDrawable = copyDrawable(context.getResources(), button.overlayImage.drawable);
                    stateDrawable.addState(STATE_ENABLED_SET, overlayDrawable);
                    setButtonOverlay(button, false);
                    hasOverlay = true;
                } else {
                    overlayDrawable = null;
                    hasOverlay = false;
                }
                if (button.activeOverlayImage != null) {
                    if (!hasOverlay) {
                        stateDrawable = new StateListDrawable();
                        // With only an active overlay, a transparent enabled state keeps the
                        // overlay empty when not active. The overlay view is then set up in its
                        // active layout.
                        stateDrawable.addState(STATE_ENABLED_SET, copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                    }
                    Drawable activeDrawable = copyDrawable(context.getResources(), button.activeOverlayImage.drawable);
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, activeDrawable);
                    button.hasActiveOverlay = true;
                    if (!hasOverlay) setButtonOverlay(button, true);
                } else if (hasOverlay && JalrarenHelper.adpVersion < 7.0f) {
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, overlayDrawable);
                }
                // the overlay drawable now belongs to the overlay view; build the background next
                stateDrawable = null;
                // StateListDrawable uses the first state that matches. The pressed image is added
                // first so it wins over the normal one while pressed.
                if (button.pressedImage != null) {
                    stateDrawable = new StateListDrawable();
                    Drawable pressedDrawable = copyDrawable(context.getResources(), button.pressedImage.drawable);
                    stateDrawable.addState(STATE_PRESSED_SET, pressedDrawable);
                }
                if (button.normalImage != null) {
                    if (stateDrawable == null) stateDrawable = new StateListDrawable();
                    Drawable normalDrawable = copyDrawable(context.getResources(), button.normalImage.drawable);
                    stateDrawable.addState(STATE_ENABLED_SET, normalDrawable);
                }
                if (button.activeImage != null) {
                    if (stateDrawable == null) stateDrawable = new StateListDrawable();
                    Drawable activeDrawable = copyDrawable(context.getResources(), button.activeImage.drawable);
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, activeDrawable);
                    button.hasActiveImage = true;
                }
                StateListDrawable background = stateDrawable;
                if (background != null) {
                    // Without a normal image, the background gets a transparent enabled state
                    // after the others.
                    if (button.normalImage == null) {
                        background.addState(STATE_ENABLED_SET, copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                    }
                    if (useRipple) {
                        // The same list serves as both content and mask, so the ripple stays
                        // inside the image's opaque area.
                        button.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), stateDrawable, stateDrawable));
                    } else button.setBackground(stateDrawable);
                } else
                    button.setBackground(copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                // A button is text-only when it has no overlay, has a typeface and has no fixed
                // text. The active look is text-only when it has no active overlay, is text-only
                // already or has its own typeface, and has no fixed active text.
                button.textOnly = !hasOverlay && button.typeface != null && (button.text == null || button.text.isEmpty());
                button.activeTextOnly = !button.hasActiveOverlay && (button.textOnly || button.activeTypeface != null) && (button.activeText == null || button.activeText.isEmpty());
                if (button.textOnly) {
                    // Text gravity follows the Yoga node: justifyContent gives the horizontal part
                    // and alignItems the vertical. FLEX_END with FLEX_START gives RIGHT|TOP, and
                    // any other value centres. The node view's node is used when an overlay
                    // created one.
                    YogaNode yogaNode = button.nodeView != null ? button.nodeView.getYogaNode() : button.getNode();
                    button.textGravity = 0;
                    switch (yogaNode.getJustifyContent()) {
                        case FLEX_START:
                            button.textGravity |= Gravity.LEFT;
                            break;
                        case FLEX_END:
                            button.textGravity |= Gravity.RIGHT;
                            break;
                        default:
                            button.textGravity |= Gravity.CENTER_HORIZONTAL;
                    }
                    switch (yogaNode.getAlignItems()) {
                        case FLEX_START:
                            button.textGravity |= Gravity.TOP;
                            break;
                        case FLEX_END:
                            button.textGravity |= Gravity.BOTTOM;
                            break;
                        default:
                            button.textGravity |= Gravity.CENTER_VERTICAL;
                    }
                }
                if (button.activeTextOnly) {
                    YogaNode yogaNode = button.nodeView != null ? button.nodeView.getYogaNode() : button.getNode();
                    button.activeTextGravity = 0;
                    switch (yogaNode.getJustifyContent()) {
                        case FLEX_START:
                            button.activeTextGravity |= Gravity.LEFT;
                            break;
                        case FLEX_END:
                            button.activeTextGravity |= Gravity.RIGHT;
                            break;
                        default:
                            button.activeTextGravity |= Gravity.CENTER_HORIZONTAL;
                    }
                    switch (yogaNode.getAlignItems()) {
                        case FLEX_START:
                            button.activeTextGravity |= Gravity.TOP;
                            break;
                        case FLEX_END:
                            button.activeTextGravity |= Gravity.BOTTOM;
                            break;
                        default:
                            button.activeTextGravity |= Gravity.CENTER_VERTICAL;
                    }
                }
                // When both looks are text-only, a missing active typeface takes the whole normal
                // style. Scaled layouts also add padding of 10 px left and right and 5 px top and
                // bottom.
                if (button.textOnly && button.activeTextOnly) { //both sets present in normal and active, sync these for safety
                    if (isScaled) {
                        button.setPadding(10, 5, 10, 5);
                    }
                    if (button.activeTypeface == null) {
                        button.activeTypeface = button.typeface;
                        button.activeFontStyle = button.fontStyle;
                        button.activeFontSize = button.fontSize;
                        if (button.activeTextColour == 0)
                            button.activeTextColour = button.textColour;
                        button.activeTextGravity = button.textGravity;
                        if (button.altNode == null)
                            button.altNode = button.layoutNode;
                        button.activeFont = button.font;
                    }
                }
                // A button without a font record gets one shared per page. A record with the same
                // typeface object and size is reused; otherwise a new one is added to the page's
                // fontStyles. The size then lives in the record and fontSize goes to 0. Only
                // SCALED keeps fontSize on the button.
                if (button.font == null) { //normal-state
                    if (!hasOverlay && button.typeface != null && button.fontSize > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().fontStyles) {
                            if (fontStyle.typeface == button.typeface
                                    && fontStyle.size == button.fontSize) {
                                button.font = fontStyle;
                                break;
                            }
                        }
                        if (button.font == null) {
                            button.font = new FontStyle(button.typeface, null);
                            button.font.size = button.fontSize;
                            parent.getPage().fontStyles.add(button.font);
                        }
                        button.fontSize = 0;
                    }
                } else if (button.font != FontStyle.SCALED)
                    button.fontSize = 0;
                if (button.activeFont == null) { //active-state
                    if (!button.hasActiveOverlay && button.activeTypeface != null && button.activeFontSize > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().fontStyles) {
                            if (fontStyle.typeface == button.activeTypeface
                                    && fontStyle.size == button.activeFontSize) {
                                button.activeFont = fontStyle;
                                break;
                            }
                        }
                        if (button.activeFont == null) {
                            button.activeFont = new FontStyle(button.activeTypeface, null);
                            button.activeFont.size = button.activeFontSize;
                            parent.getPage().fontStyles.add(button.activeFont);
                        }
                        button.activeFontSize = 0;
                    }
                } else if (button.activeFont != FontStyle.SCALED)
                    button.activeFontSize = 0;
                // Buttons in a hide group start hidden.
                if (button.hideGroup > 0) button.setVisibility(View.GONE);
            } else if (item instanceof SliderView) {
                SliderView slider = (SliderView) item;
                // skipImages comes from bit 0x80 of the slider mode; such sliders get no thumb or
                // frame images.
                if (!slider.skipImages) {
                    slider.setThumb(TRANSPARENT_DRAWABLE);
                    if (slider.sliderImage != null) {
                        Drawable thumbDrawable = copyDrawable(context.getResources(), slider.sliderImage.drawable);
                        View thumbView = new View(context);
                        slider.thumbView = thumbView;
                        if (useRipple && thumbDrawable != TRANSPARENT_DRAWABLE)
                            thumbView.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), thumbDrawable, thumbDrawable));
                        else thumbView.setBackground(thumbDrawable);
                        slider.nodeView = new NodeView(context);
                        slider.nodeView.getYogaNode().copyStyle(slider.getNode());
                        slider.nodeView.getYogaNode().setZOrder(slider.getNode().getZOrder());
                        // In non-pixel layouts, the slider's first sub node becomes its own node
                        // and that node's first child marks the track bounds. Without a sub node,
                        // the node is reset to fill the wrapper. Pixel layouts keep their node and
                        // make it fill the wrapper from 0,0.
                        YogaNode childNode = slider.getNode().getChildCount() > 0 ? slider.getNode().getChildAt(0) : null;
                        if (childNode == null) {
                            if (!isPixelLayout)
                                LogHandler.logWarning("LayoutParse [1]", "Slider subnode missing!");
                            slider.getNode().clearChildren();
                            slider.getNode().reset();
                            slider.getNode().setData(slider);
                            slider.getNode().setWidthPercent(100f);
                            slider.getNode().setHeightPercent(100f);
                        } else if (!isPixelLayout) {
                            slider.getNode().clearChildren();
                            slider.setNode(childNode);
                            childNode.setData(slider);
                            if (childNode.getChildCount() > 0)
                                childNode.getChildAt(0).setData("BOUNDS");
                            else
                                LogHandler.logWarning("LayoutParse [2]", "Slider subnode missing!");
                        } else {
                            slider.getNode().setPosition(YogaEdge.LEFT, 0f);
                            slider.getNode().setPosition(YogaEdge.TOP, 0f);
                            slider.getNode().setWidthPercent(100f);
                            slider.getNode().setHeightPercent(100f);
                        }
                        YogaNode temp = new YogaNode();
                        temp.setData(slider.thumbView);
                        temp.setPositionType(YogaPositionType.ABSOLUTE);
                        // Orientation 1 is vertical: the thumb spans the full width, keeps the
                        // image's aspect ratio and the wrapper lays out as a row. Horizontal
                        // sliders span the full height in a column.
                        if (slider.orientation == 1) {
                            temp.setWidthPercent(100f);
                            temp.setAspectRatio((float) thumbDrawable.getIntrinsicWidth() / thumbDrawable.getIntrinsicHeight());
                            slider.nodeView.getYogaNode().setFlexDirection(YogaFlexDirection.ROW);
                        } else {
                            temp.setHeightPercent(100f);
                            temp.setAspectRatio((float) thumbDrawable.getIntrinsicWidth() / thumbDrawable.getIntrinsicHeight());
                            slider.nodeView.getYogaNode().setFlexDirection(YogaFlexDirection.COLUMN);
                        }
                        slider.nodeView.addChild(slider, slider.getNode());
                        slider.nodeView.addChild(slider.thumbView, temp);
                    }
                }
                // Without a wrapper, the bounds node is the first grandchild, or the first child
                // when that child has no children.
                if (slider.nodeView == null) {
                    if (slider.getNode().getChildCount() > 0) {
                        YogaNode temp = slider.getNode().getChildAt(0);
                        if (temp.getChildCount() > 0) {
                            temp = temp.getChildAt(0);
                        } else if (!isPixelLayout)
                            LogHandler.logWarning("LayoutParse [4]", "Slider subnode missing!");
                        temp.setData("BOUNDS");
                    } else if (!isPixelLayout)
                        LogHandler.logWarning("LayoutParse [3]", "Slider subnode missing!");
                }
                // The bounds node comes from DISPLAY_BOUNDS, a yoga sub node or the steps above.
                // It is null when none of them made one.
                YogaNode node = slider.findNodeByData(slider.getNode(), "BOUNDS");
                if (!slider.skipImages) {
                    if (slider.frameImage != null) {
                        Drawable frameDrawable = copyDrawable(context.getResources(), slider.frameImage.drawable);
                        // A frame with nine-patch padding is inset along the slide axis by half of
                        // each padding's share of the frame size. Padding 8 on a 40-wide frame
                        // insets that side by 8 / 40 / 2 = 0.1.
                        if (frameDrawable != null && frameDrawable.getPadding(paddingRect)) {
                            if (slider.orientation == 1) {
                                float width = frameDrawable.getIntrinsicWidth();
                                slider.setBackground(new PaddedInsetDrawable(frameDrawable, paddingRect.left / width / 2f, 0f, paddingRect.right / width / 2f, 0f));
                            } else {
                                float height = frameDrawable.getIntrinsicHeight();
                                slider.setBackground(new PaddedInsetDrawable(frameDrawable, 0f, paddingRect.top / height / 2f, 0f, paddingRect.bottom / height / 2f));
                            }
                            if (node != null) {
                                final YogaNode parentNode = node.getOwner();
                                // convert the nine-patch padding from pixels to points
                                float xdpi = 72f / slider.getResources().getDisplayMetrics().xdpi;
                                float ydpi = 72f / slider.getResources().getDisplayMetrics().ydpi;
                                // Pixels become points at 72 per inch. The Rect fields stay ints,
                                // so each result is truncated: 8 px at 320 dpi gives 8 × 72 / 320
                                // = 1.8, stored as 1.
                                paddingRect.left *= xdpi;
                                paddingRect.right *= xdpi;
                                paddingRect.top *= ydpi;
                                paddingRect.bottom *= ydpi;
                                if (slider.orientation == 1) {
                                    // Frame padding only fills the edges the layout left
                                    // undefined, so explicit padding is kept. Across the slide
                                    // axis, an auto-sized bounds node takes paddingRect's width or
                                    // height (right minus left, bottom minus top).
                                    if (parentNode.getPadding(YogaEdge.TOP).unit == YogaUnit.UNDEFINED) {
                                        parentNode.setPadding(YogaEdge.TOP, paddingRect.top);
                                    }
                                    if (parentNode.getPadding(YogaEdge.BOTTOM).unit == YogaUnit.UNDEFINED) {
                                        parentNode.setPadding(YogaEdge.BOTTOM, paddingRect.bottom);
                                    }
                                    if (node.getWidth().unit == YogaUnit.AUTO)
                                        node.setWidth(paddingRect.width());
                                } else {
                                    if (parentNode.getPadding(YogaEdge.LEFT).unit == YogaUnit.UNDEFINED) {
                                        parentNode.setPadding(YogaEdge.LEFT, paddingRect.left);
                                    }
                                    if (parentNode.getPadding(YogaEdge.RIGHT).unit == YogaUnit.UNDEFINED) {
                                        parentNode.setPadding(YogaEdge.RIGHT, paddingRect.right);
                                    }
                                    if (node.getHeight().unit == YogaUnit.AUTO)
                                        node.setHeight(paddingRect.height());
                                }
                            }
                        } else {
                            slider.setBackground(frameDrawable);
                        }
                        slider.applyImages();
                    } else {
                        slider.setBackground(TRANSPARENT_DRAWABLE);
                    }
                }
                // Along the slide axis, an auto-sized bounds node fills its parent.
                if (node != null) {
                    if (slider.orientation == 1) {
                        if (node.getHeight().unit == YogaUnit.AUTO)
                            node.setHeightPercent(100f);
                    } else {
                        if (node.getWidth().unit == YogaUnit.AUTO)
                            node.setWidthPercent(100f);
                    }
                }
                slider.refreshLayout();
            } else if (item instanceof TextElement) {
                TextElement text = (TextElement) item;
                if (text.image != null) {
                    Drawable drawable = copyDrawable(context.getResources(), text.image.drawable);
                    // Image backgrounds are anchored at the start edge and fill.
                    if (drawable instanceof ScaledBitmapDrawable) {
                        ((ScaledBitmapDrawable) drawable).setGravity(Gravity.START | Gravity.FILL);
                    }
                    text.setBackground(drawable);
                }
                TextView textView = text.textView;
                if (textView != null) {
                    if (text.typeface == null) text.typeface = textView.getTypeface();
                    text.textEmpty = text.text == null || text.text.isEmpty();
                    FontStyle font = text.font;
                    // This uses the same shared font record rule as buttons, for text elements
                    // that have a size but no preset font.
                    if (font == null && text.fontSize > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().fontStyles) {
                            if (fontStyle.typeface == text.typeface
                                    && fontStyle.size == text.fontSize) {
                                text.font = fontStyle;
                                break;
                            }
                        }
                        if (text.font == null) {
                            text.font = new FontStyle(text.typeface, null);
                            text.font.size = text.fontSize;
                            parent.getPage().fontStyles.add(text.font);
                        }
                        text.fontSize = 0;
                    } else if (font != FontStyle.SCALED)
                        text.fontSize = 0;
                }
                // The first sub node's four paddings are copied onto the element's own node.
                if (text.getNode().getChildCount() > 0) {
                    YogaNode temp = text.getNode().getChildAt(0);
                    YogaValue padding = temp.getPadding(YogaEdge.LEFT);
                    applyPadding(text.getNode(), YogaEdge.LEFT, padding.value, padding.unit);
                    padding = temp.getPadding(YogaEdge.TOP);
                    applyPadding(text.getNode(), YogaEdge.TOP, padding.value, padding.unit);
                    padding = temp.getPadding(YogaEdge.RIGHT);
                    applyPadding(text.getNode(), YogaEdge.RIGHT, padding.value, padding.unit);
                    padding = temp.getPadding(YogaEdge.BOTTOM);
                    applyPadding(text.getNode(), YogaEdge.BOTTOM, padding.value, padding.unit);
                }
            } else if (item instanceof Container) {
                applyBackgrounds((Container) item, createApplets);
            } else if (item instanceof WidgetElement) {
                WidgetElement widget = (WidgetElement) item;
                TextStyle applet = widget.applet;
                if (applet.font == null && applet.typeface != null) {
                    for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().fontStyles) {
                        if (fontStyle.typeface == widget.applet.typeface
                                && fontStyle.size == widget.applet.fontSize) {
                            widget.applet.font = fontStyle;
                            break;
                        }
                    }
                    if (widget.applet.font == null) {
                        widget.applet.font = new FontStyle(widget.applet.typeface, null);
                        widget.applet.font.size = widget.applet.fontSize;
                        parent.getPage().fontStyles.add(widget.applet.font);
                    }
                    // the record stays registered on the page; the applet keeps no reference
                    widget.applet.font = null;
                }
                if (createApplets) {
                    AppletBase appletBase = AppletBase.createApplet(widget, null);
                    if (appletBase != null) {
                        Object data = widget.applet.optionalData;
                        // setStatus receives the optional data text. If the field holds a
                        // Styleable afterwards, the widget keeps it as its zoneHolder.
                        if (data instanceof String) {
                            appletBase.setStatus((String) data);
                            Object current = widget.applet.optionalData;
                            if (current instanceof Styleable)
                                widget.zoneHolder = (Styleable) current;
                        }
                    }
                }
            } else if (item instanceof YogaAnimatedView) {
                YogaAnimatedView animatedView = (YogaAnimatedView) item;
                popupView = animatedView;
                // the low bits give the side the popup slides in from
                switch (animatedView.mode & 0x1F) {
                    case 2:
                        animatedView.offset = animatedView.getNode().getMargin(YogaEdge.RIGHT);
                        break;
                    case 4:
                        animatedView.offset = animatedView.getNode().getMargin(YogaEdge.BOTTOM);
                        break;
                    case 8:
                        animatedView.offset = animatedView.getNode().getMargin(YogaEdge.LEFT);
                        break;
                    case 16:
                        animatedView.offset = animatedView.getNode().getMargin(YogaEdge.TOP);
                        break;
                    // Modes whose low five bits are not 2, 4, 8 or 16 skip the popup registration
                    // below.
                    default:
                        continue;
                }
                // Popups are collected in the parent's LayoutFragment, which is created on first
                // use and attached to the parent after the loop.
                if (parent.yogaHost == null) parent.yogaHost = new LayoutFragment();
                parent.yogaHost.popupItems.add(popupView);
            }
        }
        ArrayList overlays = parent.overlayChildren;
        if (overlays != null) {
            for (Object child : overlays) {
                LayoutItem item = (LayoutItem) child;
                item.setParentLayout(parent);
                // Overlay containers always create their applets, whatever createApplets says.
                if (item instanceof Container) applyBackgrounds((Container) item, true);
            }
        }
        // A SCROLL container is put inside a DualAxisScrollView with both scroll bars hidden.
        switch (parent.getNode().getOverflow()) {
            case SCROLL: {
                YogaContainerView scrollContent = new YogaContainerView(context);
                DualAxisScrollView scrollView = new DualAxisScrollView(context);
                scrollView.setHorizontalScrollBarEnabled(false);
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.addView(scrollContent, new ViewGroup.LayoutParams(-3, -3));
                scrollContent.setParentItem(scrollView);
                scrollView.setLayout(scrollContent);
                scrollView.setOnScrollChangedListener(null);
                parent.setScrollLayout(scrollView);
                break;
            }
            case VISIBLE:
                // A page's root container that clips keeps clipping; every other VISIBLE container
                // lets its children draw outside.
                if (parent.getPage().container == parent && parent.hasClipping()) {
                    break;
                }
                // Allows spillover to be shown
                parent.setClipToPadding(false);
                parent.setClipChildren(false);
                break;
            default:
                break;
        }
        if (parent.yogaHost != null) {
            parent.yogaHost.attachPage(parent);
        }
    }

    /**
     * Missing or unparseable values give 1E21F, the marker every caller checks for "not given".
     */
    public float parseFloatAttr(String key) {
        try {
            String value = parser.getAttributeValue(null, key);
            if (value != null) {
                return Float.parseFloat(value);
            }
        } catch (NumberFormatException ignored) {
        }
        return 1E21F; // undefined
    }

    /**
     * The first flag that is set wins, in this order: button, image, slider, web view, applet,
     * scroll panel, popup, spacer, container, scroll-panel definition, popup definition, page.
     * Element flags come first so yoga and position tags inside an element reach the element and
     * not its container. Returns null when no flag is set.
     */
    public YogaNode currentNode() {
        if (inButton) return button.getNode();
        else if (inImage) return image.getNode();
        else if (inSlider) return slider.getNode();
        else if (inWebView) return webView.node;
        else if (inApplet) return widget.node;
        else if (inScrollPanel) return ((LayoutItem) scrollPanel).getNode();
        else if (inPopup) return popupView.getNode();
        else if (inSpacer) return spacer.getNode();
        else if (inContainer) return currentContainer.getNode();
        else if (inScrollPanelDefinition) return scrollPanelDefinition.container.getNode();
        else if (inPopupDefinition) return popupDefinition.container.getNode();
        else if (inPage) return page.container.getNode();
        return null;
    }

    /**
     * Reads an image element until its closing tag. A nested image tag holds the file name.
     */
    public void parseImage(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        boolean nestedImage = false;
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        image.attributes = new NodeStyle();
                        parseAttributes(image);
                    } else if (name.equals(imageTag)) {
                        nestedImage = true;
                    } else if (name.equals(textTag)) {
                        image.fontStyle = parseIntAttr(fontStyleAttr);
                        image.typeface = loadTypeface(parser.getAttributeValue(null, fontAttr), image.fontStyle, inst);
                        image.fontSize = parseIntAttr(fontSizeAttr);
                        String str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    image.font = FontStyle.SCALED;
                                    break;
                                case 1:
                                    image.font = FontStyle.FIXED;
                                    break;
                                case 2:
                                    image.font = null;
                                    break;
                            }
                        } else {
                            image.font = isScaled ? FontStyle.SCALED : FontStyle.FIXED;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) image.ellipsizing = Integer.parseInt(str);
                        image.minFontSize = parseIntAttr(fontMinSizeAttr);
                        image.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            image.textColour = (int) colour;
                        }
                        image.gravity = parseIntAttr(textAlignAttr);
                        if (image.gravity == 0) image.gravity = Gravity.CENTER;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(imageTag)) {
                        // The element's closing tag and the nested file-name tag share one name;
                        // nestedImage tells them apart.
                        if (!nestedImage) {
                            addChild(container, image);
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null && isScaled)
                                yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            inImage = false;
                            return;
                        }
                        image.image = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (image.image == null) {
                            image.image = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, image.image);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = image.image;
                            executor.execute(task);
                        }
                        nestedImage = false;
                    } else if (name.equals(idAttr)) {
                        image.imageId = parseIntText();
                        image.setId(image.imageId + 196605);
                    } else if (name.equals(zoneAttr)) {
                        // low byte is the zone, the next byte the sub-zone plus one
                        int value = parseIntText();
                        // Examples: 0x0305 gives zone 5 and sub-zone 2. 0x0005 gives sub-zone -1.
                        // 0x1105 gives 16, which is out of range and becomes -1. A low byte of
                        // 0x9C reads as the signed value -100 and turns on page sync.
                        byte zone = (byte) (value & 0xff);
                        image.zone = zone;
                        if ((image.subZone = ((byte) ((value & 0xff00) >> 8)) - 1) >= 16) {
                            image.subZone = -1;
                        }
                        if (zone >= 0 && zone < 96 && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().zoneIds.add(image.zone);
                        } else if (zone == -100) {
                            image.pageSyncEnabled = true;
                        }
                    } else if (name.equals(classAttr)) {
                        image.imageClass = parseIntText();
                    } else if (name.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (name.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (name.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setWidth(parseIntText());
                    } else if (name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setHeight(parseIntText());
                    } else if (name.equals(appletTag)) {
                        image.appletDefinition = appletDefinitions.get(parseIntText());
                    } else if (name.equals(fontStyleAttr)) {
                        image.fontStyle = parseFontStyle();
                    } else if (name.equals(fontSizeAttr)) {
                        image.fontSize = parseIntText();
                        image.font = FontStyle.SCALED;
                    } else if (name.equals(fontAttr)) {
                        image.typeface = loadTypeface(currentText, image.fontStyle, inst);
                        image.gravity = Gravity.CENTER;
                    } else if (name.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        image.textColour = (int) colour;
                    } else if (name.equals(textTag)) {
                        image.text = currentText;
                    } else if (name.equals(displayBoundsAttr)) {
                        // Bounds are "left,top,right,bottom": "10,20,110,60" gives a text node at
                        // 10,20 sized 100 by 40. Four numbers are required. The text node goes
                        // first among the node's children.
                        String[] parts = JalrarenHelper.splitChar(currentText, ',', 4);
                        int[] bounds = new int[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            bounds[i] = Integer.parseInt(parts[i]);
                        }
                        image.textView = new AXTextView(context);
                        YogaNode textNode = new YogaNode();
                        textNode.setData(image.textView);
                        textNode.setPositionType(YogaPositionType.ABSOLUTE);
                        textNode.setPosition(YogaEdge.LEFT, bounds[0]);
                        textNode.setPosition(YogaEdge.TOP, bounds[1]);
                        textNode.setWidth(bounds[2] - bounds[0]);
                        textNode.setHeight(bounds[3] - bounds[1]);
                        image.getNode().addChildAt(textNode, 0);
                        image.attachFont(image.textView, textNode);
                        image.textView.setIncludeFontPadding(false);
                        image.textView.setLineSpacing(0f, 1f);
                        image.textView.setAllCaps(false);
                    } else if (name.equals(extenderAttr)) {
                        image.extender = currentText;
                    } else if (name.equals(variableAttr)) {
                        image.variable = currentText;
                    } else if (name.equals(imageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            image.image = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else image.image = bitmapEntry;
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Missing or unparseable values give 0, so a real 0 cannot be told apart from "not given".
     */
    public int parseIntAttr(String key) {
        try {
            String value = parser.getAttributeValue(null, key);
            if (value != null) {
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    /**
     * Top-level loop. Pages are parsed inline; definitions are accepted only before the first
     * page, and other start tags are not acted on at this level.
     */
    public void parseDocument(AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            if (currentEvent == XmlPullParser.START_TAG) {
                String name = parser.getName();
                currentText = null;
                if (name.equals(pageTag)) {
                    // definitions are only accepted before the first page
                    beforePages = false;
                    inPage = true;
                    // Each page child tag sets its flag and hands over to its parse method, which
                    // returns on that child's closing tag.
                    Container pageContainer = (page = new Page2(context, inst.sessionHandle)).container;
                    currentEvent = parser.next();
                    pageLoop:
                    while (currentEvent != XmlPullParser.END_DOCUMENT) {
                        switch (currentEvent) {
                            case XmlPullParser.START_TAG: {
                                String tag = parser.getName();
                                currentText = null;
                                if (tag.equals(buttonTag)) {
                                    inButton = true;
                                    button = new ActionButton(context, pageContainer.getPage());
                                    parseButton(pageContainer, inst);
                                } else if (tag.equals(sliderTag)) {
                                    inSlider = true;
                                    parseSlider(pageContainer, inst);
                                } else if (tag.equals(imageTag)) {
                                    inImage = true;
                                    image = new TextElement(context, pageContainer.getPage());
                                    parseImage(pageContainer, inst);
                                } else if (tag.equals(webViewTag)) {
                                    inWebView = true;
                                    webView = new NodeLayoutItem();
                                    parseWebView(pageContainer, inst);
                                } else if (tag.equals(appletTag)) {
                                    inApplet = true;
                                    widget = new WidgetElement();
                                    parseApplet(pageContainer, inst);
                                } else if (tag.equals(spacerTag)) {
                                    inSpacer = true;
                                    spacer = new ElementView(context, pageContainer.getPage());
                                    parseSpacer(pageContainer, inst);
                                } else if (tag.equals(containerTag)) {
                                    inContainer = true;
                                    parseContainer(pageContainer, inst);
                                    // inContainer is cleared here and not by parseContainer, so
                                    // nested containers stay flagged until the outermost one
                                    // closes.
                                    inContainer = false;
                                } else if (tag.equals(scrollPanelTag)) {
                                    inScrollPanel = true;
                                    parseScrollPanel(pageContainer, inst);
                                } else if (tag.equals(popupTag)) {
                                    inPopup = true;
                                    popupView = new YogaAnimatedView(context);
                                    parsePopup(pageContainer, inst);
                                } else if (tag.equals(yogaNodeTag)) {
                                    YogaNode yogaNode = currentNode();
                                    if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                                } else if (tag.equals(attributesTag)) {
                                    Container attributeTarget = page.container;
                                    attributeTarget.attributes = new NodeStyle();
                                    parseAttributes(attributeTarget);
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: {
                                String tag = parser.getName();
                                if (currentText == null) currentText = "";
                                if (tag.equals(pageTag)) {
                                    // With a session height of 2, a page that is the second half
                                    // of a pair is not added to pageList. In long-name files its
                                    // zone ids are merged with the first half, and both halves
                                    // then share one list.
                                    if (inst.sessionHandle.height == 2) {
                                        Page2 paired = page.pairedPage;
                                        if (paired != null) {
                                            if (!isLayoutMode) {
                                                page.zoneIds.addAll(paired.zoneIds);
                                                page.pairedPage.zoneIds = page.zoneIds;
                                            }
                                        } else {
                                            pageList.add(page);
                                        }
                                    } else {
                                        pageList.add(page);
                                    }
                                    inPage = false;
                                    break pageLoop;
                                }
                                if (tag.equals(idAttr)) {
                                    page.pageId = parseIntText();
                                    // Pairs are found only against the last stored page. An ID
                                    // equal to that page's id makes this page its partner and
                                    // copies its swipe actions, load macro, load sound and zone.
                                    // Tags that close after ID can still override these values.
                                    if (inst.sessionHandle.height == 2 && !pageList.isEmpty()) {
                                        Page2 previous = (Page2) pageList.get(pageList.size() - 1);
                                        if (previous.pageId == page.pageId) {
                                            // a page with the same id is the other half of a pair
                                            page.pairedPage = previous;
                                            page.pairedPage.pairedPage = page;
                                            Page2 paired = page.pairedPage;
                                            page.dualSwipeLeft = paired.dualSwipeLeft;
                                            page.dualSwipeRight = paired.dualSwipeRight;
                                            page.dualSwipeUp = paired.dualSwipeUp;
                                            page.dualSwipeDown = paired.dualSwipeDown;
                                            page.swipeLeft = paired.swipeLeft;
                                            page.swipeRight = paired.swipeRight;
                                            page.swipeUp = paired.swipeUp;
                                            page.swipeDown = paired.swipeDown;
                                            page.loadMacro = paired.loadMacro;
                                            page.loadSound = paired.loadSound;
                                            int zone = page.zone = paired.zone;
                                            if (!(page.plainZone = paired.plainZone)) {
                                                page.container.setZone(zone);
                                            }
                                        }
                                    }
                                } else if (tag.equals(zoneAttr)) {
                                    int value = parseIntText();
                                    // The low byte is the signed zone. Any higher bit makes the
                                    // zone non-plain, and only a non-plain zone is set on the
                                    // container: 0x105 gives zone 5, not plain.
                                    byte zone = (byte) (page.zone = (byte) (value & 0xff));
                                    page.plainZone = (value & ~0xff) == 0;
                                    if (!page.plainZone) {
                                        page.container.setZone(zone);
                                    }
                                    if (page.zone >= 0 && page.zone < 96) {
                                        // Comparing with startPageId needs the page ID tag to have
                                        // closed before ZONE. Since the range check is below 96,
                                        // the min with 95 keeps the zone unchanged.
                                        if (page.pageId == inst.sessionHandle.startPageId) {
                                            ZoneManager.getInstance().currentZone = ZoneManager.getInstance().defaultZone = Math.min(95, page.zone);
                                        }
                                        if (!isLayoutMode) {
                                            page.zoneIds.add(page.zone);
                                        }
                                    }
                                } else if (tag.equals(orientationAttr)) {
                                    // Stored one higher than the file value: 0 in the file becomes
                                    // 1.
                                    page.orientation = parseIntText() + 1;
                                } else if (tag.equals(backgroundAttr)) {
                                    page.background = currentText;
                                } else if (tag.equals(backgroundModeAttr)) {
                                    page.backgroundMode = parseIntText();
                                } else if (tag.equals(swipeLeftAttr)) {
                                    page.swipeLeft = currentText;
                                } else if (tag.equals(swipeRightAttr)) {
                                    page.swipeRight = currentText;
                                } else if (tag.equals(swipeUpAttr)) {
                                    page.swipeUp = currentText;
                                } else if (tag.equals(swipeDownAttr)) {
                                    page.swipeDown = currentText;
                                } else if (tag.equals(dualSwipeLeftAttr)) {
                                    page.dualSwipeLeft = currentText;
                                } else if (tag.equals(dualSwipeRightAttr)) {
                                    page.dualSwipeRight = currentText;
                                } else if (tag.equals(dualSwipeUpAttr)) {
                                    page.dualSwipeUp = currentText;
                                } else if (tag.equals(dualSwipeDownAttr)) {
                                    page.dualSwipeDown = currentText;
                                } else if (tag.equals(loadSoundAttr)) {
                                    page.loadSound = currentText;
                                } else if (tag.equals(loadMacroAttr)) {
                                    page.loadMacro = currentText;
                                } else if (tag.equals(closeMacroAttr)) {
                                    // not stored
                                } else if (tag.equals(dynamicAttr)) {
                                    // not stored
                                }
                                break;
                            }
                            case XmlPullParser.TEXT:
                                if (!parser.isWhitespace()) currentText = parser.getText();
                                else currentText = null;
                                break;
                        }
                        currentEvent = parser.next();
                    }
                } else if (beforePages) {
                    if (name.equals(scrollPanelTag)) {
                        inScrollPanelDefinition = true;
                        parseScrollPanel((scrollPanelDefinition = new LayoutHostView(context, inst.sessionHandle)).container, inst);
                    } else if (name.equals(popupTag)) {
                        inPopupDefinition = true;
                        parsePopup((popupDefinition = new HostView(context, inst.sessionHandle)).container, inst);
                    } else if (name.equals(appletTag)) {
                        inAppletDefinition = true;
                        appletDefinition = new TextStyle();
                        parseApplet(null, inst);
                    } else if (name.equals(webViewTag)) {
                        inWebViewDefinition = true;
                        webViewDefinition = new WebViewDefinition();
                        parseWebView(null, inst);
                    }
                }
            }
            currentEvent = parser.next();
        }
    }

    @SuppressLint("NewApi")
    public void setButtonOverlay(ActionButton button, boolean active) {
        button.nodeView = new NodeView(context);
        button.overlayView = new ActionButton.OverlayView(context);
        button.overlayView.setClickable(false);
        if (useRipple) {
            button.overlayView.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), stateDrawable, stateDrawable));
        } else {
            button.overlayView.setBackground(stateDrawable);
        }
        button.nodeView.getYogaNode().copyStyle(button.getNode());
        button.nodeView.getYogaNode().setZOrder(button.getNode().getZOrder());
        YogaNode ownerNode = null;
        if (button.layoutNode != null) {
            ownerNode = button.layoutNode.getOwner();
        } else if (button.altNode != null) {
            ownerNode = button.altNode.getOwner();
        }
        if (ownerNode != null && ownerNode != button.getNode()) {
            if (!isPixelLayout) {
                button.getNode().clearChildren();
                button.setNode(ownerNode);
                ownerNode.setData(button);
            }
        } else {
            if (!isPixelLayout)
                LogHandler.logWarning("LayoutParse [1]", "Button overlay node missing!");
            button.getNode().clearChildren();
            button.getNode().reset();
            button.getNode().setData(button);
            button.getNode().setWidthPercent(100f);
            button.getNode().setHeightPercent(100f);
            if (button.layoutNode == null) {
                button.layoutNode = button.altNode = new YogaNode();
            }
            button.getNode().addChildAt(button.layoutNode, 0);
            if (button.layoutNode != button.altNode) {
                button.getNode().addChildAt(button.altNode, 1);
            }
        }
        button.nodeView.addChild(button, button.getNode());
        if (button.layoutNode != null && button.altNode != null) {
            button.layoutNode.setData(button.overlayView);
            // One shared node serves both looks. Two separate nodes are switched with display, and
            // only the one for the starting look is shown.
            if (button.layoutNode == button.altNode) {
                button.nodeView.addChild(button.overlayView, button.layoutNode);
            } else {
                button.altNode.setData(button.overlayView);
                if (active) {
                    button.layoutNode.setDisplay(YogaDisplay.NONE);
                    button.altNode.setDisplay(YogaDisplay.FLEX);
                } else {
                    button.layoutNode.setDisplay(YogaDisplay.FLEX);
                    button.altNode.setDisplay(YogaDisplay.NONE);
                }
                button.nodeView.addChild(button.overlayView, button.layoutNode);
                button.nodeView.addChild(button.overlayView, button.altNode);
            }
        } else {
            LogHandler.logWarning("LayoutParse [2]", "Button overlay nodes missing!");
        }
    }

    public void parseContainer(Container parent, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        // currentContainer is the container being read. A nested container saves the outer one and
        // restores it afterwards.
        currentContainer = new Container(context, parent.getPage());
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (name.equals(buttonTag)) {
                        inButton = true;
                        button = new ActionButton(context, currentContainer.getPage());
                        parseButton(currentContainer, inst);
                    } else if (name.equals(sliderTag)) {
                        inSlider = true;
                        parseSlider(currentContainer, inst);
                    } else if (name.equals(imageTag)) {
                        inImage = true;
                        image = new TextElement(context, currentContainer.getPage());
                        parseImage(currentContainer, inst);
                    } else if (name.equals(webViewTag)) {
                        inWebView = true;
                        webView = new NodeLayoutItem();
                        parseWebView(currentContainer, inst);
                    } else if (name.equals(appletTag)) {
                        inApplet = true;
                        widget = new WidgetElement();
                        parseApplet(currentContainer, inst);
                    } else if (name.equals(spacerTag)) {
                        inSpacer = true;
                        spacer = new ElementView(context, currentContainer.getPage());
                        parseSpacer(currentContainer, inst);
                    } else if (name.equals(containerTag)) {
                        inContainer = true;
                        Container outer = currentContainer;
                        parseContainer(outer, inst);
                        currentContainer = outer;
                    } else if (name.equals(scrollPanelTag)) {
                        inScrollPanel = true;
                        parseScrollPanel(currentContainer, inst);
                    } else if (name.equals(popupTag)) {
                        inPopup = true;
                        popupView = new YogaAnimatedView(context);
                        parsePopup(currentContainer, inst);
                    } else if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        Container attributeTarget = currentContainer;
                        attributeTarget.attributes = new NodeStyle();
                        parseAttributes(attributeTarget);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(idAttr)) {
                        currentContainer.containerId = parseIntText();
                        currentContainer.setId(currentContainer.containerId + 262140);
                    } else if (name.equals(zoneAttr)) {
                        currentContainer.zone = parseIntText();
                        int zone = currentContainer.zone;
                        // Only a zone from 0 to 95 marks the container as zoned; any other zone
                        // leaves zoneless as it was.
                        if (zone >= 0 && zone < 96 && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            currentContainer.zoneless = false;
                            if (!isLayoutMode)
                                currentContainer.getPage().zoneIds.add(currentContainer.zone);
                        }
                    } else if (name.equals(containerTag)) {
                        addChild(parent, currentContainer);
                        return;
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Reads a popup definition when inPopupDefinition is set, otherwise a popup instance that
     * refers to a definition by ID. A definition takes the full element set; an instance takes
     * only yoga, attributes, ID, MODE, LEFT and TOP.
     */
    public void parsePopup(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (inPopupDefinition) {
                        if (name.equals(buttonTag)) {
                            inButton = true;
                            button = new ActionButton(context, container.getPage());
                            parseButton(container, inst);
                        } else if (name.equals(sliderTag)) {
                            inSlider = true;
                            parseSlider(container, inst);
                        } else if (name.equals(imageTag)) {
                            inImage = true;
                            image = new TextElement(context, container.getPage());
                            parseImage(container, inst);
                        } else if (name.equals(webViewTag)) {
                            inWebView = true;
                            webView = new NodeLayoutItem();
                            parseWebView(container, inst);
                        } else if (name.equals(appletTag)) {
                            inApplet = true;
                            widget = new WidgetElement();
                            parseApplet(container, inst);
                        } else if (name.equals(spacerTag)) {
                            inSpacer = true;
                            spacer = new ElementView(context, container.getPage());
                            parseSpacer(container, inst);
                        } else if (name.equals(containerTag)) {
                            inContainer = true;
                            parseContainer(container, inst);
                            inContainer = false;
                        } else if (name.equals(scrollPanelTag)) {
                            inScrollPanel = true;
                            parseScrollPanel(container, inst);
                        } else if (name.equals(popupTag)) {
                            inPopup = true;
                            popupView = new YogaAnimatedView(context);
                            parsePopup(container, inst);
                        } else if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            Container attributeTarget = popupDefinition.container;
                            attributeTarget.attributes = new NodeStyle();
                            parseAttributes(attributeTarget);
                        }
                    } else if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        popupView.attributes = new NodeStyle();
                        parseAttributes(popupView);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (inPopupDefinition) {
                        if (name.equals(popupTag)) {
                            popupDefinitions.add(popupDefinition);
                            inPopupDefinition = false;
                            return;
                        }
                        if (name.equals(idAttr)) {
                            popupDefinition.pageId = parseIntText();
                        } else if (name.equals(widthAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setWidth(parseIntText());
                        } else if (name.equals(heightAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setHeight(parseIntText());
                        } else if (name.equals(backgroundAttr)) {
                            popupDefinition.background = currentText;
                        } else if (name.equals(backgroundModeAttr)) {
                            popupDefinition.backgroundMode = parseIntText();
                        } else if (name.equals(loadSoundAttr)) {
                            popupDefinition.loadSound = currentText;
                        } else if (name.equals(loadMacroAttr)) {
                            popupDefinition.loadMacro = currentText;
                        } else if (name.equals(closeMacroAttr)) {
                            // not stored
                        }
                    } else {
                        if (name.equals(popupTag)) {
                            // An instance whose ID matched no earlier definition is not added.
                            if (popupView.hostView != null) {
                                if (!isLayoutMode)
                                    container.getPage().zoneIds.addAll(popupView.hostView.zoneIds);
                                addChild(container, popupView);
                                YogaNode yogaNode = currentNode();
                                if (yogaNode != null && isScaled)
                                    yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            }
                            inPopup = false;
                            return;
                        }
                        if (name.equals(idAttr)) {
                            // The definition must already have been parsed. Scaled layouts also
                            // copy its width and height onto the popup node.
                            int id = parseIntText();
                            int size = popupDefinitions.size();
                            for (int i = 0; i < size; i++) {
                                HostView definition = (HostView) popupDefinitions.get(i);
                                if (definition.pageId == id) {
                                    popupView.hostView = definition;
                                    popupView.setId(id + 458745);
                                    YogaNode definitionNode = definition.container.getNode();
                                    if (isScaled) {
                                        popupView.getNode().setWidth(definitionNode.getWidth().value);
                                        popupView.getNode().setHeight(definitionNode.getHeight().value);
                                    }
                                    break;
                                }
                            }
                        } else if (name.equals(modeAttr)) {
                            popupView.mode = parseIntText();
                        } else if (name.equals(leftAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                        } else if (name.equals(topAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                        }
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    @SuppressWarnings("unchecked")
    public void parseScrollPanel(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (inScrollPanelDefinition) {
                        if (name.equals(buttonTag)) {
                            inButton = true;
                            button = new ActionButton(context, container.getPage());
                            parseButton(container, inst);
                        } else if (name.equals(sliderTag)) {
                            inSlider = true;
                            parseSlider(container, inst);
                        } else if (name.equals(imageTag)) {
                            inImage = true;
                            image = new TextElement(context, container.getPage());
                            parseImage(container, inst);
                        } else if (name.equals(webViewTag)) {
                            inWebView = true;
                            webView = new NodeLayoutItem();
                            parseWebView(container, inst);
                        } else if (name.equals(appletTag)) {
                            inApplet = true;
                            widget = new WidgetElement();
                            parseApplet(container, inst);
                        } else if (name.equals(spacerTag)) {
                            inSpacer = true;
                            spacer = new ElementView(context, container.getPage());
                            parseSpacer(container, inst);
                        } else if (name.equals(containerTag)) {
                            inContainer = true;
                            parseContainer(container, inst);
                            inContainer = false;
                        } else if (name.equals(scrollPanelTag)) {
                            inScrollPanel = true;
                            parseScrollPanel(container, inst);
                        } else if (name.equals(popupTag)) {
                            inPopup = true;
                            popupView = new YogaAnimatedView(context);
                            parsePopup(container, inst);
                        } else if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            Container attributeTarget = scrollPanelDefinition.container;
                            attributeTarget.attributes = new NodeStyle();
                            parseAttributes(attributeTarget);
                        }
                    } else if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        FrameLayout view = scrollPanel;
                        if (view instanceof PagingScrollView2) {
                            ((PagingScrollView2) view).attributes = new NodeStyle();
                        } else if (view instanceof PagingScrollView) {
                            ((PagingScrollView) view).attributes = new NodeStyle();
                        } else if (view instanceof DualAxisScrollView) {
                            ((DualAxisScrollView) view).attributes = new NodeStyle();
                        }
                        parseAttributes((LayoutItem) view);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(scrollPanelTag)) {
                        if (inScrollPanelDefinition) {
                            scrollPanelDefinitions.add(scrollPanelDefinition);
                            if (scrollPanelDefinition.dynamic) {
                                // work out the grid of a dynamic panel: items per row and the first, second and last item
                                PositionComparator comparator = new PositionComparator();
                                // After sorting by top, the items that share the first item's top
                                // make up one row. For example, 6 items in 2 rows of 3 give
                                // itemsPerRow 3.
                                Collections.sort(container.children, comparator);
                                scrollPanelDefinition.itemsPerRow = 1;
                                for (Object child : container.children) {
                                    LayoutItem item = (LayoutItem) child;
                                    if (scrollPanelDefinition.firstItem == null) {
                                        scrollPanelDefinition.firstItem = item;
                                        continue;
                                    }
                                    if (item.getNode().getPosition(YogaEdge.TOP).value == scrollPanelDefinition.firstItem.getNode().getPosition(YogaEdge.TOP).value) {
                                        scrollPanelDefinition.itemsPerRow++;
                                    }
                                }
                                scrollPanelDefinition.itemCount = container.children.size();
                                int itemsPerRow = scrollPanelDefinition.itemsPerRow;
                                // This branch is for several rows of several items each.
                                // secondItem is the leftmost of items 1 to itemsPerRow-1, and
                                // lastItem is the leftmost item of the next row. Item size is
                                // panel size × itemsPerRow / itemCount: a 600 × 400 panel with 6
                                // items, 3 per row, gives 300 × 200.
                                if (itemsPerRow > 1 && itemsPerRow != scrollPanelDefinition.itemCount) {
                                    for (int i = 1; i < scrollPanelDefinition.itemsPerRow; i++) {
                                        LayoutItem item = (LayoutItem) container.children.get(i);
                                        if (scrollPanelDefinition.secondItem != null) {
                                            if (item.getNode().getPosition(YogaEdge.LEFT).value < scrollPanelDefinition.secondItem.getNode().getPosition(YogaEdge.LEFT).value) {
                                                scrollPanelDefinition.secondItem = item;
                                            }
                                        } else {
                                            scrollPanelDefinition.secondItem = item;
                                        }
                                    }
                                    for (int i = Math.min(scrollPanelDefinition.itemCount, scrollPanelDefinition.itemsPerRow * 2) - 1; i >= scrollPanelDefinition.itemsPerRow; i--) {
                                        LayoutItem item = (LayoutItem) container.children.get(i);
                                        if (scrollPanelDefinition.lastItem != null) {
                                            if (item.getNode().getPosition(YogaEdge.LEFT).value < scrollPanelDefinition.lastItem.getNode().getPosition(YogaEdge.LEFT).value) {
                                                scrollPanelDefinition.lastItem = item;
                                            }
                                        } else {
                                            scrollPanelDefinition.lastItem = item;
                                        }
                                    }
                                    scrollPanelDefinition.itemWidth = container.getNode().getWidth().value * scrollPanelDefinition.itemsPerRow / scrollPanelDefinition.itemCount;
                                    scrollPanelDefinition.itemHeight = container.getNode().getHeight().value * scrollPanelDefinition.itemsPerRow / scrollPanelDefinition.itemCount;
                                } else {
                                    // This branch covers a single column (every top differs) or a
                                    // single row (all tops equal). A column is re-sorted by left
                                    // and restarts from its first item. A row keeps its order and
                                    // counts as one item per row. First and second item follow the
                                    // sorted order, the last item is the last child, and size is
                                    // panel size / count: 4 items on an 800-wide panel give 200.
                                    if (itemsPerRow == 1) {
                                        comparator.byLeft = true;
                                        Collections.sort(container.children, comparator);
                                        scrollPanelDefinition.firstItem = null;
                                    } else {
                                        scrollPanelDefinition.itemsPerRow = 1;
                                    }
                                    for (Object child : container.children) {
                                        LayoutItem item = (LayoutItem) child;
                                        LayoutItem firstItem = scrollPanelDefinition.firstItem;
                                        if (firstItem == null) {
                                            scrollPanelDefinition.firstItem = item;
                                            continue;
                                        }
                                        if (scrollPanelDefinition.secondItem == null && item != firstItem) {
                                            scrollPanelDefinition.secondItem = item;
                                            break;
                                        }
                                    }
                                    int itemCount = scrollPanelDefinition.itemCount;
                                    if (itemCount > 0) {
                                        scrollPanelDefinition.lastItem = (LayoutItem) container.children.get(itemCount - 1);
                                        scrollPanelDefinition.itemWidth = container.getNode().getWidth().value / scrollPanelDefinition.itemCount;
                                        scrollPanelDefinition.itemHeight = container.getNode().getHeight().value / scrollPanelDefinition.itemCount;
                                    }
                                }
                            }
                            inScrollPanelDefinition = false;
                        } else {
                            if (((Page) scrollPanel).getContents() != null) {
                                if (!isLayoutMode)
                                    container.getPage().zoneIds.addAll(((Page) scrollPanel).getContents().zoneIds);
                                addChild(container, (LayoutItem) scrollPanel);
                                if (((Page) scrollPanel).getMode() == 0) {
                                    View view = (PagingScrollView) scrollPanel;
                                    view.setHorizontalScrollBarEnabled(false);
                                    view.setVerticalScrollBarEnabled(false);
                                } else if (((Page) scrollPanel).getMode() == 1) {
                                    View view = (PagingScrollView2) scrollPanel;
                                    view.setHorizontalScrollBarEnabled(false);
                                    view.setVerticalScrollBarEnabled(false);
                                }
                                YogaNode yogaNode = currentNode();
                                if (yogaNode != null && isScaled)
                                    yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            }
                            inScrollPanel = false;
                        }
                        return;
                    }
                    if (name.equals(modeAttr)) {
                        int value = parseIntText();
                        // Bit 0x80 turns on paging, and the low 7 bits pick the view: 0
                        // PagingScrollView, 1 PagingScrollView2. Any other type keeps the previous
                        // scrollPanel.
                        boolean paging = (value & 0x80) != 0;
                        int mode = value & 0x7f;
                        if (mode == 0) {
                            scrollPanel = new PagingScrollView(context);
                        } else if (mode == 1) {
                            scrollPanel = new PagingScrollView2(context);
                        }
                        ((Page) scrollPanel).setPagingMode(paging);
                    } else if (name.equals(idAttr)) {
                        int id = parseIntText();
                        if (!inScrollPanelDefinition) {
                            int size = scrollPanelDefinitions.size();
                            for (int i = 0; i < size; i++) {
                                LayoutHostView definition = (LayoutHostView) scrollPanelDefinitions.get(i);
                                if (definition.pageId == id) {
                                    ((Page) scrollPanel).setContents(definition);
                                    scrollPanel.setId(id + 393210);
                                    break;
                                }
                            }
                        } else {
                            scrollPanelDefinition.pageId = parseIntText();
                        }
                    } else if (!inScrollPanelDefinition && name.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (!inScrollPanelDefinition && name.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (name.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setWidth(parseIntText());
                    } else if (name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setHeight(parseIntText());
                    } else if (name.equals(startPageAttr)) {
                        // Stored zero-based: START_PAGE 1 becomes 0.
                        scrollPanelDefinition.startPage = parseIntText() - 1;
                    } else if (name.equals(backgroundAttr)) {
                        scrollPanelDefinition.background = currentText;
                    } else if (name.equals(backgroundModeAttr)) {
                        scrollPanelDefinition.backgroundMode = parseIntText();
                    } else if (name.equals(dynamicAttr)) {
                        scrollPanelDefinition.dynamic = true;
                    } else if (name.equals(dynamicModeAttr)) {
                        scrollPanelDefinition.dynamicMode = parseIntText();
                    } else if (name.equals(dynamicFocusAttr)) {
                        scrollPanelDefinition.dynamicFocus = true;
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * The slider view is created by the MODE tag, so MODE must close before any other tag that
     * writes to the slider, the yoga block included. ID must close before MODE for the view id.
     */
    public void parseSlider(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        int sliderId = -1;
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        slider.attributes = new NodeStyle();
                        parseAttributes(slider);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(sliderTag)) {
                        addChild(container, slider);
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null && isScaled)
                            yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                        inSlider = false;
                        return;
                    }
                    if (name.equals(appletTag)) {
                        slider.appletDefinition = appletDefinitions.get(parseIntText());
                    } else if (name.equals(idAttr)) {
                        sliderId = parseIntText();
                    } else if (name.equals(zoneAttr)) {
                        // low byte is the zone, the next byte the sub-zone plus one
                        int value = parseIntText();
                        // Same packing as for images: 0x0203 gives zone 3 and sub-zone 1, and a
                        // low byte of 0x9C is -100.
                        byte zone = (byte) (value & 0xff);
                        slider.zone = zone;
                        if ((slider.subZone = ((byte) ((value & 0xff00) >> 8)) - 1) >= 16) {
                            slider.subZone = -1;
                        }
                        if (zone >= 0 && zone < 96 && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().zoneIds.add(slider.zone);
                        } else if (zone == -100) {
                            slider.pageSyncEnabled = true;
                        }
                    } else if (name.equals(classAttr)) {
                        slider.sliderClass = parseIntText();
                    } else if (name.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (name.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (name.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setWidth(parseIntText());
                    } else if (name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setHeight(parseIntText());
                    } else if (name.equals(displayBoundsAttr)) {
                        String[] parts = JalrarenHelper.splitChar(currentText, ',', 4);
                        int[] bounds = new int[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            bounds[i] = Integer.parseInt(parts[i]);
                        }
                        YogaNode boundsNode = new YogaNode();
                        boundsNode.setData("BOUNDS");
                        boundsNode.setPositionType(YogaPositionType.ABSOLUTE);
                        // Bounds are "left,top,right,bottom", shifted by the slider's padding.
                        // "10,0,210,30" with no padding gives a bounds node at 10,0 sized 200 by
                        // 30. Setting the bounds turns off automatic bounds.
                        boundsNode.setPosition(YogaEdge.LEFT, bounds[0] - slider.getPaddingLeft());
                        boundsNode.setPosition(YogaEdge.TOP, bounds[1]);
                        boundsNode.setWidth(bounds[2] - slider.getPaddingRight() - (bounds[0] - slider.getPaddingLeft()));
                        boundsNode.setHeight(bounds[3] - bounds[1]);
                        slider.getNode().addChildAt(boundsNode, 0);
                        slider.autoBounds = false;
                    } else if (name.equals(modeAttr)) {
                        int mode = parseIntText();
                        // Modes 0 and 128 make a horizontal slider, and 1 and 129 a vertical one;
                        // other values keep the previous slider.
                        switch (mode) {
                            case 0:
                            case 128: {
                                SliderView created = new SliderView(context, container.getPage());
                                slider = created;
                                created.orientation = 0;
                                created.sliderId = sliderId;
                                break;
                            }
                            case 1:
                            case 129: {
                                SliderView created = new VerticalSliderView(context, container.getPage());
                                slider = created;
                                created.orientation = 1;
                                created.sliderId = sliderId;
                                break;
                            }
                        }
                        slider.setId(131070 + sliderId);
                        if ((mode & 0x80) != 0) {
                            slider.skipImages = true;
                        }
                    } else if (name.equals(frameImageAttr)) {
                        slider.frameImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (slider.frameImage == null) {
                            slider.frameImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, slider.frameImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = slider.frameImage;
                            executor.execute(task);
                        }
                    } else if (name.equals(sliderImageAttr)) {
                        slider.sliderImage = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (slider.sliderImage == null) {
                            slider.sliderImage = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, slider.sliderImage);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = slider.sliderImage;
                            executor.execute(task);
                        }
                    } else if (name.equals(progressColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        slider.progressColour = (int) colour;
                    } else if (name.equals(actionOptionAttr)) {
                        // 1 makes the slider display-only, and 2 sets its release action.
                        switch (parseIntText()) {
                            case 1:
                                slider.setUserInteractionEnabled(false);
                                break;
                            case 2:
                                slider.releaseAction = true;
                                break;
                        }
                    } else if (name.equals(extenderAttr)) {
                        slider.extender = currentText;
                    } else if (name.equals(variableAttr)) {
                        slider.variable = currentText;
                    } else if (name.equals(dynamicAttr)) {
                        slider.dynamic = true;
                        slider.dynamicZone = slider.zone;
                    } else if (name.equals(frameImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            slider.frameImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else slider.frameImage = bitmapEntry;
                    } else if (name.equals(sliderImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            slider.sliderImage = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else slider.sliderImage = bitmapEntry;
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    @SuppressWarnings("unchecked")
    public void sortChildren() {
        for (LayoutHostView definition : (ArrayList<LayoutHostView>) scrollPanelDefinitions) {
            Collections.sort(definition.container.children, new TypeOrderComparator());
        }
        for (HostView definition : (ArrayList<HostView>) popupDefinitions) {
            Collections.sort(definition.container.children, new TypeOrderComparator());
        }
        for (Page2 page : (ArrayList<Page2>) pageList) {
            Collections.sort(page.container.children, new TypeOrderComparator());
            Page2 paired = page.pairedPage;
            if (paired != null) {
                Collections.sort(paired.container.children, new TypeOrderComparator());
            }
        }
    }

    public void parseSpacer(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        spacer.attributes = new NodeStyle();
                        parseAttributes(spacer);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(spacerTag)) {
                        addChild(container, spacer);
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null && isScaled)
                            yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                        inSpacer = false;
                        return;
                    }
                    if (name.equals(idAttr)) {
                        spacer.elementId = parseIntText();
                        spacer.setId(spacer.elementId + 524280);
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Parses a web view element, or a web view definition when {@link #inWebViewDefinition} is set
     */
    public void parseWebView(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (!inWebViewDefinition) {
                        if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            webView.attributes = new NodeStyle();
                            parseAttributes(webView);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(webViewTag)) {
                        if (inWebViewDefinition) {
                            webViewDefinitions.add(webViewDefinition);
                            inWebViewDefinition = false;
                        } else {
                            addChild(container, webView);
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null && isScaled)
                                yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            inWebView = false;
                        }
                        return;
                    }
                    // An instance links to the earlier definition with the same id; with no match
                    // the definition stays unset.
                    if (name.equals(idAttr)) {
                        int id = parseIntText();
                        if (!inWebViewDefinition) {
                            int size = webViewDefinitions.size();
                            for (int i = 0; i < size; i++) {
                                WebViewDefinition definition = (WebViewDefinition) webViewDefinitions.get(i);
                                if (definition.id == id) {
                                    webView.definition = definition;
                                    break;
                                }
                            }
                        } else {
                            webViewDefinition.id = parseIntText();
                        }
                    } else if (!inWebViewDefinition && name.equals(leftAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.LEFT, parseIntText());
                    } else if (!inWebViewDefinition && name.equals(topAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) yogaNode.setPosition(YogaEdge.TOP, parseIntText());
                    } else if (!inWebViewDefinition && name.equals(widthAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) {
                            yogaNode.setWidth(parseIntText());
                            // A size under 25 marks the view hidden and sets that size to 100.
                            if (yogaNode.getWidth().value < 25) {
                                yogaNode.setWidth(100f);
                                webView.hidden = true;
                            }
                        }
                    } else if (!inWebViewDefinition && name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) {
                            yogaNode.setHeight(parseIntText());
                            if (yogaNode.getHeight().value < 25) {
                                yogaNode.setHeight(100f);
                                webView.hidden = true;
                            }
                        }
                    } else if (name.equals(pressUpActionAttr)) {
                        // The last PRESSUPACTION or PRESSDOWNACTION wins; actionType 0 is press up
                        // and 1 is press down.
                        webViewDefinition.action = currentText;
                        webViewDefinition.actionType = 0;
                    } else if (name.equals(pressDownActionAttr)) {
                        webViewDefinition.action = currentText;
                        webViewDefinition.actionType = 1;
                    } else if (name.equals(modeAttr)) {
                        webViewDefinition.mode = parseIntText();
                    } else if (name.equals(urlAttr)) {
                        webViewDefinition.url = currentText;
                    } else if (name.equals(refreshTimeAttr)) {
                        webViewDefinition.refreshTime = parseIntText();
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Reads a yoga node block into yogaNode, recursing for each sub node. Leaf values are applied
     * at their end tags.
     */
    public void parseYogaStyle(YogaNode yogaNode, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            String namex;
            switch (currentEvent) {
                case XmlPullParser.START_TAG:
                    namex = parser.getName();
                    currentText = null;
                    switch (namex) {
                        case "subnode": {
                            YogaNode newNode = new YogaNode();
                            yogaNode.addChildAt(newNode, yogaNode.getChildCount());
                            // An image gets a text view on its first-level sub node only if it
                            // already has a zone with a class, an applet, a variable or a text.
                            // Those tags must close before this block.
                            if (inImage) {
                                if (yogaNode == image.getNode()) {
                                    if (image.zone != -1 && image.imageClass != -1 || image.appletDefinition != null || image.variable != null || image.text != null) {
                                        image.textView = new AXTextView(context);
                                        newNode.setData(image.textView);
                                        image.attachFont(image.textView, newNode);
                                        image.textView.setIncludeFontPadding(false);
                                        image.textView.setLineSpacing(0f, 1f);
                                        image.textView.setAllCaps(false);
                                    }
                                }
                            } else if (inButton) {
                                // -1610596130 marks the node holding the button's overlay nodes
                                if (yogaNode == button.getNode()) {
                                    // The marked node is the one whose children are read as
                                    // overlay nodes below. setButtonOverlay later makes that node
                                    // (the owner of the overlay nodes) the button's own node.
                                    newNode.setData(-1610596130);
                                } else if (Integer.valueOf(-1610596130).equals(yogaNode.getData())) {
                                    // The "normal" and "active" identities pick the two overlay
                                    // nodes. A child with no identity serves both looks, and any
                                    // other identity is ignored.
                                    String attributeValue = parser.getAttributeValue(null, "identity");
                                    if (attributeValue != null) {
                                        switch (attributeValue) {
                                            case "normal":
                                                button.layoutNode = newNode;
                                                break;
                                            case "active":
                                                button.altNode = newNode;
                                        }
                                    } else {
                                        button.layoutNode = newNode;
                                        button.altNode = newNode;
                                    }
                                }
                            }
                            parseYogaStyle(newNode, inst);
                            break;
                        }
                        case "constraints": {
                            float value = parseFloatAttr("minWidth");
                            // Unit codes follow YogaUnit: 0 undefined, 1 point, 2 percent, 3 auto.
                            // An undefined or missing unit counts as points, and auto constraints
                            // are ignored.
                            switch (YogaUnit.fromInt(parseIntAttr("minWidthU"))) {
                                case UNDEFINED:
                                case POINT:
                                    if (value != 1E21F)
                                        yogaNode.setMinWidth(value);
                                    break;
                                case PERCENT:
                                    if (value != 1E21F)
                                        yogaNode.setMinWidthPercent(value);
                            }
                            value = parseFloatAttr("minHeight");
                            switch (YogaUnit.fromInt(parseIntAttr("minHeightU"))) {
                                case UNDEFINED:
                                case POINT:
                                    if (value != 1E21F)
                                        yogaNode.setMinHeight(value);
                                    break;
                                case PERCENT:
                                    if (value != 1E21F)
                                        yogaNode.setMinHeightPercent(value);
                            }
                            value = parseFloatAttr("maxWidth");
                            switch (YogaUnit.fromInt(parseIntAttr("maxWidthU"))) {
                                case UNDEFINED:
                                case POINT:
                                    if (value != 1E21F)
                                        yogaNode.setMaxWidth(value);
                                    break;
                                case PERCENT:
                                    if (value != 1E21F)
                                        yogaNode.setMaxWidthPercent(value);
                            }
                            value = parseFloatAttr("maxHeight");
                            switch (YogaUnit.fromInt(parseIntAttr("maxHeightU"))) {
                                case UNDEFINED:
                                case POINT:
                                    if (value != 1E21F)
                                        yogaNode.setMaxHeight(value);
                                    break;
                                case PERCENT:
                                    if (value != 1E21F)
                                        yogaNode.setMaxHeightPercent(value);
                            }
                            value = parseFloatAttr("aspectRatio");
                            if (value != 1E21F)
                                yogaNode.setAspectRatio(value);
                            break;
                        }
                        case "margin":
                            parseMargin(yogaNode, YogaEdge.LEFT, "Left");
                            parseMargin(yogaNode, YogaEdge.TOP, "Top");
                            parseMargin(yogaNode, YogaEdge.RIGHT, "Right");
                            parseMargin(yogaNode, YogaEdge.BOTTOM, "Bottom");
                            break;
                        case "padding":
                            parsePadding(yogaNode, YogaEdge.LEFT, "Left");
                            parsePadding(yogaNode, YogaEdge.TOP, "Top");
                            parsePadding(yogaNode, YogaEdge.RIGHT, "Right");
                            parsePadding(yogaNode, YogaEdge.BOTTOM, "Bottom");
                            break;
                        case "size": {
                            float value = parseFloatAttr("width");
                            // A missing width defaults to AUTO and leaves the node's width alone;
                            // a value without a unit is taken as points.
                            switch (parseUnitAttr("widthU", value == 1E21F ? YogaUnit.AUTO : YogaUnit.POINT)) {
                                case UNDEFINED:
                                case POINT:
                                    yogaNode.setWidth(value);
                                    break;
                                case PERCENT:
                                    yogaNode.setWidthPercent(value);
                            }
                            value = parseFloatAttr("height");
                            switch (parseUnitAttr("heightU", value == 1E21F ? YogaUnit.AUTO : YogaUnit.POINT)) {
                                case UNDEFINED:
                                case POINT:
                                    yogaNode.setHeight(value);
                                    break;
                                case PERCENT:
                                    yogaNode.setHeightPercent(value);
                            }
                            break;
                        }
                        case "position":
                            parsePosition(yogaNode, YogaEdge.LEFT, "Left");
                            parsePosition(yogaNode, YogaEdge.TOP, "Top");
                            parsePosition(yogaNode, YogaEdge.RIGHT, "Right");
                            parsePosition(yogaNode, YogaEdge.BOTTOM, "Bottom");
                            yogaNode.setPositionType(YogaPositionType.fromInt(parseIntAttr("Type")));
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    namex = parser.getName();
                    if (currentText == null) currentText = "";
                    // Returning on either closing tag makes each nested sub node call end at its
                    // own block.
                    if (namex.equals(yogaNodeTag)) return;
                    else if (namex.equals("subnode")) return;
                    switch (namex) {
                        case "flexGrow":
                            yogaNode.setFlexGrow(parseFloatText());
                            break;
                        case "flexShrink":
                            yogaNode.setFlexShrink(parseFloatText());
                            break;
                        case "zorder":
                            yogaNode.setZOrder(parseIntText());
                            break;
                        case "alignSelf":
                            yogaNode.setAlignSelf(YogaAlign.fromInt(parseIntText()));
                            break;
                        case "alignItems":
                            yogaNode.setAlignItems(YogaAlign.fromInt(parseIntText()));
                            break;
                        case "flexDirection":
                            yogaNode.setFlexDirection(YogaFlexDirection.fromInt(parseIntText()));
                            break;
                        case "alignContent":
                            yogaNode.setAlignContent(YogaAlign.fromInt(parseIntText()));
                            break;
                        case "overflow":
                            yogaNode.setOverflow(YogaOverflow.fromInt(parseIntText()));
                            break;
                        case "flexWrap":
                            yogaNode.setWrap(YogaWrap.fromInt(parseIntText()));
                            break;
                        case "justifyContent":
                            yogaNode.setJustifyContent(YogaJustify.fromInt(parseIntText()));
                            break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                    break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * A missing or unparseable unit code gives defUnit.
     */
    public YogaUnit parseUnitAttr(String key, YogaUnit defUnit) {
        try {
            String value = parser.getAttributeValue(null, key);
            if (value != null) {
                return YogaUnit.fromInt(Integer.parseInt(value));
            }
        } catch (NumberFormatException ignored) {
        }
        return defUnit;
    }

    /**
     * Items with a placeholder type go to the container's overlay list
     */
    @SuppressWarnings("unchecked")
    public void addChild(Container container, LayoutItem item) {
        // The overlay list is created on first use; a placeholder type of 0 means an ordinary
        // child.
        NodeStyle attributes = item.getAttributes();
        if (attributes != null && attributes.placeholderType != 0) {
            if (container.overlayChildren == null) {
                container.overlayChildren = new ArrayList<>(4);
            }
            container.overlayChildren.add(item);
        } else {
            container.children.add(item);
        }
    }

    /**
     * Returns null when custom fonts are off or the file is missing; loaded files are cached in
     * inst.fonts by name. Bits 1 and 2 together add "+B+I", bit 2 alone "+B" and bit 1 alone "+I",
     * so "Arial" with style 2 loads "Arial+B.ttf" from the font path. A missing file is checked on
     * disk again at every call, and a null name becomes the text "null".
     */
    public Typeface loadTypeface(String name, int style, AppState inst) {
        if (!JalrarenHelper.systemFonts) {
            int styleBit = style & 1;
            String fontName = name + (styleBit != 0 && (style & 2) != 0 ? "+B+I" : (style & 2) != 0 ? "+B" : styleBit != 0 ? "+I" : "");
            boolean found = false;
            FontStyle fontStyle = null;
            for (int i = 0; i < inst.fonts.size(); i++) {
                fontStyle = inst.fonts.get(i);
                if (fontStyle.name.equals(fontName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                File file = new File(JalrarenHelper.getFontsDir() + fontName + ".ttf");
                if (file.exists()) {
                    fontStyle = new FontStyle(Typeface.createFromFile(file), fontName);
                    inst.fonts.add(fontStyle);
                } else {
                    fontStyle = null;
                }
            }
            if (fontStyle != null) {
                return fontStyle.typeface;
            }
            return null;
        }
        return null;
    }

    /**
     * Throws NumberFormatException on empty or malformed text. That escapes the parse methods and
     * ends the whole parse in the constructor's catch.
     */
    public float parseFloatText() {
        return Float.parseFloat(currentText);
    }

    /**
     * Classes a chunk file may contain: the nine-patch types, primitive arrays and basic value types
     */
    private static boolean isChunkDataClass(String name) {
        // Array names are unwrapped first. "[[B" is a primitive array and is allowed;
        // "[Ljava.lang.String;" is checked as java.lang.String. Every class under ChunkData's
        // package passes, sub-packages included.
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') dims++;
        if (dims > 0) {
            String component = name.substring(dims);
            if (component.length() == 1) return true;
            if (!component.startsWith("L") || !component.endsWith(";")) return false;
            name = component.substring(1, component.length() - 1);
        }
        String chunkName = ChunkData.class.getName();
        String chunkPackage = chunkName.substring(0, chunkName.lastIndexOf('.') + 1);
        if (name.startsWith(chunkPackage)) return true;
        switch (name) {
            case "java.lang.String":
            case "java.lang.Number":
            case "java.lang.Integer":
            case "java.lang.Long":
            case "java.lang.Short":
            case "java.lang.Byte":
            case "java.lang.Float":
            case "java.lang.Double":
            case "java.lang.Boolean":
            case "java.lang.Character":
            case "java.lang.Enum":
                return true;
            default:
                return false;
        }
    }

    public int parseIntText() {
        return Integer.parseInt(currentText);
    }

    /**
     * Orders items by their top position, or by their left position when {@link #byLeft} is set
     */
    public static final class PositionComparator implements Comparator {
        public boolean byLeft = false;

        @Override
        public int compare(Object o1, Object o2) {
            LayoutItem item1 = (LayoutItem) o1;
            LayoutItem item2 = (LayoutItem) o2;
            float value1;
            float value2;
            if (byLeft) {
                value1 = item1.getNode().getPosition(YogaEdge.LEFT).value;
                value2 = item2.getNode().getPosition(YogaEdge.LEFT).value;
            } else {
                value1 = item1.getNode().getPosition(YogaEdge.TOP).value;
                value2 = item2.getNode().getPosition(YogaEdge.TOP).value;
            }
            // The difference is cast to int, so items less than one point apart compare equal:
            // 10.4 and 10.9 give 0.
            return (int) (value1 - value2);
        }
    }

    /**
     * Ranks: 0 other, 1 static image, 2 applet, 3 web view, 4 bound image, 5 button, 6 slider, 7
     * container, 8 spacer, 9 scroll panel, 10 popup. Lower ranks sort first, and an item matching
     * several classes takes the first match in this chain.
     */
    public static final class TypeOrderComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            LayoutItem item1 = (LayoutItem) o1;
            LayoutItem item2 = (LayoutItem) o2;
            int i1, i2;
            if (item1 instanceof TextElement) {
                TextElement text = (TextElement) item1;
                if (text.zone == -1 && text.appletDefinition == null && text.variable == null) {
                    i1 = 1; //static image
                } else i1 = 4; //image bound to a zone, applet or variable
            } else if (item1 instanceof WidgetElement) i1 = 2;
            else if (item1 instanceof NodeLayoutItem) i1 = 3;
            else if (item1 instanceof ActionButton) i1 = 5;
            else if (item1 instanceof SliderView) i1 = 6;
            else if (item1 instanceof Container) i1 = 7;
            else if (item1 instanceof ElementView) i1 = 8;
            else if (item1 instanceof Page) i1 = 9;
            else if (item1 instanceof YogaAnimatedView) i1 = 10;
            else i1 = 0;
            if (item2 instanceof TextElement) {
                TextElement text = (TextElement) item2;
                if (text.zone == -1 && text.appletDefinition == null && text.variable == null) {
                    i2 = 1; //static image
                } else i2 = 4; //image bound to a zone, applet or variable
            } else if (item2 instanceof WidgetElement) i2 = 2;
            else if (item2 instanceof NodeLayoutItem) i2 = 3;
            else if (item2 instanceof ActionButton) i2 = 5;
            else if (item2 instanceof SliderView) i2 = 6;
            else if (item2 instanceof Container) i2 = 7;
            else if (item2 instanceof ElementView) i2 = 8;
            else if (item2 instanceof Page) i2 = 9;
            else if (item2 instanceof YogaAnimatedView) i2 = 10;
            else i2 = 0;
            return i1 - i2;
        }
    }

    /**
     * Decodes one cache entry's image file on an executor thread and stores the result in the
     * entry. It is an inner class so it can reach the parser's resources, path builder and pool.
     */
    public final class ImageLoadTask implements Runnable, PoolTask {
        public LayoutInfo.CacheEntry element;
        public BitmapFactory.Options decodeOptions;
        public String filePath;
        public ChannelMarkInputStream inputStream;

        /**
         * The first pass only fills the size into the options. The second decodes with the sample
         * size; a failed decode leaves the entry's drawable null.
         */
        public void decodeBounds() {
            BitmapFactory.Options options = decodeOptions;
            if (options.inJustDecodeBounds) {
                BitmapFactory.decodeFile(filePath, options);
            } else {
                element.drawable = new ScaledBitmapDrawable(resources, BitmapFactory.decodeFile(filePath, decodeOptions));
                Bitmap bitmap = ((ScaledBitmapDrawable) element.drawable).getBitmap();
                if (bitmap == null) {
                    element.drawable = null;
                } else {
                    bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
                }
            }
        }

        /**
         * Returns null on any read error or unexpected class.
         */
        public ChunkData readChunkFile(File file) {
            ChunkData chunkInfo = null;
            ObjectInputStream input = null;
            try {
                // Every class named in the file goes through the allowlist before it is loaded.
                // Any other class stops the read with InvalidClassException, which the IOException
                // catch turns into a null result.
                input = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String className = desc.getName();
                        if (!isChunkDataClass(className)) {
                            throw new InvalidClassException(className, "Unexpected class in chunk file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                chunkInfo = (ChunkData) input.readObject();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return chunkInfo;
        }

        /**
         * Decodes a nine-patch file, caching the processed bitmap and its chunk data next to the source
         */
        public void processNinePatch() {
            try {
                final File srcFile = new File(filePath);
                final File chunkFile = new File(filePath + ".chunk");
                // One stream serves both passes. It is closed at the end of every run, but the
                // field keeps it, so a reused task reaches reset. A ClosedChannelException there
                // opens the file again.
                if (inputStream == null) {
                    inputStream = new ChannelMarkInputStream(new FileInputStream(srcFile));
                } else {
                    try {
                        inputStream.reset();
                    } catch (ClosedChannelException ignored) {
                        inputStream = new ChannelMarkInputStream(new FileInputStream(srcFile));
                    }
                }
                if (decodeOptions.inJustDecodeBounds) {
                    BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        inputStream.mark(0);
                    }
                    return;
                }
                // The full image is decoded without decodeOptions, so the sample size is not
                // applied to the pixels here. The density set below takes it into account when no
                // chunk file exists.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), null);
                ChunkResult chunkResult;
                // A chunk file means the source has already been processed and rewritten, so the
                // stored chunk is used with the bitmap as it is.
                if (chunkFile.exists()) {
                    chunkResult = new ChunkResult(bitmap, readChunkFile(chunkFile));
                } else {
                    //Set density so that nine-patch is calculated correctly
                    final int systemDensity = resources.getDisplayMetrics().densityDpi;
                    if (decodeOptions.inDensity != 0 && decodeOptions.inTargetDensity != 0) {
                        // Density = inDensity / inTargetDensity × screen density × sample size.
                        // For example, 160 / 320 × 480 × 2 = 480.
                        bitmap.setDensity(Math.round((float) decodeOptions.inDensity / decodeOptions.inTargetDensity * systemDensity * decodeOptions.inSampleSize));
                    }
                    chunkResult = ChunkData.fromBitmap(context, bitmap);
                    if (chunkResult.bitmap != null && chunkResult.chunkData != null) {
                        final File backupFile = new File(filePath + ".backup");
                        // The source is moved to ".backup" before the processed bitmap is written
                        // in its place. The backup is deleted only when both the PNG and the chunk
                        // file were written; otherwise it is renamed back over the source.
                        srcFile.renameTo(backupFile);
                        boolean saved = false;
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(srcFile);
                            // PNG is lossless, so the quality value has no effect.
                            chunkResult.bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.close();
                            saved = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        if (saved && writeChunkFile(chunkFile, chunkResult.chunkData)) {
                            backupFile.delete();
                        } else {
                            backupFile.renameTo(srcFile);
                        }
                    }
                }
                // An I/O error skips this line, leaving the entry's drawable as it was.
                element.drawable = chunkResult.buildDrawable(resources);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when the whole object was written and the stream closed.
         */
        public boolean writeChunkFile(File chunkFile, ChunkData chunkData) {
            ObjectOutputStream output = null;
            try {
                output = new ObjectOutputStream(new FileOutputStream(chunkFile));
                output.writeObject(chunkData);
                output.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return false;
            }
        }

        @Override
        public void run() {
            // All tasks share textBuilder, so building the path is locked. The builder is cut back
            // to the data-path prefix and the entry's file name is appended.
            synchronized (textBuilder) {
                textBuilder.setLength(textLength);
                textBuilder.append(element.name);
                filePath = textBuilder.toString();
            }
            try {
                // Two passes use one Options object. The first reads only the size, the sample
                // size is worked out from it and the screen size, and the second pass decodes with
                // that sample size.
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = true;
                if (filePath.endsWith(".9.png")) {
                    processNinePatch();
                    // Nine-patch files carry a one-pixel border on each side, so 2 is taken off
                    // each measured size.
                    decodeOptions.outWidth -= 2;
                    decodeOptions.outHeight -= 2;
                } else if (filePath.endsWith(".svg")) {
                    // SVG files are not decoded here
                } else {
                    decodeBounds();
                }
                // A failed or skipped bounds read leaves sizes at 0 or below, and the sample size
                // then stays at its default.
                if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
                    JalrarenHelper.calculateSampleSize(decodeOptions,
                            resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
                }
                decodeOptions.inJustDecodeBounds = false;
                if (filePath.endsWith(".9.png")) {
                    processNinePatch();
                } else if (filePath.endsWith(".svg")) {
                    // SVG files are not decoded here
                } else {
                    decodeBounds();
                }
            } finally {
                InputStream stream = inputStream;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The task goes back to the pool after every run. reset and recycle do nothing, so
                // its fields, including the closed stream, carry over to its next use.
                taskPool.release(this);
            }
        }

        @Override
        public void reset() {
        }

        @Override
        public void recycle() {
        }
    }

    public final class ImageLoadTaskFactory implements PoolTaskFactory {
        @Override
        public PoolTask create() {
            return new ImageLoadTask();
        }
    }
}
