/*
 * Pre-draw listener that runs AXTextView.clampMaxLines on its text view before each draw pass,
 * returning true so the pass goes ahead.
 */
package app.layout2;

import android.view.ViewTreeObserver;

import com.jalraren.mobile.UIElements.AXTextView;

public final class TextViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final AXTextView textView;

    public TextViewPreDrawListener(AXTextView textView) {
        this.textView = textView;
    }

    @Override
    public final boolean onPreDraw() {
        AXTextView.clampMaxLines(this.textView);
        return true;
    }
}
