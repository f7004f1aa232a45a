/*
 * Checks ByteSearch's zone-code and digit helpers against fixed values, and its tag search from a
 * start offset. Each case is a standalone static call.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteSearchTest {
	@Test
	public void zonesTravelInTheRangesReadMessagesDecodes() {
		assertEquals("1F", ByteSearch.encodeZone(31));
		assertEquals("80", ByteSearch.encodeZone(32));
		assertEquals("DF", ByteSearch.encodeZone(95));
		assertEquals("FF", ByteSearch.encodeZone(0xFF));
	}

	@Test
	public void distributedSourcesSkipTheUnusedCodes() {
		assertEquals("93", ByteSearch.toHexMasked(19, 0x80));
		assertEquals("A0", ByteSearch.toHexMasked(26, 0x80));
		// digitValue undoes indexCode for 57. The plain 28 and the byte 0x85, which is negative as
		// a Java byte, both give -1.
		assertEquals(57, ByteSearch.digitValue(ByteSearch.indexCode(57)));
		assertEquals(-1, ByteSearch.digitValue(28));
		assertEquals(-1, ByteSearch.digitValue((byte) 0x85));
	}

	@Test
	public void searchFindsTagsFromTheGivenOffset() {
		byte[] data = "mlitmlit".getBytes();
		// "mlit" sits at offsets 0 and 4, so a search from 1 gives 4, while a search from 5 finds
		// nothing and gives -1.
		assertEquals(4, ByteSearch.indexOf(data, 1, "mlit".getBytes()));
		assertEquals(-1, ByteSearch.find(data, 5, "mlit".getBytes()));
	}
}
