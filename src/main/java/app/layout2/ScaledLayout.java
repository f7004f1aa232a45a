/*
 * Lays out its children at its own top-left using a fixed width and height held in fields, and
 * during measure it works out the point-to-pixel scale in metrics. Setting enabled turns touch
 * interception off, and hideTask is reposted 400 ms after a touch ends or an event is intercepted.
 * Once a long press has been handled, events go to the activity's gesture detector and to this
 * view's onTouchEvent instead of being intercepted.
 */
package app.layout2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalraren.mobile.MainActivity;

import app.action.LayoutInfo;

public final class ScaledLayout extends ViewGroup
{
	/**
	 * Size in pixels; onMeasure reports exactly these values whatever the parent asks, and both
	 * start at 0.
	 */
	public int width;
	public int height;
	/**
	 * Holds the scale factors; the point getters dereference it and throw if it is null, while
	 * onMeasure skips the scale update in that case.
	 */
	public LayoutInfo metrics;
	public boolean touchEnabled;
	public boolean touchStarted;
	
	public ScaledLayout(Context context)
	{
		super(context);
		width=0;
		height=0;
		touchEnabled=true;
		touchStarted=false;
	}

	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
     return new ViewGroup.LayoutParams(-1, -1);
	}

	public float getHeightInPoints()
	{
		return this.height / this.metrics.scaleY;
	}

	public float getWidthInPoints()
	{
		return this.width / this.metrics.scaleX;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// When disabled, every event is intercepted, so children receive none and the handling
		// below never runs.
		if (!touchEnabled) return true;
		boolean res = super.onInterceptTouchEvent(event);		
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStarted = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Removing before posting leaves a single pending hideTask and restarts its 400 ms
				// delay.
				removeCallbacks(hideTask);
				postDelayed(hideTask, 400);
				break;
		}
	   
		// With a handled long press and a detector present, the event goes to the detector and to
		// onTouchEvent, and the result is forced to false so it is not intercepted.
		if (ReflectiveGestureDetector.sLongPressHandled) {
			ReflectiveGestureDetector gd = MainActivity.gestureDetector;
			if (gd!=null) {
				gd.onTouchEvent(event);
				onTouchEvent(event);
				res = false;
			}
		}
	
		if (res) {
			removeCallbacks(hideTask);
			postDelayed(hideTask, 400);
		}
		return res;
	}
	
   @Override
	public boolean performClick()
	{
		return super.performClick();
	}
	
	/**
	 * Runnable posted by the touch handling above.
	 */
	public final androidx.emoji2.text.k_2 hideTask = new androidx.emoji2.text.k_2(this, 11);

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		try {
			int count = getChildCount();
			for (int i=0;i<count;i++) {
				View child = getChildAt(i);
				// GONE children are skipped. Others are placed at 0,0: MATCH_PARENT takes this
				// view's full size, WRAP_CONTENT the measured size, and any other value is used as
				// pixels.
				if (child.getVisibility()!=GONE) {
					ViewGroup.LayoutParams params = child.getLayoutParams();
					int width;
					switch (params.width) {
						case ViewGroup.LayoutParams.MATCH_PARENT:
							width = right - left;
							break;
						case ViewGroup.LayoutParams.WRAP_CONTENT:
							width = child.getMeasuredWidth();
						   break;
						default:
							width = params.width;
					}//switch
					int height;
					switch (params.height) {
						case ViewGroup.LayoutParams.MATCH_PARENT:
							height = bottom - top;
							break;
						case ViewGroup.LayoutParams.WRAP_CONTENT:
							height = child.getMeasuredHeight();
						   break;
						default:
							height = params.height;
					}//switch            
					child.layout(0, 0, width, height);
				}
			}
		} catch(Exception e) {
			// A layout error is printed and swallowed, leaving any remaining children unplaced.
			e.printStackTrace();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (metrics != null)
		{
			// An orientation of -1 selects screen scaling at 72 points per inch, e.g. 320 dpi gives
			// about 4.44 px per point. Otherwise one point is one pixel.
			if (metrics.orientation == -1)
			{
				metrics.scaleX = getResources().getDisplayMetrics().xdpi / 72;
				metrics.scaleY = getResources().getDisplayMetrics().ydpi / 72;
			}
			else
			{
				metrics.scaleX = 1;
				metrics.scaleY = 1;
			}
		}
		try {
			// The width and height fields are passed straight through as the children's measure
			// specs.
			measureChildren(width, height);  
		} catch(Exception e) {
			e.printStackTrace();
		};
		setMeasuredDimension(width, height);
	}

	@Override
	public void setEnabled(boolean paramBoolean)
	{
		super.setEnabled(paramBoolean);
		// touchEnabled follows the enabled state, so disabling the view also makes it intercept
		// every touch.
		touchEnabled = paramBoolean;
	}
}
