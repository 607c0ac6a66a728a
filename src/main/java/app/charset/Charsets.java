/*
 * Holds shared Charset instances for Latin-1, UTF-16, US-ASCII and UCS-2, looked up by name once
 * when the class loads.
 */
package app.charset;

import java.nio.charset.Charset;

public final class Charsets {
    public final static Charset latin1Charset = Charset.forName("ISO-8859-1");
    public final static Charset utf16Charset = Charset.forName("UTF-16");

    public final static Charset usAsciiCharset = Charset.forName("US-ASCII");
    public final static Charset ucs2Charset = Charset.forName("ISO-10646-UCS-2");
}
