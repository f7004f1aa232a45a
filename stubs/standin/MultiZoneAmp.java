package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the UPnP side of a Jalraren controller (the media-player applet's renderers), a
 * UpnpDevice: a urn:jalraren-co-nz:device:MultiZoneAmp:1 with an embedded MediaRenderer for each
 * zone it serves (its UDN ends in "z" and the zone) and one for its media player, media source 18
 * (in "m" and the source less 18), each with an AVTransport. Each renderer keeps its transport URI,
 * metadata and state, answers the actions from them and sends its LastChange when they change. Given
 * the controller's line side (MediaController), zone 0's renderer reports its playing there.
 */
public final class MultiZoneAmp extends UpnpDevice {
    final class Renderer implements UpnpDevice.ActionHandler {
        String uri = "";
        String metadata = "";
        String state = "NO_MEDIA_PRESENT";
        /** The action asked of the stream's control point, which keeps the queue: until its next action. */
        String requested = "";

        @Override
        public Map<String, String> invoke(Service service, String action, Map<String, String> in) throws Fault {
            synchronized (this) {
                requested = "";
                switch (action) {
                    case "SetAVTransportURI":
                        uri = in.get("CurrentURI");
                        metadata = in.get("CurrentURIMetaData");
                        // a renderer playing goes on with the new stream
                        state = state.equals("PLAYING") ? state : "STOPPED";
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
            }
            if (service == zone0 && controller != null) {
                try {
                    controller.transport(state.equals("PLAYING") ? 4 : state.equals("PAUSED_PLAYBACK") ? 8 : 0);
                    if (action.equals("SetAVTransportURI")) {
                        controller.streamChanged();
                    }
                } catch (IOException e) {
                    throw new Fault(501, "Action Failed");
                }
            }
            return new LinkedHashMap<String, String>();
        }

        @Override
        public synchronized Map<String, String> events(Service service) {
            Map<String, String> vars = new LinkedHashMap<String, String>();
            vars.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + state
                    + "\"/><AVTransportURI val=\"" + escape(uri) + "\"/><CurrentTrackURI val=\"" + escape(uri) + "\"/><CurrentTrackMetaData val=\""
                    + escape(metadata == null ? "" : metadata) + "\"/>" + (requested.isEmpty() ? "" : "<X_RequestedTransportAction val=\"" + requested + "\"/>")
                    + "</InstanceID></Event>");
            return vars;
        }
    }

    /** The controller's line side, which reports zone 0's media source playing while zone 0's renderer plays. */
    final MediaController controller;
    /** Zone 0's AVTransport, where it serves zone 0. */
    Service zone0;

    /** A controller serving the zones given, with its media player as media source 18. */
    public MultiZoneAmp(int... zones) throws IOException {
        this(null, zones);
    }

    public MultiZoneAmp(MediaController controller, int... zones) throws IOException {
        super("urn:jalraren-co-nz:device:MultiZoneAmp:1", "Controller");
        this.controller = controller;
        if (controller != null) {
            controller.upnp = this;
        }
        for (int zone : zones) {
            renderer("z" + zone);
        }
        renderer("m0");
    }

    /**
     * The controller's play (02), pause (03), stop (04) or next (05) for zone 0, where its renderer
     * holds a stream: false where it holds none. Next is asked of the stream's control point.
     */
    boolean transport(String code) throws IOException {
        if (zone0 == null || ((Renderer) zone0.handler).uri.isEmpty()) {
            return false;
        }
        if (code.equals("05")) {
            synchronized (zone0.handler) {
                ((Renderer) zone0.handler).requested = "NEXT";
                zone0.changed();
            }
            return true;
        }
        try {
            zone0.handler.invoke(zone0, code.equals("02") ? "Play" : code.equals("03") ? "Pause" : "Stop", new LinkedHashMap<String, String>());
        } catch (Fault e) {
            throw new IOException(e);
        }
        return true;
    }

    /** The metadata of the stream zone 0's renderer holds, or null where it holds none. */
    String stream() {
        if (zone0 == null) {
            return null;
        }
        Renderer renderer = (Renderer) zone0.handler;
        synchronized (renderer) {
            return renderer.uri.isEmpty() ? null : renderer.metadata == null ? "" : renderer.metadata;
        }
    }

    private void renderer(String end) {
        UpnpDevice device = embed("urn:schemas-upnp-org:device:MediaRenderer:1", "Controller " + end);
        device.udn = udn + "-" + end;
        Service service = device.addService("urn:schemas-upnp-org:service:AVTransport:1", "urn:upnp-org:serviceId:AVTransport", new Renderer());
        if (end.equals("z0")) {
            zone0 = service;
        }
    }
}
