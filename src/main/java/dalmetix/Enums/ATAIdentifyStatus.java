package dalmetix.Enums;

/**
 * Identify outcomes; serialized enums travel by constant name, so renames matter.
 */
public enum ATAIdentifyStatus
{
    idsNotDetected,
    idsCDROMDetected,
    idsDiskDetected,
    idsTimeoutOrAbort
}
