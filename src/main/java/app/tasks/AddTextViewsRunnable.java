/*
 * Builds one single-line, scrolling text row for each visible dual-track page of a Request applet
 * and adds it to that page's track container. When position is 0, each page's scroll layout is
 * cleared first. A row is built only when count is above 6 and text is non-empty. Each row is
 * tagged with its position and gets the selected style if position equals currentIndex, otherwise
 * the normal style. A touch listener wraps a UiActionRunnable for the same request and view.
 */
package app.tasks;

import android.text.TextUtils;

import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.fragment.UiActionRunnable;
import app.layout.WidgetElement;

import java.util.Iterator;

public final class AddTextViewsRunnable
implements Runnable
{
    public final Request request;
    public final int position;
    public final int count;
    public final String text;

    public AddTextViewsRunnable(Request request, int position, int count, String text)
    {
        this.request = request;
        this.position = position;
        this.count = count;
        this.text = text;
    }

    @Override
    public final void run()
    {
        Request req = this.request;
        int position = this.position;
        int count = this.count;
        String text = this.text;

        Iterator<?> iterator = req.getVisibleApplets(-1).iterator();
        while (iterator.hasNext()) {
            // The variable is typed as SlidingPageView, but the cast requires every visible view
            // to be a DualTrackPageView.
            PageHostView.SlidingPageView v = (PageHostView.DualTrackPageView) ((WidgetElement) iterator.next()).view;
            // At position 0 the scroll layout's existing children are removed before any row is
            // added; rows for later positions are simply appended.
            if (position == 0) {
                v.scrollView.layout.removeAllViews();
            }
            // The clearing above runs even when this test fails. For example, position 0 with
            // count 6, or with text "", empties the layout and adds nothing.
            if (count > 6 && !text.isEmpty()) {
                AXTextView tv = new AXTextView(req.thread.context);
                tv.setHorizontalFadingEdgeEnabled(true);
                TextViewHelper.applyEllipsize(tv, null, TextUtils.TruncateAt.MARQUEE, 1);
                tv.setMaxLines(1);
                tv.setAllCaps(false);
                // Gravity 3 is Gravity.LEFT.
                tv.setGravity(3);
                TextViewHelper.applyTextStyle(tv, req.textStyle);
                tv.setTypeface(req.textStyle.typeface);

                tv.setTag(Integer.valueOf(position));
                tv.setClickable(true);
                tv.setText(text);
                if (position == req.currentIndex) {
                    req.applySelectedStyle(tv);
                } else {
                    req.applyNormalStyle(tv);
                }
                // The same view is given both to the UiActionRunnable, built with 9, and to the
                // touch listener that wraps it.
                UiActionRunnable action = new UiActionRunnable(req, tv, 9);
                tv.setOnTouchListener(new LongPressTouchListener(req, tv, action));
                v.trackContainer.addView(tv, v.trackParams);
            }
         }
    }
}
