package standin;

/**
 * A device GUID ("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx") in the byte order the AX devices and the
 * controller put it on the wire: the first three groups least significant byte first, the last
 * two as written.
 */
public final class Guid {
	public static byte[] bytes(String guid) {
		String[] p = guid.split("-");
		long a = Long.parseLong(p[0], 16), b = Long.parseLong(p[1], 16), c = Long.parseLong(p[2], 16);
		long d = Long.parseLong(p[3], 16), e = Long.parseLong(p[4], 16);
		byte[] r = new byte[16];
		for (int i = 0; i < 4; i++)
			r[i] = (byte) (a >> (8 * i));
		r[4] = (byte) b;
		r[5] = (byte) (b >> 8);
		r[6] = (byte) c;
		r[7] = (byte) (c >> 8);
		r[8] = (byte) (d >> 8);
		r[9] = (byte) d;
		for (int i = 0; i < 6; i++)
			r[10 + i] = (byte) (e >> (8 * (5 - i)));
		return r;
	}

	public static String hex(String guid) {
		StringBuilder sb = new StringBuilder(32);
		for (byte x : bytes(guid))
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
