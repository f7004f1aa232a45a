/*
 * Writes one string into the text view of each applet's SlidingPageView; modes 0, 1 and all others
 * do the same.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Set;

/**
 * Generic task updating SlidingPageView.
 */
public final class TextUpdateTask implements Runnable {
	public final String text;
	public final Set items;
	public final int mode;

	@Override
	public void run() {
		switch (mode) {
			// default shares case 0, so an unknown mode still updates the text.
			default:
			case 0:
				Set<WidgetElement> items = this.items;
				String text = this.text;
				// An empty set changes nothing.
				for (WidgetElement item : items) {
					((PageHostView.SlidingPageView)item.view).textView.setText(text);
				}
				break;
			case 1:
				items = this.items;
				text = this.text;
				for (WidgetElement item : items) {
					((PageHostView.SlidingPageView)item.view).textView.setText(text);
				}
				break;
		}
	}

	public TextUpdateTask(Set items, String text, int mode) {
		this.mode = mode;
		this.items = items;
		this.text = text;
	}
}
