/*
 * A player kept wholly in memory whose state changes the moment an action arrives: unlike a real
 * player, playback never moves the position on, every track lasts the same fixed time and the
 * library holds three set tracks.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a networked zone player (the Sonos applet's device) in a room, a UpnpDevice: a
 * ZonePlayer with an embedded MediaRenderer (AVTransport, RenderingControl, the Queue service) and
 * MediaServer (ContentDirectory with the music library "A:" and the favourites "FV:2"), each named
 * after the room, and a udn of its own. It keeps the queue, the transport, volume and mute, play
 * mode, favourites and the library's tracks, answers the actions from them and sends LastChange
 * (and FavoritesUpdateID) events when they change, the transport URI's metadata as it was set among
 * them; a track of its library queued or set with no metadata takes its title, artist and album
 * from the library, as a player reads them from the file; the library is browsed as containers
 * (Artists, Albums, Tracks, then each artist and album) made from its tracks down to the tracks
 * themselves; /status/accounts lists one music-service account.
 */
public final class ZonePlayer extends UpnpDevice implements UpnpDevice.ActionHandler {
    public static final String DIDL = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
            + "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";

    /** A track or favourite: {title, uri, class, metadata of the favourite's target or null, artist, album}. */
    public final List<String[]> library = new ArrayList<String[]>();
    public final List<String[]> queue = new ArrayList<String[]>();
    public final List<String[]> favourites = new ArrayList<String[]>();
    public String transportState = "STOPPED";
    public String playMode = "NORMAL";
    public String transportUri = "";
    public String transportMetaData = "";
    public boolean crossfade;
    public int track;
    public String position = "0:00:00";
    public int volume = 20;
    public boolean mute;
    public int queueUpdateId = 1;
    public int favouritesUpdateId = 1;

    public ZonePlayer(String room) throws IOException {
        this(room, java.net.InetAddress.getLoopbackAddress(), -1);
    }

    /** A player at host, its searches on sharedPort (UpnpDevice), as the house's other rooms. */
    public ZonePlayer(String room, java.net.InetAddress host, int sharedPort) throws IOException {
        super("urn:schemas-upnp-org:device:ZonePlayer:1", room, host, sharedPort);
        // A random udn on each construction, where a real player's udn carries its network
        // hardware address and stays the same across restarts.
        udn = String.format("uuid:RINCON_000E58%06X01400", new java.util.Random().nextInt(0x1000000));
        UpnpDevice renderer = embed("urn:schemas-upnp-org:device:MediaRenderer:1", room + " - Renderer");
        renderer.addService("urn:schemas-upnp-org:service:RenderingControl:1", "urn:upnp-org:serviceId:RenderingControl", this);
        renderer.addService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport", this);
        renderer.addService("urn:schemas-sonos-com:service:Queue:1", "urn:sonos-com:serviceId:Queue", this);
        embed("urn:schemas-upnp-org:device:MediaServer:1", room + " - Library")
                .addService("urn:schemas-upnp-org:service:ContentDirectory:1", "urn:upnp-org:serviceId:ContentDirectory", this);
        // A fixed account list, whatever accounts exist; a real player reports the accounts set up
        // on it.
        pages.put("/status/accounts", "<ZPSupportInfo><Accounts LastUpdateDevice=\"\" Version=\"3\"><Account Type=\"3079\">"
                + "<UN>listener</UN><MD>1</MD><NN></NN></Account></Accounts></ZPSupportInfo>");
        // The library is these three fixed tracks, not indexed from shared music folders as on a
        // real player.
        library.add(new String[]{"Blue Train", "x-file-cifs://nas/music/Blue%20Train.mp3", "object.item.audioItem.musicTrack", null, "John Coltrane", "Blue Train"});
        library.add(new String[]{"Naima", "x-file-cifs://nas/music/Naima.mp3", "object.item.audioItem.musicTrack", null, "John Coltrane", "Giant Steps"});
        library.add(new String[]{"So What", "x-file-cifs://nas/music/So%20What.mp3", "object.item.audioItem.musicTrack", null, "Miles Davis", "Kind of Blue"});
        favourites.add(new String[]{"Jazz Radio", "x-sonosapi-stream:s2591?sid=254&flags=32", "object.item.audioItem.audioBroadcast",
                DIDL + "<item id=\"F00092020s2591\" parentID=\"L\" restricted=\"true\"><dc:title>Jazz Radio</dc:title>"
                        + "<upnp:class>object.item.audioItem.audioBroadcast</upnp:class>"
                        + "<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">SA_RINCON65031_</desc></item></DIDL-Lite>"});
    }

    static String item(String id, String parent, String[] t) {
        String item = (t[2].startsWith("object.container") ? "<container" : "<item") + " id=\"" + escape(id) + "\" parentID=\"" + escape(parent) + "\" restricted=\"true\">"
                + (t[1] != null ? "<res protocolInfo=\"sonos.com-http:*:audio/mpeg:*\">" + escape(t[1]) + "</res>" : "")
                + "<dc:title>" + escape(t[0]) + "</dc:title><upnp:class>" + t[2] + "</upnp:class>"
                + (t.length > 4 && t[4] != null ? "<dc:creator>" + escape(t[4]) + "</dc:creator>" : "")
                + (t.length > 5 && t[5] != null ? "<upnp:album>" + escape(t[5]) + "</upnp:album>" : "")
                + (t[3] != null ? "<r:resMD>" + escape(t[3]) + "</r:resMD>" : "");
        return item + (t[2].startsWith("object.container") ? "</container>" : "</item>");
    }

    /** The DIDL-Lite of a list; prefix + (index + 1) makes the ids. */
    static String didl(List<String[]> items, String prefix, String parent) {
        StringBuilder sb = new StringBuilder(DIDL);
        for (int i = 0; i < items.size(); i++) {
            sb.append(item(prefix + (i + 1), parent, items.get(i)));
        }
        return sb.append("</DIDL-Lite>").toString();
    }

    /** The entry of a uri set or queued with its metadata; a track of the library with none is the library's. */
    final String[] fromDidl(String metadata, String uri) {
        String title = metadata != null ? text(metadata, "title") : null;
        for (String[] t : library) {
            if (title == null && t[1].equals(uri)) {
                return t;
            }
        }
        String cls = metadata != null ? text(metadata, "class") : null;
        String artist = metadata != null ? text(metadata, "creator") : null;
        String album = metadata != null ? text(metadata, "album") : null;
        return new String[]{title != null ? unescape(title) : uri, uri, cls != null ? cls : "object.item.audioItem.musicTrack", null,
                artist != null ? unescape(artist) : null, album != null ? unescape(album) : null};
    }

    @Override
    public synchronized Map<String, String> invoke(Service service, String action, Map<String, String> in) throws Fault {
        String avt = "AVTransport";
        Map<String, String> out = new LinkedHashMap<String, String>();
        switch (service.name() + "#" + action) {
            case "AVTransport#SetAVTransportURI":
                transportUri = in.get("CurrentURI");
                transportMetaData = in.get("CurrentURIMetaData");
                track = transportUri.startsWith("x-rincon-queue:") ? (queue.isEmpty() ? 0 : 1) : 1;
                changed(avt);
                return out;
            case "AVTransport#AddURIToQueue":
            case "AVTransport#AddMultipleURIsToQueue": {
                String[] uris = action.equals("AddURIToQueue") ? new String[]{in.get("EnqueuedURI")} : in.get("EnqueuedURIs").split(" ");
                String[] metadata = action.equals("AddURIToQueue") ? new String[]{in.get("EnqueuedURIMetaData")}
                        : in.get("EnqueuedURIsMetaData").split("</DIDL-Lite> ?");
                int at = number(in, "DesiredFirstTrackNumberEnqueued");
                at = at < 1 || at > queue.size() + 1 ? queue.size() + 1 : at;
                for (int i = 0; i < uris.length; i++) {
                    queue.add(at - 1 + i, fromDidl(i < metadata.length ? metadata[i] : null, uris[i]));
                }
                out.put("FirstTrackNumberEnqueued", Integer.toString(at));
                out.put("NumTracksAdded", Integer.toString(uris.length));
                out.put("NewQueueLength", Integer.toString(queue.size()));
                queueUpdateId++;
                changed("Queue");
                changed(avt);
                return out;
            }
            case "AVTransport#RemoveTrackFromQueue": {
                String id = in.get("ObjectID");
                int index = Integer.parseInt(id.substring(id.lastIndexOf('/') + 1)) - 1;
                if (index < 0 || index >= queue.size()) {
                    throw new Fault(701, "No such object");
                }
                queue.remove(index);
                queueUpdateId++;
                changed("Queue");
                changed(avt);
                return out;
            }
            case "Queue#RemoveAllTracks":
                queue.clear();
                track = 0;
                out.put("NewUpdateID", Integer.toString(++queueUpdateId));
                changed("Queue");
                changed(avt);
                return out;
            case "Queue#Browse": {
                int start = number(in, "StartingIndex");
                List<String[]> page = queue.subList(Math.min(start, queue.size()), Math.min(queue.size(), start + number(in, "RequestedCount")));
                StringBuilder sb = new StringBuilder(DIDL);
                for (int i = 0; i < page.size(); i++) {
                    sb.append(item("Q:0/" + (start + i + 1), "Q:0", page.get(i)));
                }
                out.put("Result", sb.append("</DIDL-Lite>").toString());
                out.put("NumberReturned", Integer.toString(page.size()));
                out.put("TotalMatches", Integer.toString(queue.size()));
                out.put("UpdateID", Integer.toString(queueUpdateId));
                return out;
            }
            case "AVTransport#Play":
                if (transportUri.isEmpty() || (transportUri.startsWith("x-rincon-queue:") && queue.isEmpty())) {
                    throw new Fault(701, "Transition not available");
                }
                transportState = "PLAYING";
                changed(avt);
                return out;
            case "AVTransport#Pause":
                transportState = "PAUSED_PLAYBACK";
                changed(avt);
                return out;
            case "AVTransport#Stop":
                transportState = "STOPPED";
                changed(avt);
                return out;
            case "AVTransport#Next":
            case "AVTransport#Previous": {
                int next = track + (action.equals("Next") ? 1 : -1);
                if (next < 1 || next > queue.size()) {
                    throw new Fault(711, "Illegal seek target");
                }
                track = next;
                position = "0:00:00";
                changed(avt);
                return out;
            }
            case "AVTransport#Seek":
                if ("TRACK_NR".equals(in.get("Unit"))) {
                    int target = number(in, "Target");
                    if (target < 1 || target > queue.size()) {
                        throw new Fault(711, "Illegal seek target");
                    }
                    track = target;
                } else {
                    position = in.get("Target");
                }
                changed(avt);
                return out;
            case "AVTransport#SetPlayMode":
                // REPEAT_ONE and SHUFFLE_REPEAT_ONE, which a real player also accepts, are refused
                // here.
                if (!in.get("NewPlayMode").matches("NORMAL|REPEAT_ALL|SHUFFLE|SHUFFLE_NOREPEAT")) {
                    throw new Fault(712, "Play mode not supported");
                }
                playMode = in.get("NewPlayMode");
                changed(avt);
                return out;
            case "AVTransport#SetCrossfadeMode":
                crossfade = in.get("CrossfadeMode").equalsIgnoreCase("True") || in.get("CrossfadeMode").equals("1");
                changed(avt);
                return out;
            case "AVTransport#GetPositionInfo": {
                String[] current = current();
                out.put("Track", Integer.toString(track));
                // Every track reports the same duration, and RelTime changes only by Seek or a
                // track change, never while playing; a real player reports each track's own length
                // and a moving position.
                out.put("TrackDuration", current != null ? "0:03:25" : "0:00:00");
                out.put("TrackMetaData", current != null ? didl(java.util.Collections.singletonList(current), "Q:0/", "Q:0") : "");
                out.put("TrackURI", current != null ? current[1] : "");
                // AbsTime, RelCount and AbsCount, out arguments of the standard GetPositionInfo
                // action, are not returned.
                out.put("RelTime", position);
                return out;
            }
            case "RenderingControl#SetVolume": {
                int level = number(in, "DesiredVolume");
                if (level < 0 || level > 100) {
                    throw new Fault(402, "Invalid Args");
                }
                volume = level;
                changed("RenderingControl");
                return out;
            }
            case "RenderingControl#SetMute":
                mute = in.get("DesiredMute").equalsIgnoreCase("True") || in.get("DesiredMute").equals("1");
                changed("RenderingControl");
                return out;
            case "ContentDirectory#Browse":
                browse(in, out);
                return out;
            case "ContentDirectory#CreateObject": {
                if (!"FV:2".equals(in.get("ContainerID"))) {
                    throw new Fault(710, "No such container");
                }
                String elements = in.get("Elements");
                String res = text(elements, "res");
                String resMD = text(elements, "resMD");
                favourites.add(new String[]{unescape(text(elements, "title")), res != null ? unescape(res) : null,
                        "object.itemobject.item.sonos-favorite", resMD != null ? unescape(resMD) : null});
                out.put("ObjectID", "FV:2/" + favourites.size());
                out.put("Result", didl(favourites.subList(favourites.size() - 1, favourites.size()), "FV:2/", "FV:2"));
                favouritesUpdateId++;
                changed("ContentDirectory");
                return out;
            }
            case "ContentDirectory#DestroyObject": {
                String id = in.get("ObjectID");
                int index = id.startsWith("FV:2/") ? Integer.parseInt(id.substring(5)) - 1 : -1;
                if (index < 0 || index >= favourites.size()) {
                    throw new Fault(701, "No such object");
                }
                favourites.remove(index);
                favouritesUpdateId++;
                changed("ContentDirectory");
                return out;
            }
            default:
                throw new Fault(401, "Invalid Action");
        }
    }

    static String[] container(String title, String cls) {
        return new String[]{title, null, cls, null};
    }

    /** The children of a container by id, or null for no such container. */
    final Map<String, String[]> children(String id) {
        Map<String, String[]> children = new LinkedHashMap<String, String[]>();
        if (id.equals("0")) {
            children.put("A:", container("Music Library", "object.container"));
            children.put("FV:", container("Favorites", "object.container"));
        } else if (id.equals("FV:")) {
            children.put("FV:2", container("Favorites", "object.container"));
        } else if (id.equals("FV:2")) {
            for (int i = 0; i < favourites.size(); i++) {
                children.put("FV:2/" + (i + 1), favourites.get(i));
            }
        } else if (id.equals("A:")) {
            children.put("A:ARTIST", container("Artists", "object.container"));
            children.put("A:ALBUM", container("Albums", "object.container"));
            children.put("A:TRACKS", container("Tracks", "object.container.playlistContainer"));
        } else if (id.matches("A:(ARTIST|ALBUM|TRACKS)(/.*)?")) {
            for (int i = 0; i < library.size(); i++) {
                String[] t = library.get(i);
                if (id.equals("A:TRACKS") || id.equals("A:ARTIST/" + t[4]) || id.equals("A:ALBUM/" + t[5])) {
                    children.put("A:TRACKS/" + (i + 1), t);
                } else if (id.equals("A:ARTIST")) {
                    children.put("A:ARTIST/" + t[4], container(t[4], "object.container.person.musicArtist"));
                } else if (id.equals("A:ALBUM")) {
                    children.put("A:ALBUM/" + t[5], container(t[5], "object.container.album.musicAlbum"));
                }
            }
            return children.isEmpty() && id.contains("/") ? null : children;
        } else {
            return null;
        }
        return children;
    }

    final void browse(Map<String, String> in, Map<String, String> out) throws Fault {
        String id = in.get("ObjectID");
        boolean direct = "BrowseDirectChildren".equals(in.get("BrowseFlag"));
        // the object's own entry is among its parent's children
        String parent = direct ? id : id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : id.equals("FV:2") ? "FV:" : id.startsWith("A:") && !id.equals("A:") ? "A:" : "0";
        Map<String, String[]> list = children(parent);
        if (list == null || (!direct && !list.containsKey(id))) {
            throw new Fault(701, "No such object");
        }
        StringBuilder result = new StringBuilder(DIDL);
        for (Map.Entry<String, String[]> e : list.entrySet()) {
            if (direct || e.getKey().equals(id)) {
                result.append(item(e.getKey(), parent, e.getValue()));
            }
        }
        int count = direct ? list.size() : 1;
        out.put("Result", result.append("</DIDL-Lite>").toString());
        out.put("NumberReturned", Integer.toString(count));
        out.put("TotalMatches", Integer.toString(count));
        out.put("UpdateID", Integer.toString(id.startsWith("FV") ? favouritesUpdateId : 1));
    }

    final String[] current() {
        if (transportUri.startsWith("x-rincon-queue:")) {
            return track >= 1 && track <= queue.size() ? queue.get(track - 1) : null;
        }
        return transportUri.isEmpty() ? null : fromDidl(transportMetaData, transportUri);
    }

    @Override
    public synchronized Map<String, String> events(Service s) {
        String service = s.name();
        Map<String, String> vars = new LinkedHashMap<String, String>();
        if (service.equals("AVTransport")) {
            String[] current = current();
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">"
                    + "<InstanceID val=\"0\"><AVTransportURI val=\"" + escape(transportUri) + "\"/>"
                    + "<AVTransportURIMetaData val=\"" + escape(transportMetaData) + "\"/>"
                    + "<TransportState val=\"" + transportState + "\"/><CurrentPlayMode val=\"" + playMode + "\"/>"
                    + "<CurrentCrossfadeMode val=\"" + (crossfade ? 1 : 0) + "\"/><NumberOfTracks val=\"" + queue.size() + "\"/>"
                    + "<CurrentTrack val=\"" + track + "\"/><CurrentTrackDuration val=\"" + (current != null ? "0:03:25" : "0:00:00") + "\"/>"
                    + "<CurrentTrackURI val=\"" + escape(current != null ? current[1] : "") + "\"/>"
                    + "<CurrentTrackMetaData val=\"" + escape(current != null ? didl(java.util.Collections.singletonList(current), "Q:0/", "Q:0") : "") + "\"/>"
                    + "</InstanceID></Event>");
        } else if (service.equals("RenderingControl")) {
            // Only Master volume and mute are evented; a real player's RenderingControl LastChange
            // also carries other settings such as bass, treble and loudness.
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume
                    + "\"/><Mute channel=\"Master\" val=\"" + (mute ? 1 : 0) + "\"/></InstanceID></Event>");
        } else if (service.equals("Queue")) {
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-sonos-com:metadata-1-0/Queue/\"><QueueID val=\"0\"><UpdateID val=\"" + queueUpdateId
                    + "\"/></QueueID></Event>");
        } else if (service.equals("ContentDirectory")) {
            vars.put("FavoritesUpdateID", udn.substring(5) + "," + favouritesUpdateId);
            vars.put("ContainerUpdateIDs", "FV:2," + favouritesUpdateId);
        }
        return vars;
    }
}
