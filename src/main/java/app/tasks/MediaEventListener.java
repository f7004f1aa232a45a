/*
 * Bundles three callbacks that each cast a single target. Service events update a media player's
 * metadata, a level-0 XML element makes a GraceReciva enter a reply menu, and HTTP exchanges go to
 * CachedResponse.handleResponse.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.async.HttpExchange;
import app.async.HttpHandler;
import app.http.CachedResponse;
import app.http.ContentDirectoryService;
import app.http.ServiceEventListener;
import app.http.XmlElementHandler;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.jar.Attributes;

import net.jalvovia.header.NameValuePair;

/**
 * Serves three roles. The target must be an JalrarenMediaPlayer, a GraceReciva or a CachedResponse,
 * matching the callback used, or the cast throws.
 */
public final class MediaEventListener implements ServiceEventListener, XmlElementHandler, HttpHandler {
	public final Object target;

	@Override
	public void onEvent(ContentDirectoryService service, Attributes attributes) {
		JalrarenMediaPlayer player = (JalrarenMediaPlayer)target;
		// Events from the player's own browse service are ignored.
		if (service != player.browseService) {
			String metadata = attributes.getValue("LastChange");
			// For AV transport events while applet 227 is not visible, the raw LastChange text is
			// kept in nextUrl rather than parsed; every other event is parsed now and clears
			// nextUrl.
			if (service == player.avTransport && !player.hasVisibleApplet(227)) {
				player.nextUrl = metadata;
			} else {
				player.parseMetadata(metadata);
				player.nextUrl = null;
			}
		}
	}

	@Override
	public void onElement(String tagName, int level, java.util.jar.Attributes attributes, Object payload, Object extra) {
		GraceReciva applet = (GraceReciva)target;
		Bitmap bitmap = GraceReciva.placeholderBitmap;
		applet.getClass();
		if (level == 0) {
			String navigatorId = attributes.getValue("RetNavigatorId");
			try {
				NameValuePair[] arguments = new NameValuePair[] {
					new NameValuePair("NavigatorId", navigatorId)
				};
				applet.mainService.invokeAction("EnterReplyMenu", arguments, null, null, new DatabaseCallback(applet, navigatorId, 0));
			} catch (Exception ignore) {
				applet.releaseNavigator(navigatorId);
			}
		}
	}

	public MediaEventListener(Object applet) {
		this.target = applet;
	}

	@Override
	public void handle(HttpExchange exchange, HttpExchange exchange2) {
		CachedResponse.handleResponse((CachedResponse)target, exchange, exchange2);
	}
}
