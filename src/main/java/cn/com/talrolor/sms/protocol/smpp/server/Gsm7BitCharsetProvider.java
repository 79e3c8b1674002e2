/*
 * A CharsetProvider serving one charset, X-Gsm7Bit, whose decoder and encoder are driven by two
 * lookup strings. BASIC is indexed by septet value, and EXT holds escape pairs. Decoding maps each
 * octet through BASIC, or through EXT after 0x1B. Encoding prefers BASIC, falls back to an escape
 * pair and reports anything else as unmappable. When output fills, both loops leave the input
 * positioned on the character not yet handled, as CharsetDecoder and CharsetEncoder expect.
 */
package cn.com.talrolor.sms.protocol.smpp.server;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Provides "X-Gsm7Bit": the GSM 03.38 default alphabet, one septet an octet (unpacked), with the
 * escape 0x1B leading into the extension table.
 */
public class Gsm7BitCharsetProvider extends CharsetProvider {

    /**
     * The position in this string is the septet value, so it must hold exactly one character for
     * each value 0..127, in order.
     */
    private static final String BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    /** Pairs of extension code and character. */
    private static final String EXT = "\n\f\u0014^({)}/\\<[=~>]@|e€";

    /**
     * One shared instance answers every lookup.
     */
    private static final Charset GSM7 = new Gsm7BitCharset();

    @Override
    public Iterator<Charset> charsets() {
        return Collections.singletonList(GSM7).iterator();
    }

    @Override
    public Charset charsetForName(String name) {
        // The single name is matched case-insensitively; any other name gets null.
        return GSM7.name().equalsIgnoreCase(name) ? GSM7 : null;
    }

    private static class Gsm7BitCharset extends Charset {

        Gsm7BitCharset() {
            super("X-Gsm7Bit", new String[0]);
        }

        @Override
        public boolean contains(Charset cs) {
            // The charset contains only itself.
            return cs == this;
        }

        @Override
        public CharsetDecoder newDecoder() {
            return new CharsetDecoder(this, 1f, 1f) {
                @Override
                protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                    while (in.hasRemaining()) {
                        if (!out.hasRemaining()) {
                            return CoderResult.OVERFLOW;
                        }
                        // The top bit is dropped, so any octet indexes BASIC within 0..127.
                        int b = in.get() & 0x7f;
                        if (b == 0x1b) {
                            // A trailing escape is pushed back unconsumed. If no more input comes,
                            // the CharsetDecoder framework reports those remaining bytes as
                            // malformed.
                            if (!in.hasRemaining()) {
                                in.position(in.position() - 1);
                                return CoderResult.UNDERFLOW;
                            }
                            int e = in.get() & 0x7f;
                            char c = ' ';
                            // The scan checks only even positions, where the codes sit. An
                            // extension code with no pair decodes as a space.
                            for (int i = 0; i < EXT.length(); i += 2) {
                                if (EXT.charAt(i) == e) {
                                    c = EXT.charAt(i + 1);
                                }
                            }
                            out.put(c);
                        } else {
                            out.put(BASIC.charAt(b));
                        }
                    }
                    return CoderResult.UNDERFLOW;
                }
            };
        }

        @Override
        public CharsetEncoder newEncoder() {
            // Average 1.1 and worst case 2 octets per character; 0x3f replaces unmappable input.
            return new CharsetEncoder(this, 1.1f, 2f, new byte[] { 0x3f }) {
                @Override
                protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                    while (in.hasRemaining()) {
                        char c = in.get();
                        int b = BASIC.indexOf(c);
                        // Codes sit at even positions and characters at odd ones. The loop skips
                        // matches at even positions, so e ends on a character position or -1.
                        int e = EXT.indexOf(c, 1);
                        while (e > 0 && e % 2 == 0) {
                            e = EXT.indexOf(c, e + 1);
                        }
                        // BASIC wins when a character appears in both tables. The escape character
                        // itself is never emitted as a plain octet and falls through to
                        // unmappable.
                        if (b >= 0 && c != 0x1b) {
                            if (!out.hasRemaining()) {
                                in.position(in.position() - 1);
                                return CoderResult.OVERFLOW;
                            }
                            out.put((byte) b);
                        } else if (e > 0) {
                            if (out.remaining() < 2) {
                                in.position(in.position() - 1);
                                return CoderResult.OVERFLOW;
                            }
                            // The code written after 0x1B is the character just before the match
                            // in EXT.
                            out.put((byte) 0x1b).put((byte) EXT.charAt(e - 1));
                        } else {
                            in.position(in.position() - 1);
                            return CoderResult.unmappableForLength(1);
                        }
                    }
                    return CoderResult.UNDERFLOW;
                }
            };
        }
    }
}
