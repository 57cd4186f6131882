/*
 * Holds three boolean settings that are fixed at construction and only read afterwards through
 * getters; nothing here acts on them.
 */
package modbus.protocol;

public class Flags
{
    private final boolean littleEndian;
    private final boolean wordRegisters;
    private final boolean wordCount;

    public Flags(boolean littleEndian, boolean wordRegisters, boolean wordCount)
    {
        this.littleEndian = littleEndian;
        this.wordRegisters = wordRegisters;
        this.wordCount = wordCount;
    }

    public Flags()
    {
        // Every setting defaults to false.
        this(false, false, false);
    }

    public boolean isLittleEndian()
    {
        return littleEndian;
    }

    public boolean isWordRegisters()
    {
        return wordRegisters;
    }

    public boolean isWordCount()
    {
        return wordCount;
    }
}
