package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.HashType;

import talvodor.Common.Helper;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.Commands;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Disk-to-disk copy: source reads mirrored onto the target by the program, with the unreadable
 * sectors' pattern, the write results and the MD5 of what is written.
 */
public class CopyTest
{
    private static final int SECTOR = Constants.STANDARD_SECTOR_SIZE;
    private static final int BLOCK = 2048;
    private static UnitClient __Client;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Client = UnitClient.Instance();
        __Client.Identify(0);
        __Client.Identify(1);
    }

    @After
    public void StopCopyMode() throws Exception
    {
        // Runs after every test, even a failed one, so the next test starts with both disks out of
        // copy mode.
        __Client.Call(Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE, 1);
        __Client.Call(Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE, 0);
    }

    private static void Initialize(String pattern, boolean checksum) throws Exception
    {
        // The target goes first: a source read in copy mode fails while the target is not in copy
        // mode, as the last test shows.
        assertEquals(false, __Client.Call(Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE, 1, pattern, checksum, HashType.htMD5).IsException());
        assertEquals(false, __Client.Call(Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE, 0, pattern, checksum, HashType.htMD5).IsException());
    }

    /**
     * Reads the block from the source; a block that fails is read again sector by sector.
     */
    private static void Copy(long LBA, int count) throws Exception
    {
        // When a block fails, it is read again one sector at a time, so only its unreadable
        // sectors get the pattern. A failed single-sector read is not retried.
        if (!"scsiOk".equals(__Client.Read(0, LBA, count).Parameters()[0]) && count > 1)
        {
            for (int i = 0; i < count; i++)
            {
                __Client.Read(0, LBA + i, 1);
            }
        }
    }

    /**
     * The source image with its unreadable sectors filled as the copy writes them.
     */
    private static byte[] Expected(long LBA, int count, byte fill) throws Exception
    {
        byte[] result = UnitClient.ReadImage("UNIT_SOURCE", LBA, count);
        for (long unreadable : UnitClient.UnreadableSectors())
        {
            if (unreadable >= LBA && unreadable < LBA + count)
            {
                // Example: an unreadable sector at LBA + 3 fills bytes 3 * SECTOR up to 4 *
                // SECTOR.
                Arrays.fill(result, (int) (unreadable - LBA) * SECTOR, (int) (unreadable - LBA + 1) * SECTOR, fill);
            }
        }
        return result;
    }

    private static byte[] Checksum(int channel, String command) throws Exception
    {
        // The first parameter holds the checksum bytes.
        return (byte[]) __Client.Call(command, channel).Parameters()[0];
    }

    /**
     * The target's checksum state is answered once its running write has ended.
     */
    private static void WaitForTheTargetsWrite() throws Exception
    {
        // The answer is only used as a wait; the state itself is dropped.
        __Client.Call(Commands.SCSI_GET_CHECKSUM_CALCULATION_STATE, 1);
    }

    private static Object[] Flush() throws Exception
    {
        WaitForTheTargetsWrite();
        return __Client.Call(Commands.SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE, 1).Parameters();
    }

    @Test
    public void ACopyOfTheWholeSourceMatchesItAndItsChecksum() throws Exception
    {
        int sectors = (int) UnitClient.ImageSectorCount("UNIT_SOURCE");
        Initialize("00", true);
        Copy(0, BLOCK);
        // Right after the first block, the running state equals the MD5 of that block alone.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Expected(0, BLOCK, (byte) 0)),
                Checksum(1, Commands.SCSI_GET_CHECKSUM_CALCULATION_STATE));
        Object[] flush = Flush();
        // Flush answers the write results in [1] and the byte counts in [2]: one write of the
        // whole block.
        assertArrayEquals(new String[] { "scsiOk" }, (String[]) flush[1]);
        assertArrayEquals(new int[] { BLOCK * SECTOR }, (int[]) flush[2]);
        // A second flush is empty, so a flush clears what it answered.
        assertEquals(0, ((String[]) Flush()[1]).length);
        for (long LBA = BLOCK; LBA < sectors; LBA += BLOCK)
        {
            Copy(LBA, (int) Math.min(BLOCK, sectors - LBA));
        }
        // Stopping the target answers its final checksum.
        byte[] checksum = Checksum(1, Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE);
        byte[] expected = Expected(0, sectors, (byte) 0);
        assertArrayEquals(expected, UnitClient.ReadImage("UNIT_TARGET", 0, sectors));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(expected), checksum);
        __Client.Call(Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE, 0);
        // With the source out of copy mode, reading it must leave this zeroed target sector
        // untouched. The sleep gives any mirrored write time to land.
        __Client.Write(1, 0, new byte[SECTOR]);
        __Client.Read(0, 0, 1);
        Helper.ThreadSleep(200);
        assertArrayEquals(new byte[SECTOR], UnitClient.ReadImage("UNIT_TARGET", 0, 1));
    }

    @Test
    public void AnUpdatedChecksumStateComesFirst() throws Exception
    {
        byte[] state = "state".getBytes();
        Initialize("00", true);
        // The state bytes set here are hashed before the copied data: MD5(state followed by data).
        __Client.Call(Commands.SCSI_UPDATE_CHECKSUM_CALCULATION_STATE, 1, (Object) state);
        Copy(100, 16);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(state);
        assertArrayEquals(md5.digest(Expected(100, 16, (byte) 0)), Checksum(1, Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE));
    }

    @Test
    public void CopyModeAndPatternChangeOnTheSource() throws Exception
    {
        long unreadable = UnitClient.UnreadableSectors()[0];
        Initialize("00", true);
        // Zeroes the target sector so that an unmirrored read shows as an unchanged target.
        __Client.Write(1, 300, new byte[SECTOR]);
        __Client.Call(Commands.CHANGE_DISK_TO_DISK_COPY_MODE, 0, false);
        __Client.Read(0, 300, 1);
        Helper.ThreadSleep(200);
        assertArrayEquals(new byte[SECTOR], UnitClient.ReadImage("UNIT_TARGET", 300, 1));
        __Client.Call(Commands.CHANGE_DISK_TO_DISK_COPY_MODE, 0, true);
        Copy(300, 1);
        // The new pattern applies to the unreadable sector copied next.
        __Client.Call(Commands.CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN, 0, "FF");
        Copy(unreadable, 1);
        WaitForTheTargetsWrite();
        assertArrayEquals(UnitClient.ReadImage("UNIT_SOURCE", 300, 1), UnitClient.ReadImage("UNIT_TARGET", 300, 1));
        assertArrayEquals(Expected(unreadable, 1, (byte) 0xFF), UnitClient.ReadImage("UNIT_TARGET", unreadable, 1));
    }

    @Test
    public void WithoutChecksumAFailedBlockIsWrittenWithThePattern() throws Exception
    {
        // The 16-sector read holds the second unreadable sector at offset 8.
        long start = UnitClient.UnreadableSectors()[1] - 8;
        // With checksum off, the whole failed block is written with the pattern, not only its
        // unreadable sector.
        Initialize("FF", false);
        assertEquals("scsiError", __Client.Read(0, start, 16).Parameters()[0]);
        WaitForTheTargetsWrite();
        byte[] expected = new byte[16 * SECTOR];
        Arrays.fill(expected, (byte) 0xFF);
        assertArrayEquals(expected, UnitClient.ReadImage("UNIT_TARGET", start, 16));
    }

    @Test
    public void ASourceReadInCopyModeNeedsTheTargetInCopyMode() throws Exception
    {
        Initialize("00", false);
        // Only the target leaves copy mode, so the source read in copy mode answers an exception.
        __Client.Call(Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE, 1);
        CommandPacket reply = __Client.Read(0, 0, 8);
        assertTrue(reply.IsException());
        __Client.Call(Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE, 0);
        // Once the source is out of copy mode too, plain reads work again.
        assertEquals("scsiOk", __Client.Read(0, 0, 8).Parameters()[0]);
    }
}
