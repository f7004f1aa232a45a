package d6;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/** Replaces the longest key found at the index by its value (Commons Text LookupTranslator). */
public final class f_2 extends b_2 {
	private final Map<String, String> lookup = new HashMap<>();
	private final BitSet prefixSet = new BitSet();
	private int shortest = Integer.MAX_VALUE;
	private int longest;

	public f_2(Map<CharSequence, CharSequence> lookupMap) {
		for (Map.Entry<CharSequence, CharSequence> entry : lookupMap.entrySet()) {
			lookup.put(entry.getKey().toString(), entry.getValue().toString());
			prefixSet.set(entry.getKey().charAt(0));
			int sz = entry.getKey().length();
			if (sz < shortest) {
				shortest = sz;
			}
			if (sz > longest) {
				longest = sz;
			}
		}
	}

	@Override
	public int translate(CharSequence input, int index, StringBuilder out) {
		if (prefixSet.get(input.charAt(index))) {
			int max = Math.min(longest, input.length() - index);
			for (int i = max; i >= shortest; i--) {
				CharSequence subSeq = input.subSequence(index, index + i);
				String result = lookup.get(subSeq.toString());
				if (result != null) {
					out.append(result);
					return Character.codePointCount(subSeq, 0, subSeq.length());
				}
			}
		}
		return 0;
	}
}
