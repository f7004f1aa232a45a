/*
 * Ties the rows of a playlist list to the shared AppleTV state. When a row is bound, it is
 * highlighted, the row at the old currentIndex loses its highlight, currentIndex moves to the
 * row's item and that item is loaded. When a row is unbound, it loses its highlight unless it
 * holds the current item. Highlighting uses tv.selectedBackground and tv.artworkCache, so the rows
 * stay in step with the applet's current item.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import app.applet.AppletBase;
import app.applet.PageHostView;

import com.jalraren.mobile.UIElements.AXTextView;

public final class AppleTVItemListener implements AppletBase.AppletListener {
		public final AppleTV tv;
		public final PageHostView.SlidingPageView host;
		
		public AppleTVItemListener(AppleTV tv, PageHostView.SlidingPageView host) {
			this.tv = tv;
			this.host = host;
		}

		@Override
		public final int getHighlightColor() {
			return this.tv.selectedBackground;
		}

		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			android.support.v4.media.c_2.b(this, view, event);
			return false;
		}

		@Override
		public final boolean isEnabled() {
			return this.tv.busy;
		}

		@Override
		public final void onTextUnbound(AXTextView txt) {
			// Each row's tag must be its PlaylistItem; a recycled row that shows the current item
			// keeps its highlight.
			AppleTV.PlaylistItem item = (AppleTV.PlaylistItem)txt.getTag();
			if(item.index != this.tv.currentIndex) {
				this.tv.unhighlightView(txt, this.tv.artworkCache);
			}

		}

		@Override
		public final void onTextBound(AXTextView txt) {
			this.tv.highlightView(txt, this.tv.artworkCache);
			// currentIndex is used as a child position in trackContainer, so it is read here
			// before it is overwritten below; getChildAt gives null for a position with no child.
			AXTextView prevView = (AXTextView)this.host.trackContainer.getChildAt(this.tv.currentIndex);
			if(prevView != null && prevView != txt) {
				this.tv.unhighlightView(prevView, this.tv.artworkCache);
			}

			AppleTV.PlaylistItem item = (AppleTV.PlaylistItem)txt.getTag();
			this.tv.currentIndex = item.index;
			this.tv.loadItems(item);
			android.support.v4.media.c_2.c(this.tv.serverName, this.tv.thread.settings.host);
		}

		@Override
		public final Runnable createUpdate(AXTextView txt) {
			return android.support.v4.media.c_2.a(this, txt);
		}
	}
