/*
 * Tracks the selected queue row of an AppleTV. Binding a row highlights it and unhighlights the
 * previously selected row in the sliding page's track container. It then records the row's index
 * in tv.queueIndex and sets bit 0x1000 in tv.pendingActions. Unbinding clears the highlight of any
 * row other than tv.queueIndex. All selection state lives on the shared AppleTV, and this class
 * keeps only its two references.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;
import app.applet.PageHostView;

public final class AppleTVSelectListener implements AppletBase.AppletListener {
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
		tv.highlightView(view, tv.queueArtworkCache);
		// The old selection is found by child position, so this relies on child order in
		// trackContainer matching PlaylistItem.index. getChildAt gives null for an out-of-range
		// queueIndex, and then no unhighlight happens.
		AXTextView existing = (AXTextView) this.slidingPage.trackContainer.getChildAt(this.tv.queueIndex);
		if (existing != null && existing != view) {
			AppleTV tv2 = this.tv;
			tv2.unhighlightView(existing, tv2.queueArtworkCache);
		}
		// This is written only after the lookup above, because that lookup needs the previous
		// queueIndex.
		this.tv.queueIndex = ((AppleTV.PlaylistItem) view.getTag()).index;
		AppleTV tv3 = this.tv;
		tv3.pendingActions |= 0x1000;
		android.support.v4.media.c_2.c(tv3.serverName, tv3.thread.settings.host);
	}

	@Override
	public final void onTextUnbound(AXTextView view) {
		int index = ((AppleTV.PlaylistItem) view.getTag()).index;
		if (index != this.tv.queueIndex) {
			AppleTV tv = this.tv;
			// Queue rows use queueArtworkCache, not artworkCache, for both highlighting and
			// unhighlighting.
			tv.unhighlightView(view, tv.queueArtworkCache);
		}
	}

	public AppleTVSelectListener(AppleTV tv, PageHostView.SlidingPageView slidingPage) {
		this.tv = tv;
		this.slidingPage = slidingPage;
	}
}
