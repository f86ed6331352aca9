package dalmetix;

import talvodor.Common.CopyBufferAllocationException;

import java.util.ArrayList;

/**
 * Hands out copy buffers of one size and takes them back for reuse. Direct memory is not given
 * back by the JVM quickly, so the number of buffers is bounded.
 */
public class CopyBufferManager
{
    private static final int MAX_BUFFER_COUNT = 32;

    private final int __BufferSize;
    private final ArrayList<CopyBuffer> __Buffers = new ArrayList<CopyBuffer>();

    public CopyBufferManager(int bufferSize)
    {
        __BufferSize = bufferSize;
    }

    /**
     * Reuses the first free buffer, else creates one while fewer than MAX_BUFFER_COUNT exist. A
     * handed-out buffer is reset to byte-array mode, with no result and size 0. Its old data is
     * not cleared.
     */
    public synchronized CopyBuffer Allocate() throws CopyBufferAllocationException
    {
        CopyBuffer result = null;
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer.IsFree())
            {
                result = buffer;
                break;
            }
        }
        if (result == null)
        {
            if (__Buffers.size() >= MAX_BUFFER_COUNT)
            {
                throw new CopyBufferAllocationException("All " + MAX_BUFFER_COUNT + " copy buffers are in use");
            }
            result = new CopyBuffer(__BufferSize);
            __Buffers.add(result);
        }
        result.SetFree(false);
        result.SetStaticByteBuffer(false);
        result.Fill(null, 0);
        return result;
    }

    /**
     * Only sets the flag. The buffer stays in the list for reuse, and freeing twice just sets it
     * again.
     */
    public synchronized void Free(CopyBuffer buffer)
    {
        buffer.SetFree(true);
    }

    /**
     * Marks every buffer free, even ones callers still hold. The list never shrinks.
     */
    public synchronized void FreeAll()
    {
        for (CopyBuffer buffer : __Buffers)
        {
            buffer.SetFree(true);
        }
    }
}
