/*
 * Moves the highlight in every bit-0 applet row from the channel at fromIndex to the one at
 * toIndex. The old cell loses its background and selection, and the new cell is styled by the
 * receiver's highlightView.
 */
package app.tasks;

import android.graphics.drawable.Drawable;

import com.jalraren.mobile.Applets.Impl.IntegraReceiver;
import com.jalraren.mobile.UIElements.AXTextView;

import app.layout.WidgetElement;
import app.logging.IconCache;

import java.util.Iterator;

public final class ChannelHighlighter implements Runnable {
	public final IntegraReceiver integrator;
	public final int fromIndex;
	public final int toIndex;

	public ChannelHighlighter(IntegraReceiver integrator, int fromIndex, int toIndex) {
		this.integrator = integrator;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	@Override
	public final void run() {
		IntegraReceiver integrator = this.integrator;
		int fromIndex = this.fromIndex;
		int toIndex = this.toIndex;

		// Each applet's view is cast to an IntegraRow, so every applet returned for bit 0 must
		// hold that row type.
		Iterable applets = integrator.getAppletsByBit(0);
		Iterator iterator = applets.iterator();

		while (iterator.hasNext()) {
			WidgetElement applet = (WidgetElement) iterator.next();
			IntegraReceiver.IntegraRow row = (IntegraReceiver.IntegraRow) applet.view;
			AXTextView oldView = (AXTextView) row.scrollView.layout.getChildAt(fromIndex);
			AXTextView newView = (AXTextView) row.scrollView.layout.getChildAt(toIndex);
			if (oldView != null) {
				oldView.setBackgroundColor(0);
				oldView.setSelected(false);
				Drawable[] drawables = oldView.getCompoundDrawables();
				// Index 2 of the compound drawables is the right-hand icon; only a cell that
				// already shows one gets it swapped for the normal icon, and the left drawable is
				// kept.
				if (drawables[2] != null) {
					Drawable icon = (Drawable) integrator.drawableCache.get(IconCache.get().normalIcon);
					oldView.setCompoundDrawablesWithIntrinsicBounds(oldView.getCompoundDrawables()[0], null, icon, null);
				}
			}

			// getChildAt gives null for an index out of range, so a missing old or new cell is
			// skipped rather than failing.
			if (newView != null) {
				integrator.highlightView(newView);
			}
		}
	}
}
