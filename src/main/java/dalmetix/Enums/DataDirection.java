package dalmetix.Enums;

/**
 * Data phase direction for ProcessATACommand; ddNone means no data phase.
 */
public enum DataDirection
{
    ddNone,
    ddIn,
    ddOut
}
