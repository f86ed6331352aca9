package dalmetix.Enums;

/**
 * Fill kind that PatternBuffer records alongside its pattern string.
 */
public enum FillType
{
    Pattern,
    LBANumber
}
