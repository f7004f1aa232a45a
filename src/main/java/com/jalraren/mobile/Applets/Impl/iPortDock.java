/*
 * Tracks the pressed state of ten keys from JSON reports, one report per line. setStatus builds
 * KeyState entries from a '|'-separated string, and each entry posts two delayed tasks when
 * created. getCommandCode reads an events or keys array and maps "key N" labels to slot N-1. It
 * posts a task only when a key moves between states 0 and 1. pause resets every slot to -1, so the
 * first report afterwards is not treated as a change.
 */
package com.jalraren.mobile.Applets.Impl;

import androidx.appcompat.widget.d1_2;

import app.applet.AppletBase;
import app.applet.AppletSocketThread;
import app.applet.KeyRunnable;
import app.applet.TaskRunnable;
import app.layout.ActionButton;
import app.layout.SliderView;
import app.logging.LogHandler;
import app.tasks.ViewUpdateRunnable2;

import com.jalraren.mobile.JalrarenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class iPortDock extends AppletBase {
	public static final byte[] NEWLINE_BYTES = "\r\n".getBytes();
	/**
	 * Slot index is the key number minus one. setStatus fills every slot.
	 */
	public KeyState[] keyStates = new KeyState[10];

	public final class KeyState {
		public String label;
		/**
		 * -1 means unknown. It is neither 0 nor 1, so the first report after creation or pause
		 * only stores the state.
		 */
		public int state = -1;
		public String value;
		public final iPortDock outer = iPortDock.this;

		public KeyState(String label, String value) {
			this.label = label;
			this.value = value;
			// Two tasks are posted for each new KeyState, with delays of 10 and 20.
			iPortDock.this.postDelayed(new d1_2(this, 7), 10);
			iPortDock.this.postDelayed(new TaskRunnable(this, 3), 20);
		}
	}

	@Override
	public final byte[] getResponseData() {
		return NEWLINE_BYTES;
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final int getValue(Object data) {
		return 0;
	}

	@Override
	public final int getMaxValue(Object data) {
		return 100;
	}

	@Override
	public final boolean isSupportedType(int type) {
		return false;
	}

	@Override
	public final int getTimeoutMs() {
		return 30000;
	}

	@Override
	public final int getCommandCode(String data) {
		int code = 0;
		try {
			JSONObject obj = new JSONObject(data);
			// events takes priority. keys is read only when events is absent or not an array.
			JSONArray keys = obj.optJSONArray("events");
			if (keys == null) {
				keys = obj.optJSONArray("keys");
			}
			if (keys != null) {
				int num = keys.length();
				for (int i = 0; i < num; i++) {
					JSONObject key = keys.optJSONObject(i);
					// getString throws JSONException when state or label is missing. That ends
					// this line at the catch below, and later keys in the same line are not read.
					String state = key.getString("state");
					String label = key.getString("label");
					int idx = label.indexOf("key ");
					if (idx == -1) {
						continue;
					}
					// Example: "key 3" gives slot 2, while "key 11" gives 10, which lies outside
					// the ten slots and is skipped.
					int keyNum = Integer.parseInt(label.substring(idx + 4)) - 1;
					if (keyNum < 0 || keyNum >= this.keyStates.length) {
						continue;
					}
					if ("0".equals(state)) {
						// Only a change from 1 to 0 posts the release task. A repeated 0, or a
						// first 0 after -1, just stores the state.
						if (this.keyStates[keyNum].state == 1) {
							postDelayed(new KeyRunnable(this, keyNum, 2), 10);
						}
						this.keyStates[keyNum].state = 0;
					} else if ("1".equals(state)) {
						if (this.keyStates[keyNum].state == 0) {
							// Only a change from 0 to 1 posts the press task.
							postDelayed(new ViewUpdateRunnable2(this, keyNum, 1), 10);
						}
						this.keyStates[keyNum].state = 1;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A read can hold more than one report, a line each: the next line is read the same way.
		int next = data.indexOf('\n');
		// A trailing newline stops the recursion. Example: "a\nb" parses "a" then "b", while "a\n"
		// parses only "a". Each further line adds one level of recursion.
		if (next != -1 && next + 1 < data.length()) {
			getCommandCode(data.substring(next + 1));
		}
		// code is never reassigned, so this returns 0.
		return code;
	}

	public iPortDock(AppletSocketThread thread) {
		super(thread);
		// Registers this applet as the thread's device.
		thread.device = this;
	}

	@Override
	public final int dispatch(int keyCode, boolean press, boolean fromRemote, ActionButton callback) {
		return 0;
	}

	@Override
	public final boolean closeConnections() {
		return super.closeConnections();
	}

	@Override
	public final boolean runCycle() {
		return super.runCycle();
	}

	@Override
	public final boolean isBticinoApplet() {
		return true;
	}

	@Override
	public final void pause() {
		this.paused = true;
		// Clearing each slot to -1 means no press or release is posted for the first report after
		// resuming.
		for (KeyState state : this.keyStates) {
			state.state = -1;
		}
	}

	@Override
	public final void wakeThread() {
		super.wakeThread();
		AppletSocketThread host = this.thread;
		// After the base wake, the thread's exportTask is posted to its handler.
		host.postToHandler(host.exportTask);
	}

	@Override
	public final boolean startApplet() {
		boolean started = false;
		this.enabled = false;
		LogHandler.logInfo("iPortDock", "init");
		// The base startApplet runs only when the index is 2 and startWith succeeds. startWith is
		// not called at all for other indexes.
		if (getCurrentIndex() == 2 && startWith((byte) 0)) {
			super.startApplet();
			started = true;
		}
		return started;
	}

	@Override
	public final void setStatus(String data) {
		// Pairs start at field 1, and field 0 is ignored. Slot 0 takes fields 1 and 2, slot 1
		// takes fields 3 and 4, and so on up to slot 9 with fields 19 and 20, so at least 21
		// fields are needed. "&pipe;" becomes a literal '|' in both label and value.
		String[] fields = JalrarenHelper.splitChar(data, '|', 32);
		int fieldIndex = 1;
		int storeIndex = 0;
		while (storeIndex < this.keyStates.length) {
			int currentField = fieldIndex + 1;
			this.keyStates[storeIndex] = new KeyState(fields[fieldIndex].replace("&pipe;", "|"), fields[currentField].replace("&pipe;", "|"));
			storeIndex++;
			fieldIndex = currentField + 1;
		}
	}

	@Override
	public final boolean handleEvent(int eventId, ActionButton callback) {
		return false;
	}

	@Override
	public final void onMaxChanged(SliderView slider) {
		// A new SliderListener is installed on the slider each time the maximum changes.
		slider.setOnSliderChangeListener(new SliderListener());
	}
}
