package dalmetix;

import dalmetix.Enums.IDERegister;

/**
 * A set of task-file register values plus a bit mask of which registers were set, with bit n for
 * register ordinal n.
 */
public class ATARegisters
{

    private byte[] __Regs = new byte[]
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private short __RegsMask = 0;

    public ATARegisters()
    {
    }

    public ATARegisters(byte[] regs, short mask)
    {
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }
        __Regs = regs;
        __RegsMask = mask;
    }

    public byte Get(IDERegister reg)
    {
        return __Regs[reg.ordinal()];
    }

    public void Set(IDERegister reg, byte value)
    {
        __Regs[reg.ordinal()] = value;
        // Set always marks its register in the mask, even when the value written is 0.
        __RegsMask |= 1 << reg.ordinal();
    }

    public short GetRegMask()
    {
        return __RegsMask;
    }
}
