/*
 * Tracks the focused row of a GraceReciva list. Binding highlights the row and unhighlights the
 * previously focused row, found in the container that GraceReciva.findContainerView returns for
 * the view. It then stores the new index in focusedIndex and sets 0x1000000 in stateFlags.
 * Unbinding unhighlights every row except focusedIndex. Colour comes from reciva.highlightColor
 * and enabled state from reciva.browsing.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;

public final class GraceRecivaSelectListener implements AppletBase.AppletListener {
	public final GraceReciva reciva;

	@Override
	public final int getHighlightColor() {
		return this.reciva.highlightColor;
	}

	@Override
	public final boolean isEnabled() {
		return this.reciva.browsing;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		android.support.v4.media.c_2.b(this, v, event);
		return false;
	}

	@Override
	public final Runnable createUpdate(AXTextView view) {
		return android.support.v4.media.c_2.a(this, view);
	}

	@Override
	public final void onTextBound(AXTextView view) {
		GraceReciva reciva = this.reciva;
		reciva.highlightView(view, reciva.artCache);
		// getChildAt(focusedIndex) finds the old row only if child positions match ItemTag
		// indices. A null result or the same view skips the unhighlight.
		AXTextView existing = (AXTextView) GraceReciva.findContainerView(this.reciva, view).trackContainer.getChildAt(this.reciva.focusedIndex);
		if (existing != null && existing != view) {
			GraceReciva reciva2 = this.reciva;
			reciva2.unhighlightView(existing, reciva2.artCache);
		}
		// This is set after the lookup above, because that lookup needed the previous
		// focusedIndex.
		this.reciva.focusedIndex = ((GraceReciva.ItemTag) view.getTag()).index;
		GraceReciva reciva3 = this.reciva;
		reciva3.stateFlags |= 0x1000000;
		android.support.v4.media.c_2.c(reciva3.logoUrl, reciva3.thread.settings.host);
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		int index = ((GraceReciva.ItemTag) view.getTag()).index;
		if (index != this.reciva.focusedIndex) {
			GraceReciva reciva = this.reciva;
			// All highlighting here goes through reciva.artCache.
			reciva.unhighlightView(view, reciva.artCache);
		}
	}

	public GraceRecivaSelectListener(GraceReciva reciva) {
		this.reciva = reciva;
	}
}
