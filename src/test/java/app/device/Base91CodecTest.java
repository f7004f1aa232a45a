/*
 * Checks Base91Codec.decode on bytes taken from payload strings: a fixed payload, the same payload
 * with a space and CR LF inside (which decode skips), and an encode-then-decode round trip of all
 * 256 byte values.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The basE91 payload of an IP command, decoded the way IpCommandThread does before sending it. */
public class Base91CodecTest {
	private static byte[] decodePayload(String payload) {
		return Base91Codec.decode(payload.getBytes());
	}

	@Test
	public void decodesPayloadToCommandBytes() {
		assertEquals("test", new String(decodePayload("fPNKd")));
	}

	@Test
	public void skipsCharactersOutsideTheAlphabet() {
		assertEquals("test", new String(decodePayload("fP NK\r\nd")));
	}

	@Test
	public void decodesEveryByteValue() {
		// Each value from 0 to 255 appears once, so any byte mapped wrongly by encode or decode
		// breaks the array comparison.
		byte[] command = new byte[256];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte) i;
		}
		String payload = new String(Base91Codec.encode(command));
		assertArrayEquals(command, decodePayload(payload));
	}
}
