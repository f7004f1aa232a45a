/*
 * Touch listener for browse rows. A non-container row shows its context menu through a long click
 * when bound, and a row that is not focused is unhighlighted when unbound. Highlight colour and
 * enabled state come from Sonos, while update runnables and touch handling go to a shared helper.
 */
package com.jalraren.mobile.Applets.Impl;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;

public final class SonosItemTouchListener implements AppletBase.AppletListener {
   public SonosItemTouchListener(Sonos sonos) {
      this.sonos = sonos;
   }

   public final Sonos sonos;
   
   @Override
   public void onTextBound(AXTextView item) {
      if (!((Sonos.ItemTag) item.getTag()).container) {
         // Container rows do nothing here, unlike the listener in SonosBrowseParser, which
         // highlights and focuses them.
         item.performLongClick();
      }
   }

   @Override
   public void onTextUnbound(AXTextView item) {
      if (((Sonos.ItemTag) item.getTag()).index != sonos.focusedIndex) {
         sonos.unhighlightView(item, sonos.drawableCache);
      }
   }

   @Override
   public int getHighlightColor() {
      return sonos.highlightColor;
   }

   @Override
   public boolean isEnabled() {
      return sonos.loading;
   }

   @Override
   public Runnable createUpdate(AXTextView item) {
      return android.support.v4.media.c_2.a(this, item);
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      android.support.v4.media.c_2.b(this, view, event);
      // Returning false leaves the event unconsumed, so the view's own handling, including long
      // clicks, still runs.
      return false;
   }

}
