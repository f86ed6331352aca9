package dalmetix.Enums;

/**
 * Port modes; serialized enum values carry the name, not the ordinal.
 */
public enum PortCommutation
{
    SATA,
    IDE
}
