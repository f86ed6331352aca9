package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.CommandPacketAdapter;
import talvodor.Communication.Commands;
import talvodor.Communication.Crc32Calculator;
import talvodor.Communication.DataPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * The test side of the client: starts the program once through its start class, connects to its
 * three ports and sends commands framed as TcpPacketGateway frames them (4-byte little-endian
 * length, one-byte sum, data). It also reads the stand-in unit's disk images.
 */
final class UnitClient
{
    /**
     * Server.main takes the ports in this order: GPIO, send/receive, notify.
     */
    static final int GPIO_PORT = 23333;
    static final int SEND_RECEIVE_PORT = 24444;
    static final int NOTIFY_PORT = 25555;

    /**
     * Instance starts the program at most once per JVM; a second start would find these ports in
     * use.
     */
    private static UnitClient __Instance;

    final Connection SendReceive;
    final Connection Notify;
    final Connection GPIO;

    static final class Connection
    {
        private final Socket __Socket;
        private final DataInputStream __Input;
        private final OutputStream __Output;

        /**
         * Server.main may return before its listeners accept, so connecting is retried every 100
         * ms. After the 102nd failed attempt, about 10 seconds in, the last error is thrown.
         */
        Connection(int port) throws IOException
        {
            Socket socket = null;
            for (int i = 0; socket == null; i++)
            {
                try
                {
                    socket = new Socket("127.0.0.1", port);
                }
                catch (IOException e)
                {
                    if (i > 100)
                    {
                        throw e;
                    }
                    Helper.ThreadSleep(100);
                }
            }
            __Socket = socket;
            __Input = new DataInputStream(socket.getInputStream());
            __Output = socket.getOutputStream();
        }

        /**
         * Sends the command for controller 0, channel, device and answers the reply.
         */
        synchronized CommandPacket Call(String command, int channel, int device, Object... parameters) throws Exception
        {
            CommandPacketAdapter adapter = new CommandPacketAdapter();
            byte[] data = new BinaryDataFormatter().Serialize(adapter.TransformToDataPacket(
                    new CommandPacket(command, (byte) 0, (byte) channel, (byte) device, false, parameters)));
            // Frame is 4-byte length, one sum byte, then the data; 300 data bytes make a 305-byte
            // frame.
            byte[] frame = new byte[5 + data.length];
            Helper.ConvertToBytes(data.length, frame);
            frame[4] = (byte) Crc32Calculator.ProcessSimpleSum(data);
            System.arraycopy(data, 0, frame, 5, data.length);
            __Output.write(frame);
            __Output.flush();
            byte[] header = new byte[5];
            // readFully, because a reply can arrive in several reads.
            __Input.readFully(header);
            byte[] reply = new byte[Helper.ConvertToInt(header)];
            __Input.readFully(reply);
            // The header byte is read unsigned to compare with the sum as an int.
            if (Crc32Calculator.ProcessSimpleSum(reply) != Helper.ToUByte(header[4]))
            {
                throw new IOException("Reply sum differs");
            }
            return adapter.TransformToCommandPacket((DataPacket) new BinaryDataFormatter().Deserialize(reply));
        }
    }

    private UnitClient() throws Exception
    {
        Server.main(new String[] { "" + GPIO_PORT, "" + SEND_RECEIVE_PORT, "" + NOTIFY_PORT });
        SendReceive = new Connection(SEND_RECEIVE_PORT);
        Notify = new Connection(NOTIFY_PORT);
        GPIO = new Connection(GPIO_PORT);
    }

    /**
     * Synchronized so test classes running in parallel still start the program once.
     */
    static synchronized UnitClient Instance() throws Exception
    {
        if (__Instance == null)
        {
            __Instance = new UnitClient();
        }
        return __Instance;
    }

    /**
     * Sends on the send/receive connection.
     */
    CommandPacket Call(String command, int channel, Object... parameters) throws Exception
    {
        return SendReceive.Call(command, channel, 0, parameters);
    }

    /**
     * Identifies the master of the channel, which puts its disk into the slot.
     */
    CommandPacket Identify(int channel) throws Exception
    {
        return Call(Commands.IDENTIFY_DEVICE, channel, ATADeviceLocation.dlMaster, 20000);
    }

    CommandPacket Read(int channel, long LBA, int count) throws Exception
    {
        return Call(Commands.SCSI_READ_SECTORS, channel, (byte) 0, ATADeviceLocation.dlMaster, LBA, count, (byte) 0,
                Constants.STANDARD_SECTOR_SIZE);
    }

    CommandPacket Write(int channel, long LBA, byte[] data) throws Exception
    {
        // The count is data.length divided by the sector size, so a trailing partial sector is not
        // sent.
        return Call(Commands.SCSI_WRITE_SECTORS, channel, data, (byte) 0, ATADeviceLocation.dlMaster, LBA,
                data.length / Constants.STANDARD_SECTOR_SIZE, (byte) 0, Constants.STANDARD_SECTOR_SIZE);
    }

    static String Setting(String name)
    {
        String value = System.getenv(name);
        if (value == null)
        {
            throw new IllegalStateException(name + " is not set: run the tests inside stubs/unit");
        }
        return value;
    }

    static int BusyMilliseconds()
    {
        return Integer.parseInt(Setting("UNIT_BUSY_MS"));
    }

    static long[] UnreadableSectors()
    {
        // Sectors are separated by whitespace. An empty setting leaves one empty part, and
        // parseLong throws on it.
        String[] parts = Setting("UNIT_UNREADABLE").trim().split("\\s+");
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            result[i] = Long.parseLong(parts[i]);
        }
        return result;
    }

    static byte[] ReadImage(String setting, long LBA, int LBCount) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(Setting(setting), "r"))
        {
            byte[] result = new byte[LBCount * Constants.STANDARD_SECTOR_SIZE];
            // The range must lie inside the image, or readFully throws EOFException.
            file.seek(LBA * Constants.STANDARD_SECTOR_SIZE);
            file.readFully(result);
            return result;
        }
    }

    static long ImageSectorCount(String setting) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(Setting(setting), "r"))
        {
            // A trailing partial sector is not counted.
            return file.length() / Constants.STANDARD_SECTOR_SIZE;
        }
    }
}
