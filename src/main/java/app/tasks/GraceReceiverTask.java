/*
 * Runs one of three actions on a GraceReciva, chosen by the mode given at construction. Mode 0
 * shuts the receiver's session down and clears it. Mode 1 ends browsing and resets every bit-2
 * page. Modes 2 and above pass the footer text to JalrarenHelper.handleLink.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

public final class GraceReceiverTask implements Runnable
{
    public GraceReceiverTask(GraceReciva reciver, int mode)
    {
        this.mode = mode;
        this.reciva = reciver;
    }
    
    public final int mode;
    public final GraceReciva reciva;

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0:
            {
                // Needs a non-null session. The field is nulled after shutdown, so a second mode-0
                // run on the same receiver would fail here.
                reciva.session.shutdown(false);
                reciva.session = null;
                break;
            }
            
            case 1:
            {
                reciva.browsing = false;

                for (WidgetElement wd : reciva.getAppletsByBit(2))
                {
                    // Every bit-2 element's view must be a SlidingPageView for this cast to
                    // succeed. Each page gets the menu title back, its loading item hidden and all
                    // its track rows removed.
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView)wd.view;
                    page.textView.setText(reciva.menuTitle);
                    reciva.showLoadingItem(page, false);
                    page.trackContainer.removeAllViews();
                }
                
                break;
            }
            
            case 2:
            {
                JalrarenHelper.handleLink(reciva.footerText, reciva);
                break;
            }
            
            default:
            {
                JalrarenHelper.handleLink(reciva.footerText, reciva);
            }
        }
    }
}
