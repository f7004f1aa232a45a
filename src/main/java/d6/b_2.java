package d6;

/** Translates a text piece by piece (Commons Text CharSequenceTranslator). */
public abstract class b_2 {
	/** Translates the code point(s) at index into out; returns how many code points it consumed. */
	public abstract int translate(CharSequence input, int index, StringBuilder out);

	public final String b(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(input.length() * 2);
		int pos = 0;
		int len = input.length();
		while (pos < len) {
			int consumed = translate(input, pos, out);
			if (consumed == 0) {
				char c1 = input.charAt(pos);
				out.append(c1);
				pos++;
				if (Character.isHighSurrogate(c1) && pos < len && Character.isLowSurrogate(input.charAt(pos))) {
					out.append(input.charAt(pos));
					pos++;
				}
				continue;
			}
			for (int pt = 0; pt < consumed; pt++) {
				pos += Character.charCount(Character.codePointAt(input, pos));
			}
		}
		return out.toString();
	}
}
