/*
 * Builds context menus for a media player. Mode 0 serves a track text view: it marks the view
 * selected and plays a click sound before adding a one-item menu. Any other mode offers station or
 * favourite items, depending on player state. All items share one click listener, which tells them
 * apart by ids 1 and 2.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.regex.Matcher;

/**
 * Context menu for AXTextView tracks.
 */
public final class MediaPlayerContextMenuListener implements View.OnCreateContextMenuListener {
	public final JalrarenMediaPlayer player;
	public final MenuItem.OnMenuItemClickListener listener;
	public final int mode;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		switch (mode) {
		case 0:
			JalrarenMediaPlayer player = this.player;
			MenuItem.OnMenuItemClickListener listener = this.listener;
			Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
			player.getClass();
			AXTextView textView = (AXTextView)view;
			JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem)textView.getTag();
			PageHostView.SlidingPageView holder = player.findContainer(textView);
			textView.setPressed(false);
			holder.scrollView.requestDisallowInterceptTouchEvent(true);
			player.applySelectedStyle(textView);
			// The previously current row, found by the old currentIndex, loses its selected style
			// unless it is the row just pressed; currentIndex is updated only afterwards.
			AXTextView previousTextView = holder.getTextViewAt(player.currentIndex);
			if (previousTextView != null && previousTextView != textView) {
				player.applyUnselectedStyle(previousTextView);
			}
			String uri;
			player.currentIndex = item.index;
			// Sound choice, in order: the item's own genre sound, then the host click sound, then
			// the default click when sounds are enabled.
			if ((uri = item.style.span.genre) != null) {
				// Button sound
				JalrarenHelper.SoundPlayer.playSound(uri);
			} else if ((uri = player.thread.settings.host.clickSound) != null) {
				String url = null;
				Matcher match = JalrarenHelper.pattern.matcher(uri);
				// When the pattern matches several times, the last group 1 wins; with no match,
				// url stays null.
				while (match.find()) {
					url = match.group(1);
				}
				JalrarenHelper.SoundPlayer.playSound(url);
			} else if (JalrarenHelper.sounds) {
				JalrarenHelper.SoundPlayer.playClickSound();
			}
			menu.setHeaderTitle(textView.getText());
			menu.add(0, 1, 1, "Forget account").setOnMenuItemClickListener(listener);
			break;
		default:
			player = this.player;
			listener = this.listener;
			// Station items take precedence when currentItemData is set; otherwise option bit
			// 0x100 gates a single favourite item, whose label depends on whether maxVolume is
			// 255.
			if (player.currentItemData != null) {
				menu.setHeaderTitle("Create station");
				menu.add(0, 1, 1, "Create station from song").setOnMenuItemClickListener(listener);
				menu.add(0, 2, 2, "Create station from artist").setOnMenuItemClickListener(listener);
			} else if ((player.options & 0x100) != 0) {
				if (player.maxVolume == 255) {
					menu.add(0, 1, 1, R.string.add_to_favourites).setOnMenuItemClickListener(listener);
				} else {
					menu.add(0, 1, 1, R.string.remove_favourite).setOnMenuItemClickListener(listener);
				}
			}
			break;			
		}
	}

	public MediaPlayerContextMenuListener(JalrarenMediaPlayer player, MenuItem.OnMenuItemClickListener listener, int mode) {
		this.mode = mode;
		this.player = player;
		this.listener = listener;
	}
}
