package escape;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Text put into SOAP arguments and DIDL-Lite, and the DIDL-Lite Result strings read back. */
public class EscapersTest {
	@Test
	public void escapesUriAndDidlTextForSoap() {
		// AvTransportUriCallback escapes the stream URI before it becomes a SOAP argument.
		assertEquals("http://127.0.0.1/a?x=1&amp;y=&lt;2&gt;", Escapers.escapeXml("http://127.0.0.1/a?x=1&y=<2>"));
		// Quotes are escaped, control characters that XML 1.0 forbids are dropped, C1 controls
		// other than NEL (0x85) become numeric references and other characters pass through.
		assertEquals("&quot;Rock &apos;n&apos; Roll&quot;&#128;\u0085é\uD83C\uDFB5",
				Escapers.escapeXml("\"Rock 'n' Roll\"\u0001\u0080\u0085é\uD83C\uDFB5"));
	}

	@Test
	public void unescapesDidlResult() {
		// A Result string holds DIDL-Lite escaped once more; titles inside it stay escaped once.
		String result = "&lt;DIDL-Lite&gt;&lt;dc:title&gt;A &amp;amp; B &#233;&#xE9;&apos;&lt;/dc:title&gt;&lt;/DIDL-Lite&gt;";
		assertEquals("<DIDL-Lite><dc:title>A &amp; B éé'</dc:title></DIDL-Lite>", Escapers.unescapeXml(result));
		// A reference without its semicolon is left as it is.
		assertEquals("&#233 &amp", Escapers.unescapeXml("&#233 &amp"));
	}

	@Test
	public void nestedDidlRoundTrip() {
		// The DIDL-Lite sent as metadata is built from escaped fields and escaped as a whole, and
		// the menu titles read back are unescaped twice.
		String title = "Tom & Jerry <Live> \"1\" 'x'";
		String didl = "<item><dc:title>" + Escapers.escapeXml(title) + "</dc:title></item>";
		String metadata = Escapers.escapeXml(didl);
		assertEquals(didl, Escapers.unescapeXml(metadata));
		assertEquals(title, Escapers.unescapeXml(Escapers.unescapeXml(Escapers.escapeXml(Escapers.escapeXml(title)))));
	}
}
