/*
 * Handles the response stream for a device auth token request. A non-null stream is used only when
 * its mode equals the Sonos requestCounter and the root title is the play-service string. In that
 * case the token is pulled from the SOAP text, stored in googleAuth and used to send getMetadata
 * for currentObjectId. A stale request, a different root or a read failure clears googleAuth, sets
 * bit 2 in stateFlags and resets browseStage to 0.
 */
package app.tasks;

import app.core.AppHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;

import java.io.IOException;
import java.io.InputStream;

public final class SonosTokenCallback implements Sonos.StreamCallback {
    public final Sonos sonos;
    public final int mode;

    public SonosTokenCallback(final Sonos sonos, final int mode) {
        this.sonos = sonos;
        this.mode = mode;
    }

    @Override
    public final void onStream(final InputStream inputStream) {
        final Sonos sonos = this.sonos;
        // A null stream changes no state at all.
        if (inputStream != null) {
            // mode carries the counter value from when the request was made, so an answer to a
            // newer request wins and an older one is dropped.
            if (this.mode == sonos.requestCounter) {
                try {
                    final String response = AppHelper.readAsString(inputStream);
                    if (sonos.thread.context.getString(R.string.play_service).equals(sonos.rootTitle)) {
                        // Pull the token out of the getDeviceAuthToken SOAP response
                        final int resultStart = response.indexOf("<getDeviceAuthTokenResult>") + 26;
                        if (resultStart > 26) {
                            // 11 is the length of the opening authToken tag, so tokenStart points
                            // just past it.
                            final int tokenStart = response.indexOf("<authToken>", resultStart) + 11;
                            final int tokenEnd = response.indexOf("</authToken>", tokenStart);
                            // If there is no closing tag, googleAuth is cleared and the method
                            // returns without setting the error flag or resetting browseStage.
                            if (tokenEnd < 0) {
                                sonos.googleAuth = null;
                                return;
                            }
                            // The token is stored on the Sonos object before being passed to the
                            // metadata request.
                            final String token = sonos.googleAuth = response.substring(tokenStart, tokenEnd);
                            Sonos.MogClient.sendGetMetadata(sonos.smapiClient, sonos.currentObjectId, token, true, "mclients.googleapis.com/music/sonos/wsf/smapi", false);
                        } else {
                            // If the result tag is missing, only googleAuth is cleared; stateFlags
                            // and browseStage are left as they were.
                            sonos.googleAuth = null;
                        }
                    } else {
                        sonos.googleAuth = null;
                        sonos.stateFlags |= 2;
                        sonos.browseStage = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sonos.googleAuth = null;
                    sonos.stateFlags |= 2;
                    sonos.browseStage = 0;
                }
            } else {
                sonos.googleAuth = null;
                sonos.stateFlags |= 2;
                sonos.browseStage = 0;
            }
        }
    }
}
