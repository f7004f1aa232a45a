/*
 * Custom View whose setters store ring settings and call invalidate so onDraw repaints, while
 * onDraw recomputes stroke and geometry from the current size on every pass. The animator is only
 * stored and returned here, never started.
 */
package com.jalraren.mobile.UIElements;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from startingDegree with the progress (0-100), the percentage in its
 * middle when showText is set. An animator that spins it while the progress is unknown is kept with
 * it.
 */
public class DonutProgress extends View {
	public int progress = 0;
	public int startingDegree = 0;
	public boolean showText = true;
	public ObjectAnimator objectAnimator;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF bounds = new RectF();

	public DonutProgress(Context context) {
		this(context, null);
	}

	public DonutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setStartingDegree(int startingDegree) {
		this.startingDegree = startingDegree;
		invalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		invalidate();
	}

	public void setObjectAnimator(ObjectAnimator objectAnimator) {
		this.objectAnimator = objectAnimator;
	}

	public ObjectAnimator getObjectAnimator() {
		return objectAnimator;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Stroke is a tenth of the shorter side, and the oval is inset by it; a 200x100 view gives
		// stroke 10 and bounds 10,10 to 190,90.
		final float stroke = Math.min(getWidth(), getHeight()) / 10f;
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		// Style must be reset to STROKE each pass because the text step leaves the shared paint in
		// FILL.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(0x40808080);
		canvas.drawArc(bounds, 0, 360, false, paint);
		paint.setColor(0xFF3498DB);
		// Canvas angle 0 points to three o'clock, so minus 90 starts at the top; progress 25
		// sweeps 90 degrees.
		canvas.drawArc(bounds, startingDegree - 90, progress * 3.6f, false, paint);
		if (showText) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(getHeight() / 4f);
			paint.setTextAlign(Paint.Align.CENTER);
			// Subtracting ascent plus descent centres the glyphs vertically around the middle of
			// the view.
			canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
