/*
 * Pushes a playback position to each Sonos widget that getAppletsByBit(0) returns. When
 * allowSearch holds, the seek bar takes the Sonos duration as its max and stateVersion as its
 * progress. When allowRepeat holds, the time label shows the constructor's minutes and seconds.
 * Each widget's view must be a StackedPageView.
 */
package app.tasks;

import app.applet.AppletBase;
import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Sonos;

public final class ProgressUpdater implements Runnable {
    public final int seconds;

    public final Sonos.PositionPoller.PositionElementHandler owner;

    public final int totalMinutes;
    public final int minutes;
    public final int totalSeconds;

    @Override
    public final void run() {
        Sonos.PositionPoller.PositionElementHandler handler = this.owner;
        int currentMinutes = this.minutes;
        int currentSeconds = this.seconds;
        int totalMin = this.totalMinutes;
        int totalSec = this.totalSeconds;

        AppletBase sonos = handler.poller.sonos;
        byte[] marker = Sonos.axrMarker;

        for (WidgetElement widgetElement : sonos.getAppletsByBit(0)) {
            PageHostView.StackedPageView stackedPageView =
                    (PageHostView.StackedPageView) widgetElement.view;

            if (handler.poller.sonos.allowSearch) {
                stackedPageView.trackLayout.seekBar.setMax(
                        handler.poller.sonos.listModel.duration);
                stackedPageView.trackLayout.seekBar.setProgress(handler.poller.sonos.stateVersion);
            }
            if (handler.poller.sonos.allowRepeat) {
                // Each value is zero-padded to two digits, so 1, 5, 3, 42 gives "01:05 / 03:42".
                stackedPageView.trackLayout.timeView.setText(String.format("%02d:%02d / %02d:%02d",
                        currentMinutes, currentSeconds, totalMin, totalSec));
            }
        }
    }

    /**
     * Arguments arrive as minutes, seconds, total minutes and total seconds, the order in which
     * the label prints them.
     */
    public ProgressUpdater(Sonos.PositionPoller.PositionElementHandler positionElementHandler, int minutes,
                           int seconds, int totalMins, int totalSecs) {
        this.owner = positionElementHandler;
        this.minutes = minutes;
        this.seconds = seconds;
        this.totalMinutes = totalMins;
        this.totalSeconds = totalSecs;
    }
}
