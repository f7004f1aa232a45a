package d6;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Entity tables (Commons Text EntityArrays); each odd table is the inverse of the one before it. */
public final class d_2 {
	private static final String ISO8859_1_NAMES = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr"
			+ " deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest"
			+ " Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml"
			+ " ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig"
			+ " agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml"
			+ " eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

	private static final String HTML40_EXTENDED = "402 fnof 913 Alpha 914 Beta 915 Gamma 916 Delta 917 Epsilon 918 Zeta 919 Eta"
			+ " 920 Theta 921 Iota 922 Kappa 923 Lambda 924 Mu 925 Nu 926 Xi 927 Omicron 928 Pi 929 Rho 931 Sigma 932 Tau"
			+ " 933 Upsilon 934 Phi 935 Chi 936 Psi 937 Omega 945 alpha 946 beta 947 gamma 948 delta 949 epsilon 950 zeta"
			+ " 951 eta 952 theta 953 iota 954 kappa 955 lambda 956 mu 957 nu 958 xi 959 omicron 960 pi 961 rho 962 sigmaf"
			+ " 963 sigma 964 tau 965 upsilon 966 phi 967 chi 968 psi 969 omega 977 thetasym 978 upsih 982 piv 8226 bull"
			+ " 8230 hellip 8242 prime 8243 Prime 8254 oline 8260 frasl 8472 weierp 8465 image 8476 real 8482 trade"
			+ " 8501 alefsym 8592 larr 8593 uarr 8594 rarr 8595 darr 8596 harr 8629 crarr 8656 lArr 8657 uArr 8658 rArr"
			+ " 8659 dArr 8660 hArr 8704 forall 8706 part 8707 exist 8709 empty 8711 nabla 8712 isin 8713 notin 8715 ni"
			+ " 8719 prod 8721 sum 8722 minus 8727 lowast 8730 radic 8733 prop 8734 infin 8736 ang 8743 and 8744 or"
			+ " 8745 cap 8746 cup 8747 int 8756 there4 8764 sim 8773 cong 8776 asymp 8800 ne 8801 equiv 8804 le 8805 ge"
			+ " 8834 sub 8835 sup 8836 nsub 8838 sube 8839 supe 8853 oplus 8855 otimes 8869 perp 8901 sdot 8968 lceil"
			+ " 8969 rceil 8970 lfloor 8971 rfloor 9001 lang 9002 rang 9674 loz 9824 spades 9827 clubs 9829 hearts"
			+ " 9830 diams 338 OElig 339 oelig 352 Scaron 353 scaron 376 Yuml 710 circ 732 tilde 8194 ensp 8195 emsp"
			+ " 8201 thinsp 8204 zwnj 8205 zwj 8206 lrm 8207 rlm 8211 ndash 8212 mdash 8216 lsquo 8217 rsquo 8218 sbquo"
			+ " 8220 ldquo 8221 rdquo 8222 bdquo 8224 dagger 8225 Dagger 8240 permil 8249 lsaquo 8250 rsaquo 8364 euro";

	/** ISO8859_1_ESCAPE */
	public static final Map<CharSequence, CharSequence> a;
	/** ISO8859_1_UNESCAPE */
	public static final Map<CharSequence, CharSequence> b;
	/** HTML40_EXTENDED_ESCAPE */
	public static final Map<CharSequence, CharSequence> c;
	/** HTML40_EXTENDED_UNESCAPE */
	public static final Map<CharSequence, CharSequence> d;
	/** BASIC_ESCAPE */
	public static final Map<CharSequence, CharSequence> e;
	/** BASIC_UNESCAPE */
	public static final Map<CharSequence, CharSequence> f;
	/** APOS_ESCAPE */
	public static final Map<CharSequence, CharSequence> g;
	/** APOS_UNESCAPE */
	public static final Map<CharSequence, CharSequence> h;
	/** JAVA_CTRL_CHARS_ESCAPE */
	public static final Map<CharSequence, CharSequence> i;
	/** JAVA_CTRL_CHARS_UNESCAPE */
	public static final Map<CharSequence, CharSequence> j;

	static {
		Map<CharSequence, CharSequence> m = new HashMap<>();
		String[] names = ISO8859_1_NAMES.split(" ");
		for (int n = 0; n < names.length; n++) {
			m.put(String.valueOf((char) (160 + n)), "&" + names[n] + ";");
		}
		a = Collections.unmodifiableMap(m);
		b = invert(a);

		m = new HashMap<>();
		String[] pairs = HTML40_EXTENDED.split(" ");
		for (int n = 0; n < pairs.length; n += 2) {
			m.put(String.valueOf((char) Integer.parseInt(pairs[n])), "&" + pairs[n + 1] + ";");
		}
		c = Collections.unmodifiableMap(m);
		d = invert(c);

		m = new HashMap<>();
		m.put("\"", "&quot;");
		m.put("&", "&amp;");
		m.put("<", "&lt;");
		m.put(">", "&gt;");
		e = Collections.unmodifiableMap(m);
		f = invert(e);

		m = new HashMap<>();
		m.put("'", "&apos;");
		g = Collections.unmodifiableMap(m);
		h = invert(g);

		m = new HashMap<>();
		m.put("\b", "\\b");
		m.put("\n", "\\n");
		m.put("\t", "\\t");
		m.put("\f", "\\f");
		m.put("\r", "\\r");
		i = Collections.unmodifiableMap(m);
		j = invert(i);
	}

	private static Map<CharSequence, CharSequence> invert(Map<CharSequence, CharSequence> map) {
		Map<CharSequence, CharSequence> inverted = new HashMap<>();
		for (Map.Entry<CharSequence, CharSequence> entry : map.entrySet()) {
			inverted.put(entry.getValue(), entry.getKey());
		}
		return Collections.unmodifiableMap(inverted);
	}
}
