/*
 * Moves a JalrarenMediaPlayer's current selection to the bound row and starts playing its
 * MediaItem. Binding resets player.elapsed, styles the new row as selected and the row at the old
 * currentIndex as unselected. It then stores the item's index and objectId and calls
 * startPlayback. Unbinding restyles any row other than currentIndex. getHighlightColor is 0, and
 * enabled state follows player.dragEnabled.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.DispatchRunnable2;

public final class JalrarenMediaPlayerFocusListener implements AppletBase.AppletListener {
	public final JalrarenMediaPlayer player;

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
		// elapsed is reset on every bind, before the new item is started.
		this.player.elapsed = 0;
		JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) view.getTag();
		this.player.applySelectedStyle(view);
		// The old row is found by position in the container that findContainer returns for the
		// view. A null child or the same view is left styled as it is.
		AXTextView existing = (AXTextView) this.player.findContainer(view).trackContainer.getChildAt(this.player.currentIndex);
		if (existing != null && existing != view) {
			this.player.applyUnselectedStyle(existing);
		}
		// currentIndex and containerId are written before startPlayback, so both already describe
		// the new item when playback begins.
		this.player.currentIndex = item.index;
		this.player.containerId = item.objectId;
		android.support.v4.media.c_2.c(item.style.span.genre, this.player.thread.settings.host);
		this.player.startPlayback(item);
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
		// Each call builds a new DispatchRunnable2 for the given view, rather than returning one
		// shared task.
		return new DispatchRunnable2(this, view, 7);
	}

	public JalrarenMediaPlayerFocusListener(JalrarenMediaPlayer player) {
		this.player = player;
	}
}
