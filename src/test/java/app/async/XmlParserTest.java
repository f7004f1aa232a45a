/*
 * Parses strings with XmlParser, then checks node shapes, text extraction and validate's codes: 0
 * for a complete document, 1 for an unclosed element and -1 for empty input; parse returns null
 * for text without markup.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmlParserTest {
    static XmlNode parse(String s) {
        return XmlParser.parse(s.toCharArray(), s.length());
    }

    @Test
    public void emptyElementsHoldOneTextNodeAndCdataIsKeptAsIs() {
        XmlNode root = parse("<?xml version=\"1.0\"?>\n<a>\n  <b/>\n  <c></c>\n  <d><![CDATA[x<y]]>&amp;z</d>\n</a>");
        assertEquals(0, XmlParser.validate(root));
        XmlNode b = root.firstChild;
        assertEquals("b", b.name);
        // Both the self-closing b and the empty c hold a single type-0 child rather than none.
        assertEquals(0, b.firstChild.type);
        assertEquals(0, b.nextSibling.firstChild.type);
        String[] out = new String[1];
        XmlParser.extractText(root.lastChild, out);
        // entities stay for the reader of the value to unescape
        assertEquals("x<y&amp;z", out[0]);
    }

    @Test
    public void unclosedOrMissingDocumentsDoNotValidate() {
        assertEquals(1, XmlParser.validate(parse("<a><b>text</a>")));
        assertNull(parse("no xml"));
        assertEquals(-1, XmlParser.validate(parse("")));
    }
}
