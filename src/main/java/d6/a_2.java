package d6;

/** Runs the first of its translators that consumes the input (Commons Text AggregateTranslator). */
public final class a_2 extends b_2 {
	private final b_2[] translators;

	public a_2(b_2... translators) {
		this.translators = translators;
	}

	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		for (b_2 translator : translators) {
			int consumed = translator.translate(input, index, out);
			if (consumed != 0) {
				return consumed;
			}
		}
		return 0;
	}
}
