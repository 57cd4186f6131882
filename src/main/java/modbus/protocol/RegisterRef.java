package modbus.protocol;

/**
 * Identifies a position within a register. The second value is passed as a bit offset by the
 * master's coil functions.
 */
public class RegisterRef
{
    private final int reference;
    private final int count;

    public RegisterRef(int reference, int count)
    {
        this.reference = reference;
        this.count = count;
    }

    public int getReference()
    {
        return reference;
    }

    public int getCount()
    {
        return count;
    }
}
