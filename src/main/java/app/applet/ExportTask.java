package app.applet;

import android.view.ViewParent;

import app.device2.Device;
import app.discovery.JmdnsServiceDiscovery;
import app.http.HttpResourceLoader;
import app.layout.PagingScrollView2;
import app.layout.SliderView;
import app.logging.ZoneManager;

import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.JalrarenHelper;

import java.io.IOException;

/**
 * Runs one of several deferred actions, picked by kind. The target's runtime type must match the
 * cast for that kind, or the cast throws ClassCastException.
 */
public final class ExportTask implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // A host-name endpoint is resolved before the thread's Looper serves posted work.
                Device endpoint = ((AppletSocketThread) this.target).endpoint;
                if (endpoint.address == null && endpoint.host != null) {
                    endpoint.address = JalrarenHelper.resolveHost(endpoint.host);
                }
                // As in runCycle, a Looper thread counts as connected once its endpoint has an address.
                ((AppletSocketThread) this.target).connected = endpoint.address != null;
                return;
            }
            case 2: {
                PagingScrollView2 scrollView = ((PageHostView.SlidingPageView) this.target).scrollView;
                // Checked again on the UI thread, since several posts may be pending.
                if (scrollView.indexOfChild(scrollView.layout) == -1) {
                    scrollView.addView(scrollView.layout);
                }
                return;
            }
            case 3: {
                Roku roku = (Roku) this.target;
                // The first scan creates the SSDP session; a stopped one is taken up again, a
                // running one searches again.
                synchronized (roku) {
                    if (roku.session == null) {
                        roku.session = new HttpResourceLoader("roku:ecp", "roku:ecp", roku);
                    } else if (roku.pendingRefresh) {
                        roku.pendingRefresh = false;
                        roku.session.resume();
                    } else {
                        roku.session.refreshHosts();
                    }
                }
                return;
            }
            case 4: {
                // Rethrown on the thread the handler runs on.
                Throwable e = (Throwable) this.target;
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                if (e instanceof Error) {
                    throw (Error) e;
                }
                throw new RuntimeException(e);
            }
            case 5: {
                PagingScrollView2 view = (PagingScrollView2) this.target;
                view.setScrollMode(view.contents.selectedIndex);
                return;
            }
            case 7:
                // The groups are saved once the amplifier has had time to take the rename.
                ZoneManager.ZoneGroup.saveGroups((ZoneManager) this.target);
                return;
            case 8: {
                SliderView slider = (SliderView) this.target;
                // No scroll took the touch within the delay: the slider tracks it from now on.
                if (!slider.released) {
                    slider.onShown();
                    ViewParent parent = slider.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                return;
            }
            case 11: {
                JmdnsServiceDiscovery discovery = (JmdnsServiceDiscovery) this.target;
                try {
                    discovery.jmdns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            default:
                return;
        }
    }

    public ExportTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
