/*
 * Runnable for a GraceReciva receiver whose kind picks the action. Kind 0 consumes the pending
 * lastChangeXml: it unescapes the text, parses it as ISO-8859-1 with the receiver's response
 * parser, posts a NetworkEvent and clears the field. Kind 1 shows a loading item on every page
 * view the receiver returns for bit 2. Kinds 2 and above pass the receiver's footer text and the
 * receiver to JalrarenHelper.handleLink.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.logging.NetworkEvent;
import escape.Escapers;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public final class ReceiverTask2 implements Runnable {
    public final GraceReciva receiver;
    public final int kind;

    public ReceiverTask2(GraceReciva receiver, int kind) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Set set;
        switch (kind) {
            case 0: {
                GraceReciva receiver = this.receiver;

                // Null means nothing is pending, so two runs parse at most once; the field is
                // cleared only after parsing and posting, so an exception from the parser leaves
                // it set.
                if (receiver.lastChangeXml != null) {
                    String xml3 = Escapers.unescapeXml(receiver.lastChangeXml);
                    // The text is encoded and parsed with the same charset, so bytes and decoding
                    // agree; characters outside ISO-8859-1 become '?' when encoded.
                    Charset charset = StandardCharsets.ISO_8859_1;
                    byte[] data = xml3.getBytes(charset);
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    GraceReciva.ResponseParser.parseResponse(GraceReciva.ResponseParser.newPullParser(), receiver, stream, "ISO-8859-1", 0, null);
                    NetworkEvent event = new NetworkEvent(receiver, 0, 255);
                    receiver.postResult(event);
                    receiver.lastChangeXml = null;
                }
                return;
            }
            case 1: {
                GraceReciva receiver2 = this.receiver;
                set = receiver2.getAppletsByBit(2);
                Bitmap placeholder = GraceReciva.placeholderBitmap;
                for (Object wid : set) {
                    WidgetElement el = (WidgetElement) wid;
                    PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) el.view;
                    receiver2.showLoadingItem(page, true);
                }
                return;
            }
            case 2: {
                JalrarenHelper.handleLink(receiver.footerText, receiver);
                return;
            }
            default: {
                JalrarenHelper.handleLink(receiver.footerText, receiver);
                return;
            }
        }
    }
}
