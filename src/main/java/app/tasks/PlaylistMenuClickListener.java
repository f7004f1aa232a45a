/*
 * Handles the picks from a media player row menu. Every pick first sets the player's current index
 * from the row's tag. Only id 1 is handled, and only in menu mode 1 does it remove the saved
 * axpandora preference and clear lastUri and savedCredentials on the player. Other ids return
 * false, so the pick is left for normal menu handling.
 */
package app.tasks;

import android.content.SharedPreferences;
import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

public final class PlaylistMenuClickListener
implements MenuItem.OnMenuItemClickListener {

    public final JalrarenMediaPlayer player;

    public final AXTextView view;

    public final int menuMode;

    public final SharedPreferences prefs;

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        final JalrarenMediaPlayer player = this.player;
        final AXTextView textView = this.view;
        final int menuMode = this.menuMode;
        final SharedPreferences preferences = this.prefs;
        final JalrarenMediaPlayer.MediaItem tag = (JalrarenMediaPlayer.MediaItem)textView.getTag();
        // This is set before the id is checked, so even an unhandled pick moves the current index.
        player.currentIndex = tag.index;
        switch (item.getItemId()) {
            default: {
                return false;
            }
            case 1: {
                if (menuMode == 1) {
                    final SharedPreferences.Editor edit = preferences.edit();
                    edit.remove("axpandora");
                    // apply writes the change to storage in the background, while the in-memory
                    // fields are cleared right after.
                    edit.apply();
                    player.lastUri = null;
                    player.savedCredentials = null;
                }
                // Id 1 counts as handled in any mode, even when the mode is not 1 and nothing
                // changes.
                return true;
            }
        }
    }

    public PlaylistMenuClickListener(final JalrarenMediaPlayer player, final AXTextView view, final int menuMode, final SharedPreferences prefs) {
        this.player = player;
        this.view = view;
        this.menuMode = menuMode;
        this.prefs = prefs;
    }
}
