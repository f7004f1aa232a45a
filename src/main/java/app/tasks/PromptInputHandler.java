/*
 * One object serves two callbacks, and host and payload are cast per callback. Key input expects
 * an AppleTV host with a StringBuilder of prompt text; the XML callback expects a Sonos host with
 * an ItemTag. Built with the wrong pair, the cast throws ClassCastException. Key input builds a
 * byte body from the player's volumeLevel and the text and sends it to the controlpromptentry
 * path. The XML callback replaces the Sonos queue with the item's resource URI and the DIDL
 * rebuilt from Result.
 */
package app.tasks;

import android.graphics.Bitmap;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;

import app.applet.AppletBase;
import app.device.KeyCallback;
import app.http.XmlElementHandler;

/**
 * Sends AppleTV prompt text on key input, and replaces the Sonos queue with a
 * response result.
 */
public final class PromptInputHandler implements KeyCallback, XmlElementHandler {

    public PromptInputHandler(AppletBase host, Object payload) {
        this.host = host;
        this.payload = payload;
    }

    public final AppletBase host;
    public final Object payload;

    @Override
    public final void onKeyTyped(int keyCode, char ch) {
        AppleTV player = (AppleTV) host;
        StringBuilder text = (StringBuilder) payload;
        Bitmap bitmap = AppleTV.BLANK_BITMAP;
        // 66 is Android's KEYCODE_ENTER. Enter and every other key take separate branches that
        // build the body and send the same command.
        if (keyCode != 66) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            try {
                // volumeLevel is written as its decimal digits, encoded with the platform's
                // default charset.
                byte[] sessionPrefix = Integer.toString(player.volumeLevel).getBytes();
                out.write(new byte[]{}, 0, 8);
                out.write(sessionPrefix, 0, sessionPrefix.length);
                out.write(new byte[]{}, 0, 20);
                int textLength = text.length();
                // Text is appended as UTF-8 only when non-empty, so an empty prompt sends no text
                // bytes.
                if (textLength > 0) {
                    out.write(new byte[]{}, 0, 8);
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
                // promptId is post-incremented, so each send carries the current id and leaves a
                // higher one for the next send.
                player.sendCommand(true,
                        "/ctrl-int/1/controlpromptentry",
                        "prompt-id=" + player.promptId++ + "&session-id=" + player.sessionId,
                        out.toByteArray(),
                        null);
                out.close();
            } catch (IOException e) {
            }
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            try {
                byte[] sessionPrefix = Integer.toString(player.volumeLevel).getBytes();
                out.write(new byte[]{}, 0, 8);
                out.write(sessionPrefix, 0, sessionPrefix.length);
                out.write(new byte[]{}, 0, 18);
                int textLength = text.length();
                if (textLength > 0) {
                    out.write(new byte[]{}, 0, 8);
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
                player.sendCommand(true,
                        "/ctrl-int/1/controlpromptentry",
                        "prompt-id=" + player.promptId++ + "&session-id=" + player.sessionId,
                        out.toByteArray(),
                        null);
                out.close();
            } catch (IOException e) {
            }
        }
    }

    // ----- XmlElementHandler (Sonos queue-replace response handler) -----

    @Override
    public final void onElement(String n, int depth, Attributes a, Object u, Object v) {
        Sonos sonos = (Sonos) host;
        Sonos.ItemTag item = (Sonos.ItemTag) payload;
        byte[] axrMarker = Sonos.axrMarker;
        // Only the root element of the response replaces the queue; nested elements are ignored.
        if (depth == 0) {
            sonos.replaceQueueWith(
                    item.resourceUri,
                    sonos.rebuildDidlItem(a.getValue("Result")));
        }
    }
}
