package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import app.applet.DispatchRunnable;
import app.http.XmlElementHandler;
import escape.Escapers;

import java.util.Set;
import java.util.jar.Attributes;

/**
 * BrowseMetadata answer for the container a listing opens: its dc:title becomes the container
 * title, which the list pages show in their header.
 */
public final class BrowseCallback implements XmlElementHandler {
	public final JalrarenMediaPlayer player;
	public final Set applets;

	public BrowseCallback(JalrarenMediaPlayer player, Set applets) {
		this.player = player;
		this.applets = applets;
	}

	@Override
	public final void onElement(String name, int status, Attributes attributes, Object tag, Object extra) {
		if (status == 0) {
			String value = attributes.getValue("Result");
			// Cut the escaped dc:title element out of the DIDL result
			int start = value.indexOf("dc:title&gt;");
			if (start != -1) {
				start += 12;
				int end = value.indexOf("&lt;/dc:title&gt;", start);
				value = end < 0 ? "" : value.substring(start, end);
				player.containerTitle = Escapers.unescapeXml(Escapers.unescapeXml(value));
				player.postNow(new DispatchRunnable(applets, player, 7));
			}
		}
	}
}
