package com.jalraren.mobile.Applets.Impl;

import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.AppletBase;

/**
 * Containers do nothing on bind here. Only non-containers react, by long click.
 */
public final class SonosItemTouchListener implements AppletBase.AppletListener {
   public SonosItemTouchListener(Sonos sonos) {
      this.sonos = sonos;
   }

   public final Sonos sonos;
   
   @Override
   public void onTextBound(AXTextView item) {
      if (!((Sonos.ItemTag) item.getTag()).container) {
         item.performLongClick();
      }
   }

   @Override
   public void onTextUnbound(AXTextView item) {
      // The item at the selected index keeps its highlight when unbound.
      if (((Sonos.ItemTag) item.getTag()).index != sonos.browseRetries) {
         sonos.unhighlightView(item, sonos.drawableCache);
      }
   }

   @Override
   public int getId() {
      return sonos.highlightIndex;
   }

   @Override
   public boolean isEnabled() {
      return sonos.loading;
   }

}
