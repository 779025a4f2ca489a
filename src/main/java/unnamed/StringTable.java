/*
 * Loads a packed string table from /lang.bin once at construction and returns strings by index. If
 * the resource cannot be read, the count stays 0 and every lookup returns the fallback text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable
{

    public static String missing = "?";
    int count = 0;
    byte[] data;

    public StringTable()
    {
        loadTable("/lang.bin");
    }

    // The table starts with big-endian offsets; each string is stored as a big-endian length and its bytes
    public final String getText(int i)
    {
        if(i >= count)
        {
            // Out-of-range indexes return the fallback followed by the index, e.g. "?7".
            return missing + i;
        }
        int offset = ((data[2 * i] & 0xff) << 8) + (data[2 * i + 1] & 0xff);
        // Stored offsets include the 3 header bytes that loadTable reads before filling data, so 3
        // is subtracted.
        offset -= 3;
        int length = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
        // Decoded with the platform default charset.
        return new String(data, offset + 2, length);
    }

    private void loadTable(String s)
    {
        try {
            InputStream is = getClass().getResourceAsStream(s);
            int size = ((is.read() & 0xff) << 8) + (is.read() & 0xff);
            count = is.read();
            data = new byte[size];
            new DataInputStream(is).readFully(data);
            is.close();
        } catch (Exception e) {
        }
    }
}
