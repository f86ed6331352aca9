package dalmetix;

import dalmetix.Enums.FillType;

/**
 * The buffer that erasing writes from, with the fill type and pattern it was last filled with.
 */
public class PatternBuffer
{
    private final CopyBuffer __Buffer;
    private FillType __FillType;
    private String __Pattern;

    public PatternBuffer(int size)
    {
        __Buffer = new CopyBuffer(size);
        // CopyBufferComparer reads a static buffer's ByteBuffer, so fills must reach it.
        __Buffer.SetStaticByteBuffer(true);
    }

    public CopyBuffer Buffer()
    {
        return __Buffer;
    }

    public FillType FillType()
    {
        return __FillType;
    }

    public String Pattern()
    {
        return __Pattern;
    }

    public void SetPatternType(FillType fillType, String pattern)
    {
        __FillType = fillType;
        __Pattern = pattern;
    }

    /**
     * Call after filling ByteData. clear() puts the position at 0, and both stores are the same
     * size, so the put fits exactly.
     */
    public void CopyByteDataToByteBuffer()
    {
        __Buffer.ByteBuffer().clear();
        __Buffer.ByteBuffer().put(__Buffer.ByteData());
    }
}
