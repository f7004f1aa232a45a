package d6;

/** Drops unpaired surrogates (Commons Text UnicodeUnpairedSurrogateRemover). */
public final class k_2 extends b_2 {
	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		int codePoint = Character.codePointAt(input, index);
		return codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE ? 1 : 0;
	}
}
