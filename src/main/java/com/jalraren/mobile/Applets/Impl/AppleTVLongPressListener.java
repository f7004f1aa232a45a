/*
 * Handles rows in an AppleTV list. When a row's text is bound, it marks the view pressed and fires
 * its long-click. When the row is unbound, it clears the row's highlight unless that row is the
 * AppleTV's current entry. Highlight colour and enabled state are read live from the shared
 * AppleTV instance.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;

public final class AppleTVLongPressListener implements AppletBase.AppletListener {
	public final AppleTV tv;

	@Override
	public final int getHighlightColor() {
		return this.tv.selectedBackground;
	}

	@Override
	public final boolean isEnabled() {
		return this.tv.busy;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		android.support.v4.media.c_2.b(this, v, event);
		// Returning false leaves the touch unconsumed, so other handlers still receive it.
		return false;
	}

	@Override
	public final Runnable createUpdate(AXTextView view) {
		return android.support.v4.media.c_2.a(this, view);
	}

	@Override
	public final void onTextBound(AXTextView view) {
		view.setPressed(true);
		view.performLongClick();
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		// The row's tag must be an AppleTV.PlaylistItem. The row at tv.currentIndex keeps its
		// highlight, and every other row is unhighlighted with artworkCache.
		int index = ((AppleTV.PlaylistItem) view.getTag()).index;
		if (index != this.tv.currentIndex) {
			AppleTV tv = this.tv;
			tv.unhighlightView(view, tv.artworkCache);
		}
	}

	public AppleTVLongPressListener(AppleTV tv) {
		this.tv = tv;
	}
}
