package com.melvaza.livesite.common.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.hibernate.lob.ReaderInputStream;

/**
 * URL encoder, follows RFC 1738 URL Escape Code specification.  RFC 1738
 * specifies the 7-bit US-ASCII characters using URL escape sequences.
 * UTF8 introduces multi-byte sequences, which we use with this codec
 * to translate non-US-ASCII characters.
 *
 *
 */
public class URLUTF8Codec implements Codec{
    /**
     * Holds no state. Every get call builds a new Encoder or Decoder.
     */
    private static final URLUTF8Codec INSTANCE = new URLUTF8Codec();


    /**
     * Gets an instance of the Codec that may be used in a reentrant manner.  Note
     * that each get{Encoder|Decoder} call attached the the Codec returned by this
     * method will create a new stateful instance.  Thus an Encoder or Decoder might
     * not be thread safe.
     *
     * @return singleton Codec instance
     */
    public static URLUTF8Codec getInstance() { return INSTANCE; }

    /**
     * Values are charater based
     *
     * @return Codec.CHAR
     */
    public int getRawType() { return CHAR; }

    /**
     * Encoded values are byte based
     *
     * @return Codec.BYTE
     */
    public int getEncodedType() { return BYTE; }

    /**
     * Gets an instance of a single use Encoder.
     *
     * @param out destination for encoded values
     * @return Encoder
     */
    public Encoder getEncoder(OutputStream out) { return new Encoder(out); }
    /**
     * Gets an instance of a single use Encoder.
     *
     * @param out destination for encoded values
     * @return Encoder
     */
    public StringEncoder getStringEncoder(Writer out) { return new StringEncoder(out); }
    /** Returns a non char-optimized Encoder */
    public Encoder getEncoder(Writer out) { return new Encoder(new WriterOutputStream(out)); }
    /**
     * Gets an instance of a single use Decoder.
     *
     * @param in source of encoded values, read one at a time.
     * @return Decoder
     */
    public Decoder getDecoder(InputStream in) { return new Decoder(in); }
    /**
     * Gets an instance of a single use Decoder.  Note that this Decoder
     * does not buffer, each call to 'read' will read a char from the
     * Reader, i.e., the some (!) work is required to batch up values
     * when encoded data is read from another Reader.
     *
     * @param in source of encoded values, read one at a time.
     * @return Decoder
     */
    public Decoder getDecoder(Reader in) { return new Decoder(new ReaderInputStream(in)); }
    /**
     * Quick static method to encode a value.  To encode in bulk over a
     * stream.  Characters outside US-ASCII are written as escaped UTF8
     * byte sequences.
     *
     * @param raw String to be encoded
     * @return byte values with escaped values
     */
    public static byte[] encode(String raw)
    {
        // Null input gives null output, as does an IOException below.
        if ( raw == null )
            return null;
        // The capacity is only a starting size. A non-ASCII char grows to as many as nine bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length());
        Encoder e = INSTANCE.getEncoder(out);
        try
        {
            e.write(raw);
            e.close();
        }
        catch ( IOException impossible )
        {
            impossible.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }
    /**
     * Quick static method to decode a value.  To decode in bulk over a
     * stream.
     *
     * @param encoded values which may be escaped
     * @return decoded String without escaped values
     */
    public static String decode(byte[] encoded)
    {
        if ( encoded == null )
            return null;

        StringBuffer resultBuf = new StringBuffer(encoded.length);
        InputStream in = new ByteArrayInputStream(encoded);
        URLUTF8Codec.Decoder d = INSTANCE.getDecoder(in);
        try
        {
            int r;
            // A malformed escape ends the loop with an IOException, and null is returned.
            while ( (r=d.read()) != Decoder.EOF )
            {
                // Decoded values never exceed 0xFFFF (4 + 6 + 6 bits), so each one fits in one
                // char.
                resultBuf.append((char)r);
            }
            return resultBuf.toString();
        }
        catch ( IOException badlyEncoded )
        {
            badlyEncoded.printStackTrace();
            return null;
        }
    }
    /**
     * Quick static method to encode a value.  To encode in bulk over a
     * stream.
     *
     * @param raw String to be encoded
     * @return values with escaped values
     */
    public static String encodeString(String raw)
    {
        if ( raw == null )
            return null;
        class JDK11CompatibleStringWriter
        extends StringWriter
        {
            JDK11CompatibleStringWriter(int i) { super(i); }
        }

        // The doubled length is an initial capacity hint, and the writer grows as needed.
        StringWriter out = new JDK11CompatibleStringWriter(raw.length()*2);
        StringEncoder e = INSTANCE.getStringEncoder(out);
        try
        {
            e.write(raw);
            e.close();
        }
        catch ( IOException impossible )
        {
            impossible.printStackTrace();
            return null;
        }
        return out.toString();
    }
    /**
     * Quick static method to decode a value.  To decode in bulk over a
     * stream.
     *
     * @param encoded values which may be escaped
     * @return decoded String without escaped values
     */
    public static String decodeString(String encoded)
    {
        if ( encoded == null )
            return null;

        // getBytes uses the platform default charset. Encoded text is expected to be ASCII, where
        // ASCII-compatible charsets agree.
        byte[] b = encoded.getBytes();

        StringBuffer resultBuf = new StringBuffer(b.length);
        InputStream in = new ByteArrayInputStream(b);
        URLUTF8Codec.Decoder d = INSTANCE.getDecoder(in);
        try
        {
            int r;
            while ( (r=d.read()) != Decoder.EOF )
            {
                resultBuf.append((char)r);
            }
            return resultBuf.toString();
        }
        catch ( IOException badlyEncoded )
        {
            badlyEncoded.printStackTrace();
            return null;
        }
    }
    /**
     * Implementation of Encoder.
     */
    public static class Encoder
    extends ByteEncodingWriter
    {
        /**
         * Holds a lowercase hex triple for every byte value, since Character.forDigit yields
         * lowercase. For example, 0x2F maps to "%2f".
         */
        private static final byte[][] HEX_BYTE = new byte[256][];
        static {
            for ( int i = 0; i < 256; i++ )
            {
                HEX_BYTE[i] = new byte[]{'%',(byte)Character.forDigit(i>>4,16),(byte)Character.forDigit(i&0x0f,16)};
            }
        }
        public Encoder(OutputStream out)
        { super(out); }

        /**
         * ch is used to index a 256-entry table, so it must lie in 0 to 0xFFFF.
         */
        public void write(int ch) throws IOException
        {
            // Letters, digits and the RFC 1738 characters other than '+' pass through. Space is not
            // among them, so it reaches the '+' branch.
            if ( ('A' <= ch && ch <= 'Z')
              || ('a' <= ch && ch <= 'z')
              || ('0' <= ch && ch <= '9')
              || (ch != '+' && -1 != URLUTF8Codec.RFC_1738_DONOTENCODE_CHARS.indexOf(ch)))
            {
                mOut.write(ch);
            }
            else if ( ch == ' ') // convert to inefficient, but traditional, "+" convention
                mOut.write('+');
            else if ( ch <= '\177')
            {
                mOut.write(HEX_BYTE[ch]);
            }
            else if ( ch <= '\u07FF') // use two bytes
            {
                // Writes UTF-8 110xxxxx 10xxxxxx. U+00E9 gives 192|3 and 128|0x29, written
                // "%c3%a9".
                mOut.write(HEX_BYTE[192|(ch >> 6)]);
                mOut.write(HEX_BYTE[128|(ch&63)]);
            }
            else //use three bytes
            {
                // Writes UTF-8 1110xxxx 10xxxxxx 10xxxxxx. U+20AC gives "%e2%82%ac".
                mOut.write(HEX_BYTE[224|(ch >> 12)]);
                mOut.write(HEX_BYTE[128|(63&(ch >> 6))]);
                mOut.write(HEX_BYTE[128|(ch&63)]);
            }
        }
    }
    /**
     * Implementation of Decoder
     */
    public static class Decoder
    extends ByteDecodingReader
    {
        public Decoder(InputStream in) { super(in); }

        public int read() throws IOException
        {
            // A -1 from the stream is passed on as Decoder.EOF.
            int r = mIn.read();
            if ( r == -1 )
                return EOF;

            // Only '%' and '+' get special handling.
            byte b = (byte)r;

            if ( b == '%' )
            {
                int result = internalReadByte(mIn);
                // Lead bytes 0xE0 and up read two more escapes, and 0xC0 to 0xDF read one more.
                // Lower values are returned as the single byte, so "%2f" gives '/'.
                if ( result >= 224 ) //read 3 bytes of a 3 byte UTF8 character
                {
                    // For "%e2%82%ac", this gives (2<<12)|(2<<6)|0x2c = 0x20AC.
                    result = (result&0x0f) << 12;
                    internalReadPercent(mIn);

                    int second = internalReadByte(mIn);
                    // Each continuation byte must have the form 10xxxxxx.
                    if ( (second&0xC0) != 0x80 )
                        throw new CharConversionException("URL/UTF8 decode: improper byte 2 of 3");
                    result |= (second&0x3f) << 6;

                    internalReadPercent(mIn);
                    int third = internalReadByte(mIn);
                    if ( (third&0xC0) != 0x80 )
                        throw new CharConversionException("URL/UTF8 decode: improper byte 3 of 3");
                    result |= (third&0x3f);
                }
                else if ( result >= 192 ) // read 2 byte UTF8 character
                {
                    result = (result&0x1f) << 6;
                    internalReadPercent(mIn);

                    int second = internalReadByte(mIn);
                    if ( (second&0xC0) != 0x80 )
                        throw new CharConversionException("URL/UTF8 decode: improper byte 2 of 2");
                    result |= second&0x3f;
                }
                return result;
            }
            else if ( b == '+' )  // "+" was used instead of "%20"
                return ' ';

            return (char)b;
        }

        /**
         * Reads a % character from a stream.  Throws exceptions
         * if reading from the stream fails or if the character is
         * not '%'
         *
         * @param in stream to read
         */
        private static void internalReadPercent(InputStream in)
        throws IOException, CharConversionException, EOFException
        {
            // A truncated sequence raises EOFException, and a missing '%' raises
            // CharConversionException. Both are IOExceptions, so decode and decodeString return
            // null.
            int r = in.read();
            if ( r == -1 )
                throw new EOFException();
            if ( (char)r != '%' )
                throw new CharConversionException("Expected % character");
        }
        /**
         * Reads 2 bytes from the stream, which should be hexadecimal characters
         * and then returns the byte specified by the 2 characters
         *
         * @param in stream to read
         * @return value of characters parsed as a single byte
         */
        private static int internalReadByte(InputStream in)
        throws IOException, CharConversionException, EOFException
        {
            int b;

            // Reads the high nibble first. Character.digit accepts both upper and lower case hex.
            b = readHexDigit(in)<<4;
            b |= readHexDigit(in);

            return b;
        }
        private static int readHexDigit(InputStream in)
        throws IOException, CharConversionException, EOFException
        {
            int r = in.read();
            if ( r == -1 )
                throw new EOFException();

            int result =  Character.digit((char)r,16);

            // Character.digit returns -1 for a non-hex char.
            if ( result < 0 || result > 0x0f )
                throw new CharConversionException("URL/UTF8 decode: not hex digit: " + ((char)r));
            return result;
        }
    }

    public static class StringEncoder extends FastCharEncodingWriter2
    {
        /**
         * Marks which ASCII chars are copied as-is. Space stays false, so writeChar emits '+' for
         * it.
         */
        private static final boolean[] UNCHANGED = new boolean[128];
        static {
            for ( char ch = 0; ch < 128; ch++ )
            {
                if ( ('A' <= ch && ch <= 'Z')
                  || ('a' <= ch && ch <= 'z')
                  || ('0' <= ch && ch <= '9')
                  || (ch != '+' && -1 != URLUTF8Codec.RFC_1738_DONOTENCODE_CHARS.indexOf(ch)))
                {
                    UNCHANGED[ch] = true;
                }
                else if ( ch == ' ') // convert to inefficient, but traditional, "+" convention
                    UNCHANGED[ch] = false;
            }
        }
        private static final char[] HEXC = new char[]{
                                             '0','1','2','3','4','5','6','7',
                                             '8','9','a','b','c','d','e','f'
                                        };

        public StringEncoder(Writer out)
        {
            super(out);
        }

        /**
         * The longest output is three %xx escapes for a three-byte char, which is 9 chars.
         */
        protected int getMaxCharSize() { return 9; }

        /**
         * Emits the same lowercase escapes as Encoder and returns the index just past them.
         */
        protected int writeChar(char ch, int index, char[] buf) throws IOException
        {
            if ( ch <= '\177' )
            {
                if ( UNCHANGED[ch] )
                    buf[index++] = ch;
                else if ( ch == ' ') // convert to inefficient, but traditional, "+" convention
                    buf[index++] = '+';
                else
                {
                    buf[index++] = '%';
                    buf[index++] = HEXC[ch>>4];
                    buf[index++] = HEXC[ch&0x0f];
                }
            }
            else if ( ch <= '\u07FF' ) // use two bytes
            {
                buf[index++] = '%';
                // The first byte is 110 plus bits 10..6, so the high digit is 0xc|bit 10 and the
                // low digit is bits 9..6. U+00E9 gives "%c3".
                buf[index++] = HEXC[0xc|((ch >> 10)&1)];
                buf[index++] = HEXC[(ch >> 6)&0x0f];
                buf[index++] = '%';
                // The continuation byte is 10 plus bits 5..0, so its high digit is 0x8|bits 5..4.
                buf[index++] = HEXC[0x8|((ch >> 4)&0x3)];
                buf[index++] = HEXC[ch&0x0f];
            }
            else //use three bytes
            {
                buf[index++] = '%';
                // A three-byte lead is always 0xE_, so its high digit is the literal 'e'.
                buf[index++] = 'e';
                buf[index++] = HEXC[(ch >> 12)&0x0f];
                buf[index++] = '%';
                buf[index++] = HEXC[0x8|((ch >> 10)&0x3)];
                buf[index++] = HEXC[(ch >> 6)&0x0f];
                buf[index++] = '%';
                buf[index++] = HEXC[0x8|((ch >> 4)&0x3)];
                buf[index++] = HEXC[ch&0x0f];
            }
            return index;
        }
    }
    /**
     * Following RFC1738 spec, the following do not need to be encoded (i.e., the escape
     * value would be the character in it's original form).
     */
    public static final String RFC_1738_DONOTENCODE_CHARS = ";/?:@=&$-_.+!*'(),";
}
