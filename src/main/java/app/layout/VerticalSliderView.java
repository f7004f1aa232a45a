/*
 * Converts a touch's y position into progress counted up from the bar's bottom. It also computes
 * the thumb's height in the same terms.
 */
package app.layout;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A slider laid along the y axis: the bar fills from the bottom (see SliderView.applyColor), so a
 * touch and the thumb are measured up from the bottom of the bounds.
 */
public class VerticalSliderView extends SliderView {
	public VerticalSliderView(Context context, Page2 page) {
		super(context, page);
	}

	@Override
	public void updateFromTouch(MotionEvent touch) {
		// Once released, touches no longer change progress.
		if (this.released) return;
		else if (this.thumbLayout) {
			this.bounds = this.getProgressDrawable().getBounds();
		}
		float touchY = touch.getY();
		if (touchY < this.bounds.top)
			touchY = this.bounds.top;
		if (touchY > this.bounds.bottom)
			touchY = this.bounds.bottom;
		// With bounds 100..300 and a touch at y 150, tempLocation is 150, the distance up from the
		// bottom.
		final float tempLocation = this.bounds.bottom - touchY;
		int location = 0;
		// With max 1, a touch within 10 px of the bottom gives 1 and any other gives 0.
		if (this.getMax() == 1) {
			if (tempLocation < 10)
				location = 1;
		} else location = (int) (this.getMax() * tempLocation / this.bounds.height());
		if (location < 0) location = 0;
		if (location > this.getMax()) location = this.getMax();
		this.applyProgress(location, false, true, true);
	}

	@Override
	public float getThumbPosition(float thumbHeight, boolean includeParentOffset) {
		if (this.thumbLayout) return this.getThumb().getBounds().top;
		// step is max over progress, so height/step is the filled height. With max 100 and
		// progress 25, step is 4, and a height of 200 puts the thumb 50 px above the bottom, less
		// half its height and the bottom padding.
		final float step = this.getProgress() != 0 ? (float) this.getMax() / this.getProgress() : 0;
		float thumbPosition = step == 0 ? this.bounds.bottom - thumbHeight / 2 - this.getPaddingBottom() : this.bounds.bottom - thumbHeight / 2 - (int) (this.bounds.height() / step) - this.getPaddingBottom();
		if (includeParentOffset) {
			// The position is divided by the host's vertical scale.
			thumbPosition *= (1 / this.page.host.scaleY);
		}
		return thumbPosition;
	}
}
