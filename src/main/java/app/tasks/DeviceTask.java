/*
 * Runs one follow-up step, chosen by type, on the applet cast to the matching class. Type 0
 * advances a media player to its next playlist entry, and type 1 shows a lighting temperature
 * label. Any other type starts Sonos playback when index is 32. index is a playlist position, a
 * row of the lighting entries table, or the value compared with 32, depending on type.
 */
package app.tasks;

import app.applet.AppletBase;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Luxom_Lighting;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;

public final class DeviceTask implements Runnable {
    public final int type;
    public final AppletBase target;
    public final int index;

    public DeviceTask(AppletBase appletBase, int i, int i2) {
        this.type = i2;
        this.target = appletBase;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                JalrarenMediaPlayer jalrarenMediaPlayer = (JalrarenMediaPlayer) this.target;
                int i = this.index;
                // After transport action 32 is sent, metadata is fetched for the entry after index
                // only when one exists. With three entries, index 1 fetches entry 2 and index 2
                // does nothing; any exception is swallowed.
                jalrarenMediaPlayer.sendTransportAction(32, true);
                try {
                    if (i < jalrarenMediaPlayer.playlist.size() - 1) {
                        jalrarenMediaPlayer.browseMetadata((JalrarenMediaPlayer.MediaItem) jalrarenMediaPlayer.playlist.get(i + 1), true);
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                Luxom_Lighting luxom_Lighting = (Luxom_Lighting) this.target;
                int i2 = this.index;
                // 1275/25500 equals 1/20, so with integer division this is about half the raw
                // value minus 25. A raw value of 100 gives 1005*1275/25500 = 50, then 25; a raw
                // value of 0 gives -25.
                int i3 = (luxom_Lighting.entries[i2][3] * 10 + 5) * 1275 / 25500 - 25;
                String str = luxom_Lighting.thread.context.getString(R.string.format_celsius, Integer.valueOf(i3));
                // Every visible applet view gets the same label text.
                for (WidgetElement widgetElement : luxom_Lighting.getVisibleApplets(-1)) {
                    ((Luxom_Lighting.LightingView) widgetElement.view).upperLabel.setText(str);
                }
                return;
            default:
                Sonos sonos = (Sonos) this.target;
                int i4 = this.index;
                if (i4 == 32) {
                    sonos.startPlayback();
                    return;
                }
                return;
        }
    }
}
