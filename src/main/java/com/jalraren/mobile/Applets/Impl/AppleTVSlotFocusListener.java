/*
 * Moves the AppleTV's current selection to the bound row. Binding highlights the row and
 * unhighlights the row previously at tv.currentIndex. It then stores the new index and passes the
 * row's PlaylistItem to tv.loadItems. Unbinding clears the highlight of any row that is not
 * current. Colour and enabled state come from tv.selectedBackground and tv.busy.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.PageHostView;

public final class AppleTVSlotFocusListener implements AppletBase.AppletListener {
	public final AppleTV tv;
	public final PageHostView.SlidingPageView slidingPage;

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
		return false;
	}

	@Override
	public final Runnable createUpdate(AXTextView view) {
		return android.support.v4.media.c_2.a(this, view);
	}

	@Override
	public final void onTextBound(AXTextView view) {
		AppleTV tv = this.tv;
		tv.highlightView(view, tv.artworkCache);
		// The lookup needs child positions to match item indices. A null child (index out of
		// range) or the bound view itself skips the unhighlight, so a row rebound while current
		// keeps its highlight.
		AXTextView existing = (AXTextView) this.slidingPage.trackContainer.getChildAt(this.tv.currentIndex);
		if (existing != null && existing != view) {
			AppleTV tv2 = this.tv;
			tv2.unhighlightView(existing, tv2.artworkCache);
		}
		AppleTV.PlaylistItem item = (AppleTV.PlaylistItem) view.getTag();
		// currentIndex is written before loadItems runs, and after the lookup above, which needed
		// the previous value.
		this.tv.currentIndex = item.index;
		this.tv.loadItems(item);
		android.support.v4.media.c_2.c(this.tv.serverName, this.tv.thread.settings.host);
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		int index = ((AppleTV.PlaylistItem) view.getTag()).index;
		if (index != this.tv.currentIndex) {
			AppleTV tv = this.tv;
			tv.unhighlightView(view, tv.artworkCache);
		}
	}

	public AppleTVSlotFocusListener(AppleTV tv, PageHostView.SlidingPageView slidingPage) {
		this.tv = tv;
		this.slidingPage = slidingPage;
	}
}
