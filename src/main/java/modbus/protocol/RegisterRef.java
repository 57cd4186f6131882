package modbus.protocol;

/**
 * Identifies a position within a register: its reference and a bit offset within it.
 */
public class RegisterRef
{
    private final int reference;
    private final int bit;

    public RegisterRef(int reference, int bit)
    {
        this.reference = reference;
        this.bit = bit;
    }

    public int getReference()
    {
        return reference;
    }

    public int getBit()
    {
        return bit;
    }
}
