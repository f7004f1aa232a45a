package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class SonosQueueCallback implements Sonos.StreamCallback {
	public final Sonos.MogClient owner;
	public final boolean refresh;

	@Override
	public final void onStream(InputStream stream) {
		Sonos.MogClient client = this.owner;
		boolean refresh = this.refresh;
		int requestId;
		// The response is accepted only if the current requestCounter is the last pending entry.
		// The check runs under the pendingRequests lock.
		synchronized (client.sonos.pendingRequests) {
			int index = client.sonos.pendingRequests.size() - 1;
			if (index == -1 || client.sonos.pendingRequests.indexOf(client.sonos.requestCounter) != index) {
				return;
			}
			requestId = (Integer) client.sonos.pendingRequests.get(index);
		}
		// requestCounter is checked again outside the lock, so a request started in the meantime
		// also discards this response.
		if (stream != null && requestId == client.sonos.requestCounter) {
			client.sonos.atRoot = false;
			// A refresh reloads in place without pushing a navigation entry.
			if (!refresh) {
				client.sonos.pushNavEntry();
			}
			try {
				Sonos.Parser.parse(Sonos.Parser.createPullParser(), client.sonos, new InputStreamReader(stream), 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Reached even when parsing throws IllegalStateException, so the in-flight flag is
			// always cleared once a matching stream arrives.
			client.sonos.browseInFlight = false;
		} else if (requestId == client.sonos.requestCounter) {
			// A failed request (null stream) also ends the browse.
			client.sonos.browseInFlight = false;
		}
	}

	public SonosQueueCallback(Sonos.MogClient client, boolean refresh) {
		this.owner = client;
		this.refresh = refresh;
	}
}
