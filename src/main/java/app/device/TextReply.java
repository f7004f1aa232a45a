/*
 * Parses a text request into a device index, a kind, a payload UUID and reply texts, then
 * subscribes to that device's pinger. onReport stores the attribute binding, and onEnabled clears
 * it. Flagged events pass the text, and any text chosen by the binding's value, to handleLink.
 */
package app.device;

import android.util.SparseArray;

import com.jalraren.mobile.JalrarenHelper;

import app.device2.Device;
import app.logging.NetworkEvent;
import app.logging.ZoneManager;

import java.util.regex.Matcher;

public final class TextReply implements NetworkEvent.SessionListener {
	public int id;

	public int kind;

	public byte[] payload;

	public String text;
	public SparseArray<String> textsByCode = null;

	public ZoneManager.Attribute binding = null;

	/**
	 * The first four pattern matches supply group 1 values, and positions 1-3 become kind, payload
	 * and id; the matched text is removed and the rest is the reply text. Fewer than four matches
	 * make parseInt throw NumberFormatException.
	 */
	public TextReply(String textRequest) {
		Matcher textRequestMatcher = JalrarenHelper.pattern.matcher(textRequest);
		StringBuffer stringBuffer = new StringBuffer();

		String[] split = new String[4];
		for(int i = 0; i < 4 && textRequestMatcher.find(); ++i) {
			split[i] = textRequestMatcher.group(1);
			textRequestMatcher.appendReplacement(stringBuffer, "");
		}
		this.kind = Integer.parseInt(split[1]);
		this.payload = JalrarenHelper.uuidFromString(split[2]);
		this.id = Integer.parseInt(split[3]);

		// Newer versions split the remainder on newlines (at most 256 parts): part 1 is the text,
		// and each later part that matches gives a code, with the rest of that part stored as the
		// text for that code.
		if(JalrarenHelper.adpVersion < 4.4f) {
			this.text = textRequestMatcher.appendTail(stringBuffer).toString();
		}
		else
		{
			String[] split2 = JalrarenHelper.splitChar(textRequestMatcher.appendTail(stringBuffer).toString(), '\n', 256);
				if(split2.length > 1) {
					this.text = split2[1];
					if(split2.length > 2) {
						this.textsByCode = new SparseArray<String>(split2.length / 2);
						for(int i = 2; i < split2.length; ++i) {
							textRequestMatcher = JalrarenHelper.pattern.matcher(split2[i]);
							stringBuffer.delete(0, stringBuffer.length());

							if(!textRequestMatcher.find())
								continue;

							int code = Integer.parseInt(textRequestMatcher.group(1));
							textRequestMatcher.appendReplacement(stringBuffer, "");
							this.textsByCode.put(code, textRequestMatcher.appendTail(stringBuffer).toString());
						}
					}
				}
		}
	}

	@Override
	public final void onEnabled(boolean enabled) {
		// drop the old binding and re-send the request when enabled
		this.binding = null;
		if(enabled)
			sendRequest();
	}
	@Override
	public final void onReport(ZoneManager.Attribute binding) {
		this.binding = binding;
	}

	/**
	 * Subscribes only with the first device whose index equals id; without a session or a match,
	 * it does nothing.
	 */
	public final void sendRequest() {
		if(JalrarenHelper.session == null)
			return;

		for(Device device : JalrarenHelper.session.devices) {
			if(device.index != id)
				continue;

			device.ensurePinger().subscribe(payload, this);
			break;
		}
	}

	@Override
	public final boolean isActive() { return false; }

	@Override
	public final boolean onStatus(int reportId) {
		// Only reports with bit 0x1000000 set are accepted, the same bit onEvent checks.
		return (reportId & 0x1000000) != 0;
	}

	@Override
	public final boolean isReady() { return kind == 2;	}
	@Override
	public final byte[] getData() {  return payload; }

	@Override
	public final void onEvent(NetworkEvent event) {
		if((event.kind & 0x1000000) == 0)
			return;
		final ZoneManager.Attribute attr = this.binding;
		if(attr == null)
			return;

		final TextReply rpl = this;
		JalrarenHelper.handleLink(rpl.text, null);

		// if this layout is compatible with the coded reply, then do the coded inline replacement
		if(rpl.textsByCode == null)
			return;

		// A boolean value selects code 1 for true and 0 for false, and an integer value is used as
		// the code directly; an absent code gives null from the SparseArray.
		switch(attr.getType()) {
			case 0:
				final boolean code = (Boolean)attr.getValue();
				JalrarenHelper.handleLink(rpl.textsByCode.get(code ? 1 : 0), null);
				break;

			case 1:
				Integer state = (Integer)attr.getValue();
				JalrarenHelper.handleLink(rpl.textsByCode.get(state), null);
				break;
		}
	}
}
