/*
 * Turns a user drag on the track seek bar into a playing-time command for the current session,
 * then plays a feedback sound. The show and hide callbacks do nothing.
 */
package com.jalraren.mobile.Applets.Impl;

import app.applet.PageHostView;
import app.layout.SliderView;
import app.layout2.LayoutListener;
import app.tasks.MultiCallback2;

import com.jalraren.mobile.JalrarenHelper;

import java.util.regex.Matcher;

public final class AppleTVSeekListener implements LayoutListener {
		public final AppleTV tv;
		public final PageHostView.StackedPageView host;
		
		public AppleTVSeekListener(AppleTV tv, PageHostView.StackedPageView host) {
			this.tv = tv;
			this.host = host;
		}

		@Override
		public final void onItemChanged(SliderView sv, int value, boolean fromUser) {
			// Later drags are ignored until playing is set true again, and the positive-max check
			// keeps the divisor below from being zero.
			if(fromUser && this.tv.playing && this.tv.sessionId != null && this.host.trackLayout.seekBar.getMax() > 0) {
				this.tv.playing = false;
				float maxValue = this.tv.nowPlaying.duration;
				// The bar position is scaled to the track duration and truncated, e.g. value 30 of
				// max 120 with duration 200 gives 0.25 × 200 = 50.
				int newTime = (int)(Float.valueOf((float)value / (float)this.host.trackLayout.seekBar.getMax()) * maxValue);
				this.tv.sendCommand(true, "/ctrl-int/1/setproperty", "dacp.playingtime=" + newTime + "&session-id=" + this.tv.sessionId, null, new MultiCallback2(this, 1));
				// Picks the sound from the server name if one is set; otherwise from the last
				// group 1 match of JalrarenHelper.pattern in the host clickSound path; otherwise
				// it plays the default click when sounds are on.
				if (tv.serverName != null)
					JalrarenHelper.SoundPlayer.playSound(tv.serverName);
				else if (tv.thread.settings.host.clickSound != null) {
					String path = tv.thread.settings.host.clickSound;
					String soundFileName = null;
					Matcher m = JalrarenHelper.pattern.matcher(path);
					while (m.find())
						soundFileName = m.group(1);
					JalrarenHelper.SoundPlayer.playSound(soundFileName);
				} else if (JalrarenHelper.sounds) {
					JalrarenHelper.SoundPlayer.playClickSound();
				}
			}

		}

		@Override
		public final void onHidden() {
		}

		@Override
		public final void onShown() {
		}
	}
