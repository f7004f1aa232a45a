/*
 * Connects the rows of a Request applet to the applet list handling. Binding a row gives it the
 * selected style, records its tagged index as current and opens the page after it. Unbinding
 * restores the normal style unless the row is the current one. isEnabled always reports false, and
 * the highlight color is the request's background color.
 */
package app.tasks;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;

import app.action.AppState;
import app.applet.AppletBase;

public final class RequestItemCallback
implements AppletBase.AppletListener {

    public final Request request;

    @Override
    public final void onTextBound(final AXTextView textView) {
        this.request.applySelectedStyle(textView);
        // The tag must be an Integer; it is unboxed into currentIndex.
        this.request.currentIndex = (Integer)textView.getTag();
        final Request request = this.request;
        // Opens the next page, so a row tagged 2 opens page 3.
        request.openPage(request.currentIndex + 1);
        final AppState session = JalrarenHelper.session;
        // The session step is skipped when no session exists.
        if (session != null) {
            android.support.v4.media.c_2.c(this.request.url, session.sessionHandle);
        }
    }

    @Override
    public final void onTextUnbound(final AXTextView textView) {
        // The current row keeps its selected style after unbinding.
        if ((int)textView.getTag() != this.request.currentIndex) {
            this.request.applyNormalStyle(textView);
        }
    }

    public RequestItemCallback(final Request request) {
        this.request = request;
    }

    @Override
    public final int getHighlightColor() {
        return this.request.backgroundColor;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final Runnable createUpdate(final AXTextView textView) {
        return android.support.v4.media.c_2.a(this, textView);
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        android.support.v4.media.c_2.b(this, view, event);
        // Returning false leaves the touch unconsumed after the helper call.
        return false;
    }
}
