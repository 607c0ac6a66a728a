/*
 * Checks the canonical names of the four charsets that Charsets exposes, including that its UCS-2
 * entry is UTF-16BE.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharsetsTest {
    @Test
    public void givesTheFourCharsets() {
        assertEquals("ISO-8859-1", Charsets.latin1Charset.name());
        assertEquals("UTF-16", Charsets.utf16Charset.name());
        assertEquals("US-ASCII", Charsets.usAsciiCharset.name());
        // UCS-2 is the big-endian two-byte encoding.
        assertEquals("UTF-16BE", Charsets.ucs2Charset.name());
    }
}
