/*
 * Runnable that uses an action code to pick one of several small jobs on a target of the matching
 * type. The jobs are hiding the AppleTV soft keyboard, shutting down a Roku session, opening a
 * Sonos link, re-enabling a view, changing the main page, saving zone groups, tearing down a
 * VariableHandler connection, reporting a settled scroll position, or reloading a web view on a
 * timer. The target is cast according to the code, so a mismatched type throws ClassCastException
 * when the task runs. Any code outside 0 to 8 stops a Loader.
 */
package app.tasks;

import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.JalrarenHelper;

import app.layout.ElementState;
import app.layout.PagingScrollView;
import app.device.VariableHandler;
import app.logging.ZoneManager;

import app.loader.Loader;

import java.io.IOException;

public final class DispatchTask2 implements Runnable {

    public final Object target;

    /**
     * Fixed at construction; it selects both the job and the type that target is cast to.
     */
    public final int action;

    public DispatchTask2(Object applet, int i) {
        this.action = i;
        this.target = applet;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                AppleTV appleTV = (AppleTV) this.target;
                appleTV.textInput.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) appleTV.thread.context.getSystemService("input_method");
                inputMethodManager.hideSoftInputFromWindow(appleTV.textInput.getWindowToken(), 0);
                return;
            case 1:
                Roku roku = (Roku) this.target;
                // Shuts down with false and then clears the field, so the Roku keeps no reference
                // to the finished session.
                roku.session.shutdown(false);
                roku.session = null;
                return;
            case 2:
                Sonos sonos = ((SonosBrowseParser) this.target).sonos;
                JalrarenHelper.handleLink(sonos.extraField2, sonos);
                return;
            case 3:
                ((ElementState) this.target).anchorView.setEnabled(true);
                return;
            case 4:
                ((MainActivity) this.target).changePage(true, true);
                return;
            case 5:
                ZoneManager.ZoneGroup.saveGroups((ZoneManager) this.target);
                return;
            case 6:
                VariableHandler handler = (VariableHandler) this.target;
                // Changes the flags and resources under the handler's monitor, so code that
                // synchronizes on the same handler sees them change together.
                synchronized (handler) {
                    handler.suspended = false;
                    handler.paused = true;
                    handler.linked = false;
                    if (handler.socket != null) {
                        // An IOException from close is swallowed, and in that case cipher stays
                        // set; the timer and sender are still torn down below.
                        try {
                            handler.socket.close();
                            handler.cipher = null;
                        } catch (IOException e) {
                        }
                    }
                    if (handler.timer != null) {
                        handler.timer.cancel();
                        handler.timer = null;
                    }
                    if (handler.sender != null) {
                        handler.sender.interrupt();
                        handler.sender = null;
                    }
                }
                return;
            case 7:
                final PagingScrollView scrollView = (PagingScrollView) this.target;
                if (scrollView.scrollListener != null) {
                    // Report only once the view has come to rest; otherwise check again shortly
                    if (scrollView.touchActive || scrollView.scrollTarget != scrollView.getScrollX()) {
                        // Polls again every 33 ms, about one frame at 30 per second, until no
                        // touch is active and the scroll position has reached scrollTarget.
                        scrollView.postDelayed(scrollView.scrollRunnable, 33);
                        return;
                    }
                    scrollView.scrollListener.onPageReady(scrollView);
                    // Integer.MAX_VALUE is a value no scroll position reaches, so the rest check
                    // above cannot succeed again until a new target is set.
                    scrollView.scrollTarget = Integer.MAX_VALUE;
                    return;
                }
                return;
            case 8: {
                // a web view's REFRESH_TIME: its page loads again every that many seconds, until
                // the item is attached again or recycled and pendingTask is no longer this
                final ElementState state = (ElementState) this.target;
                if (state.pendingTask == this) {
                    ((WebView) state.anchorView).reload();
                    // The interval is multiplied as a long, so a large seconds value cannot
                    // overflow int; for example, a zoom of 30 reposts after 30000 ms. Reposting
                    // this same runnable keeps the identity check above matching.
                    state.anchorView.postDelayed(this, state.zoom * 1000L);
                }
                return;
            }
            // Every code other than 0 to 8 lands here, and this case stops the Loader.
            default:
                ((Loader) this.target).setRunning(false);
                return;
        }
    }
}
