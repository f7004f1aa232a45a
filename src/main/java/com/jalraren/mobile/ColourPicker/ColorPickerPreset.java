package com.jalraren.mobile.ColourPicker;

import android.content.Context;
import android.util.AttributeSet;

import app.tasks.MultiCallback;
import picker.ColorCallback;

/**
 * The palette of preset colours. A first tap selects a colour, a second tap on it runs the callback.
 */
public class ColorPickerPreset extends ColorPalette {
	public static final int[] presetColors = {
		0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000,
		0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00,
		0xFF00FF80, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF,
		0xFFFF00FF, 0xFFFF0080, 0xFF800000, 0xFF008000, 0xFF000080
	};

	public int color;
	public ColorCallback callback;

	public ColorPickerPreset(Context context, AttributeSet attrs) {
		super(context, attrs);
		colors = presetColors;
		listener = new MultiCallback(this, 0);
	}

	public void setColor(int color) {
		selected = color;
		select(color);
	}

	public void select(int color) {
		this.color = color;
		invalidate();
	}
}
