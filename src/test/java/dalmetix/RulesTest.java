package dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import talvodor.Common.CopyBufferAllocationException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Rules that the drive jobs rest on: status bits, copy buffers and merged blocks.
 */
public class RulesTest
{
    @Test
    public void StatusBitsAndAFloatingBus()
    {
        // The assertions show 0x50 sets ready and drsc with busy, dreq and error clear.
        ATAStatus ready = new ATAStatus((byte) 0x50, (byte) 0);
        assertTrue(ready.ready && ready.drsc && ready.IsValid());
        assertFalse(ready.busy || ready.dreq || ready.error);
        ATAStatus failed = new ATAStatus((byte) 0x51, (byte) 0x40);
        assertTrue(failed.error && failed.IsValid());
        // A status and error of all ones is not valid.
        assertFalse(new ATAStatus((byte) 0xFF, (byte) 0xFF).IsValid());
    }

    @Test
    public void CopyBuffersAreReusedAndBounded() throws Exception
    {
        CopyBufferManager manager = new CopyBufferManager(512);
        ArrayList<CopyBuffer> buffers = new ArrayList<CopyBuffer>();
        try
        {
            // Allocates until the manager refuses, which shows the pool is bounded.
            while (true)
            {
                buffers.add(manager.Allocate());
            }
        }
        catch (CopyBufferAllocationException expected)
        {
        }
        assertTrue(buffers.size() > 1);
        assertNotSame(buffers.get(0), buffers.get(1));
        manager.Free(buffers.get(1));
        assertTrue(buffers.get(1).IsFree());
        // A freed buffer is the one handed out next.
        assertSame(buffers.get(1), manager.Allocate());
        manager.FreeAll();
        assertTrue(buffers.get(0).IsFree());
    }

    @Test
    public void BlocksThatTouchMergeIntoOneWhateverTheirOrder()
    {
        ArrayList<BlockOfSectors> blocks = new ArrayList<BlockOfSectors>(Arrays.asList(
                new BlockOfSectors(0, 1), new BlockOfSectors(2, 1), new BlockOfSectors(1, 1)));
        // Example: (0,1), (2,1) and (1,1) become one block starting at 0 with 3 sectors, although
        // they arrive out of order.
        assertEquals(Arrays.asList(new BlockOfSectors(0, 3)), BlockOfSectors.CreateMergedCopy(blocks));
    }
}
