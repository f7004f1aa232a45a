/*
 * Builds the long-press context menu for one playlist row. Before adding entries, it moves the
 * selection highlight to this row, stops the enclosing scroll view from taking the touch, and
 * plays a feedback sound. The same click listener handles all five menu entries, so it must tell
 * them apart by item id.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView.SlidingPageView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class PlaylistContextMenuListener implements View.OnCreateContextMenuListener {
	public final JalrarenMediaPlayer player;
	public final AXTextView titleView;
	public final SlidingPageView holder;
	public final JalrarenMediaPlayer.MediaItem item;
	public final MenuItem.OnMenuItemClickListener menuClickListener;

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		JalrarenMediaPlayer player = this.player;
		AXTextView titleView = this.titleView;
		SlidingPageView holder = this.holder;
		JalrarenMediaPlayer.MediaItem item = this.item;
		MenuItem.OnMenuItemClickListener clickListener = this.menuClickListener;
		Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
		AXTextView textView;
		// Clears the pressed state left by the long press before the selected style is applied.
		titleView.setPressed(false);
		holder.scrollView.requestDisallowInterceptTouchEvent(true);
		player.applySelectedStyle(titleView);
		// Looks up the row that was selected before. It is unstyled only if it still exists and is
		// not this row, so this row keeps its new style.
		textView = holder.getTextViewAt(player.selectedIndex);
		if (textView != null && textView != titleView) {
			player.applyUnselectedStyle(textView);
		}
		player.selectedIndex = item.index;
		// Sound choice: the item's own genre sound first, then the host's configured click sound,
		// then the default click, only when sounds are on.
		if (item.style.span.genre != null) {
			JalrarenHelper.SoundPlayer.playSound(item.style.span.genre);
		} else if (player.thread.settings.host.clickSound != null) {
			Matcher stationsMatcher = JalrarenHelper.pattern.matcher(player.thread.settings.host.clickSound);
			String videoId = null;
			// Keeps group 1 of the last match. If the pattern never matches, playSound gets null.
			while (stationsMatcher.find()) {
				videoId = stationsMatcher.group(1);
			}
			JalrarenHelper.SoundPlayer.playSound(videoId);
		} else {
			if (JalrarenHelper.sounds) {
				JalrarenHelper.SoundPlayer.playClickSound();
			}
		}
		menu.setHeaderTitle(titleView.getText());
		// Item ids 1 to 5 double as sort order, so the menu shows play now, play next, add,
		// replace and remove in that order.
		menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(clickListener);
		menu.add(0, 2, 2, R.string.play_next).setOnMenuItemClickListener(clickListener);
		menu.add(0, 3, 3, R.string.add_to_playlist).setOnMenuItemClickListener(clickListener);
		menu.add(0, 4, 4, R.string.replace_playlist).setOnMenuItemClickListener(clickListener);
		menu.add(0, 5, 5, R.string.remove).setOnMenuItemClickListener(clickListener);
	}

	public PlaylistContextMenuListener(JalrarenMediaPlayer player,AXTextView titleView,SlidingPageView holder,JalrarenMediaPlayer.MediaItem item,MenuItem.OnMenuItemClickListener listener) {
		this.player = player;
		this.titleView = titleView;
		this.holder = holder;
		this.item = item;
		this.menuClickListener = listener;
	}
}
