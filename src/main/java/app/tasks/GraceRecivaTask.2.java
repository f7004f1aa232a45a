package app.tasks;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.Set;

import app.http.ContentDirectoryService;

/**
 * Action 0 follows the link target, 1 ends subscriptions, and any other code only clears
 * mainReady.
 */
public final class GraceRecivaTask implements Runnable {
    public final int action;
    public final GraceReciva reciva;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                GraceReciva rec = this.reciva;
                JalrarenHelper.handleLink(rec.linkTarget, rec);
                return;
            }
            case 1: {
                GraceReciva rec = this.reciva;
                ContentDirectoryService mainSvc;
                ContentDirectoryService transportSvc;
                // The transport subscription always ends here. The main one ends only when no
                // widget remains under bit 2 or bit 1; otherwise it is kept for them.
                transportSvc = rec.transportService;
                if (transportSvc != null) {
                    transportSvc.unsubscribe();
                    rec.transportReady = false;
                }
                Set view1Items = rec.getAppletsByBit(2);
                Set view0Items = rec.getAppletsByBit(1);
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
            default: {
                this.reciva.mainReady = false;
                return;
            }
        }
    }

    public GraceRecivaTask(GraceReciva reciva, int action) {
        this.action = action;
        this.reciva = reciva;
    }
}
