/*
 * Adapts one target to four callbacks, each casting it to its own type. Typed keys become Roku
 * keypress commands, and colour picks go to a ColorPickerPreset. Root XML elements drive a
 * JalrarenMediaPlayer's playlist and playback, and matches filters layout items for a MainActivity
 * or a Page. Only matches reads kind.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.ColourPicker.ColorPalette;
import com.jalraren.mobile.ColourPicker.ColorPickerPreset;
import com.jalraren.mobile.MainActivity;

import app.device.KeyCallback;
import app.http.XmlElementHandler;
import app.layout.ActionButton;
import app.layout.LayoutItem;
import app.layout.Page;
import app.layout.WidgetElement;
import picker.ColorCallback;
import radio.client.Song;
import app.layout2.ScaledLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.jar.Attributes;

public final class MultiCallback implements XmlElementHandler, KeyCallback, ColorPalette.ColorSelectListener,
        LayoutItem.LayoutItemFilter {
    public final int kind;
    /**
     * Its runtime type must match the callback being used, or the cast throws ClassCastException.
     */
    public final Object target;

    @Override
    public final void onKeyTyped(int keyCode, char c) {
        Roku roku = (Roku) target;
        // 66 and 67 are Android's KEYCODE_ENTER and KEYCODE_DEL. Any other key sends its
        // URL-encoded character: 'a' gives keypress/Lit_a, and a space gives keypress/Lit_+.
        switch (keyCode) {
            case 66:
                roku.sendKey("keypress/Enter");
                return;
            case 67:
                roku.sendKey("keypress/Backspace");
                return;
            default:
                try {
                    roku.sendKey(
                            "keypress/Lit_" + URLEncoder.encode(String.valueOf(c), "UTF-8"));
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
        }
    }

    @Override
    public final void onColorSelected(int color) {
        ColorPickerPreset colorPickerPreset = (ColorPickerPreset) target;

        // Picking the colour that is already selected confirms it through the callback, if one is
        // set. A different colour is stored and selected instead.
        if (colorPickerPreset.selected == color) {
            ColorCallback colorCallback = colorPickerPreset.callback;
            if (colorCallback != null) {
                colorCallback.onSelected();
            }
        } else {
            colorPickerPreset.selected = color;
            colorPickerPreset.select(color);
        }
    }

    @Override
    public final void onElement(String name, int depth, Attributes attributes,
                                Object value, Object extra) {
        JalrarenMediaPlayer mediaPlayer = (JalrarenMediaPlayer) target;
        Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
        if (depth != 0) {
            return;
        }

        JalrarenMediaPlayer.MediaItem mediaItem;

        // While dragging is enabled no entry is taken, so the element has no effect.
        if (!mediaPlayer.dragEnabled) {
            mediaItem = mediaPlayer.findVisibleEntry();
        } else {
            mediaItem = null;
        }

        if (mediaItem != null) {
            // Entries of kind 1 replay from the playlist below; other entries need a browse
            // service or are skipped.
            if (mediaItem.kind != 1) {
                if (mediaPlayer.browseService != null) {
                    int afterId;

                    // Any entry except a kind2 2 entry without a title is copied into a new kind2
                    // 1 playlist entry. That remaining case is browsed by its object id instead.
                    if (mediaItem.kind2 != 2 || mediaItem.title != null) {
                        JalrarenMediaPlayer.MediaItem newItem =
                                new JalrarenMediaPlayer.MediaItem(mediaPlayer.drawableCache);
                        // The size before adding equals the new entry's position; afterId, read
                        // after adding under the lock, is one more than that.
                        newItem.index = mediaPlayer.playlist.size();
                        newItem.kind2 = 1;
                        newItem.objectId = mediaItem.objectId;
                        newItem.title = mediaItem.title;
                        newItem.album = mediaItem.album;
                        newItem.albumArtUri = mediaItem.albumArtUri;

                        synchronized (mediaPlayer.playlist) {
                            mediaPlayer.playlist.add(newItem);
                            afterId = mediaPlayer.playlist.size();
                        }

                        mediaPlayer.browse(mediaPlayer.browseService, newItem, 4, afterId,
                                mediaPlayer.listener);

                        // Runs only when the new entry is the sole one, e.g. when an empty
                        // playlist grows to size 1. Empty playback is then started and nextUri
                        // cleared.
                        if (mediaPlayer.playlist.size() < 2) {
                            mediaPlayer.playUri("", "", true, null);
                            mediaPlayer.nextUri = "";
                        }
                    } else {
                        mediaPlayer.browse(mediaItem.objectId, 4,
                                mediaPlayer.listener);
                    }
                }
            } else if (mediaPlayer.retryCount < mediaPlayer.playlist.size()) {
                JalrarenMediaPlayer.MediaItem item =
                        mediaPlayer.playlist.get(mediaPlayer.retryCount);
                int retryCount = mediaPlayer.retryCount;
                if (retryCount == 0) {
                    mediaPlayer.playUri(item.title, mediaPlayer.buildDidl(item), false,
                            new PlayerTask3(mediaPlayer, 6));
                } else if (retryCount == 1 && ((Song) item.payload).isFresh()) {
                    mediaPlayer.playUri(item.title, mediaPlayer.buildDidl(item), true,
                            null);
                    mediaPlayer.nextUri = item.title;
                }
            }
        }
    }

    @Override
    public final boolean matches(LayoutItem item) {
        switch (kind) {
            case 3: {
                MainActivity mainActivity = (MainActivity) target;
                ScaledLayout rootView = MainActivity.rootView;
                if (!(item instanceof ActionButton)) {
                    return false;
                }
                // Only unassigned buttons with a target in the upper half of the page.
                ActionButton actionButton = (ActionButton) item;
                // For example, with a page height of 800 a top of 399 passes and 400 fails;
                // anything that is not an ActionButton was already rejected.
                if (actionButton.sourceCode != -1 ||
                        actionButton.actionTarget == null ||
                        item.getView().getTop() >= mainActivity.currentPage.detach.getHeight() / 2) {
                    return false;
                }
                return true;
            }
            default: {
                LayoutItem layoutItem = (Page) target;
                ScaledLayout rootView = MainActivity.rootView;
                // Widget elements strictly right of the page's width match. With a width of 1080,
                // x 1081 matches and 1080 does not.
                return item instanceof WidgetElement &&
                        item.getNode().getLayoutX() > layoutItem.getNode().getLayoutWidth();
            }
        }
    }

    /**
     * offset becomes kind, which selects the matches branch.
     */
    public MultiCallback(Object obj, int offset) {
        this.kind = offset;
        this.target = obj;
    }
}
