/*
 * Reads a text reply for a Sonos applet and pulls one value out of it by plain string search. Kind
 * 0 finds linkCode inside getDeviceLinkCodeResult and requests a device auth token, with a
 * SonosTokenCallback for the reply. Any other kind takes getSessionIdResult into albumSessionId
 * and then requests metadata for the current object. Each path acts only when requestId still
 * equals requestCounter and the root title matches the path's service string. A null stream, a
 * mismatched id or an IOException sets bit 2 of stateFlags and resets browseStage to 0; the
 * session path also clears albumSessionId.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.Sonos.MogClient;
import com.jalraren.mobile.Applets.Impl.Sonos.StreamCallback;
import com.jalraren.mobileapp.R;

import app.core.AppHelper;

import java.io.IOException;
import java.io.InputStream;

public final class SonosResponseCallback
implements StreamCallback
{
	public final int requestId;
	public final int kind;
	public final Sonos sonos;
	
	public SonosResponseCallback(Sonos sonos, int requestId, int kind) {
		this.kind = kind;
		this.sonos = sonos;
		this.requestId = requestId;
	}

    @Override
    public final void onStream(InputStream is) {
    	switch (kind) {
    	case 0: execB(is); break;
    	default: execA(is);
    	}
    }

    private void execA(InputStream is) {
        Sonos sonos = this.sonos;
        int requestId = this.requestId;
    	if (is != null) {
    		// A reply whose requestId no longer matches requestCounter is discarded without
    		// reading the stream, and is treated like a failed reply.
    		if (requestId != sonos.requestCounter) {
    			sonos.albumSessionId = null;
    			sonos.stateFlags |= 2;
                sonos.browseStage = 0;
                return;
    		}

    		try {
    			String response = AppHelper.readAsString(is);
    			// When the root title is not the MOG service string, the body is read and
    			// discarded and no state changes.
    			if (sonos.thread.context.getString(R.string.mog_service).equals(sonos.rootTitle)) {
    				final String SEARCH = "<getSessionIdResult>";
    				// indexOf returns -1 when the tag is absent, giving 19 for this 20-character
    				// tag. A tag at offset 0 gives 20. Both fail the test below, so only a tag
    				// found after the first character passes.
    				int start = response.indexOf(SEARCH) + SEARCH.length();
    				if (start > SEARCH.length()) {
    					// The closing tag must follow the opening one; if it is missing, end is -1
    					// and there is no usable session id.
    					int end = response.indexOf("</getSessionIdResult>", start);
    					if (end < 0) {
    						sonos.albumSessionId = null;
    						return;
    					}
    					String sessionId = sonos.albumSessionId = response.substring(start, end);
    					// The extracted id is both kept on the applet and sent with
    					// currentObjectId in the metadata request.
    					MogClient.sendGetMetadata(sonos.smapiClient, sonos.currentObjectId, sessionId, false, "sonos1.mog.com/gateway", false);
    				} else {
    					sonos.albumSessionId = null;
    				}
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    			sonos.albumSessionId = null;
    			sonos.stateFlags |= 2;
    			sonos.browseStage = 0;
    		}
    	}
    	else {
    		sonos.albumSessionId = null;
    		sonos.stateFlags |= 2;
            sonos.browseStage = 0;
    	}
    }

    private void execB(InputStream is) {
        Sonos sonos = this.sonos;
        int requestId = this.requestId;
    	if (is != null) {
    		if (requestId != sonos.requestCounter) {
                sonos.stateFlags |= 2;
                sonos.browseStage = 0;
                return;
    		}

    		try {
    			String response = AppHelper.readAsString(is);
    			// As on the session path, a reply read while the root title is not the play
    			// service string changes nothing.
    			if (sonos.thread.context.getString(R.string.play_service).equals(sonos.rootTitle)) {
    				final String SEARCH = "<getDeviceLinkCodeResult>";
    				int start = response.indexOf(SEARCH) + SEARCH.length();

    				if (start > SEARCH.length()) {
        				final String SEARCH2 = "<linkCode>";
        				start = response.indexOf(SEARCH2, start) + SEARCH2.length();
    					int end = response.indexOf("</linkCode>", start);
    					// Without a closing tag the method returns and leaves stateFlags and
    					// browseStage as they were, unlike the failure branches.
    					if (end < 0) {
    						return;
    					}
    					String linkCode = response.substring(start, end);
    					// The same requestId is passed on, so the token reply can be checked
    					// against requestCounter in the same way.
    					MogClient.sendGetDeviceAuthToken(sonos.smapiClient, linkCode, new SonosTokenCallback(sonos, requestId));
    				}
    			}
    		} catch (IOException e) {
    			e.printStackTrace();
    			sonos.stateFlags |= 2;
    			sonos.browseStage = 0;
    		}
    	} else {
            sonos.stateFlags |= 2;
            sonos.browseStage = 0;
    	}
    }
}
