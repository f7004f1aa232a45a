package app.logging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Codes and searches of the AX protocol. A source index travels as a one-byte code: sources 0 to
 * 25 as themselves, the distributed sources 26 to 57 as 32 to 63, so that a code fits in six bits
 * and bit 0x80 stays free. A zone travels as the zone byte readMessages decodes: 0 to 31 as
 * themselves, 32 to 63 as 0x80 to 0x9F, 64 to 95 as 0xC0 to 0xDF, codes from 0xE0 as they are.
 */
public final class ByteSearch {

	public static int digitValue(int code) {
		if (code >= 0 && code < 26)
			return code;
		if (code >= 32 && code < 64)
			return code - 6;
		return -1;
	}

	public static byte indexCode(int index) {
		return (byte) (index < 26 ? index : index + 6);
	}

	public static int portCode(int zone) {
		if (zone < 32 || zone >= 0xE0)
			return zone;
		if (zone < 64)
			return 0x80 + zone - 32;
		return 0xC0 + zone - 64;
	}

	public static String toHex(int value) {
		return String.format("%02X", value & 0xFF);
	}

	public static String toHexByte(byte value) {
		return toHex(value);
	}

	public static String hexByte(byte value) {
		return toHex(value);
	}

	public static String encodeValue(int value) {
		return toHex(value);
	}

	public static String toHexVolume(int value) {
		return toHex(value);
	}

	public static String formatIndex(int index) {
		return toHex(index);
	}

	public static String toHexIndex(int zone) {
		return toHex(portCode(zone));
	}

	public static String encodeZone(int zone) {
		return toHexIndex(zone);
	}

	public static String toHexSource(int source) {
		return toHex(indexCode(source));
	}

	public static String toHexMasked(int source, int mask) {
		return toHex(indexCode(source) | mask);
	}

	public static String encodeSource(int source, int mask) {
		return toHexMasked(source, mask);
	}

	public static String hexBytes(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(toHex(b));
		return sb.toString();
	}

	public static int indexOf(int code) {
		return digitValue(code);
	}

	public static int toIndex(int code) {
		return digitValue(code);
	}

	public static int toSourceIndex(int code) {
		return digitValue(code);
	}

	public static byte toSourceCode(int index) {
		return indexCode(index);
	}

	public static byte modeOf(int index) {
		return indexCode(index);
	}

	public static byte modeFor(int index) {
		return indexCode(index);
	}

	public static byte normalize(int index) {
		return index < 0 ? (byte) -1 : indexCode(index);
	}

	public static byte codeOf(int status) {
		return (byte) status;
	}

	/**
	 * Text of a message payload; it ends at the first NUL.
	 */
	public static String asciiString(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0)
			end++;
		return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
	}

	/**
	 * Position of the first occurrence of tag in data at or after from, or -1.
	 */
	public static int indexOf(byte[] data, int from, byte[] tag) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - tag.length; i++) {
			for (int j = 0; j < tag.length; j++)
				if (data[i + j] != tag[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static int find(byte[] data, int from, byte[] tag) {
		return indexOf(data, from, tag);
	}

	public static int find(byte[] data, byte[] tag) {
		return indexOf(data, 0, tag);
	}

	public static int findFrom(byte[] data, int from, byte[] tag) {
		return indexOf(data, from, tag);
	}

	/**
	 * A 16-byte key from a secret, a tag that names its use and a salt: the first half of the
	 * SHA-256 digest of the three.
	 */
	public static byte[] deriveKey(byte[] secret, byte[] tag, byte[] salt) {
		return deriveKey(secret, new byte[][] { tag, salt });
	}

	public static byte[] deriveKey(byte[] secret, byte[][] parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(secret);
			for (byte[] part : parts)
				digest.update(part);
			byte[] key = new byte[16];
			System.arraycopy(digest.digest(), 0, key, 0, 16);
			return key;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decryptKey(byte[] secret, byte[] tag, byte[] salt) {
		return deriveKey(secret, tag, salt);
	}

	public static byte[] decrypt(byte[] secret, byte[] tag, byte[] salt) {
		return deriveKey(secret, tag, salt);
	}

	public static byte[] search(byte[] secret, byte[] tag, byte[] salt) {
		return deriveKey(secret, tag, salt);
	}

	public static byte[] extractBetween(byte[] secret, byte[] tag, byte[] salt) {
		return deriveKey(secret, tag, salt);
	}
}
