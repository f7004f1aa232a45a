/*
 * On bind, it restyles the bound row as selected and the row at the old currentScrollIndex as
 * unselected. It then does one of two things. If the last loaded row is chosen while
 * currentItemData is non-null, it posts an ItemRefreshTask. Otherwise it records the index and
 * raises state bits chosen by compactMode and option 0x400. Unbinding restyles every row except
 * the one at currentScrollIndex.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.tasks.ItemRefreshTask;

/**
 * Selection listener that tracks the chosen row in player.currentScrollIndex. getHighlightColor always returns
 * 0.
 */
public final class JalrarenMediaPlayerSelectListener implements AppletBase.AppletListener {
	/**
	 * Built once from the view passed to the constructor. Every createUpdate call returns this
	 * same instance.
	 */
	public final androidx.emoji2.text.k_2 task;
	public final JalrarenMediaPlayer player;
	public final PageHostView.SlidingPageView slidingPage;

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
		player.applySelectedStyle(view);
		// The previous row is looked up by position before currentScrollIndex can change below.
		AXTextView existing = (AXTextView) this.player.findContainer(view).trackContainer.getChildAt(this.player.currentScrollIndex);
		if (existing != null && existing != view) {
			this.player.applyUnselectedStyle(existing);
		}
		JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) view.getTag();
		int index = item.index;
		JalrarenMediaPlayer player2 = this.player;
		int itemCount = player2.itemCount;
		// Selecting the last entry while more data is pending loads the next items first
		if (index == itemCount - 1 && player2.currentItemData != null) {
			// Example: with itemCount 20, choosing index 19 while currentItemData is set posts the
			// refresh task, passing 20 to postRunnable. currentScrollIndex is left unchanged on
			// this path.
			player2.postRunnable(new ItemRefreshTask(this, this.slidingPage, index), itemCount);
		} else {
			// In compact mode this sets the sign bit of stateFlags (Integer.MIN_VALUE) and 0x100
			// in updateFlags. Otherwise, option bit 0x400 sets 0x200000. With neither, only the
			// index changes.
			player2.currentScrollIndex = index;
			if (player2.compactMode) {
				player2.stateFlags |= Integer.MIN_VALUE;
				player2.updateFlags |= 0x100;
			} else if ((player2.options & 0x400) != 0) {
				player2.stateFlags |= 0x200000;
			}
		}
		// This runs on both branches, after any state change.
		android.support.v4.media.c_2.c(item.style.span.genre, this.player.thread.settings.host);
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		int index = ((JalrarenMediaPlayer.MediaItem) view.getTag()).index;
		if (index != this.player.currentScrollIndex) {
			this.player.applyUnselectedStyle(view);
		}
	}

	@Override
	public final Runnable createUpdate(AXTextView view) {
		return this.task;
	}

	public JalrarenMediaPlayerSelectListener(JalrarenMediaPlayer player, AXTextView v, PageHostView.SlidingPageView slidingPage) {
		this.player = player;
		this.slidingPage = slidingPage;
		this.task = new androidx.emoji2.text.k_2(v, 3);
	}
}
