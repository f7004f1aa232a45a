package app.tasks;

import app.applet.PageHostView;
import app.device2.Registry;
import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

public final class GraceRecivaTask implements Runnable {
   public final int kind;
   public final GraceReciva reciva;

   @Override
   public final void run() {
      GraceReciva reciva;
      switch(this.kind) {
      case 0: {
         // The session is resumed first, then the shared Registry is shut down if it exists.
         if (this.reciva.session != null) {
            this.reciva.session.resume();
         }

         Registry registry = Registry.instance;
         if (registry != null) {
            registry.shutdown();
         }
         return;
      }
      case 1:
         reciva = this.reciva;
         // Clears the layouts of elements selected by bit 1.
         for (WidgetElement element : reciva.getAppletsByBit(1)) {
            ((PageHostView.SlidingPageView)element.view).scrollView.layout.removeAllViews();
         }
         return;
      case 2:
         reciva = this.reciva;
         JalrarenHelper.handleLink(reciva.headerText, reciva);
         return;
      // Kind 2 and every higher kind open the same header link.
      default:
         reciva = this.reciva;
         JalrarenHelper.handleLink(reciva.headerText, reciva);
         return;
      }
   }

   public GraceRecivaTask(GraceReciva reciva, int kind) {
      this.kind = kind;
      this.reciva = reciva;
   }
}
