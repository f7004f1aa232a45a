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
import app.layout.ElementState;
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
 * Keeps every piece of parse state in public fields, so one instance serves a single document, and
 * its parse methods share one cursor: each parse method pulls events until its own closing tag and
 * returns with the parser on that tag. Image decoding runs on pool threads; everything else runs
 * on the thread that called the constructor.
 */
public final class LayoutParser {
    /**
     * State sets passed to StateListDrawable.addState in applyBackgrounds: the enabled set marks
     * the normal image and the pressed set marks the pressed image.
     */
    public static final int[] STATE_ENABLED_SET = new int[]{android.R.attr.state_enabled};
    public static final int[] STATE_PRESSED_SET = new int[]{android.R.attr.state_pressed};
    /**
     * An app-defined drawable state used for the active image and the active overlay; those
     * entries only show while a view reports this state.
     */
    public static final int[] STATE_UNPRESSED_ACTIVE_SET = new int[]{R.attr.state_unpressed_active};
    /**
     * Shared transparent drawable. ID-based image references put it in a cache entry before
     * queueing the decode, so the entry is not queued twice. Button backgrounds use copies made by
     * copyDrawable, while the slider branch of applyBackgrounds sets this shared instance directly
     * as a thumb or background.
     */
    public static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
    /**
     * Ripple tint for pressed feedback: HSV with zero hue, zero saturation and value 0.4 gives an
     * opaque mid grey, roughly 0xFF666666.
     */
    public static final int RIPPLE_COLOUR = Color.HSVToColor(new float[]{0, 0, 0.4f});
    /**
     * Set while a top-level definition before the first page is being read. parseApplet,
     * parseWebView, parsePopup and parseScrollPanel check these flags to choose between filling a
     * definition and building an element that refers to one by id. Popups and scroll panels nested
     * in a definition clear and restore their flag around the inner parse.
     */
    public boolean inWebViewDefinition, inAppletDefinition, inScrollPanelDefinition, inPopupDefinition;
    /**
     * Scratch drawable shared by applyBackgrounds and setButtonOverlay. applyBackgrounds fills it
     * before calling setButtonOverlay, which reads it for the click layer. applyBackgrounds then
     * sets it to null and reuses it for the button's own background.
     */
    public StateListDrawable stateDrawable;
    /**
     * Text of the element being closed. Every START_TAG sets it to null, a non-whitespace TEXT
     * event stores it, and every END_TAG turns null into an empty string, so parseIntText and
     * parseFloatText read the innermost text just seen.
     */
    public String currentText;
    /**
     * The event the parser is on. Each parse method advances it and leaves it on the closing tag
     * where it returned; the caller's loop then calls next to move past that tag.
     */
    public int currentEvent;
    /**
     * Marks which element is open. The caller sets a flag before calling the matching parse
     * method, and that method clears it at its closing tag; inContainer is the exception and is
     * cleared by callers. currentNode checks the flags in a fixed order to choose the Yoga node
     * that style and position values go to.
     */
    public boolean inPage, inPopup, inScrollPanel, inImage, inButton, inSlider, inSpacer, inContainer, inApplet, inWebView;
    /**
     * Element under construction for each kind. Callers create buttons, images, web views,
     * applets, spacers and popup views before the parse call. Sliders and scroll panels are
     * created when their MODE element closes, and parseContainer creates its own container.
     */
    public ActionButton button;
    public SliderView slider;
    public TextElement image;
    public NodeLayoutItem webView;
    public WidgetElement widget;
    public ElementView spacer;
    public Container currentContainer;
    public YogaAnimatedView popupView;
    public FrameLayout scrollPanel;
    /**
     * Definitions under construction. Each is stored in its list or sparse array when its closing
     * tag is reached, and elements parsed later find it by id.
     */
    public HostView popupDefinition;
    public LayoutHostView scrollPanelDefinition;
    public Page2 page;
    public TextStyle appletDefinition;
    public ElementState webViewDefinition;
    /**
     * Ripple backgrounds need API 21 or newer and the helper's rippleDrawable setting to be on.
     */
    public final boolean useRipple;
    /**
     * True until the first PAGE tag opens. While it holds, parseDocument reads scroll panel,
     * popup, applet and web view definitions at top level; definitions placed after a page are
     * skipped.
     */
    public boolean beforePages;
    /**
     * Next key for cache entries added by file name. Each new entry is appended to the session
     * drawable cache under the current value, which then goes up by one.
     */
    public int imageCounter;
    /**
     * Number of decoder threads: one less than the processor count, kept between 1 and 16. With 8
     * processors it is 7; with 1 processor it is 1.
     */
    public final int threadCount;
    /**
     * Pool of ImageLoadTask objects, sized at twenty per decoder thread. Each task puts itself
     * back into the pool at the end of run.
     */
    public final ObjectPool taskPool;
    /**
     * Scratch rectangle for nine-patch padding in applyBackgrounds; each slider overwrites it
     * through getPadding before reading it.
     */
    public final Rect paddingRect;
    public final Context context;
    /**
     * True for compact layout files. These use short tag names and never add zone ids to a page's
     * pendingIds.
     */
    public final boolean isLayoutMode;
    /**
     * Length of the image folder path at the start of textBuilder; tasks cut the builder back to
     * this length before appending a file name.
     */
    public final int textLength;
    /**
     * Path builder shared by the decode tasks and preloaded with the image folder path;
     * ImageLoadTask.run locks it because several decoder threads use it.
     */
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
    /**
     * isScaled comes from the session orientation. isPixelLayout changes how slider and button
     * subnodes are treated in applyBackgrounds and setButtonOverlay, silences some missing-subnode
     * warnings, and makes the constructor sort children by type.
     */
    public boolean isScaled, isPixelLayout;
    /**
     * Pages in document order, raw-typed and holding Page2. When the session orientation is 2, the
     * second page of a pair is not added here and is reached through parentPage.
     */
    public ArrayList pageList;
    /**
     * Applet definitions keyed by their ID; elements look them up with get, which gives null for
     * an unknown id.
     */
    public SparseArray<TextStyle> appletDefinitions;
    /**
     * Definition lists are searched linearly by id. bitmapList is filled after decoding with every
     * bitmap held by a ScaledBitmapDrawable in the drawable cache.
     */
    public ArrayList webViewDefinitions, popupDefinitions, scrollPanelDefinitions, bitmapList;
    /**
     * Decoder pool. It is set to null once it has been shut down and drained, and the constructor
     * returns early when it was never created.
     */
    public ExecutorService executor;

    /**
     * Runs the whole parse synchronously: builds the name set, parses, waits for image decoding,
     * applies backgrounds and collects the decoded bitmaps. sourceType 1, 2 or 3 selects compact
     * names, and 3 also keeps a scaled compact file out of pixel layout. The reader is closed in
     * every case, and exceptions raised while parsing are printed rather than thrown.
     */
    @SuppressWarnings("NullAway.Init")
    public LayoutParser(Context context, AppState inst, FileReader reader, int sourceType) {
        useRipple = Build.VERSION.SDK_INT >= 21 && JalrarenHelper.rippleDrawable;
        beforePages = true;
        imageCounter = 0;
        threadCount = Math.min(16, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        taskPool = new ObjectPool(new ImageLoadTaskFactory(), threadCount * 20);
        paddingRect = new Rect();
        this.context = context;
        // Any other sourceType, including 0, selects the long-form names.
        switch (sourceType) {
            case 1:
            case 2:
            case 3:
                isLayoutMode = true;
                break;
            default:
                isLayoutMode = false;
        }
        // Image file names read from the layout are resolved relative to this folder path, which
        // textBuilder keeps as its fixed prefix.
        String dataPath = JalrarenHelper.getButtonImagesDir();
        textLength = dataPath.length();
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
        // After the single letters, the compact keys go on as letter-digit pairs; they are matched
        // exactly as written.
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
            // A fresh pull parser reads from the given reader. The factory's default is not
            // namespace-aware, which matches the null namespace passed to every getAttributeValue
            // call.
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(reader);
            long startTime = System.currentTimeMillis();
            // A session orientation of -1 means an unscaled layout. Any other value makes elements
            // absolutely positioned and fonts default to SCALED.
            isScaled = inst.sessionHandle.orientation != -1;
            // Long-form files use pixel layout when the helper's adpVersion is below 6.1; compact
            // files use it only when scaled and sourceType is not 3. Otherwise isPixelLayout keeps
            // its default of false. For example, a scaled compact file with sourceType 2 uses
            // pixel layout, while with sourceType 3 it does not.
            if (!isLayoutMode) isPixelLayout = JalrarenHelper.adpVersion < 6.1f;
            else if (isScaled && sourceType != 3) isPixelLayout = true;
            // These capacities are only initial sizes; the lists grow as needed.
            pageList = new ArrayList<>(24);
            appletDefinitions = new SparseArray<>(10);
            webViewDefinitions = new ArrayList<>(10);
            popupDefinitions = new ArrayList<>(10);
            scrollPanelDefinitions = new ArrayList<>(10);
            bitmapList = new ArrayList<>(64);
            // Created before parsing so image loads can be queued as soon as their tags close,
            // which lets decoding overlap with the rest of the parse.
            executor = Executors.newFixedThreadPool(threadCount);
            // A fresh font cache for this parse. loadTypeface fills it, so fonts used in an
            // earlier parse are read from disk again.
            inst.fontStyles = new ArrayList<>();
            if (!isScaled) {
                // In unscaled layouts, a point scale factor of 0 on the default Yoga config turns
                // off Yoga's rounding of layout values to the pixel grid.
                YogaConfig.getDefaultConfig().setPointScaleFactor(0f);
            }
            // If parsing throws, the catch blocks only print, and pages, popups and scroll panels
            // are never stored on inst. inst.fontStyles has already been replaced by then.
            parseDocument(inst);
            // Pixel layouts reorder each root container's children by element type; see
            // TypeOrderComparator.
            if (isPixelLayout) sortChildren();
            // Results are published only after parsing and sorting have finished without an
            // exception; the lists handed over are the parser's own objects.
            inst.hostViews = popupDefinitions;
            inst.layoutHostViews = scrollPanelDefinitions;
            inst.pages = pageList;
            // Logs the parse time in milliseconds. This does not include the wait for image
            // decoding below.
            LogHandler.logWarning("LayoutXMLParse", Long.toString(System.currentTimeMillis() - startTime));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Dropped so the parser and its input can be collected; nothing after this point reads
            // from it.
            parser = null;
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            // executor is null only when an exception struck before the pool was created. The
            // constructor then ends without waiting, applying backgrounds or collecting bitmaps.
            if (executor == null) return;
        }
        // Backgrounds can only be built from decoded drawables, so the pool is shut down and
        // drained first. If the 120-second wait runs out, awaitTermination returns false and
        // resetLayoutState still runs. If the wait is interrupted, executor stays set and
        // resetLayoutState is skipped.
        if (!executor.isTerminated()) {
            executor.shutdown();
            try {
                executor.awaitTermination(120, TimeUnit.SECONDS);
                executor = null;
                resetLayoutState();
            } catch (InterruptedException ignored) {
            }
        }
        // Walks every cache entry and keeps the bitmap of each ScaledBitmapDrawable; entries whose
        // drawable is null or of another type are skipped.
        int drawableCacheSize = inst.sessionHandle.drawableCache.size();
        for (int i = 0; i < drawableCacheSize; i++) {
            Drawable bitmapDrawable = inst.sessionHandle.drawableCache.valueAt(i).drawable;
            if (bitmapDrawable instanceof ScaledBitmapDrawable)
                bitmapList.add(((ScaledBitmapDrawable) bitmapDrawable).getBitmap());
        }
        // Asks for a collection once parsing and decoding are over; the runtime may treat it only
        // as a hint.
        System.gc();
    }

    /**
     * Linear search of the drawable cache by file name, returning the first entry whose name
     * equals str, or null. The parse methods use it so that a file named twice shares one entry
     * and is decoded once; each lookup costs time in proportion to the cache size.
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
        // Reads currentText, so it must be called at an END_TAG. Unknown letters are ignored. For
        // example, "B|U" gives 1 | 4 = 5 and "I|S" gives 2 | 8 = 10; loadTypeface only looks at
        // bits 1 and 2.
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
     * Reads the value from the attribute named by str, for example "Left", and its unit from str +
     * "U", so "LeftU"; a missing unit counts as points. A missing or unparsable value is skipped,
     * but an AUTO unit sets an auto margin whether or not a value is present. For example,
     * Left="10" LeftU="2" sets a 10 percent left margin.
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
     * Shared by parsePadding and by applyBackgrounds, which copies a text element's subnode
     * padding onto the element's node. Undefined and point units set points and percent sets a
     * percentage; any other unit, or the 1E21F value, leaves the edge as it was.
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

    /**
     * Reads an attribute such as "Top" and its "TopU" unit the same way as parseMargin, but has no
     * auto case; Top="4" with no TopU sets 4 points.
     */
    public void parsePadding(YogaNode yogaNode, YogaEdge edge, String str) {
        applyPadding(yogaNode, edge,
                parseFloatAttr(str), parseUnitAttr(str + "U", YogaUnit.UNDEFINED));
    }

    /**
     * Sets one edge offset of the node. Units other than undefined, point and percent are ignored,
     * so Right="25" RightU="2" places the right edge 25 percent in, while RightU="3" has no
     * effect.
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
        // Returns at the closing applet tag. A definition is stored by its id in
        // appletDefinitions; an element is linked to a stored definition by id, so definitions
        // have to come before the pages that use them. container is null for definitions and is
        // only read in element mode.
        currentEvent = parser.next();
        while (currentEvent != XmlPullParser.END_DOCUMENT) {
            switch (currentEvent) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();
                    currentText = null;
                    if (!inAppletDefinition) {
                        // In element mode, YGNODE and ATTRIBUTES blocks are handed to their own
                        // parsers; in a definition, only the TEXT start tag is read here.
                        if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            widget.attributes = new NodeStyle();
                            parseAttributes(widget);
                        }
                    } else if (name.equals(textTag)) {
                        // The TEXT tag carries the whole text style as XML attributes, and missing
                        // numbers read as 0 through parseIntAttr. The font style is read first
                        // because loadTypeface needs it.
                        appletDefinition.fontStyle = parseIntAttr(fontStyleAttr);
                        appletDefinition.typeface = loadTypeface(parser.getAttributeValue(null, fontAttr), appletDefinition.fontStyle, inst);
                        appletDefinition.fontSize = parseIntAttr(fontSizeAttr);
                        // FONT_SCALING 0 selects the shared SCALED marker and 1 the shared FONT
                        // marker. 2 selects null, which makes applyBackgrounds register a
                        // FontStyle on the page for this typeface and size. Any other number
                        // leaves the field unchanged, and without the attribute the choice follows
                        // isScaled.
                        String str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    appletDefinition.background = FontStyle.SCALED;
                                    break;
                                case 1:
                                    appletDefinition.background = FontStyle.FONT;
                                    break;
                                case 2:
                                    appletDefinition.background = null;
                                    break;
                            }
                        } else {
                            appletDefinition.background = isScaled ? FontStyle.SCALED : FontStyle.FONT;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        // Unlike parseIntAttr, Integer.parseInt here throws on a non-numeric
                        // value; the field only changes when the attribute is present.
                        if (str != null) appletDefinition.ellipsize = Integer.parseInt(str);
                        appletDefinition.minFontSize = parseIntAttr(fontMinSizeAttr);
                        appletDefinition.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        // Line height pairs the float attribute with the unit number from its U
                        // attribute. A missing value gives 1E21F and a missing unit gives unit 0.
                        appletDefinition.lineHeight = YogaValue.obtainFrom(parseFloatAttr(lineHeightAttr), YogaUnit.fromInt(parseIntAttr(lineHeightUnitAttr)));
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            // Colours are hexadecimal ARGB. When the alpha byte is zero the colour
                            // is made opaque, so "ff8000" becomes 0xFFFF8000; an explicit alpha of
                            // 00 is made opaque the same way.
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000; // opaque when no alpha given
                            appletDefinition.textColor = (int) colour;
                        }
                        str = parser.getAttributeValue(null, textAlignAttr);
                        // Only the literal values left, right and center are recognised, each
                        // pinned to the top; anything else leaves gravity unchanged.
                        if ("left".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.LEFT;
                        else if ("right".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.RIGHT;
                        else if ("center".equals(str)) appletDefinition.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        // Scaled layouts always centre applet text, and an unset gravity also
                        // falls back to centre.
                        if (appletDefinition.gravity == 0 || isScaled) appletDefinition.gravity = Gravity.CENTER;
                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    // An element with no text still yields a non-null currentText here. String
                    // fields then get "", while number parsing throws NumberFormatException, which
                    // ends the whole parse in the constructor's catch.
                    if (currentText == null) currentText = "";
                    if (name.equals(appletTag)) {
                        if (inAppletDefinition) {
                            // Definitions are keyed by the id read from their ID child; a
                            // definition without one is stored under whatever value its id field
                            // holds.
                            appletDefinitions.append(appletDefinition.id, appletDefinition);
                            inAppletDefinition = false;
                        } else {
                            // addChild puts the widget in the container's overlay list instead
                            // when its attributes carry a placeholder type.
                            addChild(container, widget);
                            widget.setParentLayout(container);
                            YogaNode yogaNode = currentNode();
                            // Scaled layouts position every element absolutely from its LEFT and
                            // TOP values.
                            if (yogaNode != null && isScaled)
                                yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            // Cleared before returning so currentNode no longer resolves to this
                            // widget.
                            inApplet = false;
                        }
                        return;
                    }
                    if (name.equals(idAttr)) {
                        // In element mode an unknown id leaves widget.applet null;
                        // applyBackgrounds then skips the font record and applet creation for it.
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
                            // Widths below 25 are replaced by 100 and the node is hidden with
                            // display NONE, so WIDTH 10 yields a hidden node 100 wide. The height
                            // branch below follows the same rule.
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
                        widget.name = currentText;
                    } else if (name.equals(fontStyleAttr)) {
                        // These long-form text keys write to appletDefinition in both modes; in
                        // element mode that is whichever definition was parsed last.
                        appletDefinition.fontStyle = parseFontStyle();
                    } else if (name.equals(fontSizeAttr)) {
                        appletDefinition.fontSize = parseIntText();
                    } else if (name.equals(fontAttr)) {
                        // FONT has to close after FONT_STYLE, because the typeface is chosen with
                        // the style read so far. Choosing a font this way also resets gravity to
                        // centre.
                        appletDefinition.typeface = loadTypeface(currentText, appletDefinition.fontStyle, inst);
                        appletDefinition.gravity = Gravity.CENTER;
                    } else if (name.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        appletDefinition.textColor = (int) colour;
                    } else if (name.equals(backgroundColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        appletDefinition.backgroundColor = (int) colour;
                    } else if (name.equals(transparentAttr)) {
                        // The TRANSPARENT element sets the flag just by being present; its text is
                        // not read.
                        appletDefinition.transparent = true;
                    } else if (name.equals(appletClassAttr)) {
                        appletDefinition.appletClass = currentText;
                    } else if (name.equals(optionalDataAttr)) {
                        appletDefinition.optionalData = currentText;
                    } else if (name.equals(deviceAttr)) {
                        appletDefinition.deviceIndex = parseIntText();
                    }
                }
                break;
                case XmlPullParser.TEXT: {
                    // Whitespace-only text is dropped so that indentation between tags never
                    // reaches the END_TAG handlers.
                    if (!parser.isWhitespace()) currentText = parser.getText();
                    else currentText = null;
                }
                break;
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Reads an ATTRIBUTES block into the NodeStyle the caller has just attached to item, and
     * returns at its closing tag. The collapse entry copies the item's Yoga node style as it is at
     * that moment, so a YGNODE block has to come before ATTRIBUTES for collapse to include it.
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
                        // Only spacers get a custom measure function. The base and adjustment
                        // values are stored in opacity and opacityOffset, and the item is cast to
                        // ElementView to serve as the measure function.
                        case "custom_measure_width":
                            if (inSpacer) {
                                attributes.opacity = parseFloatAttr("base");
                                attributes.opacityOffset = parseFloatAttr("adj");
                                item.getNode().setMeasureFunction((ElementView) item);
                            }
                            break;
                        // Height counterpart of the block above, with its values stored in scaleY
                        // and rotation.
                        case "custom_measure_height":
                            if (inSpacer) {
                                attributes.scaleY = parseFloatAttr("base");
                                attributes.rotation = parseFloatAttr("adj");
                                item.getNode().setMeasureFunction((ElementView) item);
                            }
                            break;
                        // Each layout entry becomes a Spacing, with max_lines in unit and the
                        // threshold sizes in start and end. It is appended to attributes.children,
                        // which an enclosing layouts tag must have created first.
                        case "layout": {
                            NodeStyle.Spacing spacing = new NodeStyle.Spacing();
                            spacing.unit = parseIntAttr("max_lines");
                            spacing.start = YogaValue.obtainFrom(parseFloatAttr("threshold_width"), YogaUnit.fromInt(parseIntAttr("threshold_widthU")));
                            spacing.end = YogaValue.obtainFrom(parseFloatAttr("threshold_height"), YogaUnit.fromInt(parseIntAttr("threshold_heightU")));
                            attributes.children.add(spacing);
                            break;
                        }
                        // Makes two copies of the item's current node style: defaultNode keeps it
                        // and toggledNode receives the overrides below. Unlike parseYogaStyle, a
                        // value here needs an explicit unit of POINT or PERCENT. width="50"
                        // without widthU changes nothing, while width="50" widthU="2" gives
                        // toggledNode a 50 percent width.
                        case "collapse": {
                            attributes.defaultNode = new YogaNode();
                            attributes.toggledNode = new YogaNode();
                            attributes.defaultNode.copyStyle(item.getNode());
                            attributes.toggledNode.copyStyle(item.getNode());
                            float value = parseFloatAttr("width");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("widthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("height");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("heightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setHeightPercent(value);
                                }
                            }
                            value = parseFloatAttr("minWidth");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("minWidthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setMinWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setMinWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("minHeight");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("minHeightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setMinHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setMinHeightPercent(value);
                                }
                            }
                            value = parseFloatAttr("maxWidth");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("maxWidthU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setMaxWidth(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setMaxWidthPercent(value);
                                }
                            }
                            value = parseFloatAttr("maxHeight");
                            if (value != 1E21F) {
                                switch (parseUnitAttr("maxHeightU", YogaUnit.UNDEFINED)) {
                                    case POINT:
                                        attributes.toggledNode.setMaxHeight(value);
                                        break;
                                    case PERCENT:
                                        attributes.toggledNode.setMaxHeightPercent(value);
                                }
                            }
                            // The thresholds keep their unit, which defaults to UNDEFINED; flags
                            // is a plain integer that defaults to 0.
                            attributes.maxWidth = YogaValue.obtainFrom(parseFloatAttr("threshold_width"), parseUnitAttr("threshold_widthU", YogaUnit.UNDEFINED));
                            attributes.maxHeight = YogaValue.obtainFrom(parseFloatAttr("threshold_height"), parseUnitAttr("threshold_heightU", YogaUnit.UNDEFINED));
                            attributes.behaviourFlags = parseIntAttr("flags");
                            break;
                        }
                        case "layouts":
                            attributes.children = new ArrayList<>();
                            break;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    // At the closing ATTRIBUTES tag, the collected layout entries are sorted with
                    // StyleValueComparator before returning.
                    if (name.equals(attributesTag)) {
                        ArrayList list = attributes.children;
                        if (list != null)
                            Collections.sort(list, StyleValueComparator.INSTANCE);
                        return;
                    }
                    switch (name) {
                        case "show_hide_flags":
                            attributes.visibilityFlags = parseIntText();
                            break;
                        case "placeholder_type":
                            attributes.populateType = parseIntText();
                            break;
                        case "dynamic_zone_opts":
                            attributes.populateOptions = parseIntText();
                            break;
                        case "dynamic_source_opts":
                            // Because the text is still parsed, a non-numeric value here ends the
                            // whole parse even though the number is not kept; the width and height
                            // multipliers below behave the same way.
                            parseIntText(); // parsed but not stored
                            break;
                        case "allowed_selection_functions":
                            attributes.selectFlags = parseIntText();
                            break;
                        case "select_mode_default":
                            // not stored
                            break;
                        // The highlight colours follow the same hex ARGB rule as elsewhere and are
                        // made opaque when the alpha byte is zero.
                        case "highlight_zone_powered": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.activeColour = (int) colour;
                            break;
                        }
                        case "highlight_source_selected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.sourceActiveColour = (int) colour;
                            break;
                        }
                        case "highlight_zone_unpowered": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.inactiveColour = (int) colour;
                            break;
                        }
                        case "highlight_source_unselected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.sourceInactiveColour = (int) colour;
                            break;
                        }
                        case "highlight_selected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.selectedHighlightColour = (int) colour;
                            break;
                        }
                        case "highlight_unselected": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.highlightColour = (int) colour;
                            break;
                        }
                        case "highlight_default": {
                            long colour = Long.parseLong(currentText, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            attributes.defaultValue = (int) colour;
                            break;
                        }
                        // rounded_corners turns on rounded corners just by being present; any text
                        // inside it is ignored.
                        case "rounded_corners":
                            attributes.roundedBackground = true;
                            break;
                        case "parentage_id":
                            attributes.groupId = parseIntText();
                            break;
                        case "persistent_id":
                            attributes.itemId = parseIntText();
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
                        // Gesture actions are stored as raw text; an empty element stores ""
                        // rather than null.
                        case "swipe_left_action":
                            attributes.swipeLeftAction = currentText;
                            break;
                        case "swipe_right_action":
                            attributes.swipeRightAction = currentText;
                            break;
                        case "pinch_action":
                            attributes.pinchInAction = currentText;
                            break;
                        case "spread_action":
                            attributes.pinchOutAction = currentText;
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

    /**
     * Fills the button the caller created, reading child elements until the closing BUTTON tag,
     * and then adds it to container. Images named here are deduplicated through the drawable cache
     * and queued for decoding, but the backgrounds themselves are only built later in
     * applyBackgrounds. Several ActionButton fields hold values their names do not suggest, as the
     * assignments below show.
     */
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
                        // The normal text style goes into reused fields: maxLines takes the font
                        // style bits, letterSpacing the font size, fallbackWidth and
                        // fallbackHeight the min and max font size, backgroundSpec the FontStyle
                        // marker, and borderWidth the gravity. applyBackgrounds reads them back
                        // under these names.
                        button.maxLines = parseIntAttr(fontStyleAttr);
                        // Falls back to the button's current typeface when custom fonts are off or
                        // the font file is missing.
                        button.normalTypeface = loadTypeface(parser.getAttributeValue(null, fontAttr), button.maxLines, inst);
                        if (button.normalTypeface == null)
                            button.normalTypeface = button.getTypeface();
                        button.letterSpacing = parseIntAttr(fontSizeAttr);
                        str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    button.backgroundSpec = FontStyle.SCALED;
                                    break;
                                case 1:
                                    button.backgroundSpec = FontStyle.FONT;
                                    break;
                                case 2:
                                    button.backgroundSpec = null;
                                    break;
                            }
                        } else {
                            button.backgroundSpec = isScaled ? FontStyle.SCALED : FontStyle.FONT;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) button.ellipsizeMode = Integer.parseInt(str);
                        button.fallbackWidth = parseIntAttr(fontMinSizeAttr);
                        button.fallbackHeight = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.normalTextColor = (int) colour;
                        }
                        str = parser.getAttributeValue(null, activeTextColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.altTextColor = (int) colour;
                        }
                        // TEXT_ALIGN is a raw Gravity number here, not the left/right/center words
                        // used for applets; 0 or a missing value becomes centre.
                        button.borderWidth = parseIntAttr(textAlignAttr);
                        if (button.borderWidth == 0) //sensible default
                            button.borderWidth = Gravity.CENTER;
                    } else if (str.equals(activeTextAttr)) {
                        // The ACTIVE_TEXT tag fills the active-state fields boldPaintFlags,
                        // boldTypeface, boldTextSize, altStyleHolder and altGravity. Ellipsizing
                        // and the min/max sizes share the normal-state fields and overwrite them.
                        button.boldPaintFlags = parseIntAttr(activeFontStyleAttr);
                        button.boldTypeface = loadTypeface(parser.getAttributeValue(null, activeFontAttr), button.boldPaintFlags, inst);
                        if (button.boldTypeface == null)
                            button.boldTypeface = button.getTypeface();
                        button.boldTextSize = parseIntAttr(activeFontSizeAttr);
                        str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    button.altStyleHolder = FontStyle.SCALED;
                                    break;
                                case 1:
                                    button.altStyleHolder = FontStyle.FONT;
                                    break;
                                case 2:
                                    button.altStyleHolder = null;
                                    break;
                            }
                        } else {
                            button.altStyleHolder = isScaled ? FontStyle.SCALED : FontStyle.FONT;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) button.ellipsizeMode = Integer.parseInt(str);
                        button.fallbackWidth = parseIntAttr(fontMinSizeAttr);
                        button.fallbackHeight = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, activeTextColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            button.altTextColor = (int) colour;
                        }
                        button.altGravity = parseIntAttr(activeTextAlignAttr);
                        if (button.altGravity == 0) //sensible default
                            button.altGravity = Gravity.CENTER;
                    } else if (str.equals(classAttr)) {
                        // A CLASS start tag carries packed button options in its OPTIONAL_DATA
                        // attribute; ButtonParams.fromPacked unpacks them, and a missing attribute
                        // passes 0.
                        button.buttonParams = ActionButton.ButtonParams.fromPacked(parseIntAttr(optionalDataAttr));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    str = parser.getName();
                    if (currentText == null) currentText = "";
                    if (str.equals(buttonTag)) {
                        // A button inside a scroll panel definition records the definition's id in
                        // delayMs; one inside a popup definition records it in lastWidth.
                        if (inScrollPanelDefinition) button.delayMs = scrollPanelDefinition.zOrder;
                        else if (inPopupDefinition) button.lastWidth = popupDefinition.zOrder;
                        addChild(container, button);
                        YogaNode yogaNode = currentNode();
                        // Scaled layouts position the button absolutely; the node comes from
                        // currentNode while inButton is still true.
                        if (yogaNode != null && isScaled) {
                            yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                        }
                        inButton = false;
                        return;
                    }
                    // The view id is the action code plus a fixed offset; other element kinds add
                    // their own offsets in their ID handlers.
                    if (str.equals(idAttr)) {
                        button.actionCode = parseIntText();
                        button.setId(button.actionCode + 65535);
                    } else if (str.equals(zoneAttr)) {
                        button.index = parseIntText();
                        int zone = button.index;
                        // Zones 0 to 95 go into the page's zone list, except inside a dynamic
                        // scroll-panel definition or in compact layout files. Zone -100 turns on
                        // page sync instead. Other values only set button.index.
                        if (zone >= 0 && zone < ZoneManager.MAX_ZONES && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().pendingIds.add(button.index);
                        } else if (zone == -100) {
                            button.pageSyncEnabled = true;
                        }
                    } else if (str.equals(classAttr)) {
                        // The same CLASS element's text, read at its closing tag, sets sourceCode.
                        button.sourceCode = parseIntText();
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
                        // OVERLAY_LEFT has to come first among the overlay elements, because it
                        // creates both overlay nodes that OVERLAY_TOP, OVERLAY_WIDTH and
                        // OVERLAY_HEIGHT then fill.
                        button.layoutNode = new YogaNode();
                        button.altNode = new YogaNode();
                        // low half is the normal value, high half the active value
                        int intVal = parseIntText();
                        // Both halves are signed 16-bit numbers. The active half falls back to the
                        // normal one when it is 0, or when it is -1 while the normal half is
                        // negative. For example, 0x0014000A gives 10 and 20, 10 gives 10 for both,
                        // and -5 (0xFFFFFFFB) gives -5 for both.
                        short val1 = (short) (intVal & 0xffff), val2 = (short) (intVal >> 16);
                        if (val1 < 0 && val2 == -1 || val2 == 0) val2 = val1;
                        button.layoutNode.setPosition(YogaEdge.LEFT, val1);
                        button.altNode.setPosition(YogaEdge.LEFT, val2);
                    } else if (str.equals(overlayTopAttr)) {
                        int intVal = parseIntText();
                        // Same packing and fallback as OVERLAY_LEFT, applied to the top edge.
                        short val1 = (short) (intVal & 0xffff), val2 = (short) (intVal >> 16);
                        if (val1 < 0 && val2 == -1 || val2 == 0) val2 = val1;
                        button.layoutNode.setPosition(YogaEdge.TOP, val1);
                        button.altNode.setPosition(YogaEdge.TOP, val2);
                    } else if (str.equals(overlayWidthAttr)) {
                        int intVal = parseIntText();
                        // The normal overlay size is the unsigned low 16 bits. When any high bit
                        // is set, the high half is shifted down for the active overlay; otherwise
                        // the active overlay reuses the normal value. For example, 0x00C80064
                        // gives 100 and 200, and 100 gives 100 for both.
                        button.layoutNode.setWidth(intVal & 0xffff);
                        if ((intVal & 0xffff0000) != 0) intVal >>= 16;
                        button.altNode.setWidth(intVal & 0xffff);
                    } else if (str.equals(overlayHeightAttr)) {
                        int intVal = parseIntText();
                        button.layoutNode.setHeight(intVal & 0xffff);
                        if ((intVal & 0xffff0000) != 0) intVal >>= 16;
                        button.altNode.setHeight(intVal & 0xffff);
                        // OVERLAY_HEIGHT completes the overlay set, so the normal overlay node is
                        // appended under the button's node here.
                        button.getNode().addChildAt(button.layoutNode, button.getNode().getChildCount());
                        if (!button.layoutNode.getPosition(YogaEdge.LEFT).equals(button.altNode.getPosition(YogaEdge.LEFT)) || !button.layoutNode.getPosition(YogaEdge.TOP).equals(button.altNode.getPosition(YogaEdge.TOP)) || !button.layoutNode.getWidth().equals(button.altNode.getWidth()) || !button.layoutNode.getHeight().equals(button.altNode.getHeight())) //Active overlay differs, so it gets its own node
                            button.getNode().addChildAt(button.altNode, button.getNode().getChildCount());
                        else button.altNode = button.layoutNode;
                    } else if (str.equals(appletTag)) {
                        // An APPLET element inside a button links an applet definition as its
                        // action listener; an unknown id leaves it null.
                        button.actionListener = appletDefinitions.get(parseIntText());
                    } else if (str.equals(soundAttr)) {
                        button.actionArgument = currentText;
                    } else if (str.equals(pressUpActionAttr)) {
                        button.actionTarget = currentText;
                    } else if (str.equals(pressDownActionAttr)) {
                        button.actionSpec = currentText;
                    } else if (str.equals(longPressActionAttr)) {
                        button.altPressAction = currentText;
                    } else if (str.equals(overlayImageAttr)) {
                        // Name-based image: an existing cache entry with the same file name is
                        // reused; otherwise a new entry is appended under imageCounter and a
                        // decode task is queued for it. The task fills the entry's drawable when
                        // it finishes, so every holder of the entry sees the result.
                        button.backgroundDrawable = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.backgroundDrawable == null) {
                            button.backgroundDrawable = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.backgroundDrawable);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.backgroundDrawable;
                            executor.execute(task);
                        }
                    } else if (str.equals(activeOverlayImageAttr)) {
                        // Same load-or-reuse pattern for the active overlay image, kept in
                        // pressAnimation.
                        button.pressAnimation = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.pressAnimation == null) {
                            button.pressAnimation = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.pressAnimation);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.pressAnimation;
                            executor.execute(task);
                        }
                    } else if (str.equals(normalImageAttr)) {
                        // Same pattern for the normal background image, kept in fillStyle.
                        button.fillStyle = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.fillStyle == null) {
                            button.fillStyle = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.fillStyle);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.fillStyle;
                            executor.execute(task);
                        }
                    } else if (str.equals(pressedImageAttr)) {
                        // Same pattern for the pressed background image, kept in disabledDrawable.
                        button.disabledDrawable = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.disabledDrawable == null) {
                            button.disabledDrawable = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.disabledDrawable);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.disabledDrawable;
                            executor.execute(task);
                        }
                    } else if (str.equals(activeImageAttr)) {
                        // Same pattern for the active background image, kept in checkedDrawable.
                        button.checkedDrawable = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (button.checkedDrawable == null) {
                            button.checkedDrawable = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, button.checkedDrawable);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = button.checkedDrawable;
                            executor.execute(task);
                        }
                    } else if (str.equals(actionOptionAttr)) {
                        // 1 makes the button latch and 2 sets hasAction; other values set neither.
                        switch (parseIntText()) {
                            case 1:
                                button.latchAction = true;
                                break;
                            case 2:
                                button.hasAction = true;
                                break;
                        }
                    } else if (str.equals(hideGroupAttr)) {
                        button.groupId = parseIntText();
                    } else if (str.equals(hitRegionAttr)) {
                        // The hit region text is handed to IntPairArray.parse exactly as written.
                        button.dataBinding = IntPairArray.parse(currentText);
                    } else if (str.equals(fontStyleAttr)) {
                        button.maxLines = parseFontStyle();
                    } else if (str.equals(fontSizeAttr)) {
                        // A long-form FONT_SIZE implies scaled text, so the SCALED marker is set
                        // along with the size.
                        button.letterSpacing = parseIntText();
                        button.backgroundSpec = FontStyle.SCALED;
                    } else if (str.equals(fontAttr)) {
                        button.normalTypeface = loadTypeface(currentText, button.maxLines, inst);
                        if (button.normalTypeface == null)
                            button.normalTypeface = button.getTypeface();
                        // Choosing a font through the long-form FONT element also centres the
                        // text.
                        button.borderWidth = Gravity.CENTER;
                    } else if (str.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        button.normalTextColor = (int) colour;
                    } else if (str.equals(activeTextColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        button.altTextColor = (int) colour;
                    } else if (str.equals(textTag)) {
                        button.normalText = currentText;
                    } else if (str.equals(activeTextAttr)) {
                        button.boldText = currentText;
                    } else if (str.equals(extenderAttr)) {
                        button.dataKey = currentText;
                    } else if (str.equals(variableAttr)) {
                        button.action = currentText;
                    } else if (str.equals(dynamicAttr)) {
                        // DYNAMIC copies the button's zone into iconRes, so ZONE has to close
                        // before DYNAMIC for the copy to hold the right value.
                        button.followZone = true;
                        button.iconRes = button.index;
                    } else if (str.equals(overlayImageIdAttr)) {
                        // ID-based image: the entry must already be in the drawable cache under
                        // that key, since get returns null for a missing key. The first reference
                        // stores the shared transparent drawable before queueing, so later
                        // references see a non-null drawable and do not queue the same file again.
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.backgroundDrawable = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.backgroundDrawable = bitmapEntry;
                    } else if (str.equals(activeOverlayImageIdAttr)) {
                        // Same ID-based pattern for the active overlay image.
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.pressAnimation = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.pressAnimation = bitmapEntry;
                    } else if (str.equals(normalImageIdAttr)) {
                        // Same ID-based pattern for the normal, pressed and active background
                        // images in this and the next two branches.
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.fillStyle = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.fillStyle = bitmapEntry;
                    } else if (str.equals(pressedImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.disabledDrawable = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.disabledDrawable = bitmapEntry;
                    } else if (str.equals(activeImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            button.checkedDrawable = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else button.checkedDrawable = bitmapEntry;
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
     * Gives each view its own drawable: a BitmapDrawable is wrapped in a new ScaledBitmapDrawable,
     * any other drawable is rebuilt from its constant state, and null is passed through. Views
     * built from one cache entry therefore hold separate Drawable objects.
     */
    public Drawable copyDrawable(Resources res, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            drawable = new ScaledBitmapDrawable(res, (BitmapDrawable) drawable);
        } else if (drawable != null) {
            drawable = drawable.getConstantState().newDrawable(res);
        }
        return drawable;
    }

    /**
     * Runs once the decoder pool has drained. It applies backgrounds to every definition and page
     * without creating applets, then sets textSize to 0 on every FontStyle recorded for them.
     * Scroll panel definitions come first, then popup definitions, then pages together with their
     * paired half.
     */
    @SuppressWarnings("unchecked")
    public void resetLayoutState() {
        for (LayoutHostView item : (ArrayList<LayoutHostView>) scrollPanelDefinitions) {
            applyBackgrounds(item.detach, false);
            // Overflow is set to SCROLL only after applyBackgrounds has run, so the SCROLL branch
            // there did not wrap the definition's own container during this pass.
            item.detach.getNode().setOverflow(YogaOverflow.SCROLL);
            for (Object fontStyle : item.items) ((FontStyle) fontStyle).textSize = 0f;
            // For dynamic panels the template children are dropped from the container once their
            // backgrounds are set; primaryChild, secondaryChild and tertiaryChild still refer to
            // them.
            if (item.primaryChild != null) item.detach.children.clear();
        }
        for (Object entry : popupDefinitions) {
            Page2 item = (HostView) entry;
            applyBackgrounds(item.detach, false);
            for (Object fontStyle : item.items) ((FontStyle) fontStyle).textSize = 0f;
        }
        for (Page2 item : (ArrayList<Page2>) pageList) {
            applyBackgrounds(item.detach, false);
            for (Object fontStyle : item.items) ((FontStyle) fontStyle).textSize = 0f;
            // The second half of a page pair is not in pageList, so it is reached here through
            // parentPage.
            Page2 paired = item.parentPage;
            if (paired != null) {
                applyBackgrounds(paired.detach, false);
                for (Object fontStyle : item.parentPage.items) ((FontStyle) fontStyle).textSize = 0f;
            }
        }
    }

    /**
     * Turns a container's parsed image entries and text settings into views and drawables. Buttons
     * get state-list backgrounds and overlay layers, sliders get thumb and frame views, images get
     * backgrounds and shared font records, applets get font records and optional instances, and
     * popups get slide-in margins. Nested containers recurse with the same createApplets flag, and
     * overlay children are handled afterwards with it set to true. Finally the container gets a
     * scroll wrapper or unclipped drawing according to its Yoga overflow.
     */
    @SuppressWarnings("unchecked")
    public void applyBackgrounds(Container parent, boolean createApplets) {
        for (Object child : parent.children) {
            LayoutItem item = (LayoutItem) child;
            if (item instanceof ActionButton) {
                ActionButton button = (ActionButton) item;
                Drawable overlayDrawable;
                boolean hasOverlay;
                // A normal overlay image gets its own StateListDrawable with an enabled entry,
                // which setButtonOverlay puts on the overlay layer; hasOverlay records that this
                // happened.
                if (button.backgroundDrawable != null) {
                    stateDrawable = new StateListDrawable();
                    // Each state entry gets its own copy of the cached drawable through
                    // copyDrawable.
                    overlayDrawable = copyDrawable(context.getResources(), button.backgroundDrawable.drawable);
                    stateDrawable.addState(STATE_ENABLED_SET, overlayDrawable);
                    setButtonOverlay(button, false);
                    hasOverlay = true;
                } else {
                    overlayDrawable = null;
                    hasOverlay = false;
                }
                // An active overlay image adds the custom active state. Without a normal overlay,
                // a transparent enabled entry is added first and the overlay is built showing the
                // active node. With a normal overlay, the state is added to the same
                // StateListDrawable object already handed to the overlay layer.
                if (button.pressAnimation != null) {
                    if (!hasOverlay) {
                        stateDrawable = new StateListDrawable();
                        stateDrawable.addState(STATE_ENABLED_SET, copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                    }
                    Drawable activeDrawable = copyDrawable(context.getResources(), button.pressAnimation.drawable);
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, activeDrawable);
                    button.autoSize = true;
                    if (!hasOverlay) setButtonOverlay(button, true);
                } else if (hasOverlay && JalrarenHelper.adpVersion < 7.0f) {
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, overlayDrawable);
                }
                // the overlay drawable now belongs to the overlay view; build the background next
                stateDrawable = null;
                // The button's own background is built in a second StateListDrawable. The pressed
                // entry is added first, so a button that is pressed and enabled shows the pressed
                // image.
                if (button.disabledDrawable != null) {
                    stateDrawable = new StateListDrawable();
                    Drawable pressedDrawable = copyDrawable(context.getResources(), button.disabledDrawable.drawable);
                    stateDrawable.addState(STATE_PRESSED_SET, pressedDrawable);
                }
                if (button.fillStyle != null) {
                    if (stateDrawable == null) stateDrawable = new StateListDrawable();
                    Drawable normalDrawable = copyDrawable(context.getResources(), button.fillStyle.drawable);
                    stateDrawable.addState(STATE_ENABLED_SET, normalDrawable);
                }
                if (button.checkedDrawable != null) {
                    if (stateDrawable == null) stateDrawable = new StateListDrawable();
                    Drawable activeDrawable = copyDrawable(context.getResources(), button.checkedDrawable.drawable);
                    stateDrawable.addState(STATE_UNPRESSED_ACTIVE_SET, activeDrawable);
                    // showPressedBackground is set whenever an active background image exists.
                    button.showPressedBackground = true;
                }
                StateListDrawable background = stateDrawable;
                if (background != null) {
                    // Without a normal image, a transparent enabled entry is appended after the
                    // pressed and active entries.
                    if (button.fillStyle == null) {
                        background.addState(STATE_ENABLED_SET, copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                    }
                    // With ripples, the same StateListDrawable serves as both the content and the
                    // mask of the ripple.
                    if (useRipple) {
                        button.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), stateDrawable, stateDrawable));
                    } else button.setBackground(stateDrawable);
                } else
                    button.setBackground(copyDrawable(context.getResources(), TRANSPARENT_DRAWABLE));
                // loading holds for a button with no overlay image, a normal typeface from a TEXT
                // or FONT element, and no normal text. altVisible needs no active overlay
                // (autoSize) and no active text, and also needs either loading or an active
                // typeface.
                button.loading = !hasOverlay && button.normalTypeface != null && (button.normalText == null || button.normalText.isEmpty());
                button.altVisible = !button.autoSize && (button.loading || button.boldTypeface != null) && (button.boldText == null || button.boldText.isEmpty());
                // When loading is set, the gravity in borderWidth is rebuilt from the Yoga node.
                // justifyContent gives the horizontal part and alignItems the vertical part, and
                // anything other than start or end means centre. For example, FLEX_END with
                // FLEX_START gives RIGHT | TOP. The overlay view's node is used when an overlay
                // exists.
                if (button.loading) {
                    YogaNode yogaNode = button.overlayView != null ? button.overlayView.getYogaNode() : button.getNode();
                    button.borderWidth = 0;
                    switch (yogaNode.getJustifyContent()) {
                        case FLEX_START:
                            button.borderWidth |= Gravity.LEFT;
                            break;
                        case FLEX_END:
                            button.borderWidth |= Gravity.RIGHT;
                            break;
                        default:
                            button.borderWidth |= Gravity.CENTER_HORIZONTAL;
                    }
                    switch (yogaNode.getAlignItems()) {
                        case FLEX_START:
                            button.borderWidth |= Gravity.TOP;
                            break;
                        case FLEX_END:
                            button.borderWidth |= Gravity.BOTTOM;
                            break;
                        default:
                            button.borderWidth |= Gravity.CENTER_VERTICAL;
                    }
                }
                // Same derivation for the active-state gravity, stored in altGravity.
                if (button.altVisible) {
                    YogaNode yogaNode = button.overlayView != null ? button.overlayView.getYogaNode() : button.getNode();
                    button.altGravity = 0;
                    switch (yogaNode.getJustifyContent()) {
                        case FLEX_START:
                            button.altGravity |= Gravity.LEFT;
                            break;
                        case FLEX_END:
                            button.altGravity |= Gravity.RIGHT;
                            break;
                        default:
                            button.altGravity |= Gravity.CENTER_HORIZONTAL;
                    }
                    switch (yogaNode.getAlignItems()) {
                        case FLEX_START:
                            button.altGravity |= Gravity.TOP;
                            break;
                        case FLEX_END:
                            button.altGravity |= Gravity.BOTTOM;
                            break;
                        default:
                            button.altGravity |= Gravity.CENTER_VERTICAL;
                    }
                }
                // In scaled layouts, such buttons get 10 px of side padding and 5 px of top and
                // bottom padding. When no active typeface was given, every active-state field is
                // copied from the normal state, but an active colour that was already set is kept.
                if (button.loading && button.altVisible) { //both sets present in normal and active, sync these for safety
                    if (isScaled) {
                        button.setPadding(10, 5, 10, 5);
                    }
                    if (button.boldTypeface == null) {
                        button.boldTypeface = button.normalTypeface;
                        button.boldPaintFlags = button.maxLines;
                        button.boldTextSize = button.letterSpacing;
                        if (button.altTextColor == 0)
                            button.altTextColor = button.normalTextColor;
                        button.altGravity = button.borderWidth;
                        if (button.altNode == null)
                            button.altNode = button.layoutNode;
                        button.altStyleHolder = button.backgroundSpec;
                    }
                }
                // backgroundSpec null means the font size is held in a per-page FontStyle record.
                // With the FONT marker letterSpacing is cleared as well; only SCALED keeps the
                // size on the button.
                if (button.backgroundSpec == null) { //normal-state
                    // For a button with no overlay image, a typeface and a size above 0, the
                    // page's record is matched by typeface reference and exact size or created and
                    // registered. letterSpacing is then cleared because the record holds the size.
                    // For example, two such buttons with the same loaded typeface at size 18 share
                    // one record.
                    if (!hasOverlay && button.normalTypeface != null && button.letterSpacing > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().items) {
                            if (fontStyle.typeface == button.normalTypeface
                                    && fontStyle.textSize == button.letterSpacing) {
                                button.backgroundSpec = fontStyle;
                                break;
                            }
                        }
                        if (button.backgroundSpec == null) {
                            button.backgroundSpec = new FontStyle(button.normalTypeface, null);
                            button.backgroundSpec.textSize = button.letterSpacing;
                            parent.getPage().items.add(button.backgroundSpec);
                        }
                        button.letterSpacing = 0;
                    }
                } else if (button.backgroundSpec != FontStyle.SCALED)
                    button.letterSpacing = 0;
                // Active-state counterpart, skipped when an active overlay image exists
                // (autoSize).
                if (button.altStyleHolder == null) { //active-state
                    if (!button.autoSize && button.boldTypeface != null && button.boldTextSize > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().items) {
                            if (fontStyle.typeface == button.boldTypeface
                                    && fontStyle.textSize == button.boldTextSize) {
                                button.altStyleHolder = fontStyle;
                                break;
                            }
                        }
                        if (button.altStyleHolder == null) {
                            button.altStyleHolder = new FontStyle(button.boldTypeface, null);
                            button.altStyleHolder.textSize = button.boldTextSize;
                            parent.getPage().items.add(button.altStyleHolder);
                        }
                        button.boldTextSize = 0;
                    }
                } else if (button.altStyleHolder != FontStyle.SCALED)
                    button.boldTextSize = 0;
                // Buttons in a hide group start hidden; any groupId above 0 counts as a group.
                if (button.groupId > 0) button.setVisibility(View.GONE);
            } else if (item instanceof SliderView) {
                // Sliders come in two layouts. With thumbLayout (mode bit 0x80) the node tree
                // stays as parsed; otherwise a wrapper NodeView holding the slider and a separate
                // thumb view is built.
                SliderView slider = (SliderView) item;
                if (!slider.thumbLayout) {
                    slider.setThumb(TRANSPARENT_DRAWABLE);
                    // A thumb view is only built when the slider image entry has a drawable; the
                    // slider's own thumb is always transparent in this layout.
                    if (slider.sourceB != null && slider.sourceB.drawable != null) {
                        Drawable thumbDrawable = copyDrawable(context.getResources(), slider.sourceB.drawable);
                        View thumbView = new View(context);
                        slider.labelView = thumbView;
                        if (useRipple && thumbDrawable != TRANSPARENT_DRAWABLE)
                            thumbView.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), thumbDrawable, thumbDrawable));
                        else thumbView.setBackground(thumbDrawable);
                        // The wrapper takes over the slider node's style and z-order so it
                        // occupies the slider's place in the layout; the slider becomes a child
                        // inside it.
                        slider.wrapperView = new NodeView(context);
                        slider.wrapperView.getYogaNode().copyStyle(slider.getNode());
                        slider.wrapperView.getYogaNode().setZOrder(slider.getNode().getZOrder());
                        YogaNode childNode = slider.getNode().getChildCount() > 0 ? slider.getNode().getChildAt(0) : null;
                        // With no subnode, the slider node is reset to fill the wrapper. Non-pixel
                        // layouts make the first subnode the slider's node and mark that subnode's
                        // first child as the BOUNDS node. Pixel layouts keep the node but pin it
                        // to the top left and make it fill the wrapper.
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
                        // The thumb node is absolute and takes its aspect ratio from the
                        // drawable's intrinsic size, so a 40 by 20 image gives a ratio of 2.
                        // Orientation 1 sizes it by full width in a row wrapper; any other
                        // orientation sizes it by full height in a column wrapper.
                        YogaNode temp = new YogaNode();
                        temp.setData(slider.labelView);
                        temp.setPositionType(YogaPositionType.ABSOLUTE);
                        if (slider.orientation == 1) {
                            temp.setWidthPercent(100f);
                            temp.setAspectRatio((float) thumbDrawable.getIntrinsicWidth() / thumbDrawable.getIntrinsicHeight());
                            slider.wrapperView.getYogaNode().setFlexDirection(YogaFlexDirection.ROW);
                        } else {
                            temp.setHeightPercent(100f);
                            temp.setAspectRatio((float) thumbDrawable.getIntrinsicWidth() / thumbDrawable.getIntrinsicHeight());
                            slider.wrapperView.getYogaNode().setFlexDirection(YogaFlexDirection.COLUMN);
                        }
                        slider.wrapperView.addChild(slider, slider.getNode());
                        slider.wrapperView.addChild(slider.labelView, temp);
                    }
                }
                // Without a wrapper, the BOUNDS marker goes on the first grandchild, or on the
                // first child when that child has no children.
                if (slider.wrapperView == null) {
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
                // node is whichever subnode was marked BOUNDS, either by DISPLAY_BOUNDS in
                // parseSlider or by the code above; it can be null.
                YogaNode node = slider.findNodeByData(slider.getNode(), "BOUNDS");
                if (!slider.thumbLayout) {
                    if (slider.sourceA != null) {
                        Drawable frameDrawable = copyDrawable(context.getResources(), slider.sourceA.drawable);
                        // A frame with padding, such as a nine-patch, is drawn inset by half its
                        // padding as a fraction of its intrinsic size: horizontally for
                        // orientation 1, vertically otherwise. For example, 20 px of left padding
                        // on a 200 px wide frame gives 20 / 200 / 2 = 0.05. A frame without
                        // padding is used as it is.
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
                                // The rectangle holds ints, so each scaled value is truncated: 20
                                // px at 320 dpi gives 20 × 72 / 320 = 4.5, stored as 4.
                                paddingRect.left *= xdpi;
                                paddingRect.right *= xdpi;
                                paddingRect.top *= ydpi;
                                paddingRect.bottom *= ydpi;
                                if (slider.orientation == 1) {
                                    // Frame padding fills only the parent padding edges the layout
                                    // left undefined. It sets the BOUNDS node's width (orientation
                                    // 1) or height (otherwise) only when that size is AUTO.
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
                        slider.deferLayoutUpdate();
                    } else {
                        slider.setBackground(TRANSPARENT_DRAWABLE);
                    }
                }
                // An AUTO-sized BOUNDS node is stretched to 100 percent: its height for
                // orientation 1, its width otherwise.
                if (node != null) {
                    if (slider.orientation == 1) {
                        if (node.getHeight().unit == YogaUnit.AUTO)
                            node.setHeightPercent(100f);
                    } else {
                        if (node.getWidth().unit == YogaUnit.AUTO)
                            node.setWidthPercent(100f);
                    }
                }
                // applyColor runs for every slider, whichever thumb layout it uses.
                slider.applyColor();
            } else if (item instanceof TextElement) {
                TextElement text = (TextElement) item;
                // An image's background is its own copy of the cached drawable; scaled bitmaps get
                // START | FILL gravity.
                if (text.cacheEntry != null) {
                    Drawable drawable = copyDrawable(context.getResources(), text.cacheEntry.drawable);
                    if (drawable instanceof ScaledBitmapDrawable) {
                        ((ScaledBitmapDrawable) drawable).setGravity(Gravity.START | Gravity.FILL);
                    }
                    text.setBackground(drawable);
                }
                TextView textView = text.label;
                if (textView != null) {
                    // The label's own typeface is kept when none was loaded, and singleLine is set
                    // when the element has no static text.
                    if (text.typeface == null) text.typeface = textView.getTypeface();
                    text.singleLine = text.text == null || text.text.isEmpty();
                    FontStyle font = text.fontStyle;
                    // Same per-page FontStyle sharing as for buttons, used when no scaling marker
                    // was chosen and the size is above 0. A FONT marker clears textSize, while
                    // SCALED keeps it.
                    if (font == null && text.textSize > 0) {
                        //Find an existing record of this style
                        for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().items) {
                            if (fontStyle.typeface == text.typeface
                                    && fontStyle.textSize == text.textSize) {
                                text.fontStyle = fontStyle;
                                break;
                            }
                        }
                        if (text.fontStyle == null) {
                            text.fontStyle = new FontStyle(text.typeface, null);
                            text.fontStyle.textSize = text.textSize;
                            parent.getPage().items.add(text.fontStyle);
                        }
                        text.textSize = 0;
                    } else if (font != FontStyle.SCALED)
                        text.textSize = 0;
                }
                // Padding parsed on the first subnode, the text node, is copied edge by edge onto
                // the element's own node through applyPadding, which skips undefined edges.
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
                // An applet with scaling mode 2 and a loaded typeface finds or creates the page's
                // FontStyle record for its typeface and fontSize, matching the same way as for
                // buttons.
                if (applet != null && applet.background == null && applet.typeface != null) {
                    for (FontStyle fontStyle : (HashSet<FontStyle>) parent.getPage().items) {
                        if (fontStyle.typeface == widget.applet.typeface
                                && fontStyle.textSize == widget.applet.fontSize) {
                            widget.applet.background = fontStyle;
                            break;
                        }
                    }
                    if (widget.applet.background == null) {
                        widget.applet.background = new FontStyle(widget.applet.typeface, null);
                        widget.applet.background.textSize = widget.applet.fontSize;
                        parent.getPage().items.add(widget.applet.background);
                    }
                    // the record stays registered on the page; the applet keeps no reference
                    widget.applet.background = null;
                }
                // Applets are only instantiated when createApplets is true; within this class that
                // holds for overlay children, while resetLayoutState passes false.
                if (createApplets && applet != null) {
                    AppletBase appletBase = AppletBase.createApplet(widget, null);
                    if (appletBase != null) {
                        Object data = widget.applet.optionalData;
                        // Optional data that is a String is passed to the new applet through
                        // setStatus.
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
                // Each popup records its slide-in margin and is registered with the container's
                // LayoutFragment, which is created on first use.
                popupView = animatedView;
                // the low bits give the side the popup slides in from
                switch (animatedView.edgeMask & 0x1F) {
                    // For example, edgeMask 0x22 masks to 2 and takes the right margin. A masked
                    // value of 0 or anything other than 2, 4, 8 or 16 skips registration through
                    // continue.
                    case 2:
                        animatedView.margin = animatedView.getNode().getMargin(YogaEdge.RIGHT);
                        break;
                    case 4:
                        animatedView.margin = animatedView.getNode().getMargin(YogaEdge.BOTTOM);
                        break;
                    case 8:
                        animatedView.margin = animatedView.getNode().getMargin(YogaEdge.LEFT);
                        break;
                    case 16:
                        animatedView.margin = animatedView.getNode().getMargin(YogaEdge.TOP);
                        break;
                    default:
                        continue;
                }
                // Containers without popups keep yogaHost null and so skip attachPage at the end.
                if (parent.yogaHost == null) parent.yogaHost = new LayoutFragment();
                parent.yogaHost.popupItems.add(popupView);
            }
        }
        // Placeholder items from addChild are not in children, so they get their parent set here.
        // Overlay containers are processed with applet creation on; other overlay items get no
        // backgrounds in this pass.
        ArrayList overlays = parent.overlayChildren;
        if (overlays != null) {
            for (Object child : overlays) {
                LayoutItem item = (LayoutItem) child;
                item.setParentLayout(parent);
                if (item instanceof Container) applyBackgrounds((Container) item, true);
            }
        }
        // Overflow SCROLL wraps the container's content in a two-axis scroll view with both scroll
        // bars turned off.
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
                // The page's root container keeps clipping when it already clips; every other
                // VISIBLE container stops clipping so its children can draw outside its bounds.
                if (parent.getPage().detach == parent && parent.getClipChildren()) {
                    break;
                }
                // Allows spillover to be shown
                parent.setClipToPadding(false);
                parent.setClipChildren(false);
                break;
            default:
                break;
        }
        // Popup registrations collected above are attached only once all children have been
        // processed.
        if (parent.yogaHost != null) {
            parent.yogaHost.attachPage(parent);
        }
    }

    /**
     * Returns the attribute as a float, or 1E21F when it is missing or not a number; callers
     * compare against 1E21F to skip unset values.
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
     * Returns the Yoga node that style, position and size values should change. Elements are
     * checked before containers and definitions, so a button inside a container inside a page
     * resolves to the button's node. Scroll panel elements resolve through scrollPanel, which
     * their MODE element must have created first. Returns null when nothing is open.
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
        else if (inScrollPanelDefinition) return scrollPanelDefinition.detach.getNode();
        else if (inPopupDefinition) return popupDefinition.detach.getNode();
        else if (inPage) return page.detach.getNode();
        return null;
    }

    /**
     * Fills the TextElement the caller created. A nested IMAGE tag names the bitmap file and is
     * loaded when it closes; the outer closing IMAGE tag adds the element and returns. Text
     * settings follow the same TEXT tag rules as buttons, stored here in flags, typeface,
     * textSize, fontStyle and gravity.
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
                        // Marks that the next closing IMAGE tag belongs to the inner file-name
                        // element rather than to the element itself.
                        nestedImage = true;
                    } else if (name.equals(textTag)) {
                        image.flags = parseIntAttr(fontStyleAttr);
                        image.typeface = loadTypeface(parser.getAttributeValue(null, fontAttr), image.flags, inst);
                        image.textSize = parseIntAttr(fontSizeAttr);
                        String str = parser.getAttributeValue(null, fontScalingAttr);
                        if (str != null) {
                            switch (Integer.parseInt(str)) {
                                case 0:
                                    image.fontStyle = FontStyle.SCALED;
                                    break;
                                case 1:
                                    image.fontStyle = FontStyle.FONT;
                                    break;
                                case 2:
                                    image.fontStyle = null;
                                    break;
                            }
                        } else {
                            image.fontStyle = isScaled ? FontStyle.SCALED : FontStyle.FONT;
                        }
                        str = parser.getAttributeValue(null, textEllipsizingAttr);
                        if (str != null) image.ellipsizeMode = Integer.parseInt(str);
                        image.minFontSize = parseIntAttr(fontMinSizeAttr);
                        image.maxFontSize = parseIntAttr(fontMaxSizeAttr);
                        str = parser.getAttributeValue(null, textColourAttr);
                        if (str != null) {
                            long colour = Long.parseLong(str, 16);
                            if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                            image.textColour = (int) colour;
                        }
                        // A missing or 0 TEXT_ALIGN centres the text.
                        image.gravity = parseIntAttr(textAlignAttr);
                        if (image.gravity == 0) image.gravity = Gravity.CENTER;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();
                    if (currentText == null) currentText = "";
                    if (name.equals(imageTag)) {
                        if (!nestedImage) {
                            addChild(container, image);
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null && isScaled)
                                yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            inImage = false;
                            return;
                        }
                        // The inner tag's text is the file name. As for buttons, an entry with the
                        // same name is reused; otherwise a new one is appended under imageCounter
                        // and queued.
                        image.cacheEntry = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (image.cacheEntry == null) {
                            image.cacheEntry = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, image.cacheEntry);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = image.cacheEntry;
                            executor.execute(task);
                        }
                        nestedImage = false;
                    } else if (name.equals(idAttr)) {
                        image.id = parseIntText();
                        // The view id is the element id plus the fixed image offset.
                        image.setId(image.id + 196605);
                    } else if (name.equals(zoneAttr)) {
                        // low byte is the zone, the next byte the sub-zone plus one
                        int value = parseIntText();
                        // For example, 0x0305 gives zone 5 and columnIndex 2, and 0x009C gives
                        // zone -100, which makes the image follow the page. A sub-zone byte of 0
                        // gives -1, and one from 17 to 127 is also turned into -1.
                        byte zone = (byte) (value & 0xff);
                        image.zone = zone;
                        if ((image.columnIndex = ((byte) ((value & 0xff00) >> 8)) - 1) >= 16) {
                            image.columnIndex = -1;
                        }
                        if (zone >= 0 && zone < ZoneManager.MAX_ZONES && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().pendingIds.add(image.zone);
                        } else if (zone == -100) {
                            image.zoneFollowsPage = true;
                        }
                    } else if (name.equals(classAttr)) {
                        // valueKind comes from the CLASS text; parseYogaStyle checks it, together
                        // with the zone, to decide whether a subnode gets a text label.
                        image.valueKind = parseIntText();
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
                        image.applet = appletDefinitions.get(parseIntText());
                    } else if (name.equals(fontStyleAttr)) {
                        image.flags = parseFontStyle();
                    } else if (name.equals(fontSizeAttr)) {
                        image.textSize = parseIntText();
                        // As for buttons, a long-form FONT_SIZE implies SCALED text.
                        image.fontStyle = FontStyle.SCALED;
                    } else if (name.equals(fontAttr)) {
                        image.typeface = loadTypeface(currentText, image.flags, inst);
                        image.gravity = Gravity.CENTER;
                    } else if (name.equals(textColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        image.textColour = (int) colour;
                    } else if (name.equals(textTag)) {
                        image.text = currentText;
                    } else if (name.equals(displayBoundsAttr)) {
                        // DISPLAY_BOUNDS is left,top,right,bottom and needs four numbers. For
                        // example, "10,20,110,60" places an absolute label at 10,20 sized 100 by
                        // 40, inserted as the node's first child.
                        String[] parts = JalrarenHelper.splitChar(currentText, ',', 4);
                        int[] bounds = new int[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            bounds[i] = Integer.parseInt(parts[i]);
                        }
                        image.label = new AXTextView(context);
                        YogaNode textNode = new YogaNode();
                        textNode.setData(image.label);
                        textNode.setPositionType(YogaPositionType.ABSOLUTE);
                        textNode.setPosition(YogaEdge.LEFT, bounds[0]);
                        textNode.setPosition(YogaEdge.TOP, bounds[1]);
                        textNode.setWidth(bounds[2] - bounds[0]);
                        textNode.setHeight(bounds[3] - bounds[1]);
                        image.getNode().addChildAt(textNode, 0);
                        image.addChild(image.label, textNode);
                        image.label.setIncludeFontPadding(false);
                        image.label.setLineSpacing(0f, 1f);
                        image.label.setAllCaps(false);
                    } else if (name.equals(extenderAttr)) {
                        image.formatPattern = currentText;
                    } else if (name.equals(variableAttr)) {
                        image.variableName = currentText;
                    } else if (name.equals(imageIdAttr)) {
                        // Same ID-based cache pattern as for buttons.
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            image.cacheEntry = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else image.cacheEntry = bitmapEntry;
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
     * Returns the attribute as an int, with 0 for a missing or non-numeric value, so a 0 cannot be
     * told apart from an absent attribute.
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
     * Walks the top-level tags. Each PAGE opens an inner loop that builds one Page2 up to its
     * closing tag, and before the first page the four definition kinds are read. An element's
     * child tags are consumed by that element's parse method before control returns here.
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
                    // The page's root container is its detach field, and page-level elements are
                    // added to it.
                    Container pageContainer = (page = new Page2(context, inst.sessionHandle)).detach;
                    // The page loop starts past the PAGE start tag and hands back to the outer
                    // loop through break pageLoop at the closing tag.
                    currentEvent = parser.next();
                    pageLoop:
                    while (currentEvent != XmlPullParser.END_DOCUMENT) {
                        switch (currentEvent) {
                            case XmlPullParser.START_TAG: {
                                String tag = parser.getName();
                                currentText = null;
                                // Each element kind sets its flag for currentNode, creates its
                                // object where needed, and hands control to its parse method,
                                // which returns on the element's closing tag.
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
                                    // inContainer is cleared here because parseContainer leaves it
                                    // set for the sake of nested containers.
                                    inContainer = true;
                                    parseContainer(pageContainer, inst);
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
                                    // An ATTRIBUTES block at page level applies to the page's root
                                    // container.
                                    Container attributeTarget = page.detach;
                                    attributeTarget.attributes = new NodeStyle();
                                    parseAttributes(attributeTarget);
                                }
                                break;
                            }
                            case XmlPullParser.END_TAG: {
                                String tag = parser.getName();
                                if (currentText == null) currentText = "";
                                if (tag.equals(pageTag)) {
                                    // With a session orientation of 2, a page that is the second half
                                    // of a pair is not added to pageList. In long-name files its
                                    // zone ids are merged with the first half, and both halves
                                    // then share one list.
                                    if (inst.sessionHandle.orientation == 2) {
                                        Page2 paired = page.parentPage;
                                        if (paired != null) {
                                            if (!isLayoutMode) {
                                                page.pendingIds.addAll(paired.pendingIds);
                                                page.parentPage.pendingIds = page.pendingIds;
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
                                    page.zOrder = parseIntText();
                                    // Pairing needs the previous page already in pageList with an
                                    // equal id. The copy happens when ID closes, so swipe, sound
                                    // and macro values read before that in the second page are
                                    // overwritten, and those read after it are kept.
                                    if (inst.sessionHandle.orientation == 2 && !pageList.isEmpty()) {
                                        Page2 previous = (Page2) pageList.get(pageList.size() - 1);
                                        if (previous.zOrder == page.zOrder) {
                                            // a page with the same id is the other half of a pair
                                            page.parentPage = previous;
                                            page.parentPage.parentPage = page;
                                            Page2 paired = page.parentPage;
                                            page.suffix = paired.suffix;
                                            page.text = paired.text;
                                            page.unit = paired.unit;
                                            page.value = paired.value;
                                            page.origin = paired.origin;
                                            page.prefix = paired.prefix;
                                            page.query = paired.query;
                                            page.reference = paired.reference;
                                            page.label = paired.label;
                                            page.key = paired.key;
                                            // The zone and the updates flag are copied too, and a
                                            // zone that was pinned on the first page is pinned on
                                            // this page's container as well.
                                            int zone = page.selectedIndex = paired.selectedIndex;
                                            if (!(page.updatesEnabled = paired.updatesEnabled)) {
                                                page.detach.setZone(zone);
                                            }
                                        }
                                    }
                                } else if (tag.equals(zoneAttr)) {
                                    int value = parseIntText();
                                    // The low byte is a signed zone, so 0x9C gives -100. Any bit
                                    // above the low byte turns updates off and pins the zone on
                                    // the container: 0x105 gives zone 5 pinned, while 5 leaves
                                    // updates on.
                                    byte zone = (byte) (page.selectedIndex = (byte) (value & 0xff));
                                    page.updatesEnabled = (value & ~0xff) == 0;
                                    if (!page.updatesEnabled) {
                                        page.detach.setZone(zone);
                                    }
                                    if (page.selectedIndex >= 0 && page.selectedIndex < ZoneManager.MAX_ZONES) {
                                        // Comparing with HOMEPAGE (homePage) needs the page ID tag to have
                                        // closed before ZONE. Since the range check is below 96,
                                        // the min with 95 keeps the zone unchanged.
                                        if (page.zOrder == inst.sessionHandle.homePage) {
                                            ZoneManager.getInstance().currentZone = ZoneManager.getInstance().lastZone = Math.min(ZoneManager.MAX_ZONES - 1, page.selectedIndex);
                                        }
                                        if (!isLayoutMode) {
                                            page.pendingIds.add(page.selectedIndex);
                                        }
                                    }
                                } else if (tag.equals(orientationAttr)) {
                                    // ORIENTATION is stored one higher, so 0 becomes 1.
                                    page.pageIndex = parseIntText() + 1;
                                } else if (tag.equals(backgroundAttr)) {
                                    // The background file name is kept as text; this parser does
                                    // not load it.
                                    page.attach = currentText;
                                } else if (tag.equals(backgroundModeAttr)) {
                                    page.stage = parseIntText();
                                } else if (tag.equals(swipeLeftAttr)) {
                                    // Swipe and dual-swipe actions go into origin, prefix, query,
                                    // reference, suffix, text, unit and value; load sound and load
                                    // macro go into key and label.
                                    page.origin = currentText;
                                } else if (tag.equals(swipeRightAttr)) {
                                    page.prefix = currentText;
                                } else if (tag.equals(swipeUpAttr)) {
                                    page.query = currentText;
                                } else if (tag.equals(swipeDownAttr)) {
                                    page.reference = currentText;
                                } else if (tag.equals(dualSwipeLeftAttr)) {
                                    page.suffix = currentText;
                                } else if (tag.equals(dualSwipeRightAttr)) {
                                    page.text = currentText;
                                } else if (tag.equals(dualSwipeUpAttr)) {
                                    page.unit = currentText;
                                } else if (tag.equals(dualSwipeDownAttr)) {
                                    page.value = currentText;
                                } else if (tag.equals(loadSoundAttr)) {
                                    page.key = currentText;
                                } else if (tag.equals(loadMacroAttr)) {
                                    page.label = currentText;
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
                    // Definitions go to their own parse methods with the matching definition flag
                    // set. Scroll panel and popup definitions get a fresh host whose detach
                    // container collects their children.
                    if (name.equals(scrollPanelTag)) {
                        inScrollPanelDefinition = true;
                        parseScrollPanel((scrollPanelDefinition = new LayoutHostView(context, inst.sessionHandle)).detach, inst);
                    } else if (name.equals(popupTag)) {
                        inPopupDefinition = true;
                        parsePopup((popupDefinition = new HostView(context, inst.sessionHandle)).detach, inst);
                    } else if (name.equals(appletTag)) {
                        inAppletDefinition = true;
                        appletDefinition = new TextStyle();
                        parseApplet(null, inst);
                    } else if (name.equals(webViewTag)) {
                        inWebViewDefinition = true;
                        webViewDefinition = new ElementState();
                        parseWebView(null, inst);
                    }
                }
            }
            currentEvent = parser.next();
        }
    }

    /**
     * Builds the overlay layer for a button with an overlay image: a NodeView holding the button
     * and a non-clickable BlankView whose background is the current stateDrawable, so
     * applyBackgrounds must set stateDrawable first. active chooses which of two differing overlay
     * nodes is shown at first. The button's node may be replaced by the node that owns its overlay
     * subnodes.
     */
    @SuppressLint("NewApi")
    public void setButtonOverlay(ActionButton button, boolean active) {
        // Replaces any earlier overlay view and click layer on the button.
        button.overlayView = new NodeView(context);
        button.clickListener = new ActionButton.BlankView(context);
        button.clickListener.setClickable(false);
        if (useRipple) {
            button.clickListener.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOUR), stateDrawable, stateDrawable));
        } else {
            button.clickListener.setBackground(stateDrawable);
        }
        // The overlay view copies the button node's style and z-order so it takes the button's
        // place in the layout.
        button.overlayView.getYogaNode().copyStyle(button.getNode());
        button.overlayView.getYogaNode().setZOrder(button.getNode().getZOrder());
        // In compact files the owner of the overlay nodes is the marked subnode from a YGNODE
        // block; when OVERLAY_* elements created the nodes, the owner is the button node itself.
        YogaNode ownerNode = null;
        if (button.layoutNode != null) {
            ownerNode = button.layoutNode.getOwner();
        } else if (button.altNode != null) {
            ownerNode = button.altNode.getOwner();
        }
        // When the overlay nodes sit in a separate subnode, non-pixel layouts make that subnode
        // the button's node; pixel layouts leave the tree as it is.
        if (ownerNode != null && ownerNode != button.getNode()) {
            if (!isPixelLayout) {
                button.getNode().clearChildren();
                button.setNode(ownerNode);
                ownerNode.setData(button);
            }
        } else {
            // Otherwise the button node is reset to fill the overlay view and the overlay nodes
            // are added back as its first children, using one fresh shared node when none was
            // parsed.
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
        button.overlayView.addChild(button, button.getNode());
        // The click layer view becomes the data of each overlay node. With one shared node it is
        // added once; with two it is added for both, and display shows only the one matching
        // active.
        if (button.layoutNode != null && button.altNode != null) {
            button.layoutNode.setData(button.clickListener);
            if (button.layoutNode == button.altNode) {
                button.overlayView.addChild(button.clickListener, button.layoutNode);
            } else {
                button.altNode.setData(button.clickListener);
                if (active) {
                    button.layoutNode.setDisplay(YogaDisplay.NONE);
                    button.altNode.setDisplay(YogaDisplay.FLEX);
                } else {
                    button.layoutNode.setDisplay(YogaDisplay.FLEX);
                    button.altNode.setDisplay(YogaDisplay.NONE);
                }
                button.overlayView.addChild(button.clickListener, button.layoutNode);
                button.overlayView.addChild(button.clickListener, button.altNode);
            }
        } else {
            LogHandler.logWarning("LayoutParse [2]", "Button overlay nodes missing!");
        }
    }

    /**
     * Builds a new Container on the parent's page, parses its children the way a page does, and
     * adds it to parent at the closing tag. currentContainer is a shared field, so nested
     * containers save and restore it around the recursive call.
     */
    public void parseContainer(Container parent, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        // The container is created on the parent's page, so its zone ids go to that page's
        // pendingIds.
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
                        // The outer container is saved because the recursive call replaces
                        // currentContainer with the inner one.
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
                        // The view id is the container id plus the container offset.
                        currentContainer.setId(currentContainer.containerId + 262140);
                    } else if (name.equals(zoneAttr)) {
                        currentContainer.zone = parseIntText();
                        int zone = currentContainer.zone;
                        // Only a zone from 0 to 95 pins the container's zone; any other zone
                        // leaves autoZone as it was.
                        if (zone >= 0 && zone < ZoneManager.MAX_ZONES && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            currentContainer.autoZone = false;
                            if (!isLayoutMode)
                                currentContainer.getPage().pendingIds.add(currentContainer.zone);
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
     * In definition mode, fills popupDefinition and its detach container with child elements and
     * stores the definition at the closing tag. In element mode, links popupView to an earlier
     * definition by id and adds it to container only when one was found, merging the popup's zone
     * ids into the page. A popup inside a definition is parsed as an element, with the definition
     * flag cleared around it.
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
                            inPopupDefinition = false;
                            parsePopup(container, inst);
                            inPopupDefinition = true;
                        } else if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            Container attributeTarget = popupDefinition.detach;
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
                            popupDefinition.zOrder = parseIntText();
                        } else if (name.equals(widthAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setWidth(parseIntText());
                        } else if (name.equals(heightAttr)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) yogaNode.setHeight(parseIntText());
                        } else if (name.equals(backgroundAttr)) {
                            popupDefinition.attach = currentText;
                        } else if (name.equals(backgroundModeAttr)) {
                            popupDefinition.stage = parseIntText();
                        } else if (name.equals(loadSoundAttr)) {
                            // Load sound and load macro go into key and label, as they do for
                            // pages.
                            popupDefinition.key = currentText;
                        } else if (name.equals(loadMacroAttr)) {
                            popupDefinition.label = currentText;
                        } else if (name.equals(closeMacroAttr)) {
                            // not stored
                        }
                    } else {
                        if (name.equals(popupTag)) {
                            // A popup whose ID matched no definition is left out of the tree, and
                            // the popup's zone ids are merged into the page before it is added.
                            if (popupView.host != null) {
                                if (!isLayoutMode)
                                    container.getPage().pendingIds.addAll(popupView.host.pendingIds);
                                addChild(container, popupView);
                                YogaNode yogaNode = currentNode();
                                if (yogaNode != null && isScaled)
                                    yogaNode.setPositionType(YogaPositionType.ABSOLUTE);
                            }
                            inPopup = false;
                            return;
                        }
                        if (name.equals(idAttr)) {
                            // Definitions are searched in order and the first with a matching
                            // zOrder wins; scaled layouts copy its width and height onto the popup
                            // node.
                            int id = parseIntText();
                            int size = popupDefinitions.size();
                            for (int i = 0; i < size; i++) {
                                HostView definition = (HostView) popupDefinitions.get(i);
                                if (definition.zOrder == id) {
                                    popupView.host = definition;
                                    popupView.setId(id + 458745);
                                    YogaNode definitionNode = definition.detach.getNode();
                                    if (isScaled) {
                                        popupView.getNode().setWidth(definitionNode.getWidth().value);
                                        popupView.getNode().setHeight(definitionNode.getHeight().value);
                                    }
                                    break;
                                }
                            }
                        } else if (name.equals(modeAttr)) {
                            // The low five bits of edgeMask choose the slide-in edge in
                            // applyBackgrounds.
                            popupView.edgeMask = parseIntText();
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

    /**
     * Definition mode fills the definition's container with children and, for dynamic panels,
     * works out the item grid at the closing tag. Element mode creates the scroll view from MODE,
     * links it to a definition by ID and adds it to container. In element mode MODE has to close
     * before ID, YGNODE or ATTRIBUTES, because they all use scrollPanel.
     */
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
                            inScrollPanelDefinition = false;
                            parseScrollPanel(container, inst);
                            inScrollPanelDefinition = true;
                        } else if (name.equals(popupTag)) {
                            inPopup = true;
                            popupView = new YogaAnimatedView(context);
                            parsePopup(container, inst);
                        } else if (name.equals(yogaNodeTag)) {
                            YogaNode yogaNode = currentNode();
                            if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                        } else if (name.equals(attributesTag)) {
                            Container attributeTarget = scrollPanelDefinition.detach;
                            attributeTarget.attributes = new NodeStyle();
                            parseAttributes(attributeTarget);
                        }
                    } else if (name.equals(yogaNodeTag)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) parseYogaStyle(yogaNode, inst);
                    } else if (name.equals(attributesTag)) {
                        FrameLayout view = scrollPanel;
                        // Each of the three known scroll view types gets a fresh NodeStyle here;
                        // parseAttributes then treats the view as a LayoutItem.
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
                            // The definition is stored before its grid is computed; the list holds
                            // the same object, so the grid values below are visible through it.
                            scrollPanelDefinitions.add(scrollPanelDefinition);
                            if (scrollPanelDefinition.dynamic) {
                                // work out the grid of a dynamic panel: items per row and the first, second and last item
                                PositionComparator comparator = new PositionComparator();
                                // Children are sorted by top position, truncated to whole units by
                                // PositionComparator. itemsPerRow counts the items whose top
                                // exactly equals the first item's top, so six items in two rows of
                                // three give itemsPerRow 3.
                                Collections.sort(container.children, comparator);
                                scrollPanelDefinition.itemsPerRow = 1;
                                for (Object child : container.children) {
                                    LayoutItem item = (LayoutItem) child;
                                    if (scrollPanelDefinition.primaryChild == null) {
                                        scrollPanelDefinition.primaryChild = item;
                                        continue;
                                    }
                                    if (item.getNode().getPosition(YogaEdge.TOP).value == scrollPanelDefinition.primaryChild.getNode().getPosition(YogaEdge.TOP).value) {
                                        scrollPanelDefinition.itemsPerRow++;
                                    }
                                }
                                scrollPanelDefinition.itemCount = container.children.size();
                                int itemsPerRow = scrollPanelDefinition.itemsPerRow;
                                // With more than one row, secondaryChild is the leftmost item at
                                // sorted positions 1 to itemsPerRow − 1, and tertiaryChild the
                                // leftmost of the next row. Item size is the panel size times
                                // itemsPerRow over itemCount, so a panel 300 wide with 3 per row
                                // and 6 items gives 300 × 3 / 6 = 150.
                                if (itemsPerRow > 1 && itemsPerRow != scrollPanelDefinition.itemCount) {
                                    for (int i = 1; i < scrollPanelDefinition.itemsPerRow; i++) {
                                        LayoutItem item = (LayoutItem) container.children.get(i);
                                        if (scrollPanelDefinition.secondaryChild != null) {
                                            if (item.getNode().getPosition(YogaEdge.LEFT).value < scrollPanelDefinition.secondaryChild.getNode().getPosition(YogaEdge.LEFT).value) {
                                                scrollPanelDefinition.secondaryChild = item;
                                            }
                                        } else {
                                            scrollPanelDefinition.secondaryChild = item;
                                        }
                                    }
                                    // The next row's indices run down from min(itemCount, 2 ×
                                    // itemsPerRow) − 1 to itemsPerRow; with 3 per row and 5 items
                                    // that is index 4 down to 3.
                                    for (int i = Math.min(scrollPanelDefinition.itemCount, scrollPanelDefinition.itemsPerRow * 2) - 1; i >= scrollPanelDefinition.itemsPerRow; i--) {
                                        LayoutItem item = (LayoutItem) container.children.get(i);
                                        if (scrollPanelDefinition.tertiaryChild != null) {
                                            if (item.getNode().getPosition(YogaEdge.LEFT).value < scrollPanelDefinition.tertiaryChild.getNode().getPosition(YogaEdge.LEFT).value) {
                                                scrollPanelDefinition.tertiaryChild = item;
                                            }
                                        } else {
                                            scrollPanelDefinition.tertiaryChild = item;
                                        }
                                    }
                                    scrollPanelDefinition.itemWidth = container.getNode().getWidth().value * scrollPanelDefinition.itemsPerRow / scrollPanelDefinition.itemCount;
                                    scrollPanelDefinition.itemHeight = container.getNode().getHeight().value * scrollPanelDefinition.itemsPerRow / scrollPanelDefinition.itemCount;
                                } else {
                                    // When only the first item has its top value, the children are
                                    // re-sorted by left and primary is chosen again. When every
                                    // item shares it, the order stays and itemsPerRow becomes 1.
                                    // Either way primary and secondary are the first two items,
                                    // tertiary is the last, and the size is divided evenly: 4
                                    // items in a panel 400 high give itemHeight 100.
                                    if (itemsPerRow == 1) {
                                        comparator.byLeft = true;
                                        Collections.sort(container.children, comparator);
                                        scrollPanelDefinition.primaryChild = null;
                                    } else {
                                        scrollPanelDefinition.itemsPerRow = 1;
                                    }
                                    for (Object child : container.children) {
                                        LayoutItem item = (LayoutItem) child;
                                        LayoutItem firstItem = scrollPanelDefinition.primaryChild;
                                        if (firstItem == null) {
                                            scrollPanelDefinition.primaryChild = item;
                                            continue;
                                        }
                                        if (scrollPanelDefinition.secondaryChild == null && item != firstItem) {
                                            scrollPanelDefinition.secondaryChild = item;
                                            break;
                                        }
                                    }
                                    // An empty dynamic panel gets no tertiary child and no item
                                    // size.
                                    int itemCount = scrollPanelDefinition.itemCount;
                                    if (itemCount > 0) {
                                        scrollPanelDefinition.tertiaryChild = (LayoutItem) container.children.get(itemCount - 1);
                                        scrollPanelDefinition.itemWidth = container.getNode().getWidth().value / scrollPanelDefinition.itemCount;
                                        scrollPanelDefinition.itemHeight = container.getNode().getHeight().value / scrollPanelDefinition.itemCount;
                                    }
                                }
                            }
                            inScrollPanelDefinition = false;
                        } else {
                            // An element whose ID matched no definition has no contents and is not
                            // added.
                            if (((Page) scrollPanel).getContents() != null) {
                                if (!isLayoutMode)
                                    container.getPage().pendingIds.addAll(((Page) scrollPanel).getContents().pendingIds);
                                addChild(container, (LayoutItem) scrollPanel);
                                // Scroll bars are turned off for both supported view types; the
                                // mode numbers here are the low bits read from MODE.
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
                        // Bit 0x80 turns paging on and the low seven bits pick the view type, so
                        // 0x81 creates a PagingScrollView2 with paging. Any other type leaves
                        // scrollPanel as it was.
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
                                // The first definition with a matching id becomes the panel's
                                // contents, and the view id is the definition id plus the scroll
                                // panel offset.
                                if (definition.zOrder == id) {
                                    ((Page) scrollPanel).setContents(definition);
                                    scrollPanel.setId(id + 393210);
                                    break;
                                }
                            }
                        } else {
                            // Inside a definition, the same text is parsed again into the
                            // definition's zOrder.
                            scrollPanelDefinition.zOrder = parseIntText();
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
                        // START_PAGE is one-based in the file and stored zero-based.
                        scrollPanelDefinition.startPage = parseIntText() - 1;
                    } else if (name.equals(backgroundAttr)) {
                        scrollPanelDefinition.attach = currentText;
                    } else if (name.equals(backgroundModeAttr)) {
                        scrollPanelDefinition.stage = parseIntText();
                    } else if (name.equals(dynamicAttr)) {
                        // DYNAMIC marks the definition dynamic just by being present; zones inside
                        // a dynamic definition are then not added to pendingIds.
                        scrollPanelDefinition.dynamic = true;
                    } else if (name.equals(dynamicModeAttr)) {
                        scrollPanelDefinition.stackIndex = parseIntText();
                    } else if (name.equals(dynamicFocusAttr)) {
                        scrollPanelDefinition.centred = true;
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
     * Creates and fills a slider, then adds it to container at the closing tag. The slider object
     * only exists once MODE closes, so ID has to come before MODE, since its value goes into the
     * new slider, and every other element after MODE.
     */
    public void parseSlider(Container container, AppState inst) throws IOException, XmlPullParserException {
        currentEvent = parser.next();
        // Stays -1 until the ID element closes; a slider created before that gets id -1 and view
        // id 131069.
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
                        // An APPLET element inside a slider links an applet definition by id; an
                        // unknown id leaves it null.
                        slider.applet = appletDefinitions.get(parseIntText());
                    } else if (name.equals(idAttr)) {
                        sliderId = parseIntText();
                    } else if (name.equals(zoneAttr)) {
                        // low byte is the zone, the next byte the sub-zone plus one
                        int value = parseIntText();
                        byte zone = (byte) (value & 0xff);
                        slider.zone = zone;
                        if ((slider.subIndex = ((byte) ((value & 0xff00) >> 8)) - 1) >= 16) {
                            slider.subIndex = -1;
                        }
                        if (zone >= 0 && zone < ZoneManager.MAX_ZONES && (!inScrollPanelDefinition || !scrollPanelDefinition.dynamic)) {
                            if (!isLayoutMode)
                                container.getPage().pendingIds.add(slider.zone);
                        } else if (zone == -100) {
                            slider.zoneFollowsPage = true;
                        }
                    } else if (name.equals(classAttr)) {
                        slider.controlType = parseIntText();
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
                        // Display bounds are shifted by the slider's padding. "10,0,110,20" with 4
                        // px of padding on each side gives a BOUNDS node at left 6 with width 110
                        // − 4 − 6 = 100 and height 20.
                        boundsNode.setPosition(YogaEdge.LEFT, bounds[0] - slider.getPaddingLeft());
                        boundsNode.setPosition(YogaEdge.TOP, bounds[1]);
                        boundsNode.setWidth(bounds[2] - slider.getPaddingRight() - (bounds[0] - slider.getPaddingLeft()));
                        boundsNode.setHeight(bounds[3] - bounds[1]);
                        slider.getNode().addChildAt(boundsNode, 0);
                        slider.paddingAdjusted = false;
                    } else if (name.equals(modeAttr)) {
                        int mode = parseIntText();
                        switch (mode) {
                            case 0:
                            case 128: {
                                SliderView created = new SliderView(context, container.getPage());
                                slider = created;
                                created.orientation = 0;
                                created.id = sliderId;
                                break;
                            }
                            case 1:
                            case 129: {
                                SliderView created = new VerticalSliderView(context, container.getPage());
                                slider = created;
                                created.orientation = 1;
                                created.id = sliderId;
                                break;
                            }
                        }
                        slider.setId(131070 + sliderId);
                        // Modes 128 and 129 carry the 0x80 bit, which turns on thumbLayout so
                        // applyBackgrounds builds no thumb wrapper.
                        if ((mode & 0x80) != 0) {
                            slider.thumbLayout = true;
                        }
                    } else if (name.equals(frameImageAttr)) {
                        // Frame and slider images use the same name-based load-or-reuse pattern as
                        // buttons; sourceA holds the frame and sourceB the thumb image.
                        slider.sourceA = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (slider.sourceA == null) {
                            slider.sourceA = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, slider.sourceA);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = slider.sourceA;
                            executor.execute(task);
                        }
                    } else if (name.equals(sliderImageAttr)) {
                        slider.sourceB = findBitmapEntry(inst.sessionHandle.drawableCache, currentText);
                        if (slider.sourceB == null) {
                            slider.sourceB = new LayoutInfo.CacheEntry(currentText);
                            inst.sessionHandle.drawableCache.append(imageCounter++, slider.sourceB);
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = slider.sourceB;
                            executor.execute(task);
                        }
                    } else if (name.equals(progressColourAttr)) {
                        long colour = Long.parseLong(currentText, 16);
                        if ((colour & 0xff000000) == 0) colour |= 0xff000000;
                        slider.colour = (int) colour;
                    } else if (name.equals(actionOptionAttr)) {
                        // 1 turns off user interaction and 2 sets touchWithinView.
                        switch (parseIntText()) {
                            case 1:
                                slider.setUserInteractionEnabled(false);
                                break;
                            case 2:
                                slider.touchWithinView = true;
                                break;
                        }
                    } else if (name.equals(extenderAttr)) {
                        slider.variableLabel = currentText;
                    } else if (name.equals(variableAttr)) {
                        slider.variableName = currentText;
                    } else if (name.equals(dynamicAttr)) {
                        // DYNAMIC copies the current zone into occurrence, so ZONE has to close
                        // first.
                        slider.zoneBound = true;
                        slider.occurrence = slider.zone;
                    } else if (name.equals(frameImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            slider.sourceA = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else slider.sourceA = bitmapEntry;
                    } else if (name.equals(sliderImageIdAttr)) {
                        LayoutInfo.CacheEntry bitmapEntry = inst.sessionHandle.drawableCache.get(parseIntText());
                        if (bitmapEntry.drawable == null) {
                            bitmapEntry.drawable = TRANSPARENT_DRAWABLE;
                            slider.sourceB = bitmapEntry;
                            ImageLoadTask task = (ImageLoadTask) taskPool.acquire();
                            task.element = bitmapEntry;
                            executor.execute(task);
                        } else slider.sourceB = bitmapEntry;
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
     * Sorts the root children of every definition and page, including the second half of a pair,
     * by element type with TypeOrderComparator. Collections.sort is stable, so items of the same
     * type keep their document order.
     */
    @SuppressWarnings("unchecked")
    public void sortChildren() {
        for (LayoutHostView definition : (ArrayList<LayoutHostView>) scrollPanelDefinitions) {
            Collections.sort(definition.detach.children, new TypeOrderComparator());
        }
        for (HostView definition : (ArrayList<HostView>) popupDefinitions) {
            Collections.sort(definition.detach.children, new TypeOrderComparator());
        }
        for (Page2 page : (ArrayList<Page2>) pageList) {
            Collections.sort(page.detach.children, new TypeOrderComparator());
            Page2 paired = page.parentPage;
            if (paired != null) {
                Collections.sort(paired.detach.children, new TypeOrderComparator());
            }
        }
    }

    /**
     * Fills the spacer the caller created. Only its id, style and attributes are read; its custom
     * measure settings come from parseAttributes while inSpacer is set.
     */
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
                        spacer.id = parseIntText();
                        // The view id is the spacer id plus the spacer offset.
                        spacer.setId(spacer.id + 524280);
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
        // Returns at the closing web view tag. A definition collects its action, mode, URL and
        // refresh time and is stored in webViewDefinitions. An element takes LEFT, TOP and its
        // size, and is linked by ID to the first earlier definition with that id.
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
                    if (name.equals(idAttr)) {
                        int id = parseIntText();
                        // Definitions parsed after the element are not found, so the element keeps
                        // a null state.
                        if (!inWebViewDefinition) {
                            int size = webViewDefinitions.size();
                            for (int i = 0; i < size; i++) {
                                ElementState definition = (ElementState) webViewDefinitions.get(i);
                                if (definition.id == id) {
                                    webView.state = definition;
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
                            // Sizes below 25 are replaced by 100 and the element is marked frozen,
                            // so WIDTH 20 gives a frozen element 100 wide.
                            if (yogaNode.getWidth().value < 25) {
                                yogaNode.setWidth(100f);
                                webView.frozen = true;
                            }
                        }
                    } else if (!inWebViewDefinition && name.equals(heightAttr)) {
                        YogaNode yogaNode = currentNode();
                        if (yogaNode != null) {
                            yogaNode.setHeight(parseIntText());
                            if (yogaNode.getHeight().value < 25) {
                                yogaNode.setHeight(100f);
                                webView.frozen = true;
                            }
                        }
                    } else if (name.equals(pressUpActionAttr)) {
                        // PRESSUPACTION and PRESSDOWNACTION both store their text in key and
                        // differ only by alpha, 0 or 1, so whichever comes later in the file wins.
                        webViewDefinition.key = currentText;
                        webViewDefinition.alpha = 0;
                    } else if (name.equals(pressDownActionAttr)) {
                        webViewDefinition.key = currentText;
                        webViewDefinition.alpha = 1;
                    } else if (name.equals(modeAttr)) {
                        // MODE, URL and REFRESH_TIME are stored in the definition's gravity, label
                        // and zoom fields.
                        webViewDefinition.gravity = parseIntText();
                    } else if (name.equals(urlAttr)) {
                        webViewDefinition.label = currentText;
                    } else if (name.equals(refreshTimeAttr)) {
                        webViewDefinition.zoom = parseIntText();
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
     * Applies a YGNODE block, or a subnode block inside it, to yogaNode. Sizes and constraints
     * come from XML attributes on start tags, and flex settings from element text at end tags as
     * Yoga enum numbers. Each subnode creates a child node and recurses, and a closing subnode or
     * YGNODE tag ends the current level, so nesting in the file maps directly onto the node tree.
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
                            // The child is appended after any existing children, so subnodes keep
                            // their file order.
                            YogaNode newNode = new YogaNode();
                            yogaNode.addChildAt(newNode, yogaNode.getChildCount());
                            if (inImage) {
                                if (yogaNode == image.getNode()) {
                                    // An image gets a text label on its first-level subnode only
                                    // when it has a zone together with a value kind, or an applet,
                                    // a variable or static text. Those elements have to close
                                    // before YGNODE for this check to see them.
                                    if (image.zone != -1 && image.valueKind != -1 || image.applet != null || image.variableName != null || image.text != null) {
                                        image.label = new AXTextView(context);
                                        newNode.setData(image.label);
                                        image.addChild(image.label, newNode);
                                        image.label.setIncludeFontPadding(false);
                                        image.label.setLineSpacing(0f, 1f);
                                        image.label.setAllCaps(false);
                                    }
                                }
                            } else if (inButton) {
                                // -1610596130 marks the node holding the button's overlay nodes
                                if (yogaNode == button.getNode()) {
                                    newNode.setData(-1610596130);
                                } else if (Integer.valueOf(-1610596130).equals(yogaNode.getData())) {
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
                            // The recursive call consumes the subnode's block up to its closing
                            // subnode tag.
                            parseYogaStyle(newNode, inst);
                            break;
                        }
                        case "constraints": {
                            float value = parseFloatAttr("minWidth");
                            // Here a missing unit reads as 0, which is UNDEFINED and counts as
                            // points, so minWidth="40" alone sets 40 points.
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
                            // Aspect ratio has no unit and is set whenever it is present.
                            value = parseFloatAttr("aspectRatio");
                            if (value != 1E21F)
                                yogaNode.setAspectRatio(value);
                            break;
                        }
                        case "margin":
                            // Margin and padding read Left, Top, Right and Bottom attributes, each
                            // with a matching U unit attribute, from the same tag.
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
                            // A missing width defaults to AUTO, which matches no case and leaves
                            // the node as it is; a width without a unit is in points. width="50"
                            // widthU="2" gives 50 percent.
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
                            // Type is a Yoga position type number; a missing Type attribute passes
                            // 0 to fromInt.
                            yogaNode.setPositionType(YogaPositionType.fromInt(parseIntAttr("Type")));
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    namex = parser.getName();
                    if (currentText == null) currentText = "";
                    // A closing subnode tag returns from the recursive call for that subnode; the
                    // closing YGNODE tag returns from the top level.
                    if (namex.equals(yogaNodeTag)) return;
                    else if (namex.equals("subnode")) return;
                    switch (namex) {
                        // Flex values are read from element text at their closing tags; an empty
                        // element throws NumberFormatException.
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
                            // The alignment, direction, overflow, wrap and justify values are Yoga
                            // enum numbers passed through fromInt.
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
     * Maps the attribute's number through YogaUnit.fromInt and returns defUnit when it is missing
     * or not a number. Callers pass UNDEFINED for margins, padding and positions, and AUTO or
     * POINT for sizes depending on whether a value was present.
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
        // The test reads populateType from placeholder_type in an ATTRIBUTES block, so that block
        // has to be parsed before the closing tag that calls this. The overlay list is created on
        // first use with room for four, and applyBackgrounds handles it after the regular
        // children.
        NodeStyle attributes = item.getAttributes();
        if (attributes != null && attributes.populateType != 0) {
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
     * inst.fontStyles by name. Bits 1 and 2 together add "+B+I", bit 1 alone "+B" and bit 2 alone "+I",
     * so "Arial" with style 1 loads "Arial+B.ttf" from the font path. A missing file is checked on
     * disk again at every call, and a null name becomes the text "null".
     */
    public Typeface loadTypeface(String name, int style, AppState inst) {
        // With system fonts on, no file is read and null is returned.
        if (!JalrarenHelper.systemFonts) {
            int styleBit = style & 1;
            String fontName = name + (styleBit != 0 && (style & 2) != 0 ? "+B+I" : (style & 2) != 0 ? "+I" : styleBit != 0 ? "+B" : "");
            boolean found = false;
            FontStyle fontStyle = null;
            // Linear search of this parse's font cache. found is needed because fontStyle still
            // holds the last entry examined when nothing matches.
            for (int i = 0; i < inst.fontStyles.size(); i++) {
                fontStyle = inst.fontStyles.get(i);
                if (fontStyle.fontName.equals(fontName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The path is the fonts folder followed directly by the font name and ".ttf".
                File file = new File(JalrarenHelper.getFontsDir() + fontName + ".ttf");
                if (file.exists()) {
                    // Typeface.createFromFile throws when the file cannot be made into a typeface,
                    // and that exception ends the parse.
                    fontStyle = new FontStyle(Typeface.createFromFile(file), fontName);
                    inst.fontStyles.add(fontStyle);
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
     * Parses currentText as a float, throwing NumberFormatException on empty or non-numeric text.
     */
    public float parseFloatText() {
        return Float.parseFloat(currentText);
    }

    /**
     * Classes a chunk file may contain: the nine-patch types, primitive arrays and basic value types
     */
    private static boolean isChunkDataClass(String name) {
        // Leading '[' characters count array dimensions. A one-letter component is a primitive
        // array such as "[I" or "[[B". An object array such as "[Ljava.lang.String;" is judged by
        // its element class, java.lang.String.
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') dims++;
        if (dims > 0) {
            String component = name.substring(dims);
            if (component.length() == 1) return true;
            if (!component.startsWith("L") || !component.endsWith(";")) return false;
            name = component.substring(1, component.length() - 1);
        }
        String chunkName = ChunkData.class.getName();
        // Any class whose name starts with ChunkData's package prefix passes, which includes
        // classes in subpackages.
        String chunkPackage = chunkName.substring(0, chunkName.lastIndexOf('.') + 1);
        if (name.startsWith(chunkPackage)) return true;
        // Outside that package, only String, Number, Enum and the boxed value types pass;
        // readChunkFile's stream refuses every other class.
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

    /**
     * Parses currentText as an int; the empty text of a childless element throws
     * NumberFormatException.
     */
    public int parseIntText() {
        return Integer.parseInt(currentText);
    }

    /**
     * Orders items by their top position, or by their left position when {@link #byLeft} is set
     */
    public static final class PositionComparator implements Comparator {
        /**
         * false orders by the top edge and true by the left edge.
         */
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
            // The float difference is truncated to an int, so positions less than one unit apart
            // compare equal: 10.0 and 10.6 give 0, while 10 and 12 give -2.
            return (int) (value1 - value2);
        }
    }

    /**
     * Ranks items by type: TextElement 1 or 4, WidgetElement 2, NodeLayoutItem 3, ActionButton 5,
     * SliderView 6, Container 7, ElementView 8, Page 9, YogaAnimatedView 10 and anything else 0.
     * The instanceof checks run in this order, so an item matching an earlier check takes that
     * rank.
     */
    public static final class TypeOrderComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            LayoutItem item1 = (LayoutItem) o1;
            LayoutItem item2 = (LayoutItem) o2;
            int i1, i2;
            if (item1 instanceof TextElement) {
                TextElement text = (TextElement) item1;
                // A TextElement with no zone, applet or variable sorts first; one bound to any of
                // them sorts after NodeLayoutItem.
                if (text.zone == -1 && text.applet == null && text.variableName == null) {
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
                if (text.zone == -1 && text.applet == null && text.variableName == null) {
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
            // The ranks are small, so the subtraction cannot overflow; the sort is ascending by
            // rank.
            return i1 - i2;
        }
    }

    /**
     * Decodes one cache entry's image file in two passes, bounds first and then pixels, and stores
     * the result in element.drawable. Instances are pooled and reused; element is set by the
     * caller and decodeOptions and filePath are rebuilt in run, while inputStream may still refer
     * to a stream closed by an earlier run.
     */
    public final class ImageLoadTask implements Runnable, PoolTask {
        public LayoutInfo.CacheEntry element;
        public BitmapFactory.Options decodeOptions;
        public String filePath;
        public ChannelMarkInputStream inputStream;

        /**
         * Handles plain images. In the bounds pass it only fills decodeOptions' out fields; in the
         * pixel pass it wraps the decoded bitmap, clears the drawable when decoding failed, and
         * stamps the bitmap with the screen density.
         */
        public void decodeBounds() {
            BitmapFactory.Options options = decodeOptions;
            if (options.inJustDecodeBounds) {
                BitmapFactory.decodeFile(filePath, options);
            } else {
                // A decoding failure leaves element.drawable null, replacing any transparent
                // drawable put there earlier.
                element.drawable = new ScaledBitmapDrawable(resources, BitmapFactory.decodeFile(filePath, decodeOptions));
                Bitmap bitmap = ((ScaledBitmapDrawable) element.drawable).getBitmap();
                if (bitmap == null) {
                    element.drawable = null;
                } else {
                    // The bitmap's density is set to the screen's, so it is drawn without further
                    // density scaling.
                    bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
                }
            }
        }

        /**
         * Returns the ChunkData stored in file, or null on any read or class error.
         */
        public ChunkData readChunkFile(File file) {
            ChunkData chunkInfo = null;
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String className = desc.getName();
                        // Checked before each class in the stream is resolved, so an unexpected
                        // class stops reading with InvalidClassException before any object of it
                        // is built.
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
            // Runs in both passes. The source stream is opened once per file, or opened again when
            // the pooled field refers to a closed stream; the bounds pass leaves it open for the
            // pixel pass to reset and reuse. A .chunk file next to the source holds chunk data
            // saved by an earlier run.
            try {
                final File srcFile = new File(filePath);
                final File chunkFile = new File(filePath + ".chunk");
                if (inputStream == null) {
                    inputStream = new ChannelMarkInputStream(new FileInputStream(srcFile));
                } else {
                    try {
                        inputStream.reset();
                    } catch (ClosedChannelException ignored) {
                        inputStream = new ChannelMarkInputStream(new FileInputStream(srcFile));
                    }
                }
                // The bounds pass only fills decodeOptions' out fields and returns without
                // building a drawable.
                if (decodeOptions.inJustDecodeBounds) {
                    BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        inputStream.mark(0);
                    }
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), null);
                ChunkResult chunkResult;
                // A .chunk file from an earlier run skips the analysis and the rewrite of the
                // source below.
                if (chunkFile.exists()) {
                    chunkResult = new ChunkResult(bitmap, readChunkFile(chunkFile));
                } else {
                    //Set density so that nine-patch is calculated correctly
                    final int systemDensity = resources.getDisplayMetrics().densityDpi;
                    // Without a chunk file, the bitmap's density is scaled before
                    // ChunkData.fromBitmap reads it. For example, inDensity 160, inTargetDensity
                    // 320, a 480 dpi screen and sample size 2 give 160 / 320 × 480 × 2 = 480.
                    if (decodeOptions.inDensity != 0 && decodeOptions.inTargetDensity != 0) {
                        bitmap.setDensity(Math.round((float) decodeOptions.inDensity / decodeOptions.inTargetDensity * systemDensity * decodeOptions.inSampleSize));
                    }
                    chunkResult = ChunkData.fromBitmap(context, bitmap);
                    // A processed bitmap replaces the source file. The original is renamed to
                    // .backup and the new PNG is written; the backup is deleted only when both the
                    // PNG and the chunk file were saved, and otherwise it is renamed back. The
                    // quality argument has no effect on PNG output.
                    if (chunkResult.bitmap != null && chunkResult.chunkData != null) {
                        final File backupFile = new File(filePath + ".backup");
                        srcFile.renameTo(backupFile);
                        boolean saved = false;
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(srcFile);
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
                // Both cached and freshly made chunk results become the drawable through
                // buildDrawable; an IOException anywhere above leaves element.drawable as it was.
                element.drawable = chunkResult.buildDrawable(resources);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Serialises chunkData to chunkFile and returns true only when both writing and closing
         * succeeded.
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

        /**
         * Order of work: build the file path under the textBuilder lock, decode bounds, pick a
         * sample size for the screen size, then decode pixels. The finally block closes the stream
         * and returns this task to the pool even when decoding throws.
         */
        @Override
        public void run() {
            // textBuilder is shared by every decoder thread, so trimming, appending and copying
            // happen under one lock; the images folder path plus "btn.png" gives the full path.
            synchronized (textBuilder) {
                textBuilder.setLength(textLength);
                textBuilder.append(element.name);
                filePath = textBuilder.toString();
            }
            try {
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inJustDecodeBounds = true;
                // The file type is chosen by name suffix, and ".9.png" is tested before the
                // general case.
                if (filePath.endsWith(".9.png")) {
                    processNinePatch();
                    // A nine-patch file has a one-pixel border on each side, so a 102 by 52 file
                    // is measured as 100 by 50 when the sample size is chosen.
                    decodeOptions.outWidth -= 2;
                    decodeOptions.outHeight -= 2;
                } else if (filePath.endsWith(".svg")) {
                    // SVG files are not decoded here
                } else {
                    decodeBounds();
                }
                // A sample size is only computed for positive bounds; a file whose bounds could
                // not be read keeps the default options.
                if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
                    JalrarenHelper.calculateSampleSize(decodeOptions,
                            resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
                }
                // The second pass decodes pixels with whatever inSampleSize calculateSampleSize
                // set.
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
                taskPool.release(this);
            }
        }

        /**
         * Pool hooks with no work: run rebuilds decodeOptions and filePath, and the caller sets
         * element before each execute.
         */
        @Override
        public void reset() {
        }

        @Override
        public void recycle() {
        }
    }

    /**
     * An inner class because every task reads the parser's resources, textBuilder and taskPool.
     */
    public final class ImageLoadTaskFactory implements PoolTaskFactory {
        @Override
        public PoolTask create() {
            return new ImageLoadTask();
        }
    }
}
