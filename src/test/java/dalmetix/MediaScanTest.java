package dalmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.MediaScanType;

import talvodor.Common.Helper;
import talvodor.Communication.Commands;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Surface scans of the source, which has unreadable sectors.
 */
public class MediaScanTest
{
    private static final int BLOCK = 2048;
    private static UnitClient __Client;
    private static long __Sectors;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Client = UnitClient.Instance();
        __Sectors = UnitClient.ImageSectorCount("UNIT_SOURCE");
    }

    @After
    public void End() throws Exception
    {
        // Ends the scan after each test so the drive is free for the next.
        __Client.Call(Commands.MEDIA_SCAN_END, 0);
    }

    private static void Scan(MediaScanType type) throws Exception
    {
        __Client.Identify(0);
        // Identify runs first, then the scan covers every sector from 0 to the last LBA.
        __Client.Call(Commands.MEDIA_SCAN_START, 0, 0L, __Sectors - 1, type);
    }

    private static ATAResult Read(long LBA) throws Exception
    {
        return (ATAResult) __Client.Call(Commands.MEDIA_SCAN_READ, 0, LBA).Parameters()[0];
    }

    /**
     * ataERR for the blocks of BLOCK sectors from LBA that hold an unreadable sector.
     */
    private static ATAResult Expected(long LBA)
    {
        // Example: with BLOCK 2048, an unreadable sector at 5000 makes block 4096 answer ataERR.
        for (long unreadable : UnitClient.UnreadableSectors())
        {
            if (unreadable >= LBA && unreadable < LBA + BLOCK)
            {
                return ATAResult.ataERR;
            }
        }
        return ATAResult.ataOk;
    }

    @Test
    public void ALinearScanVerifiesEachBlockAndEndsByItself() throws Exception
    {
        Scan(MediaScanType.Linear);
        for (long LBA = 0; LBA < __Sectors; LBA += BLOCK)
        {
            assertEquals("block " + LBA, Expected(LBA), Read(LBA));
        }
        // Reading past the last block answers ataOk.
        assertEquals(ATAResult.ataOk, Read(__Sectors));
        Scan(MediaScanType.Linear);
        // Lets the scan run on its own, allowing the busy time plus 500 ms for each unreadable
        // sector and 2 s more.
        Helper.ThreadSleep((UnitClient.BusyMilliseconds() + 500) * UnitClient.UnreadableSectors().length + 2000);
        Object[] flush = __Client.Call(Commands.MEDIA_SCAN_FLUSH_RESULTS, 0).Parameters();
        // Sorted on a clone because results[i] is paired with the unsorted flush[2][i] below.
        long[] LBAs = ((long[]) flush[2]).clone();
        Arrays.sort(LBAs);
        ArrayList<Long> expected = new ArrayList<Long>();
        // "<=" keeps the past-the-end entry that the scan records, as Read(__Sectors) above shows.
        for (long LBA = 0; LBA <= __Sectors; LBA += BLOCK)
        {
            expected.add(LBA);
        }
        assertEquals(expected.toString(), Arrays.toString(LBAs));
        ATAResult[] results = (ATAResult[]) flush[0];
        for (int i = 0; i < results.length; i++)
        {
            long LBA = ((long[]) flush[2])[i];
            // The past-the-end entry answers ataOk.
            assertEquals("block " + LBA, LBA == __Sectors ? ATAResult.ataOk : Expected(LBA), results[i]);
        }
    }

    @Test
    public void ABackwardScanVerifiesTheSameBlocksFromTheTop() throws Exception
    {
        Scan(MediaScanType.Backward);
        // Starts at the last block start, e.g. 5000 sectors: 4999 / 2048 * 2048 = 4096.
        for (long LBA = (__Sectors - 1) / BLOCK * BLOCK; LBA >= 0; LBA -= BLOCK)
        {
            assertEquals("block " + LBA, Expected(LBA), Read(LBA));
        }
        // Reading before LBA 0 answers ataOk, as reading past the end does in a linear scan.
        assertEquals(ATAResult.ataOk, Read(-1));
    }

    @Test
    public void AFastScanSkipsAfterEachTwoBlocks() throws Exception
    {
        // Example: 2,000,000 sectors give a skip of 1000, so next = 4096 + 1000 + 6144 = 11240.
        long skip = __Sectors / 2000;
        Scan(MediaScanType.Fast);
        assertEquals(Expected(0), Read(0));
        assertEquals(Expected(BLOCK), Read(BLOCK));
        long next = 2 * BLOCK + skip + 3 * BLOCK;
        assertEquals(Expected(next), Read(next));
        assertEquals(Expected(next + BLOCK), Read(next + BLOCK));
    }

    @Test
    public void EndStopsARunningScan() throws Exception
    {
        Scan(MediaScanType.Linear);
        assertEquals(ATAResult.ataOk, Read(0));
        __Client.Call(Commands.MEDIA_SCAN_END, 0);
        // Waits for a read that is already running to finish.
        Helper.ThreadSleep(UnitClient.BusyMilliseconds() + 500);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 8; i++)
        {
            __Client.Call(Commands.VERIFY_SECTORS, 0, ATADeviceLocation.dlMaster, 0L, (short) 8);
            Helper.ThreadSleep(100);
        }
        // Eight verifies with 100 ms pauses stay under 800 ms plus half the busy time only if no
        // scan still holds the drive.
        assertTrue(System.currentTimeMillis() - start < 800 + UnitClient.BusyMilliseconds() / 2);
        Scan(MediaScanType.Linear);
        assertEquals(ATAResult.ataRDYTimeout, Read(5));
    }
}
