package escape;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.apache.commons.text.translate.NumericEntityUnescaper;
import org.apache.commons.text.translate.OctalUnescaper;
import org.apache.commons.text.translate.UnicodeUnescaper;
import org.apache.commons.text.translate.UnicodeUnpairedSurrogateRemover;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Escapers {
	public static final AggregateTranslator xmlEscaper;

	public static final AggregateTranslator unescaper;

	public static final AggregateTranslator xmlUnescaper;

	static {
		Map<CharSequence, CharSequence> controlEscapes;
		Map<CharSequence, CharSequence> markupEscapes;
		Map<CharSequence, CharSequence> extraMarkupEscapes;
		Map<CharSequence, CharSequence> entityEscapes;
		Map<CharSequence, CharSequence> markupUnescapes;
		Map<CharSequence, CharSequence> entityUnescapes;
		{
			Map<CharSequence, CharSequence> m = new HashMap<>();
			m.put("\"", "\\\"");
			m.put("\\", "\\\\");
			controlEscapes = EntityArrays.JAVA_CTRL_CHARS_ESCAPE;
			CharSequenceTranslator[] quoteTrans = {new LookupTranslator(Collections.unmodifiableMap(m)), new LookupTranslator(controlEscapes), JavaUnicodeEscaper.outsideOf(32, 127)};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CharSequenceTranslator et = quoteTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			Map<CharSequence, CharSequence> m = new HashMap<>();
			m.put("'", "\\'");
			m.put("\"", "\\\"");
			m.put("\\", "\\\\");
			m.put("/", "\\/");
			CharSequenceTranslator[] quoteSlashTrans = {new LookupTranslator(Collections.unmodifiableMap(m)), new LookupTranslator(controlEscapes), JavaUnicodeEscaper.outsideOf(32, 127)};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CharSequenceTranslator et = quoteSlashTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			Map<CharSequence, CharSequence> m = new HashMap<>();
			m.put("\"", "\\\"");
			m.put("\\", "\\\\");
			m.put("/", "\\/");
			CharSequenceTranslator[] doubleQuoteSlashTrans = {new LookupTranslator(Collections.unmodifiableMap(m)), new LookupTranslator(controlEscapes), JavaUnicodeEscaper.outsideOf(32, 126)};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CharSequenceTranslator et = doubleQuoteSlashTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			// Control characters that are removed
			Map<CharSequence, CharSequence> l = new HashMap<>();
			l.put("\0", "");
			l.put("\u0001", "");
			l.put("\u0002", "");
			l.put("\u0003", "");
			l.put("\u0004", "");
			l.put("\u0005", "");
			l.put("\u0006", "");
			l.put("\u0007", "");
			l.put("\b", "");
			l.put("\u000b", "");
			l.put("\f", "");
			l.put("\u000e", "");
			l.put("\u000f", "");
			l.put("\u0010", "");
			l.put("\u0011", "");
			l.put("\u0012", "");
			l.put("\u0013", "");
			l.put("\u0014", "");
			l.put("\u0015", "");
			l.put("\u0016", "");
			l.put("\u0017", "");
			l.put("\u0018", "");
			l.put("\u0019", "");
			l.put("\u001a", "");
			l.put("\u001b", "");
			l.put("\u001c", "");
			l.put("\u001d", "");
			l.put("\u001e", "");
			l.put("\u001f", "");
			l.put("\ufffe", "");
			l.put("\uffff", "");
			markupEscapes = EntityArrays.BASIC_ESCAPE;
			extraMarkupEscapes = EntityArrays.APOS_ESCAPE;
			xmlEscaper = new AggregateTranslator(
					new LookupTranslator(markupEscapes),
					new LookupTranslator(extraMarkupEscapes),
					new LookupTranslator(Collections.unmodifiableMap(l)),
					NumericEntityEscaper.between(127, 132),
					NumericEntityEscaper.between(134, 159),
					new UnicodeUnpairedSurrogateRemover()
			);
		}
		{
			Map<CharSequence, CharSequence> pageTrans = new HashMap<>();
			pageTrans.put("\0", "");
			pageTrans.put("\u000b", "&#11;");
			pageTrans.put("\f", "&#12;");
			pageTrans.put("\ufffe", "");
			pageTrans.put("\uffff", "");

			CharSequenceTranslator[] xmlAttrs = new CharSequenceTranslator[]{
					new LookupTranslator(markupEscapes),
					new LookupTranslator(extraMarkupEscapes),
					new LookupTranslator(Collections.unmodifiableMap(pageTrans)),
					NumericEntityEscaper.between(1, 8),
					NumericEntityEscaper.between(14, 31),
					NumericEntityEscaper.between(127, 132),
					NumericEntityEscaper.between(134, 159),
					new UnicodeUnpairedSurrogateRemover()
			};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				CharSequenceTranslator et = xmlAttrs[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			entityEscapes = EntityArrays.ISO8859_1_ESCAPE;
			CharSequenceTranslator[] entityTrans = {new LookupTranslator(markupEscapes), new LookupTranslator(entityEscapes)};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				CharSequenceTranslator et = entityTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			CharSequenceTranslator[] extendedEntityTrans = {new LookupTranslator(markupEscapes), new LookupTranslator(entityEscapes), new LookupTranslator(EntityArrays.HTML40_EXTENDED_ESCAPE)};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CharSequenceTranslator et = extendedEntityTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			Map<CharSequence, CharSequence> m = new HashMap<>();
			m.put("|", "\\|");
			m.put("&", "\\&");
			m.put(";", "\\;");
			m.put("<", "\\<");
			m.put(">", "\\>");
			m.put("(", "\\(");
			m.put(")", "\\)");
			m.put("$", "\\$");
			m.put("`", "\\`");
			m.put("\\", "\\\\");
			m.put("\"", "\\\"");
			m.put("'", "\\'");
			m.put(" ", "\\ ");
			m.put("\t", "\\\t");
			m.put("\r\n", "");
			m.put("\n", "");
			m.put("*", "\\*");
			m.put("?", "\\?");
			m.put("[", "\\[");
			m.put("#", "\\#");
			m.put("~", "\\~");
			m.put("=", "\\=");
			m.put("%", "\\%");
			Map<CharSequence, CharSequence> lookupMap = Collections.unmodifiableMap(m);

			if (lookupMap == null) {
				throw new InvalidParameterException("lookupMap cannot be null");
			}
			Map<String, String> lookup = new HashMap<>();
			BitSet prefixSet = new BitSet();
			int min = Integer.MAX_VALUE;
			int max = 0;
			for (Map.Entry<CharSequence, CharSequence> entry : lookupMap.entrySet()) {
				lookup.put(entry.getKey().toString(), entry.getValue().toString());
				prefixSet.set(entry.getKey().charAt(0));
				int sz = entry.getKey().length();
				if (sz < min) {
					min = sz;
				}
				if (sz > max) {
					max = sz;
				}
			}
		}
		{
			Map<CharSequence, CharSequence> m = new HashMap<>();
			m.put("\\\\", "\\");
			m.put("\\\"", "\"");
			m.put("\\'", "'");
			m.put("\\", "");
			unescaper = new AggregateTranslator(
					new OctalUnescaper(),
					new UnicodeUnescaper(),
					new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_UNESCAPE),
					new LookupTranslator(Collections.unmodifiableMap(m))
			);
		}
		{
			markupUnescapes = EntityArrays.BASIC_UNESCAPE;
			entityUnescapes = EntityArrays.ISO8859_1_UNESCAPE;
			CharSequenceTranslator[] entityUnescapeTrans = {new LookupTranslator(markupUnescapes), new LookupTranslator(entityUnescapes), new NumericEntityUnescaper()};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				CharSequenceTranslator et = entityUnescapeTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			CharSequenceTranslator[] extendedEntityUnescapeTrans = {new LookupTranslator(markupUnescapes), new LookupTranslator(entityUnescapes), new LookupTranslator(EntityArrays.HTML40_EXTENDED_UNESCAPE),
					new NumericEntityUnescaper()};
			List<CharSequenceTranslator> l = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				CharSequenceTranslator et = extendedEntityUnescapeTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		xmlUnescaper = new AggregateTranslator(new LookupTranslator(markupUnescapes), new LookupTranslator(EntityArrays.APOS_UNESCAPE), new NumericEntityUnescaper());
	}

	/************************************************************************************************
	 * Translates the given String with the XML escaper
	 * 
	 * @param s
	 *            The String to escape
	 * @return The escaped String
	 ***********************************************************************************************/
	public static String escapeXml (String s) {
		return xmlEscaper.translate(s);
	}

	public static final String unescapeXml (String s) {
		return xmlUnescaper.translate(s);
	}
}
