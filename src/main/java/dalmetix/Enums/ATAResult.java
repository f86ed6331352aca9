package dalmetix.Enums;

/**
 * Command outcomes; BinaryDataFormatter sends enums by name, not by ordinal.
 */
public enum ATAResult
{
    ataOk,
    ataERR,
    ataRDYTimeout,
    ataUserAborted,
    ataHangUp
}
