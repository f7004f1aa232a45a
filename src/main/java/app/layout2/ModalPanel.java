/*
 * Keeps each drawer's open fraction in its layout params and derives position, dimming and tap
 * handling from it. slideTo sets the fraction at once or through an animator. setOffset stores it,
 * tells listeners and relays out, and settled reports idle and, after a close, the removal and
 * hide events. onLayout turns the fraction into a position across the drawer's edge. drawChild
 * dims content by the most open drawer, and the touch methods close an open drawer when a tap
 * lands outside it.
 */
package app.layout2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A panel with a content view and up to four drawers. A child whose GravityLayoutParams.gravity
 * is LEFT, TOP, RIGHT or BOTTOM is a drawer that slides in from that edge; any other child fills
 * the panel. The listeners in registry hear each drawer's slide offset (0 closed, 1 open), the
 * state (0 idle, 2 settling), and a drawer that has closed (onChildRemoved, then onViewHidden).
 * While a drawer is open the content is dimmed by the scrim colour and, when enabled, a tap
 * outside the drawer closes it.
 */
public class ModalPanel extends ViewGroup {
	public interface ScrollListener {
		void onSlide(View view, float offset);

		void onStateChanged(View view, int state);

		void onViewHidden(View view);

		void onChildRemoved(View view);
	}

	/**
	 * gravity picks the edge a drawer slides from. offset is its open fraction, moved between 0
	 * and 1 by the panel.
	 */
	public static class GravityLayoutParams extends ViewGroup.LayoutParams {
		public int gravity;
		public float offset;

		public GravityLayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Copying from GravityLayoutParams keeps the edge and fraction. From plain params both
		 * start at 0, which makes the child content, not a drawer.
		 */
		public GravityLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof GravityLayoutParams) {
				gravity = ((GravityLayoutParams) source).gravity;
				offset = ((GravityLayoutParams) source).offset;
			}
		}
	}

	/**
	 * Raw list whose elements are cast to ScrollListener on each event. When it is null, no one is
	 * told.
	 */
	public ArrayList registry;
	/**
	 * The top byte is the alpha at full open, which drawChild scales by the open fraction. The low
	 * 24 bits are the tint.
	 */
	public int scrimColor = 0x99000000;
	public boolean tapCloseEnabled = true;

	public ModalPanel(Context context) {
		super(context);
	}

	public void setScrimColor(int color) {
		scrimColor = color;
		// Redraws at once so the new scrim colour shows without waiting for the next slide.
		invalidate();
	}

	public void setTapCloseEnabled(boolean enabled) {
		tapCloseEnabled = enabled;
	}

	public boolean isOpen(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Any offset above 0 counts as open, so a drawer that is partly slid or still animating is
		// open.
		return view.getParent() == this && isDrawer(lp) && ((GravityLayoutParams) lp).offset > 0;
	}

	// Slides the drawer fully in, over 250 ms when animated.
	public void showPopup(View view, boolean animate) {
		slideTo(view, 1f, animate);
	}

	public void closePopup(View view, boolean animate) {
		slideTo(view, 0f, animate);
	}

	private static boolean isDrawer(ViewGroup.LayoutParams params) {
		if (!(params instanceof GravityLayoutParams)) {
			return false;
		}
		GravityLayoutParams lp = (GravityLayoutParams) params;
		// Only the horizontal and vertical bits are kept. A combined gravity such as LEFT|TOP
		// matches no single edge and is therefore content.
		int edge = lp.gravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);
		return edge == Gravity.LEFT || edge == Gravity.RIGHT || edge == Gravity.TOP || edge == Gravity.BOTTOM;
	}

	private void slideTo(final View view, final float target, boolean animate) {
		// The view must already carry GravityLayoutParams, or the cast throws.
		final GravityLayoutParams lp = (GravityLayoutParams) view.getLayoutParams();
		// Without animation the offset jumps and idle follows at once, with no settling state
		// reported.
		if (!animate) {
			setOffset(view, target);
			settled(view, target);
			return;
		}
		// Starts from the current offset, so reversing mid-slide continues from where the drawer
		// is. It always takes 250 ms, however short the distance.
		ValueAnimator animator = ValueAnimator.ofFloat(lp.offset, target);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset(view, (Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// This also runs when the animator is cancelled, so the drawer still lands exactly
				// on target and settles.
				setOffset(view, target);
				settled(view, target);
			}
		});
		// Settling is reported before start, so listeners hear it before any frame's onSlide.
		dispatchState(view, 2);
		animator.start();
	}

	private void setOffset(View view, float offset) {
		((GravityLayoutParams) view.getLayoutParams()).offset = offset;
		if (registry != null) {
			for (Object listener : registry) {
				((ScrollListener) listener).onSlide(view, offset);
			}
		}
		// requestLayout moves the drawer through onLayout, and invalidate redraws the scrim for
		// the new fraction.
		requestLayout();
		invalidate();
	}

	private void settled(View view, float offset) {
		dispatchState(view, 0);
		// After a close, every listener gets onChildRemoved before any gets onViewHidden. An
		// opened drawer gets only the idle state.
		if (offset == 0 && registry != null) {
			for (Object listener : registry) {
				((ScrollListener) listener).onChildRemoved(view);
			}
			for (Object listener : registry) {
				((ScrollListener) listener).onViewHidden(view);
			}
		}
	}

	private void dispatchState(View view, int state) {
		if (registry != null) {
			for (Object listener : registry) {
				((ScrollListener) listener).onStateChanged(view, state);
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The panel takes the full size of its specs whatever their mode.
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A negative width or height (MATCH_PARENT or WRAP_CONTENT) gets the panel's size. Any
			// other value is used exactly.
			child.measure(lp.width < 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
					lp.height < 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (isDrawer(child.getLayoutParams())) {
				GravityLayoutParams lp = (GravityLayoutParams) child.getLayoutParams();
				// a closed drawer sits just outside its edge, an open one just inside it
				switch (lp.gravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK)) {
					// With a drawer 300 wide and offset 0.4, x = round(-300 × 0.6) = -180, so 120
					// px show.
					case Gravity.LEFT: x = Math.round(-w * (1 - lp.offset)); break;
					// With a panel 1000 wide, a drawer 300 wide and offset 1, x is 700, so the
					// drawer lies flush inside the right edge.
					case Gravity.RIGHT: x = width - Math.round(w * lp.offset); break;
					case Gravity.TOP: y = Math.round(-h * (1 - lp.offset)); break;
					case Gravity.BOTTOM: y = height - Math.round(h * lp.offset); break;
				}
			}
			// Content stays at 0,0. A drawer is shifted along one axis only.
			child.layout(x, y, x + w, y + h);
		}
	}

	// The content is dimmed by the scrim in proportion to the most open drawer.
	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The scrim is painted over this content child after it draws. Drawers drawn later are not
		// covered.
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (!isDrawer(child.getLayoutParams())) {
			float open = 0;
			for (int i = 0; i < getChildCount(); i++) {
				ViewGroup.LayoutParams other = getChildAt(i).getLayoutParams();
				if (isDrawer(other)) {
					open = Math.max(open, ((GravityLayoutParams) other).offset);
				}
			}
			// With alpha 0x99 (153) and the most open drawer at 0.5, the alpha is round(76.5) =
			// 77. With every drawer closed nothing is drawn.
			int alpha = Math.round((scrimColor >>> 24) * open);
			if (alpha > 0) {
				canvas.drawColor(alpha << 24 | scrimColor & 0xffffff);
			}
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only an ACTION_DOWN outside an open drawer is taken. The rest of that gesture then goes
		// to onTouchEvent.
		return tapCloseEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN && findOpenDrawerOutside(event) != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View drawer = tapCloseEnabled ? findOpenDrawerOutside(event) : null;
		// The drawer closes on UP, and only if the UP also falls outside it. Returning true keeps
		// the gesture meanwhile.
		if (drawer != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
			closePopup(drawer, true);
		}
		return drawer != null;
	}

	private View findOpenDrawerOutside(MotionEvent event) {
		// Scans from the last child, which draws on top. It returns the first open drawer whose
		// bounds miss the point.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (isOpen(child)) {
				int x = (int) event.getX(), y = (int) event.getY();
				// Right and bottom edges are exclusive.
				if (x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) {
					return child;
				}
			}
		}
		return null;
	}

	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Params of any other class are rebuilt through generateLayoutParams.
		return p instanceof GravityLayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// -1 is MATCH_PARENT in both directions, and gravity 0 makes the child content.
		return new GravityLayoutParams(-1, -1);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new GravityLayoutParams(p);
	}
}
