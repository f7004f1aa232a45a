/*
 * Selects the item found under the "Skip" label on the given navigator. It awaits no reply,
 * ignores any failure and releases the navigator afterwards.
 */
package com.jalraren.mobile.Applets.Impl;

import net.jalvovia.header.NameValuePair;

public final class SkipAction implements GraceReciva.ItemCallback {
   public final GraceReciva reciva;
   public final String navigatorId;

   public SkipAction(GraceReciva reciva,String navigatorId) {
      super(); 
      this.reciva = reciva;
      this.navigatorId = navigatorId;
   }

   @Override
   public String getItemId() {
      return "Skip";
   }

   @Override
   public void onItemFound(String uid) {
      try {
         // Because release sits in finally, the navigator is freed even when invokeAction throws.
         this.reciva.mainService.invokeAction("SelectItemAndGetResponse", new NameValuePair[]{new NameValuePair("NavigatorId", this.navigatorId), new NameValuePair("NewMenuItemId", uid)}, null, null, null);
      } catch(Exception e) {
         //Nothing to do
      } finally {
         this.reciva.releaseNavigator(this.navigatorId);
      }
   }
}
