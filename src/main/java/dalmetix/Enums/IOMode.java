package dalmetix.Enums;

/**
 * Transfer mode passed to ISCSI.ReadSectorsTimeout together with its timeout.
 */
public enum IOMode
{
    PIO,
    DMA
}
