/*
 * Applies small follow-up state changes to a GraceReciva applet. Each run touches only that
 * applet's fields and views, its session, its services, or the shared Registry instance. Kind 3
 * keeps the main content-directory subscription while any element is still returned for bit 1 or
 * bit 2.
 */
package app.tasks;

import app.applet.PageHostView;
import app.device2.Registry;
import app.http.ContentDirectoryService;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.Set;

/**
 * Kind 0 resumes the session, 1 empties the playlist layouts, 2 only clears mainReady, 3 ends
 * subscriptions, and any other kind opens the header link.
 */
public final class GraceRecivaTask implements Runnable {
   /**
    * Picks the branch in run; negative values also reach the header-link branch.
    */
   public final int kind;
   public final GraceReciva reciva;

   @Override
   public final void run() {
      GraceReciva reciva;
      switch(this.kind) {
      case 0: {
         if (this.reciva.session != null) {
            this.reciva.session.resume();
         }

         // The shared Registry is shut down after the session resumes, and only if an instance
         // exists.
         Registry registry = Registry.instance;
         if (registry != null) {
            registry.shutdown();
         }
         return;
      }
      case 1:
         reciva = this.reciva;
         // Each element returned for bit 1 must hold a SlidingPageView; only the child views of
         // its scroll layout are removed.
         for (WidgetElement element : reciva.getAppletsByBit(1)) {
            ((PageHostView.SlidingPageView)element.view).scrollView.layout.removeAllViews();
         }
         return;
      case 2:
         this.reciva.mainReady = false;
         return;
      case 3: {
         GraceReciva rec = this.reciva;
         ContentDirectoryService mainSvc;
         ContentDirectoryService transportSvc;
         transportSvc = rec.transportService;
         // The transport subscription ends whenever a transport service exists, and transportReady
         // is cleared with it.
         if (transportSvc != null) {
            transportSvc.unsubscribe();
            rec.transportReady = false;
         }
         Set view1Items = rec.getAppletsByBit(2);
         Set view0Items = rec.getAppletsByBit(1);
         // The main service stays subscribed while either set of elements is non-empty. It is
         // unsubscribed, and mainReady cleared, only when both sets are empty.
         if (view1Items.isEmpty()) {
            if (view0Items.isEmpty()) {
               mainSvc = rec.mainService;
               if (mainSvc != null) {
                  mainSvc.unsubscribe();
                  rec.mainReady = false;
               }
               return;
            } else {
               return;
            }
         } else {
            return;
         }
      }
      // Kind 4 and every higher kind open the same header link.
      default:
         reciva = this.reciva;
         // The applet's headerText is passed as the link, together with the applet itself.
         JalrarenHelper.handleLink(reciva.headerText, reciva);
         return;
      }
   }

   public GraceRecivaTask(GraceReciva reciva, int kind) {
      this.kind = kind;
      this.reciva = reciva;
   }
}
