/*
 * Feeds CR LF terminated lines of six hex digits through ProtocolHandler.readMessages and checks
 * the fields left on ZoneManager's shared zones. As the asserts show, the first pair picks the
 * field, the second the zone code and the third the value, with bass and treble read as signed
 * bytes.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device2.Device;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AX lines as the amplifier sends them, read by ProtocolHandler.readMessages into the zones.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerTest {
	@Before
	public void freshZones() {
		// ZoneManager is a singleton, so each test starts from a reset one rather than from zones
		// an earlier test set.
		ZoneManager.reset();
	}

	private static void read(ByteArrayInputStream in, int bufferSize) throws Exception {
		ProtocolHandler.readMessages(null, new HashSet<Device>(), in, new byte[bufferSize]);
	}

	@Test
	public void linesSetTheValuesOfTheirZones() throws Exception {
		// Worked values: 0x78 sets volume 120, 0xA0 sets maxVolume 160, 0xFE as a signed byte sets
		// bass -2, and code FF writes balance 3 into every zone.
		read(new ByteArrayInputStream("010501\r\n048578\r\n0D05A0\r\n0505FE\r\n07FF03\r\n".getBytes(StandardCharsets.US_ASCII)), 256);
		ZoneManager z = ZoneManager.getInstance();
		assertTrue(z.zones[5].powered);
		// zone code 0x85 is zone 37
		assertEquals(120, z.zones[37].volume);
		assertEquals(160, z.zones[5].maxVolume);
		assertEquals(-2, z.zones[5].bass);
		// zone code 0xFF is every zone
		assertEquals(3, z.zones[0].balance);
		assertEquals(3, z.zones[95].balance);
	}

	@Test
	public void flagBitIsIgnoredAndUnusedCodesAreDropped() throws Exception {
		read(new ByteArrayInputStream("010501\r\n012500\r\n014501\r\n".getBytes(StandardCharsets.US_ASCII)), 256);
		ZoneManager z = ZoneManager.getInstance();
		// 0x25 is zone 5 with the flag bit; 0x45 names no zone
		assertFalse(z.zones[5].powered);
		for (ZoneManager.Zone zone : z.zones)
			assertFalse(zone.powered);
	}

	@Test
	public void aLineCutByTheBufferIsReadWhole() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream("010501\r\n0605FC\r\n".getBytes(StandardCharsets.US_ASCII));
		// Twelve bytes hold the 8-byte first line and only 4 bytes of the second, so this read
		// powers zone 5 but leaves treble at 0. The next read completes "0605FC", and 0xFC as a
		// signed byte is -4.
		read(in, 12);
		ZoneManager z = ZoneManager.getInstance();
		assertTrue(z.zones[5].powered);
		assertEquals(0, z.zones[5].treble);
		read(in, 12);
		assertEquals(-4, z.zones[5].treble);
	}
}
