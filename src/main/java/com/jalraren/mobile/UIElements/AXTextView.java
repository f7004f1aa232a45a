/*
 * Tracks the line limit a caller asked for separately from the limit actually applied. It lowers
 * the applied max lines to what fits in the measured height, or to an estimate from the text.
 * setMaxLines and onTextChanged record requestedMaxLines and visibleLineCount.
 * attachPreDrawListener hooks a listener while the text is ellipsized, and the static
 * clampMaxLines removes it and trims the limit once layout yields a visible line count. Scrolling
 * mode 2 makes the view report focus and hold its selection under a marquee. Setting a height, max
 * height or fixed lines sets the request to -1, which stops the listener from being attached.
 */
package com.jalraren.mobile.UIElements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.compat.insets.ViewUtils;

import app.tasks.DispatchTask;

import androidx.core.widget.TextViewCompat;

import app.logging.LogHandler;

import app.layout2.TextViewPreDrawListener;

public class AXTextView extends AppCompatTextView {
    /**
     * 0 leaves horizontal scrolling off and any other value turns it on; 2 also forces focus and
     * holds the selection for a marquee.
     */
    public int scrollingMode = 0;
    public View.OnTouchListener touchListener;
    public View.OnCreateContextMenuListener contextMenuListener;
    public TextViewPreDrawListener preDrawListener = null;
    /**
     * Estimate from the last text change: the count of spaces and newlines plus one.
     */
    public int visibleLineCount = 0;
    /**
     * Limit as the caller asked for it before clamping. -1 after setHeight, setMaxHeight or
     * setLines means no pre-draw listener is attached.
     */
    public int requestedMaxLines;
    /**
     * True only while onDraw runs with marquee ellipsis; getLineCount reads it.
     */
    public boolean inMarquee = false;
    /**
     * While true, isSelected reports the inverse of the base selection.
     */
    public boolean selectedOverride = false;
    public boolean dirty = false;
    public boolean fixedTextSize;

    public Point getTextPosition() {
        return new Point(this.getCompoundPaddingLeft(), this.getCompoundPaddingTop());
    }

    /**
     * Toggles selection through the base setter so selection-driven behavior restarts, and leaves
     * the view in the state it started in. From unselected, the second call goes through the
     * override and may hold the selection for a mode-2 marquee during the base call.
     */
    public static void refreshSelection(AXTextView textView) {
        if (!textView.isSelected()) {
            textView.superSetSelected(true);
            textView.setSelected(false);
        }
        else {
            textView.superSetSelected(false);
            textView.superSetSelected(true);
        }
    }

    /**
     * Uniform autosize is copied in pixels. For NONE, the other view's fixed pixel size is copied
     * through setTextSizeDimension. Any other type changes nothing.
     */
    @SuppressLint("InlinedApi")
    public final void applyAutoSizeFromView(AXTextView autoSizeView) {
        int granularity = TextViewCompat.getAutoSizeTextType(autoSizeView);
        switch (granularity) {
            case TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM:
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                        TextViewCompat.getAutoSizeMinTextSize(autoSizeView),
                        TextViewCompat.getAutoSizeMaxTextSize(autoSizeView),
                        TextViewCompat.getAutoSizeStepGranularity(autoSizeView),
                        TypedValue.COMPLEX_UNIT_PX);
                break;
            case TextView.AUTO_SIZE_TEXT_TYPE_NONE:
                setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, autoSizeView.getTextSize());
                break;
        }

    }

    /**
     * Counts the lines that fit in the measured height between compound paddings, at least 1.
     * Example: height 200, paddings 10 and 10, line height 45 gives 180/45 = 4. Returns 0 before
     * layout or when the line height is 0.
     */
    private int getVisibleLinesCount()
    {
        if( ViewUtils.isLaidOut(this) && this.getLineHeight() > 0 )
            return Math.max( 1, ( this.getMeasuredHeight() - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom() )/ this.getLineHeight() );
        else
            return 0;
    }
    
    public static void clampMaxLines(AXTextView textView)
    {
        int visibleLines = textView.getVisibleLinesCount();
        if( visibleLines > 0 )
        {
            ViewTreeObserver viewTreeObserver = textView.getViewTreeObserver();
            viewTreeObserver.removeOnPreDrawListener(textView.preDrawListener);
            textView.preDrawListener = null;
            if( visibleLines < textView.requestedMaxLines ) {
                if (visibleLines < textView.visibleLineCount) {
                    if (visibleLines != textView.getMaxLines()) {
                        // The base setter is used so requestedMaxLines is not overwritten by the
                        // override.
                        textView.superSetMaxLines(visibleLines);
                    }
                }
            }
        }
    }
    
    public final void attachPreDrawListener()
    {
        // At most one listener is attached, and only for ellipsized text without a height-based
        // limit.
        if( this.getEllipsize() != null && requestedMaxLines != -1 && this.preDrawListener == null )
        {
            this.preDrawListener = new TextViewPreDrawListener(this);
            ViewTreeObserver viewTreeObserver = this.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(this.preDrawListener);
        }
    }

    public int getScrollingMode() { return scrollingMode; }

    public View.OnTouchListener getOnTouchListener() { return touchListener; }

    public View.OnCreateContextMenuListener getOnCreateContextMenuListener() { return contextMenuListener; }

    public int getTextHeight() { return this.getHeight() - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom(); }

    public int getTextWidth() { return this.getWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight(); }

    public AXTextView(Context context) {
        super(context, null);
    }

    public AXTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setScrollingMode(int mode) {
        scrollingMode = mode;
        setHorizontallyScrolling(mode != 0);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
        super.setOnTouchListener(listener);
    }

    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        this.contextMenuListener = listener;
        super.setOnCreateContextMenuListener(listener);
    }

    /**
     * Autosize is turned off, then the size is written into the paint rather than through
     * setTextSize, so only a redraw is requested. It is skipped only when the unit is pixels (0)
     * and the size equals the current one; any other unit always applies.
     */
    public final void setTextSizeDimension(int unit, float size) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextView.AUTO_SIZE_TEXT_TYPE_NONE);

        if (unit != 0 || size != this.getTextSize()) {
            this.getPaint().setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
            invalidate();
        }
    }

    /**
     * Non-positive bounds default to 4 and 288. The view is reconfigured only when autosize is not
     * uniform or a bound differs from the current one, with a step of 2 in points. The bounds are
     * truncated to whole numbers.
     */
    public final void setAutoSizeBounds(float minSize, float maxSize) {
        int granularity_unit = 2;
        if (minSize <= 0) {
            minSize = 4.0F;
        }

        if (maxSize <= 0) {
            maxSize = 288.0F;
        }

        if (TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM != TextViewCompat.getAutoSizeTextType(this)
                || minSize != TextViewCompat.getAutoSizeMinTextSize(this)
                || maxSize != TextViewCompat.getAutoSizeMaxTextSize(this)) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, (int) minSize, (int) maxSize, granularity_unit, TypedValue.COMPLEX_UNIT_PT);
        }
    }

    /**
     * Returns whether the padding changed; when all four sides match, it skips the base call and
     * any relayout that call would trigger.
     */
    public final boolean setPaddingIfChanged(int left, int top, int right, int bottom) {
        if (left == this.getPaddingLeft() && right == this.getPaddingRight() &&
                top == this.getPaddingTop() && bottom == this.getPaddingBottom()) {
            return false;
        }
        super.setPadding(left, top, right, bottom);
        return true;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public final int computeHorizontalScrollRange() {
        Layout layout = this.getLayout();
        if (layout != null) {
            int offset = ((getEllipsize() == TextUtils.TruncateAt.MARQUEE
                    && (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT)
                    ? (int) layout.getLineWidth(0) : layout.getWidth());
            return offset;
        } else {
            return this.getWidth();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // While a marquee is being drawn, getLineCount() reports no lines
        inMarquee = (this.getEllipsize() == TextUtils.TruncateAt.MARQUEE);
        super.onDraw(canvas);
        // Reset right after drawing, so callers outside onDraw see the real line count.
        inMarquee = false;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt ellipsis) {
        super.setEllipsize(ellipsis);

        // Re-attach the PreDraw listener, now that we've changed some state
        attachPreDrawListener();

        // Only mode 2 with a marquee ellipsis schedules the delayed task.
        if ((2 == scrollingMode) && (getEllipsize() == TextUtils.TruncateAt.MARQUEE)) {
            this.postDelayed(new DispatchTask(this, 10), 100);
        }
    }

    @Override
    public final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // With a nonzero mode the base class never sees a loss of focus; gaining focus always
        // passes through.
        if ((0 == scrollingMode) || focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        if ((0 == scrollingMode) || hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    // Reports no lines while a marquee is being drawn
    @Override
    public int getLineCount() {
        return (inMarquee
                    ? 0 : super.getLineCount());
    }

    @Override
    public void setMaxLines(int targetMaxLines) {
        // The applied limit changes only when it differs from the current one, but the request is
        // recorded either way. If the text estimate is positive and below the target, the smaller
        // known value of visible-fit and estimate wins. Otherwise it is visible-fit, capped by the
        // target. Example: target 5, estimate 3, visible 2 gives 2; with visible unknown (0) it
        // gives 3.
        if (this.getMaxLines() != targetMaxLines) {
            int maxLinesLevel2;
            if (this.visibleLineCount > 0 && this.visibleLineCount < targetMaxLines) {
                int visibleLines = this.getVisibleLinesCount();
                maxLinesLevel2 = (visibleLines == 0 || visibleLines > this.visibleLineCount)
                        ? this.visibleLineCount : visibleLines;
            }
            else
            {
                int maxLevel2 = this.getVisibleLinesCount();
                maxLinesLevel2 = (maxLevel2 == 0 || maxLevel2 > targetMaxLines) ? targetMaxLines
                        : maxLevel2;
            }

            super.setMaxLines(maxLinesLevel2);
            this.attachPreDrawListener();
            // On API 22 and below, a single-line limit also turns on horizontal scrolling.
            if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && targetMaxLines == 1 ) {
                this.setHorizontallyScrolling(true);
            }
        }
        requestedMaxLines = targetMaxLines;
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Count newlines and spaces; the text needs at most that many lines plus one
        int newlineCount = 1;
        char[] separators = {'\n', ' '};
        String string = text.toString();
        char[] chars = string.toCharArray();
        for (char i : chars) {
            for (char separator : separators) {
                if (i == separator) {
                    newlineCount++;
                    break;
                }
            }
        }
        visibleLineCount = newlineCount;

        // Example: with a request of 4, the text "one two" estimates 2, so max lines becomes 2. A
        // request of 0 or -1 never lowers it.
        if ((visibleLineCount < requestedMaxLines) && (visibleLineCount != this.getMaxLines())) {
            super.setMaxLines(this.visibleLineCount);
        }
        // Attach a PreDraw listener if none is attached yet
        attachPreDrawListener();
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);

        LogHandler.logInfo("AXTextView", "setHeight()");

        // -1 marks a height-based limit, so attachPreDrawListener no longer hooks a listener.
        requestedMaxLines = -1;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        LogHandler.logInfo("AXTextView", "setMaxHeight()");

        // Same -1 marker as setHeight.
        requestedMaxLines = -1;
    }

    @Override
    public void setLines(int lineCount) {
        super.setLines(lineCount);

        LogHandler.logInfo("AXTextView", "setLines()");

        // Same -1 marker as setHeight.
        requestedMaxLines = -1;
    }

    @Override
    public final boolean isFocused() {
        // Mode 2 always reports focused, whatever the real focus.
        return ((scrollingMode == 2) || super.isFocused());
    }

    @Override
    public void setSelected(boolean isSelected)
    {
        // Only a deselect of a selected mode-2 marquee sets the override, so isSelected keeps
        // answering true while the base class deselects.
        if( !isSelected && super.isSelected() && (scrollingMode == 2) && (getEllipsize() == TextUtils.TruncateAt.MARQUEE)) {
            // Keep reporting the view as selected while an auto-scrolling marquee is deselected
            selectedOverride = true;
        }

        super.setSelected(isSelected);

        // Cleared after the base call, so the override lasts only while super.setSelected runs.
        selectedOverride = false;
    }

    /**
     * The XOR inverts the base value while the override is set. During a held deselect the base
     * reports false, so the view reports true.
     */
    @Override
    public final boolean isSelected() { return selectedOverride != super.isSelected(); }

    /**
     * Bypasses the override, so neither requestedMaxLines nor the listener is touched.
     */
    private void superSetMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
    }

    /**
     * Bypasses the selection override logic in setSelected.
     */
    private void superSetSelected(boolean selected) {
        super.setSelected(selected);
    }
}
