/*
 * Handles the reply to a session-id request. It pulls the id from the XML body and, for the
 * Spotify service only, continues with a metadata request. A reply counts only if its request id
 * still equals the owner's request counter. A missing stream, a stale request or a read error
 * clears the session id, sets flag bit 2 and resets the browse stage.
 */
package app.tasks;

import app.core.AppHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;

import java.io.IOException;
import java.io.InputStream;

public final class SessionIdCallback implements Sonos.StreamCallback {
	public final Sonos owner;
	public final int requestId;

	@Override
	public final void onStream(InputStream inputStream) {
		Sonos sonos = this.owner;
		int r = this.requestId;
		if (inputStream != null) {
			// The counter is compared by value, so any newer request makes this reply stale.
			if (r == sonos.requestCounter) {
				try {
					String body = AppHelper.readAsString(inputStream);
					String spotify = sonos.thread.context.getString(R.string.spotify_service );
					if (spotify.equals(sonos.rootTitle)) {
						// The opening tag is 20 characters, so sessionIdStart points just past it.
						// If the tag is missing, -1 + 20 = 19, which fails the check below. A tag
						// found at offset 0 gives exactly 20 and also fails the check.
						int sessionIdStart = body.indexOf("<getSessionIdResult>")+20;
						if (sessionIdStart > 20) {
							int sessionIdEnd = body.indexOf("</getSessionIdResult>",sessionIdStart);
							if (sessionIdEnd < 0) { // closing tag missing, no usable session id
								sonos.musicSessionId = null;
								return;
							}
							// The id is stored on the owner before the metadata request uses it.
							String sessionId = sonos.musicSessionId = body.substring(sessionIdStart,sessionIdEnd);
							Sonos.MogClient.sendGetMetadata(sonos.smapiClient,sonos.currentObjectId,sessionId,false,
									"spotify.ws.sonos.com/smapi",false);
						}
						else { // no session id
							sonos.musicSessionId = null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					sonos.musicSessionId = null;
					sonos.stateFlags |= 2;
					sonos.browseStage = 0;
				}
			} else { // response belongs to an outdated request
				sonos.musicSessionId = null;
				sonos.stateFlags |= 2;
				sonos.browseStage = 0;
			}
		}
		else { // stream not received
			sonos.musicSessionId = null;
			sonos.stateFlags |= 2;
			sonos.browseStage = 0;
		}
	}

	public SessionIdCallback(Sonos sonos, int r) {
		this.owner = sonos; this.requestId = r;
	}
}
