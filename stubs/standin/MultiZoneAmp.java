package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the UPnP side of a Jalraren controller (the media-player applet's renderers), a
 * UpnpDevice: a urn:jalraren-co-nz:device:MultiZoneAmp:1 with an embedded MediaRenderer for each
 * zone it serves (its UDN ends in "z" and the zone) and one for its media player, media source 18
 * (in "m" and the source less 18), each with an AVTransport. Each renderer keeps its transport URI,
 * metadata and state, answers the actions from them and sends its LastChange when they change.
 */
public final class MultiZoneAmp extends UpnpDevice {
    static final class Renderer implements UpnpDevice.ActionHandler {
        String uri = "";
        String metadata = "";
        String state = "NO_MEDIA_PRESENT";

        @Override
        public synchronized Map<String, String> invoke(Service service, String action, Map<String, String> in) throws Fault {
            switch (action) {
                case "SetAVTransportURI":
                    uri = in.get("CurrentURI");
                    metadata = in.get("CurrentURIMetaData");
                    state = "STOPPED";
                    break;
                case "Play":
                    if (uri.isEmpty()) {
                        throw new Fault(701, "Transition not available");
                    }
                    state = "PLAYING";
                    break;
                case "Pause":
                    state = uri.isEmpty() ? state : "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    state = uri.isEmpty() ? state : "STOPPED";
                    break;
                default:
                    throw new Fault(401, "Invalid Action");
            }
            service.changed();
            return new LinkedHashMap<String, String>();
        }

        @Override
        public synchronized Map<String, String> events(Service service) {
            Map<String, String> vars = new LinkedHashMap<String, String>();
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + state
                    + "\"/><AVTransportURI val=\"" + escape(uri) + "\"/><CurrentTrackURI val=\"" + escape(uri) + "\"/><CurrentTrackMetaData val=\""
                    + escape(metadata == null ? "" : metadata) + "\"/></InstanceID></Event>");
            return vars;
        }
    }

    /** A controller serving the zones given, with its media player as media source 18. */
    public MultiZoneAmp(int... zones) throws IOException {
        super("urn:jalraren-co-nz:device:MultiZoneAmp:1", "Controller");
        for (int zone : zones) {
            renderer("z" + zone);
        }
        renderer("m0");
    }

    private void renderer(String end) {
        UpnpDevice device = embed("urn:schemas-upnp-org:device:MediaRenderer:1", "Controller " + end);
        device.udn = udn + "-" + end;
        device.addService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport", new Renderer());
    }
}
