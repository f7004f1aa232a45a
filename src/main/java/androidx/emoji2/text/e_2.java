package androidx.emoji2.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import app.action.NetworkChangeReceiver;
import app.applet.PageHostView;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;

/**
 * Runnable the build synthesised from the app's lambdas over three captured values, picked by
 * kind.
 */
public final class e_2 implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public e_2(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 1: {
            // Fetched artwork goes to every row of the page that shows the same art and has none
            // yet, keeping each row's right drawable.
            PageHostView.SlidingPageView trackPage = (PageHostView.SlidingPageView) this.first;
            GraceReciva.ItemTag item = (GraceReciva.ItemTag) this.second;
            Drawable artwork = (Drawable) this.third;
            for (int i = trackPage.trackContainer.getChildCount() - 1; i >= 0; i--) {
                View child = trackPage.trackContainer.getChildAt(i);
                if (child instanceof AXTextView) {
                    GraceReciva.ItemTag childItem = (GraceReciva.ItemTag) child.getTag();
                    if (!childItem.artLoaded && item.artUrl.equals(childItem.artUrl)) {
                        childItem.artLoaded = true;
                        AXTextView textView = (AXTextView) child;
                        textView.setPadding(3, 0, 0, 0);
                        textView.setCompoundDrawablePadding(5);
                        textView.setCompoundDrawables(artwork, null, textView.getCompoundDrawables()[2], null);
                    }
                }
            }
            item.artLoaded = true;
            return;
        }
        case 3: {
            // Waits for the activity to be visible again, then restarts it as startAll does for a
            // visible one.
            NetworkChangeReceiver receiver = (NetworkChangeReceiver) this.first;
            Handler handler = (Handler) this.second;
            Context context = (Context) this.third;
            if (context instanceof MainActivity) {
                if (((MainActivity) context).visible) {
                    handler.sendMessage(handler.obtainMessage(14, context));
                } else {
                    handler.postDelayed(new e_2(receiver, handler, context, 3), 100);
                }
            }
            return;
        }
        }
    }
}
