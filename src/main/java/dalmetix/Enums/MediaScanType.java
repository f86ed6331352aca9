package dalmetix.Enums;

/**
 * Scan kinds; a serialized value carries the constant name, so renames matter.
 */
public enum MediaScanType
{
    Linear,
    Backward,
    Fast
}
