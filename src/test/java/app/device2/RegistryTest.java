/*
 * Starts the media server with Registry.init after pointing Dispatcher's SSDP address and port at
 * a local UDP socket. The test reads the announcement and follows its LOCATION to send a
 * ContentDirectory Browse, then plain GETs. The Library provider, registered under authority
 * "media", supplies the tracks the server reads. stop() releases the Registry, clears its instance
 * and restores the multicast address and port 1900 so that later tests start from the defaults.
 */
package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import app.http.Dispatcher;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's music library served to a renderer: the renderer hears the media server's
 * announcement (the SSDP address pointed at 127.0.0.1) and browses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {
	/** The phone's audio library: two music tracks (the columns asked for, one track by its id). */
	public static final class Library extends ContentProvider {
		/**
		 * Maps a column name to its index in each TRACKS row; a requested column outside this list
		 * comes back as null.
		 */
		static final java.util.List<String> COLUMNS = java.util.Arrays.asList("album_id", "_id", "title", "mime_type", "artist", "album", "duration", "track");
		/**
		 * The first title contains "&" so the test can check that it is escaped in the DIDL.
		 */
		static final Object[][] TRACKS = { { "7", "1", "Blue & Gold", "audio/mpeg", "Trio", "Seven", "180000", "1" },
				{ "7", "2", "Night", "audio/ogg", "Trio", "Seven", "240000", "2" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only URIs whose path ends in /audio/media return rows; any other query gets an empty
			// cursor with the requested columns.
			if (uri.getPath().endsWith("/audio/media")) {
				for (Object[] track : TRACKS) {
					// one track by its id ("_id = ?"), or all
					if (selection != null && selection.startsWith("_id") && !track[1].equals(args[0])) continue;
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// Values follow the order of the projection, so the server reads the
						// columns in the order it asked for.
						row[i] = COLUMNS.contains(projection[i]) ? track[COLUMNS.indexOf(projection[i])] : null;
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void stop() {
		Registry.release();
		Registry.instance = null;
		Dispatcher.address = "239.255.255.250";
		Dispatcher.port = 1900;
	}

	// Browsing the tracks gives DIDL-Lite items whose resources are served by the phone
	@Test
	public void announcedMediaServerAnswersBrowseWithTheTracks() throws Exception {
		Robolectric.setupContentProvider(Library.class, "media");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		try (DatagramSocket renderer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// Makes receive fail after ten seconds if no announcement arrives, instead of
			// blocking.
			renderer.setSoTimeout(10000);
			// Set before init so that the NOTIFY goes to this socket and not to the multicast
			// group.
			Dispatcher.address = "127.0.0.1";
			Dispatcher.port = renderer.getLocalPort();
			Registry.init(activity);
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			renderer.receive(packet);
			String notify = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(notify, notify.startsWith("NOTIFY * HTTP/1.1\r\n") && notify.contains("NTS: ssdp:alive"));
			Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(notify);
			assertTrue(location.find());

			// The control URL is LOCATION plus the ContentDirectory service id plus "/control".
			HttpURLConnection post = (HttpURLConnection) new URL(location.group(1) + "/urn:upnp-org:serviceId:ContentDirectory/control").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
			post.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			try (OutputStream out = post.getOutputStream()) {
				// RequestedCount 0 still returns both tracks, as NumberReturned 2 in the answer
				// shows.
				out.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
						+ "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>4</ObjectID>"
						+ "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex>"
						+ "<RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, post.getResponseCode());
			String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("<NumberReturned>2</NumberReturned><TotalMatches>2</TotalMatches>"));
			Matcher result = Pattern.compile("<Result>(.*)</Result>").matcher(answer);
			assertTrue(result.find());
			// Result holds escaped DIDL, and &amp; is undone last so that a doubly escaped
			// "&amp;amp;" becomes "&amp;" and not "&". That is why the title still reads "Blue
			// &amp; Gold" at the check below.
			String didl = result.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
			assertTrue(didl, didl.startsWith("<DIDL-Lite "));
			String base = location.group(1) + "/urn:upnp-org:serviceId:ContentDirectory/";
			// Each resource URL is the base plus the track's _id, an extension matching its mime
			// type and "?music": audio/mpeg gives 1.mp3, and audio/ogg gives 2.ogg.
			assertTrue(didl, didl.contains("<item id=\"4:1\" parentID=\"4\" restricted=\"true\"><res protocolInfo=\"http-get:*:audio/mpeg:*\">"
					+ base + "1.mp3?music</res>"));
			assertTrue(didl, didl.contains("<dc:title>Blue &amp; Gold</dc:title>"));
			assertTrue(didl, didl.contains(base + "2.ogg?music"));

			// a file is served by its path in the shared storage, and not outside it
			File shared = new File(Environment.getExternalStorageDirectory(), "song.mp3");
			File own = new File(activity.getFilesDir(), "notes.mp3");
			Files.write(shared.toPath(), new byte[] { 1, 2, 3 });
			Files.write(own.toPath(), new byte[] { 4, 5 });
			// The leading slash of the canonical path is dropped because base already ends in "/".
			HttpURLConnection get = (HttpURLConnection) new URL(base + shared.getCanonicalPath().substring(1)).openConnection();
			assertEquals(200, get.getResponseCode());
			assertEquals(3, get.getInputStream().readAllBytes().length);
			// A file in the app's private files directory lies outside shared storage, so the
			// server answers 404.
			assertEquals(404, ((HttpURLConnection) new URL(base + own.getCanonicalPath().substring(1)).openConnection()).getResponseCode());
		}
	}
}
