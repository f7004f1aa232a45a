package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.applet.PageHostView;
import app.layout.LayoutItem;
import app.layout.WidgetElement;
import app.layout.YogaAnimatedView;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Roku;
import com.jalraren.mobile.Applets.Impl.iPortDock;
import com.jalraren.mobile.JalrarenHelper;

/**
 * Runnable the build synthesised from the app's lambdas over one captured value, picked by kind.
 */
public final class d1_2 implements Runnable {
    public final Object target;
    public final int kind;

    public d1_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 1:
            // Every button of the form closes it; finish also hides the keyboard.
            ((AccountCredentialsForm) this.target).finish();
            return;
        case 4: {
            // A status the applet cannot show leaves each page with an empty list.
            Request request = (Request) this.target;
            for (WidgetElement element : request.getVisibleApplets(-1)) {
                PageHostView.DualTrackPageView view = (PageHostView.DualTrackPageView) element.view;
                view.scrollView.removeAllViews();
                view.scrollView.layout.removeAllViews();
                view.scrollView.addView(view.scrollView.layout);
            }
            return;
        }
        case 5: {
            // Hides the on-screen keyboard of the text input.
            Roku roku = (Roku) this.target;
            roku.inputView.clearFocus();
            InputMethodManager imm = (InputMethodManager) roku.thread.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(roku.inputView.getWindowToken(), 0);
            return;
        }
        case 7: {
            iPortDock.KeyState state = (iPortDock.KeyState) this.target;
            JalrarenHelper.handleLink(state.label, state.outer);
            return;
        }
        case 11:
            ((LayoutItem) this.target).refresh();
            return;
        case 12: {
            // The entering cleanup of onAnimationEnd, run after it on old devices.
            YogaAnimatedView view = (YogaAnimatedView) this.target;
            view.setAnimating(false);
            view.host.detach.setLayerType(View.LAYER_TYPE_NONE, null);
            return;
        }
        }
    }
}
