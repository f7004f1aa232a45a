/*
 * Handles row binding for a JalrarenMediaPlayer. Each bind resets player.elapsed. With autoPlay2
 * set, binding only marks the view pressed. Otherwise, if isValidSource accepts the player's state
 * index, the row becomes currentIndex with selected styling and bit 8 in stateFlags. If it is not
 * accepted, a row that is not current is restyled as unselected and any pending post of the shared
 * task is removed from it. createUpdate returns the single TaskRunnable2 made in the constructor.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.TaskRunnable2;

public final class JalrarenMediaPlayerTouchListener implements AppletBase.AppletListener {
	public final JalrarenMediaPlayer player;
	public final TaskRunnable2 task;

	@Override
	public final int getHighlightColor() {
		return 0;
	}

	@Override
	public final boolean isEnabled() {
		return this.player.dragEnabled;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		android.support.v4.media.c_2.b(this, v, event);
		return false;
	}

	@Override
	public final void onTextBound(AXTextView view) {
		JalrarenMediaPlayer player = this.player;
		player.elapsed = 0;
		if (player.autoPlay2) {
			view.setPressed(true);
		} else {
			JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) view.getTag();
			JalrarenMediaPlayer player2 = this.player;
			// Validity is checked for player.state.index, not for the bound item, with true as the
			// second argument.
			if (player2.isValidSource(player2.state.index, true)) {
				this.player.applySelectedStyle(view);
				AXTextView existing = (AXTextView) this.player.findContainer(view).trackContainer.getChildAt(this.player.currentIndex);
				if (existing != null && existing != view) {
					this.player.applyUnselectedStyle(existing);
				}
				JalrarenMediaPlayer player3 = this.player;
				// currentIndex is replaced only after the previous row was looked up and restyled.
				player3.currentIndex = item.index;
				player3.stateFlags |= 8;
			} else if (item.index != this.player.currentIndex) {
				this.player.applyUnselectedStyle(view);
				// removeCallbacks drops pending posts of this exact Runnable, which is the same
				// instance that createUpdate returns.
				view.removeCallbacks(this.task);
			}
			// The autoPlay2 branch skips this call.
			android.support.v4.media.c_2.c(item.style.span.genre, this.player.thread.settings.host);
		}
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		int index = ((JalrarenMediaPlayer.MediaItem) view.getTag()).index;
		if (index != this.player.currentIndex) {
			this.player.applyUnselectedStyle(view);
		}
	}

	@Override
	public final Runnable createUpdate(AXTextView view) {
		return this.task;
	}

	public JalrarenMediaPlayerTouchListener(JalrarenMediaPlayer player, AXTextView v) {
		this.player = player;
		// One TaskRunnable2 per listener, tied to the constructor's view.
		this.task = new TaskRunnable2(this, v, 5);
	}
}
