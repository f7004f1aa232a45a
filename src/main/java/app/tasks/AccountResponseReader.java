/*
 * Reads an HTTP response body and, when it holds an account entry of type 3079 followed by a <UN>
 * element, stores that element's XML-unescaped text in the Sonos instance's errorMessage. A null
 * stream does nothing, and an IOException is printed and otherwise ignored.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.Sonos;

import app.core.AppHelper;
import escape.Escapers;

import java.io.IOException;
import java.io.InputStream;

public final class AccountResponseReader implements Sonos.StreamCallback {
    public final Sonos sonos;

    @Override
    public final void onStream(InputStream inputStream) {
        Sonos sonos = this.sonos;
        byte[] marker = Sonos.axrMarker;

        if (inputStream != null) {
            try {
                String response = AppHelper.readAsString(inputStream);
                // Read the <UN> value that follows the account entry of type 3079.
                int accountIndex = response.indexOf("<Account Type=\"3079\">");
                // The search starts 21 characters on, the length of the account tag; a missing
                // <UN> gives -1 + 4 = 3.
                int uriLength = response.indexOf("<UN>",
                        accountIndex + 21) + 4;

                int uriEnd = response.indexOf("</UN>", uriLength);
                // A missing account tag, <UN> or </UN> leaves errorMessage untouched.
                if (accountIndex >= 0 && uriLength != 3 && uriEnd >= 0) {
                    sonos.errorMessage =
                            Escapers.unescapeXml(response.substring(uriLength,
                                    uriEnd));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public AccountResponseReader(Sonos sonos) {
        this.sonos = sonos;
    }
}
