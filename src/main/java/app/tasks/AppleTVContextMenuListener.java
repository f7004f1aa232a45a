/*
 * Builds the long-press menu for one track row of an AppleTV applet. It highlights the pressed
 * view, removes the highlight from the row that was current, and moves the applet's current index
 * to the pressed item. It then plays a click sound and adds two menu items, ids 1 and 2 in that
 * order, which share one click listener.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;

import java.util.regex.Matcher;

/** Context menu for an Apple TV list item, offering to add it to or replace the playlist.
	  */
public final class AppleTVContextMenuListener implements View.OnCreateContextMenuListener {
	public final AppleTV appleTV;
	public final PageHostView.SlidingPageView row;
	public final AppleTV.PlaylistItem handler;
	public final MenuItem.OnMenuItemClickListener clickListener;

	public AppleTVContextMenuListener(AppleTV appleTV, PageHostView.SlidingPageView row, AppleTV.PlaylistItem item,
			MenuItem.OnMenuItemClickListener clickListener) {
		this.appleTV = appleTV;
		this.row = row;
		handler = item;
		this.clickListener = clickListener;
	}

	//****************************************************************************************
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AppleTV appleTV = this.appleTV;
		PageHostView.SlidingPageView row = this.row;
		AppleTV.PlaylistItem handler = this.handler;
		MenuItem.OnMenuItemClickListener clickListener = this.clickListener;
		Bitmap b = AppleTV.BLANK_BITMAP;

		// The pressed view is cast without a check, so this listener must only be registered on
		// AXTextView rows.
		AXTextView textView = (AXTextView) v;
		textView.setPressed(false);
		// Asks the scroll view's parents to stop intercepting touch events while the long press
		// opens the menu.
		row.scrollView.requestDisallowInterceptTouchEvent(true);
		appleTV.highlightView(textView, appleTV.artworkCache);

		// The previous row is found by child position, so currentIndex must match its position in
		// trackContainer. getChildAt returns null for an index out of range, which skips the
		// unhighlight. The same-view check keeps the highlight that was just applied.
		AXTextView itemView = (AXTextView) row.trackContainer.getChildAt(appleTV.currentIndex);
		if (itemView != null) {
			if (itemView != textView) {
				appleTV.unhighlightView(itemView, appleTV.artworkCache);
			}
		}

		//Set new current index to longpressed item
		appleTV.currentIndex = handler.index;

		//Play click sound
		String soundName = appleTV.serverName;
		// Sound choice in order: the server name if set, else the sound code of the host settings,
		// else the default click when sounds are enabled.
		if (soundName != null) {
			JalrarenHelper.SoundPlayer.playSound(soundName);
		}
		else {
			String soundCode = appleTV.thread.settings.host.clickSound;
			if (soundCode != null) {
				String str = null;
				Matcher matcher = JalrarenHelper.pattern.matcher(soundCode);
				// The loop keeps group 1 of the last match. If the pattern never matches, str
				// stays null and null is passed to playSound.
				for (; matcher.find(); str = matcher.group(1));
				JalrarenHelper.SoundPlayer.playSound(str);
			}
			else if (JalrarenHelper.sounds) {
				JalrarenHelper.SoundPlayer.playClickSound();
			}
		}

		//Generate menu
		menu.setHeaderTitle(textView.getText());
		MenuItem item = menu.add(0, 1, 1, appleTV.thread.context.getString(R.string.add_to_playlist));
		item.setOnMenuItemClickListener(clickListener);
		MenuItem item2 = menu.add(0, 2, 2, appleTV.thread.context.getString(R.string.replace_playlist));
		item2.setOnMenuItemClickListener(clickListener);
	}
}
