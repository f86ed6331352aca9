package dalmetix;

/**
 * The bits of an ATA status register. Sent to the client as an object, so it has a no-argument
 * constructor and only these fields.
 */
public class ATAStatus
{
    public boolean busy;
    public boolean ready;
    public boolean drsc;
    public boolean dreq;
    public boolean error;

    public ATAStatus()
    {
    }

    /**
     * The error register is read with the status, but only the status bits are kept.
     */
    public ATAStatus(byte status, byte error)
    {
        busy = (status & 0x80) != 0;
        ready = (status & 0x40) != 0;
        drsc = (status & 0x10) != 0;
        dreq = (status & 0x08) != 0;
        this.error = (status & 0x01) != 0;
    }

    /**
     * A floating bus reads 0xFF: every bit set at once, which no drive reports.
     */
    public boolean IsValid()
    {
        return !(busy && ready && drsc && dreq && error);
    }
}
