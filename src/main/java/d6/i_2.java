package d6;

/** Turns \\ooo octal escapes into their characters (Commons Text OctalUnescaper). */
public final class i_2 extends b_2 {
	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		int remaining = input.length() - index - 1;
		StringBuilder builder = new StringBuilder();
		if (input.charAt(index) == '\\' && remaining > 0 && isOctalDigit(input.charAt(index + 1))) {
			builder.append(input.charAt(index + 1));
			if (remaining > 1 && isOctalDigit(input.charAt(index + 2))) {
				builder.append(input.charAt(index + 2));
				if (remaining > 2 && input.charAt(index + 1) <= '3' && isOctalDigit(input.charAt(index + 3))) {
					builder.append(input.charAt(index + 3));
				}
			}
			out.append((char) Integer.parseInt(builder.toString(), 8));
			return 1 + builder.length();
		}
		return 0;
	}

	private static boolean isOctalDigit(char ch) {
		return ch >= '0' && ch <= '7';
	}
}
