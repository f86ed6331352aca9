package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.System.LinuxRecognizer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that only public calls reach, through the objects that DrivesMediator(new
 * LinuxRecognizer()) builds on the stand-in unit.
 */
public class UnitDevicesTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static DrivesMediator __Mediator;

    @BeforeClass
    public static void Start()
    {
        __Mediator = new DrivesMediator(new LinuxRecognizer());
        // Selects and identifies the master of both channels so that both disks are present for
        // every test.
        for (byte channel = 0; channel < 2; channel++)
        {
            __Mediator.SelectDevice((byte) 0, channel, (byte) 0);
            __Mediator.IdentifyDevice(MASTER, 20000);
        }
    }

    private static HDDChannel Channel(int index)
    {
        // Controller 0's channels are HDDChannel objects.
        return (HDDChannel) __Mediator.GetControllers()[0].Channels().get(index);
    }

    @Test
    public void SecurityEraseZeroesTheTargetOnlyWithItsPassword() throws Exception
    {
        int sectors = (int) UnitClient.ImageSectorCount("UNIT_TARGET");
        HDDChannel target = Channel(1);
        assertEquals(ATAResult.ataOk, target.SecurityLock(MASTER, "secret", false, false));
        // SECURITY ERASE PREPARE must precede SECURITY ERASE UNIT in ATA. The wrong password must
        // fail before the right one erases.
        assertEquals(ATAResult.ataOk, target.SecurityErasePrepare(MASTER));
        assertEquals(ATAResult.ataERR, target.SecurityEraseUnit(MASTER, "wrong", false));
        assertEquals(ATAResult.ataOk, target.PerformSecurityErase(MASTER, "secret", false));
        // After the erase the whole target image reads as zeros.
        assertArrayEquals(new byte[sectors * Constants.STANDARD_SECTOR_SIZE], UnitClient.ReadImage("UNIT_TARGET", 0, sectors));
    }

    @Test
    public void SpinDownAnswersOk()
    {
        assertEquals(ATAResult.ataOk, Channel(1).SpinDown(MASTER, 20000));
    }

    @Test
    public void BothChannelsHaveADiskAttached()
    {
        assertTrue(Channel(0).IsDiskAttached());
        assertTrue(Channel(1).IsDiskAttached());
    }

    @Test
    public void InitChannelSelectsTheDevice()
    {
        Channel(0).InitChannel(ATADeviceLocation.dlSlave);
        // Channel 0 has no slave, so the selected slave is never ready.
        assertFalse(Channel(0).ReadStatusImmediate(ATADeviceLocation.dlSlave).ready);
        Channel(0).InitChannel(MASTER);
        // The low nibble of the device register holds LBA bits, so only the upper nibble is
        // compared.
        assertEquals(HDDChannel.MASTER_SELECTION_CODE, (byte) (Channel(0).ReadB(IDERegister.ir6) & 0xF0));
        assertTrue(Channel(0).ReadStatusImmediate(MASTER).ready);
    }

    @Test
    public void ASourceWithoutPowerIsNotRead() throws Exception
    {
        GPIOMediator board = GPIOMediator.Instance();
        assertTrue(board.SourceDevicePower());
        assertTrue(board.TargetDevicePower());
        __Mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);
        try
        {
            // Power is restored and the source registered again even if an assertion fails, so
            // later tests find the source as before.
            board.SetSourceDevicePower(false);
            assertFalse(board.SourceDevicePower());
            assertEquals(SCSIResult.sourcePowerOff,
                    __Mediator.ReadSectors((byte) 0, MASTER, 0, 1, (byte) 0, Constants.STANDARD_SECTOR_SIZE).SCSIResult());
        }
        finally
        {
            board.SetSourceDevicePower(true);
            __Mediator.RegisterInOs();
        }
    }

    /**
     * Whether the query answers the value 2000 times in a row.
     */
    private static boolean AlwaysAnswers(Callable<Boolean> query, boolean value) throws Exception
    {
        // The loop makes 100000 queries; enough for the two threads' requests to interleave. The
        // first differing answer returns false.
        for (int i = 0; i < 100000; i++)
        {
            if (query.call() != value)
            {
                return false;
            }
        }
        return true;
    }

    @Test
    public void PowerQueriesOfTwoThreadsGetTheirOwnReplies() throws Exception
    {
        GPIOMediator board = GPIOMediator.Instance();
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try
        {
            // Source on and target off, so a reply delivered to the wrong thread shows as a wrong
            // value.
            board.SetTargetDevicePower(false);
            Future<Boolean> source = executor.submit(() -> AlwaysAnswers(board::SourceDevicePower, true));
            Future<Boolean> target = executor.submit(() -> AlwaysAnswers(board::TargetDevicePower, false));
            assertTrue(source.get());
            assertTrue(target.get());
        }
        finally
        {
            board.SetTargetDevicePower(true);
            executor.shutdown();
        }
    }

    /**
     * Sends a frame to the board and answers the board's reply.
     */
    private static byte[] Frame(int command, int feature, int value)
    {
        // A 16-byte frame goes out on bulk OUT endpoint 0x01, and the reply from IN endpoint 0x81
        // overwrites the same array, with a 1000 ms timeout.
        byte[] frame = { 'G', 'C', 0, 1, (byte) command, (byte) feature, (byte) value, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GPIOMediator.Instance().UsbBulkWrite(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, 0x01, frame, frame.length, 1000);
        GPIOMediator.Instance().UsbBulkRead(GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, 0x81, frame, frame.length, 1000);
        return frame;
    }

    @Test
    public void TheButtonsComeFromTheBoard()
    {
        GPIOMediator board = GPIOMediator.Instance();
        // The buttons are set on the board with a raw frame, past the mediator, so its queries
        // must read them back from the board.
        Frame(0x04, 0x04, 0x05);
        assertTrue(board.PowerOnPressed());
        assertFalse(board.PowerOffPressed());
        assertTrue(board.CancelPressed());
        Frame(0x04, 0x04, 0x02);
        assertFalse(board.PowerOnPressed());
        assertTrue(board.PowerOffPressed());
    }

    @Test
    public void UnitReadyGoesToTheBoard()
    {
        GPIOMediator.Instance().SetUnitReady(true);
        // Byte 6 of the reply holds the value SetUnitReady sent.
        assertEquals(1, Frame(0x03, 0x0E, 0)[6]);
        GPIOMediator.Instance().SetUnitReady(false);
        assertEquals(0, Frame(0x03, 0x0E, 0)[6]);
    }

    @Test
    public void StopDiskToDiskCopyModeForAllDrives()
    {
        // Channel 0 is selected last, so the stop must also reach channel 1, which is no longer
        // selected.
        for (byte channel = 1; channel >= 0; channel--)
        {
            __Mediator.SelectDevice((byte) 0, channel, (byte) 0);
            __Mediator.InitializeDiskToDiskCopyMode("00", false, HashType.htMD5);
        }
        __Mediator.StopDiskToDiskCopyModeForAllDrives();
        assertFalse(Channel(0).MasterDevice().IsInDiskToDiskCopyMode());
        assertFalse(Channel(1).MasterDevice().IsInDiskToDiskCopyMode());
    }
}
