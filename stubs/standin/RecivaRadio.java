package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an internet radio built on a Reciva module (the GraceReciva applet's device), a
 * UpnpDevice: a MediaRenderer with the RecivaRadio service (menus walked through navigators, a
 * reply menu for the stream playing, presets, a playlist), RecivaSimpleRemote (the power key),
 * AVTransport and RenderingControl. It keeps the menus, navigators, presets, playlist, the stream playing and how
 * far it has played, power, volume and mute, answers from them and sends PlaybackXML, PowerState and LastChange
 * events.
 */
public final class RecivaRadio extends UpnpDevice implements UpnpDevice.ActionHandler {
    /** Menu id to its items {id, "menu" or "station", title}; a root id ends in ':'. */
    public final Map<String, List<String[]>> menus = new LinkedHashMap<String, List<String[]>>();
    /** Navigator id to the menu it stands in. */
    public final Map<String, String> navigators = new HashMap<String, String>();
    public final List<String> presets = new ArrayList<String>();
    /** The playlist: {id, title}. */
    public final List<String[]> playlist = new ArrayList<String[]>();
    public final List<String> feedback = new ArrayList<String>();
    public String playing;
    /** The playlist track playing (its id), or null for a station. */
    public String current;
    public String transportState = "STOPPED";
    /** How far the stream had played, in ms, at {@link #since}; it goes on from there while PLAYING. */
    public long position;
    long since = System.currentTimeMillis();
    public boolean power;
    public int volume = 20;
    public boolean mute;
    public int skips;
    int navigatorIds;
    int trackIds;

    public RecivaRadio() throws IOException {
        this(java.net.InetAddress.getLoopbackAddress());
    }

    /** A radio at host (a loopback address). */
    public RecivaRadio(java.net.InetAddress host) throws IOException {
        super("urn:schemas-upnp-org:device:MediaRenderer:1", "Kitchen Radio", host, -1);
        addService("urn:reciva-com:service:RecivaRadio:0.5", "urn:reciva-com:serviceId:RecivaRadio", this);
        addService("urn:reciva-com:service:RecivaSimpleRemote:0.2", "urn:reciva-com:serviceId:RecivaSimpleRemote", this);
        addService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport", this);
        addService("urn:schemas-upnp-org:service:RenderingControl:1", "urn:upnp-org:serviceId:RenderingControl", this);
        menus.put("irad:", items("11", "menu", "Jazz"));
        menus.put("11", items("111", "station", "Jazz FM", "112", "station", "Smooth Jazz"));
        menus.put("prad:", items("21", "station", "My Mix"));
        menus.put("pod:", items("31", "station", "Tech Talk"));
        menus.put("mystuff:", items("41", "station", "Saved Stream"));
        menus.put("reply:", items("91", "menu", "Give Feedback", "92", "station", "Skip"));
        menus.put("91", items("911", "station", "Thumbs Up", "912", "station", "Thumbs Down"));
        presets.add("Morning Show");
        presets.add("Late Jazz");
    }

    static List<String[]> items(String... fields) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 0; i < fields.length; i += 3) {
            list.add(new String[]{fields[i], fields[i + 1], fields[i + 2]});
        }
        return list;
    }

    public void addTrack(String title) {
        playlist.add(new String[]{Integer.toString(++trackIds), title});
    }

    /** The title of a menu item or menu, or null. */
    final String title(String id) {
        for (List<String[]> list : menus.values()) {
            for (String[] item : list) {
                if (item[0].equals(id)) {
                    return item[2];
                }
            }
        }
        return null;
    }

    final String menuXml(String id) {
        StringBuilder sb = new StringBuilder("<menu><title>" + escape(id.equals("irad:") ? "Internet Radio" : id.equals("reply:") ? "Reply"
                : title(id) != null ? title(id) : id) + "</title>");
        for (String[] item : menus.get(id)) {
            sb.append("<item id=\"").append(item[0]).append("\" type=\"").append(item[1]).append("\"><title>").append(escape(item[2])).append("</title></item>");
        }
        return sb.append("</menu>").toString();
    }

    final void play(String title) {
        playing = title;
        state("STOPPED");
        transportState = "PLAYING";
        changed("RecivaRadio");
        changed("AVTransport");
    }

    /** How far the stream has played, in ms. */
    public final long played() {
        return position + (transportState.equals("PLAYING") ? System.currentTimeMillis() - since : 0);
    }

    final void state(String state) {
        position = state.equals("STOPPED") ? 0 : played();
        since = System.currentTimeMillis();
        transportState = state;
    }

    final String navigator(Map<String, String> in) throws Fault {
        String id = in.get("NavigatorId");
        if (!navigators.containsKey(id)) {
            throw new Fault(801, "Invalid navigator");
        }
        return id;
    }

    @Override
    public synchronized Map<String, String> invoke(Service service, String action, Map<String, String> in) throws Fault {
        Map<String, String> out = new LinkedHashMap<String, String>();
        switch (service.name() + "#" + action) {
            case "RecivaRadio#GetNavigatorId": {
                String id = Integer.toString(++navigatorIds);
                navigators.put(id, null);
                out.put("RetNavigatorId", id);
                return out;
            }
            case "RecivaRadio#ReleaseNavigatorId":
                navigators.remove(navigator(in));
                return out;
            case "RecivaRadio#EnterReplyMenu":
                if (playing == null) {
                    throw new Fault(802, "No reply menu");
                }
                navigators.put(navigator(in), "reply:");
                return out;
            case "RecivaRadio#GetMenu": {
                String menu = navigators.get(navigator(in));
                if (menu == null) {
                    throw new Fault(803, "No menu");
                }
                out.put("RetMenuXML", menuXml(menu));
                return out;
            }
            case "RecivaRadio#SelectItemAndGetResponse": {
                String nav = navigator(in);
                String id = in.get("NewMenuItemId");
                if (menus.containsKey(id)) {
                    navigators.put(nav, id);
                    out.put("RetNavigationResponse", menuXml(id));
                    return out;
                }
                String title = title(id);
                if (title == null) {
                    throw new Fault(804, "No such item");
                }
                if (id.equals("911") || id.equals("912")) {
                    feedback.add(title);
                } else if (id.equals("92")) {
                    skips++;
                } else {
                    current = null;
                    play(title);
                }
                out.put("RetNavigationResponse", "<playback-details><state>" + transportState + "</state></playback-details>");
                return out;
            }
            case "RecivaRadio#GetNumberOfPresets":
                out.put("RetNumberOfPresetsValue", Integer.toString(presets.size()));
                return out;
            case "RecivaRadio#GetPresetName":
            case "RecivaRadio#PlayPreset": {
                int n = number(in, action.equals("PlayPreset") ? "NewPresetNumberValue" : "PresetNumber");
                if (n < 1 || n > presets.size()) {
                    throw new Fault(805, "No such preset");
                }
                if (action.equals("PlayPreset")) {
                    current = null;
                    play(presets.get(n - 1));
                } else {
                    out.put("RetPresetName", presets.get(n - 1));
                }
                return out;
            }
            case "RecivaRadio#GetPlaylistTracks": {
                int start = number(in, "StartingIndex");
                List<String[]> page = playlist.subList(Math.min(start, playlist.size()), Math.min(playlist.size(), start + number(in, "RequestedCount")));
                StringBuilder sb = new StringBuilder("<tracks total=\"" + playlist.size() + "\">");
                for (String[] track : page) {
                    sb.append("<track id=\"").append(track[0]).append("\"><title>").append(escape(track[1])).append("</title></track>");
                }
                out.put("TracksXML", sb.append("</tracks>").toString());
                return out;
            }
            case "RecivaRadio#InsertPlaylistTrack": {
                int at = number(in, "InsertPosition");
                String title = text(in.get("TrackData"), "title");
                if (at < 0 || at > playlist.size() || title == null) {
                    throw new Fault(402, "Invalid Args");
                }
                playlist.add(at, new String[]{Integer.toString(++trackIds), unescape(title)});
                changed("AVTransport");
                return out;
            }
            case "RecivaRadio#DeletePlaylistTrack": {
                int at = number(in, "DeletePosition");
                if (at < 0 || at >= playlist.size()) {
                    throw new Fault(402, "Invalid Args");
                }
                playlist.remove(at);
                changed("AVTransport");
                return out;
            }
            case "RecivaRadio#SetCurrentPlaylistTrack":
                for (String[] track : playlist) {
                    if (track[0].equals(in.get("CurrentPlaylistTrackID"))) {
                        current = track[0];
                        play(track[1]);
                        return out;
                    }
                }
                throw new Fault(402, "Invalid Args");
            case "RecivaSimpleRemote#KeyPressed":
                if (!"POWER".equals(in.get("Key"))) {
                    throw new Fault(402, "Invalid Args");
                }
                power = !power;
                changed("RecivaRadio");
                return out;
            // InstanceID and Speed are not read, so any InstanceID is accepted, where a standard
            // AVTransport refuses an unknown InstanceID with error 718.
            case "AVTransport#Play":
            case "AVTransport#Pause":
            case "AVTransport#Stop":
                if (playing == null) {
                    throw new Fault(701, "Transition not available");
                }
                state(action.equals("Play") ? "PLAYING" : action.equals("Pause") ? "PAUSED_PLAYBACK" : "STOPPED");
                changed("AVTransport");
                return out;
            case "AVTransport#GetPositionInfo": {
                // the playlist track's number, 1 for a station, 0 with nothing to play; a stream has no duration
                int track = playing == null ? 0 : 1;
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.get(i)[0].equals(current)) {
                        track = i + 1;
                    }
                }
                long s = played() / 1000;
                // Only Track, TrackDuration and RelTime are returned, where the standard action
                // also returns TrackMetaData, TrackURI, AbsTime, RelCount and AbsCount.
                out.put("Track", Integer.toString(track));
                out.put("TrackDuration", "0:00:00");
                out.put("RelTime", String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
                return out;
            }
            // InstanceID and Channel are not read, and DesiredVolume is stored without a range
            // check, where a standard RenderingControl refuses an invalid InstanceID or a value
            // outside the Volume range.
            case "RenderingControl#SetVolume":
                volume = number(in, "DesiredVolume");
                changed("RenderingControl");
                return out;
            case "RenderingControl#SetMute":
                mute = in.get("DesiredMute").equals("1") || in.get("DesiredMute").equalsIgnoreCase("true");
                changed("RenderingControl");
                return out;
            default:
                throw new Fault(401, "Invalid Action");
        }
    }

    @Override
    public synchronized Map<String, String> events(Service service) {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        if (service.name().equals("RecivaRadio")) {
            vars.put("PowerState", power ? "On" : "Off");
            if (playing != null) {
                vars.put("PlaybackXML", "<playback-details><state>" + transportState + "</state><stream><title>" + escape(playing)
                        + "</title><artist></artist><album></album><album-art-url></album-art-url></stream></playback-details>");
            }
        } else if (service.name().equals("AVTransport")) {
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + transportState
                    + "\"/><NumberOfTracks val=\"" + playlist.size() + "\"/><CurrentTrackDuration val=\"0:00:00\"/></InstanceID></Event>");
        } else if (service.name().equals("RenderingControl")) {
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume
                    + "\"/><Mute channel=\"Master\" val=\"" + (mute ? 1 : 0) + "\"/></InstanceID></Event>");
        }
        return vars;
    }
}
