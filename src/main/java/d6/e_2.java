package d6;

/** Writes code points below 32 or above the limit as \\uXXXX (Commons Text JavaUnicodeEscaper.outsideOf(32, above)). */
public final class e_2 extends b_2 {
	private final int above;

	public e_2(int above) {
		this.above = above;
	}

	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		int codePoint = Character.codePointAt(input, index);
		if (codePoint >= 32 && codePoint <= above) {
			return 0;
		}
		for (char c : Character.toChars(codePoint)) {
			out.append(String.format("\\u%04X", (int) c));
		}
		return 1;
	}
}
