/*
 * Handles the "Give Feedback" menu item in two steps. Once the item's id is known, it selects that
 * item on the navigator and hands the reply to a ResponseHandler built around a second callback.
 * That callback's item id is the rating label, and when it gets an id it selects the rating item
 * without awaiting a reply. The navigator is released in that second step's finally block, or
 * straight away if the first request throws.
 */
package com.jalraren.mobile.Applets.Impl;

import net.jalvovia.header.NameValuePair;

public final class GiveFeedbackAction implements GraceReciva.ItemCallback {
   public final GraceReciva reciva;
   public final String navigatorId;
   public final int rating;

   public GiveFeedbackAction(GraceReciva reciva, String navigatorId, int rating) {
      super();
      this.reciva = reciva;
      this.navigatorId = navigatorId;
      this.rating = rating;
   }

   @Override
   public String getItemId() {
      return "Give Feedback";
   }

   @Override
   public void onItemFound(String uid) {
      try {
         // The nested callback reads reciva, navigatorId and rating from the enclosing instance,
         // so one object carries state across both selections.
         this.reciva.mainService.invokeAction("SelectItemAndGetResponse", new NameValuePair[]{new NameValuePair("NavigatorId", this.navigatorId), new NameValuePair("NewMenuItemId", uid)}, "RetNavigationResponse", 5, this.reciva.new ResponseHandler(new GraceReciva.ItemCallback() {
            @Override
            public void onItemFound(String uid) {
               try {
                  // The null trailing arguments mean no reply is awaited for this final selection,
                  // unlike the first request above.
                  GiveFeedbackAction.this.reciva.mainService.invokeAction("SelectItemAndGetResponse", new NameValuePair[]{new NameValuePair("NavigatorId", GiveFeedbackAction.this.navigatorId), new NameValuePair("NewMenuItemId", uid)}, null, null, null);
               } catch(Exception e) {
                  //Nothing to do
               } finally {
                  GiveFeedbackAction.this.reciva.releaseNavigator(GiveFeedbackAction.this.navigatorId);
               }
            }

            @Override
            public String getItemId() {
               String itemName;
               // Rating 33554432 maps to "Thumbs Up" and 67108864 maps to "Thumbs Down". Any other
               // value makes the label null.
               if(GiveFeedbackAction.this.rating == 33554432) {
                  itemName = "Thumbs Up";
               } else if(GiveFeedbackAction.this.rating == 67108864) {
                  itemName = "Thumbs Down";
               } else {
                  itemName = null;
               }
               return itemName;
            }
         }));
      } catch(Exception e) {
         // This runs only when the first request throws; otherwise the nested callback's finally
         // block releases the navigator.
         this.reciva.releaseNavigator(this.navigatorId);
      }
   }
}
