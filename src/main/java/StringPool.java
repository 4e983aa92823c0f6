/*
 * Reads a block of length-prefixed strings into one byte array with a table of start offsets, and
 * decodes UTF-8 byte ranges into a StringBuffer.
 */
import java.io.DataInputStream;

public class StringPool {

    /**
     * Whichever offset table the data size selects has one more slot than there are strings, so
     * string i spans entries i and i+1.
     */
    private char[] offsets;
    private byte[] bytes;
    private int[] wideOffsets;
    private int stringCount;

    /**
     * Any read failure stops loading, and offsets not yet written stay 0.
     */
    public StringPool(DataInputStream din, int dataSize) {
        try {
            // The extra slot holds the end offset of the last string.
            this.stringCount = din.readChar() + 1;
            if ( dataSize <= 0xffff ) {
                this.offsets = new char[ this.stringCount ];
            } else {
                this.wideOffsets = new int[ this.stringCount ];
            }
            // dataSize also counts the 2-byte string count and one 2-byte length per string, which
            // comes to 2 * (count + 1) bytes. Example: dataSize 30 with 3 strings leaves 22 bytes
            // of string data.
            this.bytes = new byte[ dataSize - (this.stringCount << 1) ];
            this.stringCount--;
            int offset = 0;
            for (int i = 0; i < this.stringCount; ++i) {
                if ( this.offsets != null ) {
                    this.offsets[ i ] = (char)offset;
                } else {
                    this.wideOffsets[ i ] = offset;
                }
                short size = din.readShort();
                if ( size > 0 ) {
                    din.readFully( this.bytes, offset, size );
                }
                offset += size;
            }
            if ( this.offsets != null ) {
                this.offsets[this.stringCount] = (char)offset;
            } else {
                this.wideOffsets[this.stringCount] = offset;
            }
        } catch ( Exception e ) {
        }

    }
    
    /**
     * Inserts at offset rather than appending, so text can be placed inside existing buffer
     * content. A leading ASCII run is copied first; after that, lead bytes 0xC0-0xDF take one
     * continuation byte and 0xE0-0xEF take two. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
     */
    public static void decodeUtf8( byte[] srcBytes, int srcStart, int length, StringBuffer out, int offset ) {
        int i = 0, c;
        while ( i < length && (srcBytes[ srcStart + i ] & 128) == 0 ) {
            out.insert( offset++, (char)(srcBytes[ srcStart + i ] & 255) );
            i++;
        }
        while ( i < length ) {
            c = srcBytes[ srcStart + i++ ] & 255;
            switch ( c >> 4 ) {
                case 12:
                case 13:
                    c = (c & 31) << 6 | srcBytes[ srcStart + i++ ] & 63;
                    break;
                case 14:
                    c = (c & 15) << 12 | (srcBytes[ srcStart + i++ ] & 63) << 6 | (srcBytes[ srcStart + i++ ] & 63) << 0;
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                default:
                    // continuation and unsupported lead bytes become NUL
                    c = 0;
                    break;
            }
            out.insert( offset++, (char)c );
        }
    }
}
