package dalmetix;

import java.nio.ByteBuffer;

/**
 * One block of sector data with the result of the command that filled it. The data is in the
 * byte array, or in the direct byte buffer when the disk was in byte-buffer usage mode.
 */
public class CopyBuffer
{
    /**
     * The byte array and the direct ByteBuffer are both made at the same size. Either mode then
     * has room for a full block.
     */
    private final byte[] __ByteData;
    private final ByteBuffer __ByteBuffer;
    private boolean __IsStaticByteBuffer;
    private SCSIResultWithData __SCSIResultWithData;
    private int __DataSize;
    private boolean __IsFree;

    public CopyBuffer(int size)
    {
        __ByteData = new byte[size];
        // Direct memory lives outside the Java heap, which is why CopyBufferManager bounds how
        // many buffers exist.
        __ByteBuffer = ByteBuffer.allocateDirect(size);
        __IsFree = true;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    public boolean IsStaticByteBuffer()
    {
        return __IsStaticByteBuffer;
    }

    public void SetStaticByteBuffer(boolean value)
    {
        __IsStaticByteBuffer = value;
    }

    public SCSIResultWithData SCSIResultWithData()
    {
        return __SCSIResultWithData;
    }

    /**
     * Fill records the result and the size only. It never touches the byte array or the
     * ByteBuffer.
     */
    public void Fill(SCSIResultWithData result, int dataSize)
    {
        __SCSIResultWithData = result;
        __DataSize = dataSize;
    }

    public int DataSize()
    {
        return __DataSize;
    }

    public boolean IsFree()
    {
        return __IsFree;
    }

    /**
     * Package-private, so only dalmetix classes such as CopyBufferManager change the free flag.
     */
    void SetFree(boolean value)
    {
        __IsFree = value;
    }
}
