package app.util;

/**
 * Big-endian number conversion and bit operations on byte arrays. Bits are numbered from the
 * least significant bit of the first byte, as Modbus packs coils.
 */
public class ByteUtils
{
    public static void write(short value, byte[] buffer, int offset)
    {
        // High byte first; the casts drop the higher bits. 0x1234 is written as 12 34.
        buffer[offset] = (byte)(value >> 8);
        buffer[offset + 1] = (byte)value;
    }

    public static void write(int value, byte[] buffer, int offset)
    {
        // The high half goes at offset and the low half at offset + 2. The buffer needs 4 bytes
        // from offset.
        write((short)(value >> 16), buffer, offset);
        write((short)value, buffer, offset + 2);
    }

    public static void write(long value, byte[] buffer, int offset)
    {
        write((int)(value >> 32), buffer, offset);
        write((int)value, buffer, offset + 4);
    }

    public static void write(float value, byte[] buffer, int offset)
    {
        write(Float.floatToIntBits(value), buffer, offset);
    }

    public static void write(double value, byte[] buffer, int offset)
    {
        write(Double.doubleToLongBits(value), buffer, offset);
    }

    public static short readShort(byte[] buffer, int offset)
    {
        // The & 0xFF masks stop the bytes from being sign-extended before they are combined.
        return (short)(((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    public static int readInt(byte[] buffer, int offset)
    {
        // The low half is masked, or its sign would fill the upper bits. 00 01 FF FF gives
        // 0x0001FFFF, not -1.
        return (readShort(buffer, offset) << 16) | (readShort(buffer, offset + 2) & 0xFFFF);
    }

    public static long readLong(byte[] buffer, int offset)
    {
        // The low int is masked to 32 bits for the same reason.
        return ((long)readInt(buffer, offset) << 32) | (readInt(buffer, offset + 4) & 0xFFFFFFFFL);
    }

    public static float readFloat(byte[] buffer, int offset)
    {
        return Float.intBitsToFloat(readInt(buffer, offset));
    }

    public static double readDouble(byte[] buffer, int offset)
    {
        return Double.longBitsToDouble(readLong(buffer, offset));
    }

    /**
     * Two hex digits a byte, separated by spaces, e.g. "01 03 00 0A".
     */
    public static String toHex(byte[] buffer, int offset, int length)
    {
        StringBuffer text = new StringBuffer();
        for (int i = offset; i < offset + length; i++)
        {
            if (i > offset)
                text.append(' ');
            // The >> 4 sign-extends a negative byte, and & 0xF keeps only the high digit, so 0xAB
            // prints "AB".
            text.append(Character.toUpperCase(Character.forDigit((buffer[i] >> 4) & 0xF, 16)));
            text.append(Character.toUpperCase(Character.forDigit(buffer[i] & 0xF, 16)));
        }
        return text.toString();
    }

    private static boolean getBit(byte[] buffer, int bit)
    {
        // Bit 10 is bit 2 of byte 1.
        return (buffer[bit / 8] & (1 << (bit % 8))) != 0;
    }

    private static void setBit(byte[] buffer, int bit, boolean value)
    {
        if (value)
            buffer[bit / 8] |= (byte)(1 << (bit % 8));
        else
            buffer[bit / 8] &= (byte)~(1 << (bit % 8));
    }

    /**
     * Copies every bit of src into dst from bit bitOffset on, as far as dst reaches.
     */
    public static void insertBits(byte[] dst, byte[] src, int bitOffset)
    {
        // Stops at whichever array ends first; bits of dst outside the copied run are untouched.
        for (int i = 0; i < src.length * 8 && bitOffset + i < dst.length * 8; i++)
            setBit(dst, bitOffset + i, getBit(src, i));
    }

    /**
     * Fills dst with the bits of src from bit bitOffset on, as far as src reaches.
     */
    public static void extractBits(byte[] dst, byte[] src, int bitOffset)
    {
        for (int i = 0; i < dst.length * 8; i++)
            setBit(dst, i, bitOffset + i < src.length * 8 && getBit(src, bitOffset + i));
    }

    /**
     * Sets the first count bits and clears the rest.
     */
    public static void fillMask(byte[] buffer, int count)
    {
        // A count past the end sets every bit; a count of 0 or less clears all.
        for (int i = 0; i < buffer.length * 8; i++)
            setBit(buffer, i, i < count);
    }

    public static void andInPlace(byte[] a, byte[] b)
    {
        // Only the common length is combined; extra bytes of a keep their values.
        for (int i = 0; i < a.length && i < b.length; i++)
            a[i] &= b[i];
    }

    public static void andNotInPlace(byte[] a, byte[] b)
    {
        for (int i = 0; i < a.length && i < b.length; i++)
            a[i] &= (byte)~b[i];
    }

    public static void orInPlace(byte[] a, byte[] b)
    {
        for (int i = 0; i < a.length && i < b.length; i++)
            a[i] |= b[i];
    }

    /**
     * Swaps the two bytes of every 16-bit word; a trailing odd byte stays.
     */
    public static void swapWords(byte[] buffer)
    {
        // The i + 1 test leaves a trailing odd byte where it is.
        for (int i = 0; i + 1 < buffer.length; i += 2)
        {
            byte b = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = b;
        }
    }
}
