/*
 * Draws an HSV picker and sets color from touches on it. The square on the left shows saturation
 * from left to right and brightness from top to bottom. The hue bar is on the right, and a small
 * preview of color sits between them.
 */
package com.jalraren.mobile.ColourPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Free choice of a colour: saturation across and brightness down the square on the left, the hue
 * down the bar on the right.
 */
public class ColorPickerCustom extends View {
	public int color = 0xFFFFFFFF;
	public final float[] hsv = new float[3];
	public final Paint paint = new Paint();

	public ColorPickerCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
		Color.colorToHSV(color, hsv);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With width 600, bar is 100 and square is 450. That puts the hue bar at 500–600 and the
		// preview at x 460–490, 40 pixels high.
		final float bar = getWidth() / 6f;
		final float square = getWidth() - bar * 1.5f;
		final int hue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		paint.setShader(new LinearGradient(0, 0, square, 0, 0xFFFFFFFF, hue, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, square, getHeight(), paint);
		// This layer goes from transparent to black, drawn over the white-to-hue gradient, so the
		// square darkens toward the bottom.
		paint.setShader(new LinearGradient(0, 0, 0, getHeight(), 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, square, getHeight(), paint);
		paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
				new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 }, null, Shader.TileMode.CLAMP));
		canvas.drawRect(getWidth() - bar, 0, getWidth(), getHeight(), paint);
		// The shader is cleared so the preview is filled with the plain colour.
		paint.setShader(null);
		paint.setColor(color);
		canvas.drawRect(square + bar * 0.1f, 0, getWidth() - bar * 1.1f, bar * 0.4f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float bar = getWidth() / 6f;
		final float square = getWidth() - bar * 1.5f;
		// The value is clamped, so drags past the top or bottom stay in the 0–1 range.
		final float y = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
		if (event.getX() >= getWidth() - bar) {
			hsv[0] = y * 360f;
		} else {
			// A touch in the gap between the square and the bar lands here. Since x / square is
			// then above 1, it is clamped to full saturation.
			hsv[1] = Math.max(0f, Math.min(1f, event.getX() / square));
			hsv[2] = 1f - y;
		}
		color = Color.HSVToColor(hsv);
		invalidate();
		return true;
	}
}
