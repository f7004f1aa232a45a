package d6;

/** Turns &#N; and &#xH; into their characters; the semicolon is required (Commons Text NumericEntityUnescaper). */
public final class h_2 extends b_2 {
	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		int seqEnd = input.length();
		if (input.charAt(index) == '&' && index < seqEnd - 2 && input.charAt(index + 1) == '#') {
			int start = index + 2;
			boolean isHex = false;
			char firstChar = input.charAt(start);
			if (firstChar == 'x' || firstChar == 'X') {
				start++;
				isHex = true;
				if (start == seqEnd) {
					return 0;
				}
			}
			int end = start;
			while (end < seqEnd && Character.digit(input.charAt(end), 16) >= 0 && input.charAt(end) < 128) {
				end++;
			}
			if (end == seqEnd || input.charAt(end) != ';') {
				return 0;
			}
			int entityValue;
			try {
				entityValue = Integer.parseInt(input.subSequence(start, end).toString(), isHex ? 16 : 10);
			} catch (NumberFormatException nfe) {
				return 0;
			}
			out.append(Character.toChars(entityValue));
			return 2 + end - start + (isHex ? 1 : 0) + 1;
		}
		return 0;
	}
}
