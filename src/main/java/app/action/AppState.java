package app.action;

import app.device.CommandQueue;
import app.device.FontStyle;
import app.device.TextReply;
import app.device2.Device;
import app.layout.HostView;
import app.layout.LayoutHostView;
import app.layout.Page2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

/**
* Session-level state holding the discovered {@link #devices} and layout
* lists. Implements {@link Externalizable} with an empty payload.
 */
public final class AppState implements Externalizable
{
	/**
	 * Replaced or extended by DeviceDiscoveryListener.processDevices.
	 */
	public Set<Device> devices;

	public LayoutInfo sessionHandle;
	public List<LayoutHostView> layoutHostViews;
	public List<HostView> hostViews;
	public List<TextReply> textReplies;
	public List<FontStyle> fontStyles;
	public List<CommandQueue> commandQueues;
	public List<Page2> pages;
	
	/**
	 * Public no-argument constructor, as {@link Externalizable} requires.
	 */
	public AppState() { }
	
	/**
	 * {@inheritDoc}
	 * 
	 * <p>Reads a length and that many bytes, which are discarded.</p>
	 * 
	 * @see #writeExternal(ObjectOutput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException
	{
		// The length is read first. A negative one throws NegativeArraySizeException.
		byte[] data = new byte[in.readInt()];
		in.read(data);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>Always writes a length of {@code 0} and no data; the matching
	 * {@link #readExternal(ObjectInput)} skips them.</p>
	 * 
	 * @see #readExternal(ObjectInput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// No field is written, so a deserialized instance has every field null. The zero length
		// keeps the format readable by readExternal.
		byte[] data = "".getBytes();
		out.writeInt(data.length);
		out.write(data);		
	}
}
