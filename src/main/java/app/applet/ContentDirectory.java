/*
 * Answers UPnP ContentDirectory Browse requests from the Android MediaStore audio tables,
 * returning DIDL-Lite XML for a root container and for playlists, artists, albums and tracks.
 * browse reads the object ID, where the first character picks the category and the number of
 * colons picks the depth. It then queries the content resolver through queryMedia or queryMediaBy
 * and appends entries with appendContainer, appendMediaItem or appendTrack. Results go back
 * through the clockProvider field of four holder objects, not through a return value. Item and
 * album-art URLs are built from baseUrl, which is filled on the first browse call and reused after
 * that.
 */
package app.applet;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import app.device2.AddressUtil;
import app.device2.Registry;
import com.jalraren.mobile.JalrarenHelper;
import escape.Escapers;
import jobs.scheduling.SchedulerConfigFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class ContentDirectory {
	public final Registry server;
	public final Context context;
	/**
	 * The constructor always sets this to false, so appendTrack writes upnp:artist only when the
	 * filter asks for upnp:artist without dc:creator.
	 */
	public final boolean useUpnpArtist;

	public ContentDirectory(Context context, Registry s) {
		this.context = context;
		server = s;

		new File("/storage/");

		useUpnpArtist = false;
	}

	/**
	 * Picks the URL suffix by prefix match on the MIME type, so "audio/mpeg; charset=x" still
	 * gives ".mp3?music". Any type not listed falls through to ".mus?music". mimeType must not be
	 * null, because startsWith is called on it directly.
	 */
	public static String extensionForMime(String mimeType) {
		if(mimeType.startsWith("audio/mpeg"))
			return ".mp3?music";
		else if(mimeType.startsWith("audio/ogg") || mimeType.startsWith("application/ogg"))
			return ".ogg?music";
		else if(mimeType.startsWith("audio/x-flac"))
			return ".flac?music";
		else if(mimeType.startsWith("audio/vnd.wave") || mimeType.startsWith("audio/x-wav"))
			return ".wav?music";
		else if(mimeType.startsWith("audio/mp4"))
			return ".m4a?music";
		return ".mus?music";
	}

	/**
	 * Every call in this class passes a non-empty from. With an empty from, indexOf would match at
	 * every position.
	 */
	public static void replaceAllIn(StringBuilder sb, String from, String to) {
		int i = sb.indexOf(from);
		while(i != -1) {
			sb.replace(i, i + from.length(), to);
			// The search resumes after the inserted text, so a replacement that contains the
			// searched text, like "&amp;" to "&amp;amp;", is not matched again and cannot loop.
			i = sb.indexOf(from, i + to.length());
		}
	}

	/**
	 * Filled lazily by the first browse call and never reset. Every later response reuses the
	 * host, port and device ID taken from that first request.
	 */
	public String baseUrl = null;
	/**
	 * Builds one Browse response. The four holders receive the escaped DIDL text, the number of
	 * entries written, the total number of matches, and an update ID that is always 0. filter is a
	 * comma-separated property list used only when a single track is described. startingIndex and
	 * requestedCount page through child listings.
	 */
	public final void browse(String objectID, String browseFlag, String filter, long startingIndex, long requestedCount, SchedulerConfigFactory result, SchedulerConfigFactory numberReturned, SchedulerConfigFactory totalMatches, SchedulerConfigFactory updateID ) {
		// The pending request is looked up by the current thread's hash code, so this must run on
		// the thread that is serving the request.
		if(baseUrl == null)
			baseUrl = "http://" + AddressUtil.formatHost(server.device.pendingRequests.get(Thread.currentThread().hashCode()).host) + ":" + server.device.pendingRequests.get(Thread.currentThread().hashCode()).port + "/" + server.device.deviceId + "/urn:upnp-org:serviceId:ContentDirectory";

		List filters = null;
		if(filter != null && filter.length() > 0) {
			String[] split = JalrarenHelper.splitChar(filter, ',', 64);
			filters = Arrays.asList(split);
		}
		// A requestedCount of 0 means no limit was given, and it is capped at 500 entries per
		// page.
		long len = requestedCount == 0 ? 500 : requestedCount;

		// Only the last segment of an ID carries a value, and the colon count gives the depth. For
		// "2::7", type is '2', colons is 2, oid becomes "7" (everything up to the last colon is
		// deleted), and base becomes "2::". An ID with no colon, such as "3", keeps oid equal to
		// the whole ID.
		char type = objectID.charAt(0);
		StringBuilder oid = new StringBuilder(objectID);
		StringBuilder base = new StringBuilder();
		int length = objectID.length();
		int colons = 0;
		for(int i = 0; i < length; ++i) {
			if(objectID.charAt(i) == ':') {
				++colons;
			}
		}

		int e = objectID.lastIndexOf(":");
		if(e != -1)
			oid.delete(0, objectID.substring(0, e).length()+1);

		// base is the prefix for child IDs: the type digit followed by the parent's colons.
		// Children append one more ":" and their own row ID, so each level adds exactly one colon.
		base.append(type);
		for(int i = 0; i < colons; ++i) {
			base.append(':');
		}

		StringBuilder res = new StringBuilder(64);
		// BrowseMetadata describes the addressed object itself, so every successful branch reports
		// one match, and a missing row reports zero.
		if(browseFlag.equals("BrowseMetadata")) {
			if(type == '0') {
				String h = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
				res.append(h);
				// The root container is reported with parentID "-1", which marks it as having no
				// parent.
				appendContainer(res, objectID, "-1", "Local Media Library");
				numberReturned.clockProvider = 1L;
				totalMatches.clockProvider = 1L;
			} else if(type == '1') { //playlists
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //Specific Playlist
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
						Cursor playlist = queryMediaBy(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", oid, null,
									new String[] { "_id", "name" });
						if(playlist != null) {
							if(playlist.moveToFirst()) {
								appendContainer(res, objectID, "1", playlist.getString(1));
								numberReturned.clockProvider = 1L;
								totalMatches.clockProvider = 1L;
							}
							playlist.close();
						}
					} else if(colons == 2) { //Specific Item
						// appendTrack writes nothing when the row is missing, so a growing buffer
						// is the only sign that the track was found.
						int before = res.length();
						appendTrack(res, oid, objectID, "1", baseUrl, filters);
						long found = res.length() > before ? 1L : 0L;
						numberReturned.clockProvider = found;
						totalMatches.clockProvider = found;
					}
				} else {
					appendContainer(res, objectID, "0", "Playlists"); //This is the root "Playlists" container
					numberReturned.clockProvider = 1L;
					totalMatches.clockProvider = 1L;
				}
			} else if(type == '2') { //artists
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //Specific artist
						Cursor artist = queryMediaBy(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "_id", oid, null,
									new String[] { "_id", "artist" });
						if(artist != null) {
							if(artist.moveToFirst()) {
								appendContainer(res, objectID, "2", artist.getString(1));
								numberReturned.clockProvider = 1L;
								totalMatches.clockProvider = 1L;
							} else {
								numberReturned.clockProvider = 0L;
								totalMatches.clockProvider = 0L;
							}
							artist.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else if(colons == 2) { //Specific album
						Cursor album = queryMediaBy(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", oid, null,
									new String[] { "_id", "album" });
						if(album != null) {
							if(album.moveToFirst()) {
								appendContainer(res, objectID, "2", album.getString(1));
								numberReturned.clockProvider = 1L;
								totalMatches.clockProvider = 1L;
							} else {
								numberReturned.clockProvider = 0L;
								totalMatches.clockProvider = 0L;
							}
							album.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else if(colons == 3) { //Specific item
						int before = res.length();
						appendTrack(res, oid, objectID, "2", baseUrl, filters);
						long found = res.length() > before ? 1L : 0L;
						numberReturned.clockProvider = found;
						totalMatches.clockProvider = found;
					}
				} else {
					appendContainer(res, objectID, "0", "Artists"); //This is the root "Artists" container
					numberReturned.clockProvider = 1L;
					totalMatches.clockProvider = 1L;
				}
			} else if(type == '3') { //albums
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //Specific album
						Cursor album = queryMediaBy(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", oid, null,
									new String[] { "_id", "album" });
						if(album != null) {
							if(album.moveToFirst()) {
								appendContainer(res, objectID, "3", album.getString(1));
								numberReturned.clockProvider = 1L;
								totalMatches.clockProvider = 1L;
							} else {
								numberReturned.clockProvider = 0L;
								totalMatches.clockProvider = 0L;
							}
							album.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else if(colons == 2) { //Specific item
						int before = res.length();
						appendTrack(res, oid, objectID, "3", baseUrl, filters);
						long found = res.length() > before ? 1L : 0L;
						numberReturned.clockProvider = found;
						totalMatches.clockProvider = found;
					}
				} else {
					appendContainer(res, objectID, "0", "Albums"); //This is the root "Albums" container
					numberReturned.clockProvider = 1L;
					totalMatches.clockProvider = 1L;
				}
			} else if(type == '4') { //tracks
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) { //Specific track
					int before = res.length();
					appendTrack(res, oid, objectID, "4", baseUrl, filters);
					long found = res.length() > before ? 1L : 0L;
					numberReturned.clockProvider = found;
					totalMatches.clockProvider = found;
				} else {
					appendContainer(res, objectID, "0", "Tracks"); //This is the root "Tracks" container
					numberReturned.clockProvider = 1L;
					totalMatches.clockProvider = 1L;
				}
			} else {
				numberReturned.clockProvider = 0L;
				totalMatches.clockProvider = 0L;
			}
		} else if(browseFlag.equals("BrowseDirectChildren")) {
			if(type == '0') {
				String h = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
				res.append(h);
				// The root always has exactly these four category containers, with IDs "1" to "4".
				// Their depth and meaning match the type switch above.
				appendContainer(res, "1", "0", "Playlists");
				appendContainer(res, "2", "0", "Artists");
				appendContainer(res, "3", "0", "Albums");
				appendContainer(res, "4", "0", "Tracks");
				numberReturned.clockProvider = 4L;
				totalMatches.clockProvider = 4L;
			} else if(type == '1') { //playlists
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //direct children of the specified playlist
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
						// The last segment must be numeric, or Long.parseLong throws
						// NumberFormatException before any query runs.
						long id = Long.parseLong(oid.toString());
						Cursor playlist = queryMediaBy(MediaStore.Audio.Playlists.Members.getContentUri("external", id), "playlist_id", oid, null,
									new String[] { "playlist_id", "audio_id", "title", "mime_type" });
						if(playlist != null) {
							// A fresh cursor sits before row 0, so move(startingIndex) followed by
							// moveToNext lands on row startingIndex. For example, with
							// startingIndex 10 the cursor moves to position 9 and then to 10. An
							// index past the end leaves moveToNext false, and zero entries are
							// added.
							playlist.move((int) startingIndex);
							long added = 0;
							while(playlist.moveToNext() && added < len) {
								++added;
								appendMediaItem(playlist, res, base, objectID, baseUrl);
							}
							// totalMatches is set to the cursor's full row count, not to the
							// number of rows returned on this page.
							numberReturned.clockProvider = added;
							totalMatches.clockProvider = (long) playlist.getCount();
							playlist.close();
						}
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				} else { //the root "Playlists" container
					Cursor playlists =queryMedia(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,new String[] { "_id", "name" });
					numberReturned.clockProvider = 0L;
					totalMatches.clockProvider = 0L;
					if(playlists != null) {
						playlists.move((int) startingIndex);
						long added = 0;
						while(playlists.moveToNext() && added < len) {
							++added;
							appendContainer(res, base + ":" + playlists.getString(0), objectID, playlists.getString(1));
						}
						numberReturned.clockProvider = added;
						totalMatches.clockProvider = (long) playlists.getCount();
						playlists.close();
					}
				}
			} else if(type == '2') { //artists
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //direct children of the specified artist
						// Albums for an artist are matched on artist_id and ordered by album _id.
						// Each becomes a container whose ID has two colons, such as "2::7".
						Cursor albums =queryMediaBy(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "artist_id", oid, "_id ASC",
									new String[] { "artist_id", "_id", "album" });
						if(albums != null) {
							albums.move((int) startingIndex);
							long added = 0;
							while(albums.moveToNext() && added < len) {
								++added;
								// Column 1 is the album _id, so a child of "2:15" gets ID "2::"
								// plus that _id.
								appendContainer(res, base + ":" + albums.getString(1), objectID, albums.getString(2));
							}
							numberReturned.clockProvider = added;
							totalMatches.clockProvider = (long) albums.getCount();
							albums.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else if(colons == 2) { //Directs songs of specified album
						// Songs are ordered by their track number. The projection ends with _id,
						// title and mime_type, which is the column order that appendMediaItem
						// reads.
						Cursor songs = queryMediaBy(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", oid, "track ASC",
									new String[] { "album_id", "_id", "title", "mime_type" });
						if(songs != null) {
							songs.move((int) startingIndex);
							long added = 0;
							while(songs.moveToNext() && added < len) {
								++added;
								appendMediaItem(songs, res, base, objectID, baseUrl);
							}
							numberReturned.clockProvider = added;
							totalMatches.clockProvider = (long) songs.getCount();
							songs.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				}
				else {
					// COLLATE NOCASE sorts artist names without regard to letter case.
					Cursor artists =queryMedia(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, "artist COLLATE " + "NOCASE ASC",new String[] { "_id", "artist" });
					if(artists != null) {
						artists.move((int) startingIndex);
						long added = 0;
						while(artists.moveToNext() && added < len) {
							++added;
							appendContainer(res, base + ":" + artists.getString(0), objectID, artists.getString(1));
						}
						numberReturned.clockProvider = added;
						totalMatches.clockProvider = (long) artists.getCount();
						artists.close();
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				}
			} else if(type == '3') { //albums
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) {
					if(colons == 1) { //direct children of the specified album
						Cursor songs =queryMediaBy(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "album_id", oid, "track ASC",new String[] { "album_id", "_id", "title", "mime_type" });
						if(songs != null) {
							songs.move((int) startingIndex);
							long added = 0;
							while(songs.moveToNext() && added < len) {
								++added;
								appendMediaItem(songs, res, base, objectID, baseUrl);
							}
							numberReturned.clockProvider = added;
							totalMatches.clockProvider = (long) songs.getCount();
							songs.close();
						} else {
							numberReturned.clockProvider = 0L;
							totalMatches.clockProvider = 0L;
						}
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				} else {
					Cursor albums = queryMedia(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, "album COLLATE " + "NOCASE ASC",new String[] { "_id", "album" });
					if(albums != null) {
						albums.move((int) startingIndex);
						long added = 0;
						while(albums.moveToNext() && added < len) {
							++added;
							appendContainer(res, base + ":" + albums.getString(0), objectID, albums.getString(1));
						}
						numberReturned.clockProvider = added;
						totalMatches.clockProvider = (long) albums.getCount();
						albums.close();
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				}
			} else if(type == '4') { //all songs
				res.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
				if(length > 1) { //a specific track has no children
					numberReturned.clockProvider = 0L;
					totalMatches.clockProvider = 0L;
				} else {
					String sl = "album_id ASC, track ASC";
					// Only rows flagged is_music are listed, grouped by album and then in track
					// order within each album.
					Cursor songs =queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music = 1", sl,new String[] { "album_id", "_id", "title", "mime_type" });
					if(songs != null) {
						songs.move((int) startingIndex);
						long added = 0;
						while(songs.moveToNext() && added < len) {
							++added;
							appendMediaItem(songs, res, base, objectID, baseUrl);
						}
						numberReturned.clockProvider = added;
						totalMatches.clockProvider = (long) songs.getCount();
						songs.close();
					} else {
						numberReturned.clockProvider = 0L;
						totalMatches.clockProvider = 0L;
					}
				}
			} else {
				numberReturned.clockProvider = 0L;
				totalMatches.clockProvider = 0L;
			}
		}

		res.append("</DIDL-Lite>");
		// The DIDL document is escaped once more so it can sit as text inside the response.
		// Entities already in it get their ampersand escaped first, then bare < > ' are escaped.
		// This order matters: escaping "<" first would produce "&lt;", which the "&lt;" rule would
		// then escape a second time. So "&lt;" becomes "&amp;lt;" and "<dc:title>" becomes
		// "&lt;dc:title&gt;".
		replaceAllIn(res, "&amp;", "&amp;amp;");
		replaceAllIn(res, "&lt;", "&amp;lt;");
		replaceAllIn(res, "&gt;", "&amp;gt;");
		replaceAllIn(res, "&apos;", "&amp;apos;");
		replaceAllIn(res, "<", "&lt;");
		replaceAllIn(res, ">", "&gt;");
		replaceAllIn(res, "'", "&apos;");
		// result holds the doubly escaped DIDL text. updateID is set to 0 on every path.
		result.clockProvider = res.toString();
		updateID.clockProvider = 0L;
	}
	/**
	 * Writes one DIDL container element. A null title becomes "untitled", and a null id or
	 * parentID writes nothing at all.
	 */
	public final void appendContainer(StringBuilder sb, String id, String parentID, String title) {
		if(title == null) {
			title = "untitled";
		}
		if(id == null || parentID == null) {
			return;
		}
		// Only the title is XML-escaped. id and parentID are written as given, so callers pass IDs
		// built from colons and row values.
		String t = Escapers.escapeXml(title);
		sb.append("<container id=\"");
		sb.append(id);
		sb.append("\" parentID=\"");
		sb.append(parentID);
		sb.append("\" restricted=\"true\">");
		sb.append("<dc:title>");
		sb.append(t);
		sb.append("</dc:title>");
		sb.append("<upnp:class>");
		sb.append("object.container");
		sb.append("</upnp:class>");
		sb.append("</container>");
	}

	/**
	 * Reads only the last three columns of the cursor's projection: row ID, title and MIME type,
	 * in that order. Any columns before them are ignored, so the playlist projection yields
	 * audio_id as the track ID. The item ID is base plus ":" plus that ID, for example "3::" +
	 * "42" gives "3:::42"... with base "3:" it gives "3::42".
	 */
	public final void appendMediaItem(Cursor cursor, StringBuilder sb, CharSequence base, String objectID, String baseUrl) {
		int colCount =cursor.getColumnCount();
		String trackID = Escapers.escapeXml(cursor.getString(colCount - 3));
		String trackTitle = Escapers.escapeXml(cursor.getString(colCount - 2));
		String trackType = cursor.getString(colCount - 1);

		sb.append("<item id=\"");
		sb.append(base);
		sb.append(':');
		sb.append(trackID);
		sb.append("\" parentID=\"");
		sb.append(objectID);
		sb.append("\" restricted=\"true\">");
		// The MIME type goes unescaped into protocolInfo and also selects the URL suffix through
		// extensionForMime.
		sb.append("<res protocolInfo=\"http-get:*:");
		sb.append(trackType);
		sb.append(":*\">");
		// The stream URL is baseUrl, a slash, the track ID and the suffix, such as
		// ".../42.mp3?music". The art URL uses the same track ID with ".jpg", and it is always
		// written here, unlike in appendTrack.
		sb.append(baseUrl);
		sb.append('/');
		sb.append(trackID);
		sb.append(extensionForMime(trackType));
		sb.append("</res>");
		sb.append("<upnp:albumArtURI>");
		sb.append(baseUrl);
		sb.append('/');
		sb.append(trackID);
		sb.append(".jpg</upnp:albumArtURI>");
		sb.append("<dc:title>");
		sb.append(trackTitle);
		sb.append("</dc:title>");
		sb.append("<upnp:class>");
		sb.append("object.item.audioItem.musicTrack");
		sb.append("</upnp:class>");
		sb.append("</item>");
	}

	/**
	 * Looks up one track by _id equal to oid and, if the row exists, appends a full item with the
	 * properties the filter allows. The column indexes used below follow the order of the
	 * eight-column projection.
	 */
	public final void appendTrack(final StringBuilder res, StringBuilder oid, final String objectID, final String parentID, final String baseUrl, List<String> filter) {
		Cursor track = queryMediaBy(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", oid, null, new String[]{"_id", "title", "artist", "album", "mime_type", "duration", "album_id", "track"});
		if(track != null) {
			// a filter of "*" or no filter at all asks for every property
			boolean hasMetaFilter = filter != null && filter.size() != 0 && !filter.get(0).equals("*");
			boolean hasMediaUri = true;
			// Starts from the field's value. It switches to true only when the filter names
			// upnp:artist and leaves out dc:creator.
			boolean emitUpnpArtist = useUpnpArtist;
			if(track.moveToFirst()) {
				String title = null;
				// With a real filter, dc:title is written only when it is listed. With no filter
				// or "*", it is always written.
				if(hasMetaFilter && !filter.contains("dc:title")) {
				
				} else {
					title = Escapers.escapeXml(track.getString(1));
				}

				String author = null;
				// If the filter lists dc:creator, or there is no real filter, the artist is
				// written as dc:creator. If the filter lists only upnp:artist, the same value is
				// written under that tag instead.
				if(hasMetaFilter && !filter.contains("dc:creator")) {
					if(filter.contains("upnp:artist")) {
						emitUpnpArtist = true;
						author = Escapers.escapeXml(track.getString(2));
					}
				} else {
					author = Escapers.escapeXml(track.getString(2));
				}

				String album = null;
				if(hasMetaFilter && !filter.contains("upnp:album")) {

				} else {
					album = Escapers.escapeXml(track.getString(3));
				}

				String trackNum = null;
				// The track number is written only when listed explicitly. A "*" filter does not
				// contain this name, so it leaves the track number out.
				if(filter != null && filter.contains("upnp:originalTrackNumber")) {
					trackNum = Escapers.escapeXml(track.getString(7));
				}

				String mimeType = track.getString(4);
				String durationMetaStr = track.getString(5);
				String albumID = track.getString(6);

				// Up to Android 9 the Albums table has an album_art column, and art is advertised
				// only when that column is non-null. Later releases lack that column, so a
				// thumbnail is loaded instead.
				if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
					hasMediaUri=false;
					Cursor albCursor = queryMediaBy(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,"_id",albumID,null,"_id","album_art");
					if(albCursor.moveToFirst()){
						if(albCursor.getString(1)!=null){
							hasMediaUri=true;
						}
					}
					albCursor.close();
				} else {
					// newer releases have no album_art column, so the thumbnail is cached as a file
					File albumArt = new File(context.getCacheDir(), "albumart" + albumID + ".jpg");
					hasMediaUri = albumArt.exists();

					if(!hasMediaUri) {
						Uri albumartUri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Long.parseLong(albumID));
						try {
							// loadThumbnail exists only on Android 10 and later, which is why it
							// sits in this branch. The image is requested at 1024×1024 and written
							// as JPEG at quality 90, so later calls find the cached file and skip
							// this step.
							Bitmap thumbnail = context.getContentResolver().loadThumbnail(albumartUri, new Size(1024, 1024), null);
							albumArt.createNewFile();
							FileOutputStream fos = new FileOutputStream(albumArt);
							try {
								thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fos);
								fos.flush();
							} finally {
								fos.close();
							}
							hasMediaUri = true;
						}
						catch(IOException e){
							albumArt.delete();
							e.printStackTrace();
						}
					}
				}

				String s = null;
				// duration is read as milliseconds and rounded to whole seconds, then shown as
				// h:mm:ss. For example, 245600 ms rounds to 246 s, which gives "0:04:06". Hours
				// wrap at 24, so 90000 s shows as "1:00:00". A non-numeric value throws
				// NumberFormatException.
				if(durationMetaStr != null) {
					int duration = Integer.parseInt(durationMetaStr);
					int secs = Math.round(duration / 1000f);
					int u = secs % 60;
					int i = (secs / 60) % 60;
					int h = (secs / (60 * 60)) % 24;
					s = String.format("%01d:%02d:%02d", h, i, u);
				}

				res.append("<item id=\"");
				res.append(objectID);
				res.append("\" parentID=\"");
				res.append(parentID);
				res.append("\" restricted=\"true\">");
				res.append("<res protocolInfo=\"http-get:*:");
				res.append(mimeType);
				res.append(":*\"");
				if(s != null) {
					res.append(" duration=\"");
					res.append(s);
					res.append("\"");
				}
				res.append(">");
				res.append(baseUrl);
				res.append('/');
				res.append(oid);
				res.append(extensionForMime(mimeType));
				res.append("</res>");
				// The art URL is written only when art was found or cached above. It is keyed by
				// the track ID, not the album ID.
				if(hasMediaUri) {
					res.append("<upnp:albumArtURI>");
					res.append(baseUrl);
					res.append('/');
					res.append(oid);
					res.append(".jpg");
					res.append("</upnp:albumArtURI>");
				}

				if(title != null) {
					res.append("<dc:title>");
					res.append(title);
					res.append("</dc:title>");
				}

				res.append("<upnp:class>");
				res.append("object.item.audioItem.musicTrack");
				res.append("</upnp:class>");
				if(author != null) {
					if(emitUpnpArtist) {
						res.append("<upnp:artist>");
						res.append(author);
						res.append("</upnp:artist>");
					} else {
						res.append("<dc:creator>");
						res.append(author);
						res.append("</dc:creator>");
					}
				}
				if(album != null) {
					res.append("<upnp:album>");
					res.append(album);
					res.append("</upnp:album>");
				}
				if(trackNum != null) {
					res.append("<upnp:originalTrackNumber>");
					res.append(trackNum);
					res.append("</upnp:originalTrackNumber>");
				}
				res.append("</item>");
			}
			track.close();
		}
	}

	/**
	 * Runs a query with a raw selection and no selection arguments. sl is the sort order, and the
	 * trailing varargs are the projection columns.
	 */
	public final Cursor queryMedia(Uri uri, String sel, String sl, String ... args) {
		return context.getContentResolver().query(uri, args, sel, null, sl);
	}

	/**
	 * Matches column against value through a bound "?" argument, so the value is passed as a
	 * parameter rather than written into the SQL. The varargs are the projection, and their order
	 * decides the column indexes that callers read.
	 */
	private Cursor queryMediaBy(Uri uri, String column, CharSequence value, String sl, String ... args) {
		return context.getContentResolver().query(uri, args, column + " = ?", new String[] { String.valueOf(value) }, sl);
	}
}
