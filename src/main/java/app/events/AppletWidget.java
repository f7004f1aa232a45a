package app.events;

/** The runtime whose name the scheduler logs under (datatransport TransportRuntime). */
public final class AppletWidget {
}
