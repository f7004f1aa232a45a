package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;

import net.jalvovia.header.NameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UpnpDevice;

/**
 * A renderer found by SSDP search and controlled through its service: the SSDP address of the
 * dispatcher is pointed at the renderer stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    UpnpDevice renderer;
    HttpResourceLoader loader;
    /**
     * The listener callbacks feed these queues, so the test can block until a device is reported.
     */
    final BlockingQueue<Object> found = new LinkedBlockingQueue<Object>();
    final BlockingQueue<Object> lost = new LinkedBlockingQueue<Object>();
    final DeviceListener listener = new DeviceListener() {
        @Override
        public void onDeviceFound(CachedResponse device) {
            found.add(device);
        }

        @Override
        public void onDeviceLost(CachedResponse device) {
            lost.add(device);
        }
    };

    @Before
    public void renderer() throws Exception {
        renderer = new UpnpDevice(RENDERER, "Lounge");
        // volume 0-100 per instance 0; anything else is refused as UPnP does
        renderer.addService(RENDERING, "urn:upnp-org:serviceId:RenderingControl", (service, action, in) -> {
            if (!"0".equals(in.get("InstanceID"))) {
                throw new UpnpDevice.Fault(718, "Invalid InstanceID");
            }
            Map<String, String> out = new LinkedHashMap<String, String>();
            if (action.equals("GetVolume")) {
                out.put("CurrentVolume", service.variables.get("Volume"));
            } else if (action.equals("SetVolume") && in.get("DesiredVolume").matches("\\d+") && Integer.parseInt(in.get("DesiredVolume")) <= 100) {
                service.set("Volume", in.get("DesiredVolume"));
            } else {
                throw new UpnpDevice.Fault(402, "Invalid Args");
            }
            return out;
        }).variables.put("Volume", "12");
        Dispatcher.address = "127.0.0.1";
        Dispatcher.port = renderer.ssdpPort();
    }

    @After
    public void stop() {
        // The loader is still null if a test failed before creating it.
        if (loader != null) {
            loader.shutdown(true);
        }
        renderer.close();
        Dispatcher.address = "239.255.255.250";
        Dispatcher.port = 1900;
    }

    Object next(BlockingQueue<Object> queue) throws InterruptedException {
        // Waits at most 10 seconds, so a missing callback fails as "timed out" instead of hanging.
        Object o = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("timed out", o);
        return o;
    }

    // Both search targets go out; the renderer's description is read, and the renderer is lost
    // when its max-age runs out without another answer
    @Test
    public void rendererFoundBySearchIsKeptForItsMaxAge() throws Exception {
        // An SSDP max-age of 1 second makes the device expire, with no new answer, well inside
        // next's 10-second wait.
        renderer.maxAge = 1;
        loader = new HttpResourceLoader(RENDERER, "urn:schemas-upnp-org:device:MediaServer:1", listener);
        CachedResponse device = (CachedResponse) next(found);
        assertEquals(Arrays.asList(RENDERER, "urn:schemas-upnp-org:device:MediaServer:1"), renderer.searches);
        assertEquals("Lounge", device.friendlyName);
        assertEquals(renderer.udn, device.key);
        assertEquals("127.0.0.1", device.address);
        ContentDirectoryService service = device.services.get(0);
        assertEquals(RENDERING, service.serviceType);
        // The control URL sits beside the description: .../description.xml becomes
        // .../RenderingControl/control.
        assertEquals(renderer.location().replace("/description.xml", "/RenderingControl/control"), service.controlUrl);
        // The lost device is the same object that was found, and it is gone from the static cache.
        assertSame(device, next(lost));
        assertTrue(HttpResourceLoader.cache.isEmpty());
    }

    // Actions answer their output arguments or the UPnP error; a subscription gets the evented
    // variables at once and on each change, until it is cancelled
    @Test
    public void serviceIsControlledAndSendsItsEvents() throws Exception {
        loader = new HttpResourceLoader(RENDERER, RENDERER, listener);
        ContentDirectoryService service = ((CachedResponse) next(found)).services.get(0);
        BlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
        // Records the action, status, output and tag of each reply. Status 0 is success, and the
        // tag comes back as passed.
        XmlElementHandler reply = (action, status, out, tag, extra) -> replies.add(new Object[] { action, status, out, tag });
        service.invokeAction("SetVolume", new NameValuePair[] { new NameValuePair("InstanceID", "0"), new NameValuePair("Channel", "Master"),
                new NameValuePair("DesiredVolume", "30") }, "t1", null, reply);
        Object[] r = (Object[]) next(replies);
        assertEquals(0, r[1]);
        assertEquals("t1", r[3]);
        service.invokeAction("GetVolume", new NameValuePair[] { new NameValuePair("InstanceID", "0"), new NameValuePair("Channel", "Master") }, null, null, reply);
        r = (Object[]) next(replies);
        assertEquals("GetVolume", r[0]);
        // Output arguments come back as Attributes keyed by argument name.
        assertEquals("30", ((Attributes) r[2]).getValue("CurrentVolume"));
        service.invokeAction("SetVolume", new NameValuePair[] { new NameValuePair("InstanceID", "0"), new NameValuePair("DesiredVolume", "loud") }, null, null, reply);
        assertEquals(402, ((Object[]) next(replies))[1]);

        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        service.listener = (s, variables) -> events.add(variables.getValue("Volume"));
        service.subscribe(null);
        // Subscribing delivers the current evented value at once, here the 30 set above.
        assertEquals("30", next(events));
        assertTrue(service.isSubscribed());
        renderer.services.get(0).set("Volume", "45");
        assertEquals("45", next(events));
        service.unsubscribe();
        // Cancellation reaches the renderer asynchronously, so the loop polls up to 100 x 50 ms,
        // about 5 seconds, for its subscriber list to empty.
        for (int i = 0; i < 100 && !renderer.services.get(0).subscribers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(renderer.services.get(0).subscribers.isEmpty());
    }
}
