/*
 * Opens a link stored on an AppleTV through JalrarenHelper.handleUri, using the holder's context.
 * Kind 0 opens altLabel, and any other kind opens extraLabel.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.View;

import app.applet.PageHostView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;

public final class TvLinkOpener implements Runnable {
    public final AppleTV tv;
    public final int kind;
    /**
     * holder only supplies the Context used to open the link.
     */
    public final PageHostView.SlidingPageView holder;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppleTV appleTV = this.tv;
                // The SlidingPageView holder must be a View at runtime, or this cast throws.
                View view = (View) this.holder;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                JalrarenHelper.handleUri(view.getContext(), appleTV.altLabel);
                return;
            }
            default: {
                AppleTV appleTV = this.tv;
                View view = (View) this.holder;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                JalrarenHelper.handleUri(view.getContext(), appleTV.extraLabel);
                return;
            }
        }
    }

    public TvLinkOpener(AppleTV appleTV, PageHostView.SlidingPageView slidingPageView, int kind) {
        this.kind = kind;
        this.tv = appleTV;
        this.holder = slidingPageView;
    }
}
