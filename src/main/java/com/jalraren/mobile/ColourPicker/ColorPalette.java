/*
 * Draws colours as a grid of five columns and reports the colour of a tapped swatch to the
 * listener. onDraw and onTouchEvent share the same row count and cell sizes, so a tap falls in the
 * cell that was drawn there.
 */
package com.jalraren.mobile.ColourPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swatches of colours in rows of five; the selected one is framed. A tap on a swatch tells the
 * listener its colour.
 */
public class ColorPalette extends View {
	public interface ColorSelectListener {
		void onColorSelected(int color);
	}

	public static final int COLUMNS = 5;

	public int[] colors = new int[0];
	public int selected;
	public ColorSelectListener listener;
	public final Paint paint = new Paint();

	public ColorPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This is the row count rounded up. For example, 7 colours give (7 + 4) / 5 = 1 + 1 = 2
		// rows.
		final int rows = (colors.length + COLUMNS - 1) / COLUMNS;
		final float w = (float) getWidth() / COLUMNS;
		// With no colours, rows is 0, so the height is divided by 1 instead.
		final float h = (float) getHeight() / Math.max(rows, 1);
		for (int i = 0; i < colors.length; i++) {
			final float x = (i % COLUMNS) * w;
			final float y = (i / COLUMNS) * h;
			// The match is by colour value, so every swatch equal to selected gets the white
			// frame.
			if (colors[i] == selected) {
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(x, y, x + w, y + h, paint);
			}
			paint.setColor(colors[i]);
			canvas.drawRect(x + 4, y + 4, x + w - 4, y + h - 4, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && colors.length > 0) {
			final int rows = (colors.length + COLUMNS - 1) / COLUMNS;
			// The value is clamped so a touch on the right edge stays in the last column. For
			// example, with width 500, x = 500 gives 5, which becomes 4.
			final int column = Math.min((int) (event.getX() * COLUMNS / getWidth()), COLUMNS - 1);
			final int row = Math.min((int) (event.getY() * rows / getHeight()), rows - 1);
			final int index = row * COLUMNS + column;
			// A tap on an empty cell of a short last row gives an index past the end and is
			// ignored.
			if (index >= 0 && index < colors.length) {
				listener.onColorSelected(colors[index]);
			}
		}
		return true;
	}
}
