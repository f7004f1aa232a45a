/*
 * Reads the whole reply to the container request and walks the mlit records after the first mlcl
 * tag, each bounded by its big-endian length, stopping at the first record whose own bytes hold
 * both a miid and an abpl tag. A reply outside 200 to 206 is logged and its body drained instead.
 */
package app.tasks;

import app.async.ResponseHandler;
import app.core.AppHelper;
import app.logging.ByteSearch;
import app.logging.LogHandler;

import com.jalraren.mobile.Applets.Impl.AppleTV;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reply to the container list sent after login: the id of the record that carries the base
 * playlist tag becomes the AppleTV's containerId. Nothing is shown.
 */
public final class ActionBinding implements ResponseHandler {
    public final AppleTV tv;
    public final int kind;

    public ActionBinding(AppleTV tv, int kind) {
        this.tv = tv;
        this.kind = kind;
    }

    @Override
    public final void onResponse(InputStream in, HttpURLConnection connection, Object state) {
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 206) {
                LogHandler.logWarning("AppleTV Applet", "11 Failed with Code: " + code);
                if (in != null) {
                    while (in.read() != -1);
                    in.close();
                }
                return;
            }
            byte[] data = AppHelper.readAllBytes(in);
            int pos = ByteSearch.indexOf(data, 8, AppleTV.listingTag);
            while (pos != -1 && (pos = ByteSearch.indexOf(data, pos, AppleTV.recordTag)) != -1 && pos + 8 <= data.length) {
                // A record spans its 8-byte header plus its stored length: mlit at 100 with length
                // 40 ends at 148, where the next search starts.
                int end = AppleTV.readBigEndian32(data, pos + 4) + pos + 8;
                if (end <= pos || end > data.length) break;
                int id = ByteSearch.indexOf(data, pos, AppleTV.itemIdTag);
                int base = ByteSearch.indexOf(data, pos, AppleTV.containerIdTag);
                // id + 12 <= end keeps the 4-byte id payload inside the record.
                if (id != -1 && id + 12 <= end && base != -1 && base < end) {
                    tv.containerId = AppleTV.readBigEndian32(data, id + 8);
                    break;
                }
                pos = end;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
