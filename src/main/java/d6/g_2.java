package d6;

/** Writes code points between below and above as &#N; (Commons Text NumericEntityEscaper.between). */
public final class g_2 extends b_2 {
	private final int below;
	private final int above;

	public g_2(int below, int above) {
		this.below = below;
		this.above = above;
	}

	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		int codePoint = Character.codePointAt(input, index);
		if (codePoint < below || codePoint > above) {
			return 0;
		}
		out.append("&#").append(codePoint).append(';');
		return 1;
	}
}
