/*
 * Runs one job for a receiver, chosen by kind: opening its footer or header link, parsing a
 * pending menu, or releasing its transport. The menu case runs only while menuXml is present. It
 * posts a NetworkEvent after parsing and then clears menuXml, so running it again without new XML
 * does nothing.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.JalrarenHelper;

import app.device2.WifiWakeLock;
import app.logging.NetworkEvent;
import escape.Escapers;
import app.device.Charsets;

import java.io.ByteArrayInputStream;

public final class ReceiverTask implements Runnable {
  public final int kind;
  public final GraceReciva receiver;

  public final void run() {
    switch (kind) {
      case 0:
        JalrarenHelper.handleLink(receiver.footerText, receiver);
        return;
      case 1:
        if (receiver.menuXml != null) {
          GraceReciva.ResponseParser.parseResponse(
              GraceReciva.ResponseParser.newPullParser(),
              receiver,
              new ByteArrayInputStream(
                  Escapers.unescapeXml(receiver.menuXml).getBytes(Charsets.XML_CHARSET)),
              "ISO-8859-1",
              3,
              null);
          receiver.postResult(new NetworkEvent(receiver, 0, 255));
          receiver.menuXml = null;
        }
        return;
      case 2:
        // The transport is marked not ready before the Wi-Fi and power lock is released for this
        // receiver. A null lock is skipped.
        receiver.transportReady = false;
        WifiWakeLock wl = JalrarenHelper.wifiAndPower;
        if (wl != null) wl.release(receiver);
        return;
      default:
        // Every kind other than 0, 1 and 2 opens headerText.
        JalrarenHelper.handleLink(receiver.headerText, receiver);
    }
  }

  public ReceiverTask(GraceReciva receiver, int kind) {
    this.kind = kind;
    this.receiver = receiver;
  }
}
