package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

import talvodor.Common.Helper;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.Commands;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the listener and the drive and ATA commands, through a client on loopback.
 */
public class ServerTest
{
    /**
     * One client, and so one running program, is shared by every test in the class.
     */
    private static UnitClient __Client;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Client = UnitClient.Instance();
        // Identifies channel 0's master before any test runs, so the tests on channel 0 find its
        // disk.
        __Client.Identify(0);
    }

    private static String Model(byte[] identifyData)
    {
        // Bytes 54 to 93 are the 40-byte model field of the ATA identify data. Its words store the
        // two characters swapped, so they are swapped back before decoding, and the space padding
        // is trimmed.
        byte[] model = Arrays.copyOfRange(identifyData, 54, 94);
        Helper.SwapWordBytes(model);
        return new String(model).trim();
    }

    @Test
    public void InitializeDrivesConfigurationListsTheSataController() throws Exception
    {
        CommandPacket reply = __Client.Call(Commands.INITIALIZE_DRIVES_CONFIGURATION, 0);
        assertArrayEquals(new String[] { "SATA IDE Controller" }, (String[]) reply.Parameters()[0]);
        assertArrayEquals(new int[] { 2 }, (int[]) reply.Parameters()[1]);
    }

    @Test
    public void IdentifyFindsTheMasterAndNotTheSlave() throws Exception
    {
        CommandPacket master = __Client.Identify(1);
        assertEquals("idsDiskDetected", master.Parameters()[0]);
        assertEquals(UnitClient.Setting("UNIT_MODEL"), Model((byte[]) master.Parameters()[1]));
        // UnitClient.Call always sends device 0, so the slave (device 1) is asked on the
        // connection directly.
        CommandPacket slave = __Client.SendReceive.Call(Commands.IDENTIFY_DEVICE, 1, 1, ATADeviceLocation.dlSlave, 20000);
        assertEquals("idsNotDetected", slave.Parameters()[0]);
    }

    @Test
    public void ProcessAtaCommandReadsTheIdentifyData() throws Exception
    {
        ATARegisters regs = new ATARegisters();
        // 0xE0 in the device register selects the master with LBA addressing. 0xEC is the ATA
        // IDENTIFY DEVICE opcode, whose 512 bytes come back in parameter 3.
        regs.Set(IDERegister.ir6, (byte) 0xE0);
        regs.Set(IDERegister.ir7, (byte) 0xEC);
        CommandPacket reply = __Client.Call(Commands.PROCESS_ATA_COMMAND, 0, regs, null, DataDirection.ddIn, 20000, 512);
        assertEquals(ATAResult.ataOk, reply.Parameters()[0]);
        assertArrayEquals((byte[]) __Client.Identify(0).Parameters()[1], (byte[]) reply.Parameters()[3]);
    }

    @Test
    public void ReadStatusImmediateAndTheMonitorAnswerReady() throws Exception
    {
        ATAStatus status = (ATAStatus) __Client.Call(Commands.READ_STATUS_IMMEDIATE, 0, ATADeviceLocation.dlMaster).Parameters()[0];
        assertTrue(status.ready);
        assertFalse(status.busy);
        status = (ATAStatus) __Client.Notify.Call(Commands.GET_STATUS_FOR_MONITOR, 0, 0, ATADeviceLocation.dlMaster).Parameters()[0];
        assertTrue(status.ready && !status.busy);
    }

    @Test
    public void VerifySectorsFailsOnlyOverAnUnreadableSector() throws Exception
    {
        // The first range ends one sector before the unreadable one; the second covers it with 10
        // sectors on each side. The unreadable sector must be at least 100.
        long unreadable = UnitClient.UnreadableSectors()[0];
        assertEquals(ATAResult.ataOk, Verify(unreadable - 100, 100).Parameters()[0]);
        assertEquals(ATAResult.ataERR, Verify(unreadable - 10, 20).Parameters()[0]);
    }

    @Test
    public void AbortOnTheNotifyConnectionEndsARunningVerify() throws Exception
    {
        long unreadable = UnitClient.UnreadableSectors()[0];
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            // Connection.Call is synchronized, so while this verify holds the send/receive
            // connection the abort can only go on Notify. The sleep lets the verify start first.
            Future<CommandPacket> verify = executor.submit(() -> Verify(unreadable, 1));
            Helper.ThreadSleep(500);
            __Client.Notify.Call(Commands.ABORT_OPERATION, 0, 0);
            assertEquals(ATAResult.ataUserAborted, verify.get().Parameters()[0]);
        }
        finally
        {
            executor.shutdown();
        }
        // The abort is cancelled so it does not end later commands; the last verify shows the
        // drive works again.
        __Client.Notify.Call(Commands.CANCEL_ABORT_OPERATION, 0, 0);
        __Client.Call(Commands.READ_STATUS, 0, ATADeviceLocation.dlMaster);
        assertEquals(ATAResult.ataOk, Verify(0, 8).Parameters()[0]);
    }

    @Test
    public void ABadRequestAnswersAnExceptionAndTheServerGoesOn() throws Exception
    {
        // There is no channel 7.
        CommandPacket wrongChannel = __Client.Call(Commands.READ_STATUS_IMMEDIATE, 7, ATADeviceLocation.dlMaster);
        assertTrue(wrongChannel.IsException());
        assertTrue(((String) wrongChannel.Parameters()[0]).contains("Channel=7"));
        // VERIFY_SECTORS without its LBA and count.
        assertTrue(__Client.Call(Commands.VERIFY_SECTORS, 0, ATADeviceLocation.dlMaster).IsException());
        CommandPacket unsupported = __Client.Call(Commands.COM_OPEN, 0);
        assertTrue(unsupported.IsException());
        assertTrue(((String) unsupported.Parameters()[0]).contains(Commands.COM_OPEN));
        // After the three failures the same connection still serves commands.
        assertEquals(ATAResult.ataOk, Verify(0, 8).Parameters()[0]);
    }

    private static CommandPacket Verify(long LBA, int count) throws Exception
    {
        // The count is sent as a short, so counts above 32767 wrap.
        return __Client.Call(Commands.VERIFY_SECTORS, 0, ATADeviceLocation.dlMaster, LBA, (short) count);
    }
}
