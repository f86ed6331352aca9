package dalmetix.Enums;

/**
 * Task-file registers; the ordinal is the offset from the channel's base port, irAlt is the
 * alternate status / device control register.
 */
public enum IDERegister
{
    /**
     * Keep this order: each ordinal is the port offset, ir0 at base.
     */
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    irAlt
}
