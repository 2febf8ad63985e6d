/*
 * Reads the clockwise rotation (0, 90, 180 or 270) from a JPEG stream's Exif orientation entry by
 * walking marker segments itself, and returns 0 on missing, unreadable or unsupported data.
 * readOrientation skips segments until the Exif APP1 block, reads its body into memory, picks the
 * byte order from the TIFF header and scans the first IFD. readInt and readFully are its byte
 * helpers.
 */
package app.screens;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifOrientation
{
    public static int readOrientation(InputStream stream)
    {
        if (stream == null) return 0;
        byte[] buf = new byte[8];
        int length = 0;
        boolean jump = true;
        // Each pass reads a two-byte marker; markers without a length continue, and other segments
        // carry a big-endian length and are skipped unless they hold the Exif block.
        while (jump)
        { // skip JPEG segments until the Exif block
            if (!readFully(stream, buf, 2) || ((buf[0] & 0xFF) != 0xFF))
            { // not a marker
                length = 0;
                break;
            }
            int marker = buf[1] & 0xFF;
            switch (marker)
            { // markers without a length field
            case 0xFF:
            case 0xD8:
            case 0x01: // TEM
                continue;
            case 0xD9:
            case 0xDA:
                return 0; // end of image or start of scan; stop here
            default:
                if (!readFully(stream, buf, 2))
                    return 0;
                length = readInt(buf, 0, 2, false);
                if (length < 2)
                {
                    Log.e("Exif", "Invalid length");
                    return 0;
                }
                // length now counts the payload; after the 6 signature bytes it counts only the
                // TIFF data.
                length -= 2; // exclude the 2-byte length field itself
                if ((marker == 0xE1) && (length >= 6))
                { // APP1 block found
                    if (!readFully(stream, buf, 6))
                        return 0;
                    length -= 6;
                    if ((readInt(buf, 0, 4, false) == 0x45786966) && (readInt(buf, 4, 2, false) == 0))
                    { // body of Exif header found
                        jump = false;
                    }
                }
                break;
            }
            if (jump)
            { // skip block for another segment to follow
                try
                {
                    stream.skip(length);
                }
                catch (IOException e)
                {
                    return 0;
                }
            }
        }
        if (length > 8)
        { // Exif data follows
            buf = new byte[length];
            if (!readFully(stream, buf, length))
                return 0;
            final int ifdOffset;
            final boolean littleEndian;
            int format = readInt(buf, 0, 4, false);
            switch (format)
            {
            case 0x49492A00: littleEndian = true; break;
            case 0x4D4D002A: littleEndian = false; break;
            default:
                Log.e("Exif", "Invalid byte order");
                return 0;
            }
            // The IFD offset is relative to the TIFF header, which starts at buf[0]; offset then
            // points past the 2-byte entry count at the first entry, and length counts the bytes
            // left from there.
            ifdOffset = readInt(buf, 4, 4, littleEndian);
            int offset = ifdOffset + 2;
            length -= offset;
            if ((offset < 10) // 8-byte TIFF header + 2-byte entry count
                || (offset > buf.length))
            {
                Log.e("Exif", "Invalid offset");
                return 0;
            }
            // Each 12-byte entry holds a tag, type, count and value; entries with another tag are
            // skipped, and the first matching entry's 2-byte value at +8 decides the result.
            for (int count = readInt(buf, ifdOffset, 2, littleEndian);
                (count-- > 0) && (length >= 12); // 12-byte IFD entry
                offset += 12, length -= 12)
            {
                if (readInt(buf, offset, 2, littleEndian) != 0x0112)
                    continue;
                int result = readInt(buf, offset + 8, 2, littleEndian);
                switch (result)
                {
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_NORMAL: return 0;
                default:
                    Log.i("Exif", "Unsupported orientation");
                    return 0;
                }
            }
            Log.i("Exif", "Orientation not found");
        }
        else
        {
            Log.i("Exif", "Orientation not found");
        }
        return 0;
    }

    /**
     * Builds the value most significant byte first; for little-endian it starts at the last byte
     * and walks backward. Example: bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
     */
    private static int readInt(byte[] buffer, int offset, int size, boolean littleEndian)
    {
        int increment;
        if (littleEndian)
        {
            increment = -1;
            offset += size - 1;
        }
        else
        {
            increment = 1;
        }
        int result = 0;
        for (; size-- > 0; offset += increment)
        {
            result = ((result << 8) | (int) (buffer[offset] & 0xFF));
        }
        return result;
    }

    /**
     * Makes a single read call, so a short read counts as failure just like an IOException.
     */
    private static boolean readFully(InputStream stream, byte[] buf, int length)
    {
        try
        {
            return stream.read(buf, 0, length) == length;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
