package talvodor.Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import dalmetix.ATARegisters;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.IDERegister;

import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.CommandPacketAdapter;
import talvodor.Communication.CommunicationClassMapping;
import talvodor.Communication.DataPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The layout of a packet and of its TCP frame.
 */
public class FramingTest
{
    @Test
    public void APacketGoesThroughTheAdapterAndTheFormatterUnchanged() throws Exception
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, (byte) 0xE0);
        regs.Set(IDERegister.ir7, (byte) 0xEC);
        // The parameters cover registers, an enum, bytes with a negative value, null, a string, a
        // long and a string array.
        Object[] parameters = { regs, ATADeviceLocation.dlSlave, new byte[] { 1, -2, 3 }, null, "text", 7L, new String[] { "a", "b" } };
        CommandPacketAdapter adapter = new CommandPacketAdapter();
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        DataPacket packet = adapter.TransformToDataPacket(new CommandPacket("PAC", (byte) 0, (byte) 1, (byte) 0, false, parameters));
        byte[] bytes = formatter.Serialize(packet);
        // The command name can be read without deserializing the whole packet.
        assertEquals("PAC", formatter.DeserializeCommandName(bytes));
        DataPacket deserialized = (DataPacket) formatter.Deserialize(bytes);
        assertEquals(packet, deserialized);
        assertEquals(packet.hashCode(), deserialized.hashCode());
        CommandPacket result = adapter.TransformToCommandPacket(deserialized);
        assertEquals(1, result.ChannelIndex());
        Object[] values = result.Parameters();
        ATARegisters resultRegs = (ATARegisters) values[0];
        // The mask of set registers must survive, not only their values.
        assertEquals(regs.GetRegMask(), resultRegs.GetRegMask());
        assertEquals((byte) 0xEC, resultRegs.Get(IDERegister.ir7));
        assertEquals(ATADeviceLocation.dlSlave, values[1]);
        assertArrayEquals((byte[]) parameters[2], (byte[]) values[2]);
        assertNull(values[3]);
        // Only "text" and 7L compare by equals; the arrays are compared element by element.
        assertEquals(Arrays.asList(parameters).subList(4, 6), Arrays.asList(values).subList(4, 6));
        assertArrayEquals((String[]) parameters[6], (String[]) values[6]);
    }

    @Test
    public void AHeaderBuiltForDataPassesItsOwnCheckOnly() throws Exception
    {
        byte[] data = new byte[300];
        // 300 bytes of 0xFF sum to 76500, beyond one byte; the length 300 needs two bytes of the
        // length field.
        Arrays.fill(data, (byte) 0xFF);
        byte[] header = new byte[TcpPacketHeader.Size()];
        TcpPacketGateway.CreateHeader(data, header);
        TcpPacketHeader packetHeader = TcpPacketGateway.CreateTcpPacketHeader(header);
        assertEquals(300, packetHeader.Length());
        TcpPacketGateway.CheckAcceptedData(data, packetHeader);
        // The list grows from 8 to 300 bytes and must give the same header as the array.
        ByteArrayList list = new ByteArrayList(8, false);
        list.Add(data);
        byte[] listHeader = new byte[TcpPacketHeader.Size()];
        TcpPacketGateway.CreateHeader(list, listHeader);
        assertArrayEquals(header, listHeader);
        // Lowers the sum by 255, which a one-byte sum still shows.
        data[0] = 0;
        try
        {
            TcpPacketGateway.CheckAcceptedData(data, packetHeader);
            // Thrown outside the catch, so it fails the test.
            throw new AssertionError("A changed byte passed the check");
        }
        catch (TcpCommunicationException expected)
        {
        }
    }

    public static final class Holder
    {
        public ATARegisters Registers;
        public byte[] Data;
        /**
         * Registers and Data stay null; Text has an initial value.
         */
        public String Text = "same";
    }

    @Test
    public void NullFieldsAndRepeatedParametersComeBackAsSent() throws Exception
    {
        Holder holder = new Holder();
        // The same holder twice must come back as one instance; the string array holds a null.
        Object[] parameters = { holder, holder, "same", new String[] { null } };
        CommandPacketAdapter adapter = new CommandPacketAdapter();
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        byte[] bytes = formatter.Serialize(adapter.TransformToDataPacket(new CommandPacket("PAC", (byte) 0, (byte) 0, (byte) 0, false, parameters)));
        Object[] values = adapter.TransformToCommandPacket((DataPacket) formatter.Deserialize(bytes)).Parameters();
        Holder result = (Holder) values[0];
        assertNull(result.Registers);
        assertNull(result.Data);
        assertSame(result, values[1]);
        assertEquals("same", values[2]);
        assertArrayEquals((String[]) parameters[3], (String[]) values[3]);
        // A second packet with the same fields finds them in the adapter's field cache
        adapter.TransformToCommandPacket((DataPacket) formatter.Deserialize(bytes));
        Field cache = CommandPacketAdapter.class.getDeclaredField("__TypeWithFieldNameToFieldMap");
        cache.setAccessible(true);
        // Three entries, one per Holder field; the second transform adds none. The reflected field
        // name must match the adapter's private field.
        assertEquals(3, ((Map<?, ?>) cache.get(adapter)).size());
    }

    @Test(expected = ClassNotFoundException.class)
    public void AClientNameWithoutMappingIsNoClass() throws Exception
    {
        CommunicationClassMapping.GetServerClass("DalmeTix.NoSuchClass");
    }

    /**
     * Reads at most chunk bytes at a time; a read past the end fails, as a socket would block there.
     */
    private static InputStream Chunked(int chunk, byte[] bytes)
    {
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        return new InputStream()
        {
            @Override
            public int read()
            {
                return input.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length)
            {
                if (input.available() == 0)
                {
                    throw new AssertionError("Read past the frames sent");
                }
                // Each read returns at most chunk bytes, so the gateway must loop on short reads.
                return input.read(buffer, offset, Math.min(length, chunk));
            }
        };
    }

    @Test
    public void FramesSentBackToBackArriveWholeInAnyChunks() throws Exception
    {
        // The 8120-byte packet exactly fills the receive buffer passed below.
        byte[][] packets = { new byte[300], new byte[300], new byte[8120] };
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < packets.length; i++)
        {
            Arrays.fill(packets[i], (byte) (i + 1));
            byte[] header = new byte[TcpPacketHeader.Size()];
            TcpPacketGateway.CreateHeader(packets[i], header);
            frames.write(header);
            frames.write(packets[i]);
        }
        // 3 splits the headers; 305 ends a read at the end of the last packet, a multiple of the
        // buffer; 400 ends a read inside the next packet's data, 303 inside its header
        for (int chunk : new int[] { 3, 305, 400, 303 })
        {
            ArrayList<byte[]> received = new ArrayList<byte[]>();
            TcpPacketGateway gateway = new TcpPacketGateway(event -> received.add(event.GetByteData()), 0, 0, 0);
            InputStream input = Chunked(chunk, frames.toByteArray());
            for (int i = 0; i < packets.length; i++)
            {
                // The buffers are new on every call, so bytes read past one frame must be kept by
                // the gateway itself.
                gateway.RecieveDataFromClient(new Socket(), input, new ByteArrayOutputStream(), new byte[TcpPacketHeader.Size()], new byte[8120]);
            }
            // assertArrayEquals compares the nested byte arrays element by element.
            assertArrayEquals("chunk " + chunk, packets, received.toArray());
        }
    }

    @Test(expected = IOException.class)
    public void APortInUseFailsListen() throws Exception
    {
        // Port 0 picks a free port. The socket stays open during Listen, so the gateway's second
        // port is in use.
        try (ServerSocket used = new ServerSocket(0))
        {
            new TcpPacketGateway(null, 0, used.getLocalPort(), 0).Listen();
        }
    }
}
