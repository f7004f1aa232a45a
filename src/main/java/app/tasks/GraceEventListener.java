package app.tasks;

import android.graphics.Bitmap;

import app.applet.AppletBase;
import app.concurrent.ValueRunner;
import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.util.jar.Attributes;

/**
 * Produces a result for an EventStore target, or handles elements for a GraceReciva target. The
 * target must suit the callback used.
 */
public final class GraceEventListener implements XmlElementHandler, ValueRunner.Producer {
	public final Object target;

	public GraceEventListener(Object target) {
		this.target = target;
	}

	@Override
	public Object produce() {
		EventStore target = (EventStore)this.target;
		return target.cleanUp();
	}

	@Override
	public void onElement(String tagName, int level, java.util.jar.Attributes attributes, Object payload, Object extra) {
		AppletBase applet = (GraceReciva)target;
		Bitmap bitmap = GraceReciva.placeholderBitmap;
		applet.getClass();
		if (level == 0) {
			// Only end elements at level 0 post a mode-7 MultiStepTask with that element's
			// attributes.
			applet.postNow(new MultiStepTask(applet, attributes, 7));
		}
	}
}
