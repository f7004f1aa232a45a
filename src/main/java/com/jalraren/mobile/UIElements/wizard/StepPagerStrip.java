package com.jalraren.mobile.UIElements.wizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of one tab per wizard step: the steps before the current one and the current one are
 * drawn full, the later ones faint. A tap on a tab tells the listener.
 */
public class StepPagerStrip extends View {
	public interface PageChangeListener {
		void onPageStripSelected(int position);
	}

	public PageChangeListener listener;
	public int pageCount;
	public int currentPage;
	public final Paint paint = new Paint();

	public StepPagerStrip(Context context) {
		this(context, null);
	}

	public StepPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageSelectedListener(PageChangeListener listener) {
		this.listener = listener;
	}

	public void setPageCount(int count) {
		pageCount = count;
		invalidate();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageCount == 0) {
			return;
		}
		final float width = (float) getWidth() / pageCount;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i <= currentPage ? 0xFF33B5E5 : 0x4033B5E5);
			canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null && pageCount > 0 && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			listener.onPageStripSelected((int) (event.getX() * pageCount / getWidth()));
		}
		return super.onTouchEvent(event);
	}
}
