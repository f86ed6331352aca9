package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.FillType;
import dalmetix.Enums.IOMode;

import talvodor.Communication.CommandPacket;
import talvodor.Communication.Commands;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SCSI commands against the stand-in disks, checked against the image files.
 */
public class ScsiTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static final int SECTOR = Constants.STANDARD_SECTOR_SIZE;
    private static UnitClient __Client;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Client = UnitClient.Instance();
        __Client.Identify(0);
        __Client.Identify(1);
    }

    @Test
    public void InquiryAnswersTheModel() throws Exception
    {
        // Asks for the standard 36 bytes of inquiry data.
        byte[] inquiry = (byte[]) __Client.Call(Commands.SCSI_INQUIRE, 0, (byte) 0, MASTER, (byte) 0, (short) 36, (byte) 0).Parameters()[0];
        String model = UnitClient.Setting("UNIT_MODEL");
        // The SCSI inquiry data carries a 16-byte product id at bytes 16 to 31, padded with
        // spaces, so the model is cut to 16 characters and trimmed.
        assertEquals(model.substring(0, Math.min(16, model.length())), new String(inquiry, 16, 16).trim());
    }

    @Test
    public void ReadCapacityAnswersTheLastLba() throws Exception
    {
        CommandPacket reply = __Client.Call(Commands.SCSI_READ_CAPACITY, 0, (byte) 0, MASTER, (byte) 0, 0L);
        assertEquals("scsiOk", reply.Parameters()[0]);
        // READ CAPACITY answers the last LBA, one less than the sector count.
        assertEquals((int) UnitClient.ImageSectorCount("UNIT_SOURCE") - 1, reply.Parameters()[1]);
    }

    @Test
    public void ReadSectorsAnswersTheImageAndFailsOverAnUnreadableSector() throws Exception
    {
        CommandPacket reply = __Client.Read(0, 100, 8);
        assertEquals("scsiOk", reply.Parameters()[0]);
        // Assumes 512-byte sectors: 8 × 512 = 4096.
        assertEquals(4096, reply.Parameters()[1]);
        assertArrayEquals(UnitClient.ReadImage("UNIT_SOURCE", 100, 8), (byte[]) reply.Parameters()[3]);
        // Starts 2 sectors before the unreadable one, so the 4-sector read covers it.
        assertEquals("scsiError", __Client.Read(0, UnitClient.UnreadableSectors()[0] - 2, 4).Parameters()[0]);
        // A read after the failure still answers image data.
        assertArrayEquals(UnitClient.ReadImage("UNIT_SOURCE", 200, 2), (byte[]) __Client.Read(0, 200, 2).Parameters()[3]);
    }

    @Test
    public void APlannedReadIsAnsweredAfterTheCurrentOne() throws Exception
    {
        // Plans sectors 516 to 531, which directly follow the read of 500 to 515.
        CommandPacket plan = __Client.Call(Commands.SCSI_PLAN_READING_IN_CACHE, 0, (byte) 0, MASTER, 516L, 16, (byte) 0, SECTOR, IOMode.DMA);
        assertEquals(true, plan.Parameters()[0]);
        assertArrayEquals(UnitClient.ReadImage("UNIT_SOURCE", 500, 16), (byte[]) __Client.Read(0, 500, 16).Parameters()[3]);
        CommandPacket planned = __Client.Call(Commands.SCSI_READ_SECTORS_TIMEOUT, 0, (byte) 0, MASTER, 516L, 16, (byte) 0, SECTOR,
                IOMode.DMA, 20000);
        assertEquals("scsiOk", planned.Parameters()[0]);
        assertArrayEquals(UnitClient.ReadImage("UNIT_SOURCE", 516, 16), (byte[]) planned.Parameters()[3]);
    }

    @Test
    public void WriteSectorsChangesExactlyThoseSectors() throws Exception
    {
        byte[] before = UnitClient.ReadImage("UNIT_TARGET", 1000, 4);
        byte[] data = new byte[2 * SECTOR];
        for (int i = 0; i < data.length; i++)
        {
            // Built from the old content of sectors 1001 and 1002 so the written data is unlikely
            // to match it.
            data[i] = (byte) (i * 7 + before[SECTOR + i % SECTOR] + 1);
        }
        CommandPacket reply = __Client.Write(1, 1001, data);
        assertEquals("scsiOk", reply.Parameters()[0]);
        byte[] expected = before.clone();
        System.arraycopy(data, 0, expected, SECTOR, data.length);
        // Sectors 1000 and 1003 on either side must stay unchanged.
        assertArrayEquals(expected, UnitClient.ReadImage("UNIT_TARGET", 1000, 4));
    }

    @Test
    public void EraseWithPatternFillsTheRangeOnly() throws Exception
    {
        byte[] before = UnitClient.ReadImage("UNIT_TARGET", 2000, 6);
        CommandPacket reply = __Client.Call(Commands.SCSI_ERASE_WITH_PATTERN, 1, MASTER, 2001L, 4, SECTOR, FillType.Pattern, "A5");
        assertEquals("scsiOk", reply.Parameters()[0]);
        byte[] expected = before.clone();
        // Only 2001 to 2004 are filled; 2000 and 2005 keep their bytes.
        Arrays.fill(expected, SECTOR, 5 * SECTOR, (byte) 0xA5);
        assertArrayEquals(expected, UnitClient.ReadImage("UNIT_TARGET", 2000, 6));
        __Client.Call(Commands.SCSI_ERASE_WITH_PATTERN, 1, MASTER, 2010L, 8, SECTOR, FillType.Pattern, "A5");
        byte[] longer = new byte[8 * SECTOR];
        Arrays.fill(longer, (byte) 0xA5);
        assertArrayEquals(longer, UnitClient.ReadImage("UNIT_TARGET", 2010, 8));
    }

    @Test
    public void EraseWithLbaNumbersContinuesLikeOneCall() throws Exception
    {
        __Client.Call(Commands.SCSI_ERASE_WITH_PATTERN, 1, MASTER, 2200L, 8, SECTOR, FillType.Pattern, "5A");
        // The two calls cover 2095 to 2099 and 2100 to 2107: 13 sectors numbered as if by one
        // call.
        __Client.Call(Commands.SCSI_ERASE_WITH_PATTERN, 1, MASTER, 2095L, 5, SECTOR, FillType.LBANumber, "");
        __Client.Call(Commands.SCSI_ERASE_WITH_PATTERN, 1, MASTER, 2100L, 8, SECTOR, FillType.LBANumber, "");
        byte[] expected = new byte[13 * SECTOR];
        for (int i = 0; i < 13; i++)
        {
            byte[] number = Long.toString(2095 + i).getBytes();
            // Each sector starts with its LBA in decimal text and is zero after it.
            System.arraycopy(number, 0, expected, i * SECTOR, number.length);
        }
        assertArrayEquals(expected, UnitClient.ReadImage("UNIT_TARGET", 2095, 13));
    }

    @Test
    public void CompareBlocksFindsTheChangedSectors() throws Exception
    {
        byte[] source = (byte[]) __Client.Read(0, 0, 64).Parameters()[3];
        __Client.Write(1, 0, source);
        // After the source is copied onto the target, nothing differs.
        assertEquals(0, Compare(0, 64).length);
        __Client.Write(1, 10, new byte[3 * SECTOR]);
        // The zeroed run 10 to 12 answers start 10 and end 12; the third value is 0 here.
        assertArrayEquals(new long[] { 10, 12, 0 }, Compare(0, 64));
        long start = UnitClient.UnreadableSectors()[0] - 4;
        // Over a range that holds an unreadable sector, the third value is 1 and the whole 8
        // sectors are answered.
        assertArrayEquals(new long[] { start, start + 7, 1 }, Compare(start, 8));
    }

    private static long[] Compare(long start, long count) throws Exception
    {
        return (long[]) __Client.Call(Commands.COMPARE_BLOCK_OF_SECTORS, 0, start, count).Parameters()[0];
    }
}
