package talberia.cBlocker.mms;

import java.nio.charset.Charset;

/**
 * An encoded-string value of an MMS header: the character set it names (an IANA MIBenum, 0 when it
 * names none) and its text bytes.
 */
class WapPushHeader {
    private final int charset;
    private final byte[] text;

    WapPushHeader(int charset, byte[] text) {
        this.charset = charset;
        this.text = text;
    }

    String getString() {
        String name;
        switch (charset) {
            case 3:
                name = "US-ASCII";
                break;
            case 4:
                name = "ISO-8859-1";
                break;
            // ISO-10646-UCS-2
            case 1000:
                name = "UTF-16BE";
                break;
            case 1015:
                name = "UTF-16";
                break;
            // UTF-8 (106), and text that names no character set, which is US-ASCII
            default:
                name = "UTF-8";
                break;
        }
        return new String(text, Charset.forName(name));
    }
}
