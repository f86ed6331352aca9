package dalmetix.Enums;

/**
 * Hash algorithms offered; htMD5 is the only constant listed here.
 */
public enum HashType
{
    htMD5
}
