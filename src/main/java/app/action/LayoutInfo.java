package app.action;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import app.device.IntPairArray;

/**
 * The header of a loaded layout, shared by the session and its pages: screen size, start page,
 * orientation, sounds and actions, the project GUID, the point-to-pixel scale and the image cache.
 */
public class LayoutInfo {
    // HSIZE and VSIZE
    public int hSize;
    public int vSize;
    // HOMEPAGE, the start page index
    public int homePage;
    // ORIENTATION: -1 content size with dpi scaling, 0 portrait, 1 landscape, 2 sensor
    public int orientation;
    // IMMERSIVE_FULLSCREEN
    public boolean immersive;
    // PROJECTGUID, also the key material for the device protocols
    public byte[] projectGuid;
    // DEVICEGUID
    public String deviceGuid;
    // STANDARD_SOUND, FOCUS_ACTION, UNFOCUS_ACTION
    public String clickSound;
    public String focusAction;
    public String unfocusAction;
    // ZONE_CHANGE action(s)
    public String zoneChangeAction;
    public String filePath;
    // RMS1, RMS2 and RMS n actions
    public String[] rmsActions = new String[25];
    // DEFAULT_ANIMATION
    public int defaultAnimation;
    // allocator of ids for dynamic clones
    public int idSequence;
    // pixels per point, set by the root view when it measures
    public float scaleX = 1f;
    public float scaleY = 1f;
    public final SparseArray<CacheEntry> drawableCache = new SparseArray<>();

    /** An image of the layout by file name; the drawable is decoded in the background. */
    public static final class CacheEntry {
        public final String name;
        public Drawable drawable;
        // clipping polygon of the image
        public IntPairArray data;

        public CacheEntry(String name) {
            this.name = name;
        }
    }
}
