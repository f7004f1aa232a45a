/*
 * Writes a playback position and duration into the track layout of every page bound to the owning
 * applet. The owner supplies the elapsed and total times already split into hours, minutes and
 * seconds. Those values are captured at construction, so the label shows the position as it was
 * when the task was created. The seek bar is different: when controls are shown, it reads the
 * owner's current duration and elapsedMs at the moment run executes. The time label is only
 * written when the cover is shown.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.AppleTV;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Set;

public final class DurationTextUpdater implements Runnable {
  public final AppleTV.PositionTask owner;
  public final int totalHours;
  public final int hours;
  public final int minutes;
  public final int seconds;
  public final int totalMinutes;
  public final int totalSeconds;

  public DurationTextUpdater(
      AppleTV.PositionTask owner,
      int totalHours,
      int hours,
      int minutes,
      int seconds,
      int totalMinutes,
      int totalSeconds) {
    this.owner = owner;
    this.totalHours = totalHours;
    this.hours = hours;
    this.minutes = minutes;
    this.seconds = seconds;
    this.totalMinutes = totalMinutes;
    this.totalSeconds = totalSeconds;
  }

  @Override
  public final void run() {
    AppleTV.PositionTask owner = this.owner;
    int totalHours = this.totalHours;
    int hours = this.hours;
    int minutes = this.minutes;
    int seconds = this.seconds;
    int totalMinutes = this.totalMinutes;
    int totalSeconds = this.totalSeconds;
    // Applets bound under bit 0 are used, and each view is cast to StackedPageView.
    Set<WidgetElement> applets = owner.outer.getAppletsByBit(0);
    for (WidgetElement app : applets) {
      PageHostView.StackedPageView view = (PageHostView.StackedPageView) app.view;
      AppleTV tv = owner.outer;
      if (tv.showControls) {
        // Unlike the label, these values are read from the owner when the task runs, not from the
        // captured fields.
        view.trackLayout.seekBar.setMax(tv.nowPlaying.duration);
        view.trackLayout.seekBar.setProgress(owner.outer.elapsedMs);
      }
      if (owner.outer.showCover) {
        // With no total hours, both sides use mm:ss. For example, 3, 7, 4 and 12 give 03:07 /
        // 04:12.
        if (totalHours <= 0) {
          view.trackLayout.timeView
              .setText(
                  String.format(
                      "%02d:%02d / %02d:%02d",
                      Integer.valueOf(minutes),
                      Integer.valueOf(seconds),
                      Integer.valueOf(totalMinutes),
                      Integer.valueOf(totalSeconds)));
        } else if (hours > 0) {
          // Both sides carry hours, unpadded, while minutes and seconds keep two digits. For
          // example: 1:05:09 / 2:00:30.
          view.trackLayout.timeView
              .setText(
                  String.format(
                      "%d:%02d:%02d / %d:%02d:%02d",
                      Integer.valueOf(hours),
                      Integer.valueOf(minutes),
                      Integer.valueOf(seconds),
                      Integer.valueOf(totalHours),
                      Integer.valueOf(totalMinutes),
                      Integer.valueOf(totalSeconds)));
        } else {
          // A long track whose elapsed time is still under an hour omits hours on the left only.
          // For example: 05:09 / 1:20:00.
          view.trackLayout.timeView
              .setText(
                  String.format(
                      "%02d:%02d / %d:%02d:%02d",
                      Integer.valueOf(minutes),
                      Integer.valueOf(seconds),
                      Integer.valueOf(totalHours),
                      Integer.valueOf(totalMinutes),
                      Integer.valueOf(totalSeconds)));
        }
      }
    }
  }
}
