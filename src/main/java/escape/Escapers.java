package escape;

import d6.a_2;
import d6.b_2;
import d6.d_2;
import d6.e_2;
import d6.f_2;
import d6.g_2;
import d6.h_2;
import d6.i_2;
import d6.j_2;
import d6.k_2;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Escapers {
	public static final a_2 xmlEscaper;

	public static final a_2 unescaper;

	public static final a_2 xmlUnescaper;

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
			controlEscapes = d_2.i;
			b_2[] quoteTrans = {new f_2(Collections.unmodifiableMap(m)), new f_2(controlEscapes), new e_2(127)};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				b_2 et = quoteTrans[i];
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
			b_2[] quoteSlashTrans = {new f_2(Collections.unmodifiableMap(m)), new f_2(controlEscapes), new e_2(127)};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				b_2 et = quoteSlashTrans[i];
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
			b_2[] doubleQuoteSlashTrans = {new f_2(Collections.unmodifiableMap(m)), new f_2(controlEscapes), new e_2(126)};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				b_2 et = doubleQuoteSlashTrans[i];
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
			markupEscapes = d_2.e;
			extraMarkupEscapes = d_2.g;
			xmlEscaper = new a_2(
					new f_2(markupEscapes),
					new f_2(extraMarkupEscapes),
					new f_2(Collections.unmodifiableMap(l)),
					new g_2(127, 132),
					new g_2(134, 159),
					new k_2()
			);
		}
		{
			Map<CharSequence, CharSequence> pageTrans = new HashMap<>();
			pageTrans.put("\0", "");
			pageTrans.put("\u000b", "&#11;");
			pageTrans.put("\f", "&#12;");
			pageTrans.put("\ufffe", "");
			pageTrans.put("\uffff", "");

			b_2[] xmlAttrs = new b_2[]{
					new f_2(markupEscapes),
					new f_2(extraMarkupEscapes),
					new f_2(Collections.unmodifiableMap(pageTrans)),
					new g_2(1, 8),
					new g_2(14, 31),
					new g_2(127, 132),
					new g_2(134, 159),
					new k_2()
			};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				b_2 et = xmlAttrs[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			entityEscapes = d_2.a;
			b_2[] entityTrans = {new f_2(markupEscapes), new f_2(entityEscapes)};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				b_2 et = entityTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			b_2[] extendedEntityTrans = {new f_2(markupEscapes), new f_2(entityEscapes), new f_2(d_2.c)};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				b_2 et = extendedEntityTrans[i];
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
			unescaper = new a_2(
					new i_2(),
					new j_2(),
					new f_2(d_2.j),
					new f_2(Collections.unmodifiableMap(m))
			);
		}
		{
			markupUnescapes = d_2.f;
			entityUnescapes = d_2.b;
			b_2[] entityUnescapeTrans = {new f_2(markupUnescapes), new f_2(entityUnescapes), new h_2()};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				b_2 et = entityUnescapeTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		{
			b_2[] extendedEntityUnescapeTrans = {new f_2(markupUnescapes), new f_2(entityUnescapes), new f_2(d_2.d),
					new h_2()};
			List<b_2> l = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				b_2 et = extendedEntityUnescapeTrans[i];
				if (et != null) {
					l.add(et);
				}
			}
		}
		xmlUnescaper = new a_2(new f_2(markupUnescapes), new f_2(d_2.h), new h_2());
	}

	/************************************************************************************************
	 * Translates the given String with the XML escaper
	 * 
	 * @param s
	 *            The String to escape
	 * @return The escaped String
	 ***********************************************************************************************/
	public static String escapeXml (String s) {
		return xmlEscaper.b(s);
	}

	public static final String unescapeXml (String s) {
		return xmlUnescaper.b(s);
	}
}
