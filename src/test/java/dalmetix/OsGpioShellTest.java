package dalmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.Helper;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.Commands;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OS registration, the GPIO board's commands and power loss, and shell commands.
 */
public class OsGpioShellTest
{
    private static UnitClient __Client;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Client = UnitClient.Instance();
        __Client.Identify(0);
    }

    private static boolean IsRegistered() throws Exception
    {
        return (Boolean) __Client.Call(Commands.IS_REGISTERED_IN_OS, 0).Parameters()[0];
    }

    /**
     * A Get Feature (0x03) or Set Feature (0x04) frame of the GPIO board.
     */
    private static byte[] Frame(int command, int feature, int value)
    {
        // The command sits at byte 4, the feature at byte 5 and the value at byte 6, in a 16-byte
        // frame.
        return new byte[] { 'G', 'C', 0, 1, (byte) command, (byte) feature, (byte) value, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    private static CommandPacket Bulk(String command, int endPoint, byte[] frame) throws Exception
    {
        // Every bulk call has a 1000 ms timeout.
        return __Client.GPIO.Call(command, 0, 0, GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID, endPoint, frame, frame.length, 1000);
    }

    private static String ReadSource() throws Exception
    {
        return (String) __Client.Read(0, 0, 1).Parameters()[0];
    }

    @Test
    public void UnregisterRemovesTheDiskAndRegisterBringsItBack() throws Exception
    {
        assertTrue(IsRegistered());
        __Client.Call(Commands.UNREGISTER_FROM_OS, 0);
        assertFalse(IsRegistered());
        // Unregistering also removes the device node.
        assertFalse(new File("/dev/sda").exists());
        __Client.Call(Commands.REGISTER_IN_OS, 0);
        // Gives the device time to come back before it is checked.
        Helper.ThreadSleep(200);
        assertTrue(IsRegistered());
        assertEquals("scsiOk", ReadSource());
    }

    @Test
    public void TheClientSwitchesTheSourcePowerThroughTheBoard() throws Exception
    {
        // The write answers the number of bytes sent, here the whole 16-byte frame.
        assertEquals(16, Bulk(Commands.GPIO_BULK_WRITE, 0x01, Frame(0x03, 0x00, 0)).Parameters()[0]);
        // In the reply, byte 6 (the value position of the frame) reads 1 while the source is
        // powered.
        assertEquals(1, ((byte[]) Bulk(Commands.GPIO_BULK_READ, 0x81, new byte[16]).Parameters()[1])[6]);
        try
        {
            Bulk(Commands.GPIO_BULK_WRITE, 0x01, Frame(0x04, 0x00, 0));
            // Each write is followed by a read, which takes the board's reply.
            Bulk(Commands.GPIO_BULK_READ, 0x81, new byte[16]);
            assertEquals("sourcePowerOff", ReadSource());
        }
        finally
        {
            // Power is restored and the disk registered again even if the test failed, so later
            // tests can read the source.
            Bulk(Commands.GPIO_BULK_WRITE, 0x01, Frame(0x04, 0x00, 1));
            Bulk(Commands.GPIO_BULK_READ, 0x81, new byte[16]);
            __Client.Call(Commands.REGISTER_IN_OS, 0);
            Helper.ThreadSleep(200);
        }
        assertEquals("scsiOk", ReadSource());
    }

    @Test
    public void TheServersPowerChecksWaitForTheClientsOperation() throws Exception
    {
        __Client.GPIO.Call(Commands.GPIO_BEGIN_OPERATION, 0, 0, "test");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            // Runs on another thread because the read blocks while the client's operation is open.
            Future<String> read = executor.submit(() -> ReadSource());
            Helper.ThreadSleep(500);
            // After 500 ms the read must still be waiting.
            assertFalse(read.isDone());
            __Client.GPIO.Call(Commands.GPIO_END_OPERATION, 0, 0);
            assertEquals("scsiOk", read.get());
        }
        finally
        {
            // Ends the operation again in case an assertion failed before the first end.
            __Client.GPIO.Call(Commands.GPIO_END_OPERATION, 0, 0);
            executor.shutdown();
        }
    }

    @Test
    public void RunShCommandsAnswersEachOutput() throws Exception
    {
        String[] outputs = (String[]) __Client.Call(Commands.RUN_SH_COMMANDS, 0, (Object) new String[] { "echo one", "uname -a" }).Parameters()[0];
        // Each output is answered raw, trailing newline included.
        assertArrayEquals(new String[] { "one\n", Helper.RunShellCommand("uname -a") }, outputs);
        assertTrue(outputs[1].contains("fc"));
    }
}
