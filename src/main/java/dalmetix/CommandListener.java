package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.Helper;
import talvodor.Common.TalvodorLogger;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.CommandPacketAdapter;
import talvodor.Communication.CommandReceivedEventObject;
import talvodor.Communication.Commands;
import talvodor.Communication.DataPacket;
import talvodor.Communication.ICommandListener;
import talvodor.Communication.QuickCommandReceivedEventObject;
import talvodor.Communication.Tcp.TcpPacketManager;

import java.util.Arrays;
import java.util.List;

/**
 * Answers the client's commands: each one is handed to DrivesMediator, GPIOMediator or
 * Helper.RunShellCommand and its result goes back on the connection of its kind. A request's
 * parameters are those of the method it calls, in order; a result that the formatter cannot name
 * goes back as its parts.
 */
public class CommandListener implements ICommandListener
{
    private static final List<String> NOTIFY_COMMANDS = Arrays.asList(
            Commands.ABORT_OPERATION, Commands.CANCEL_ABORT_OPERATION, Commands.GET_STATUS_FOR_MONITOR);
    private static final List<String> GPIO_COMMANDS = Arrays.asList(
            Commands.GPIO_BULK_WRITE, Commands.GPIO_BULK_READ, Commands.GPIO_BEGIN_OPERATION, Commands.GPIO_END_OPERATION);

    private final DrivesMediator __Mediator;

    public CommandListener(DrivesMediator mediator)
    {
        if (mediator == null)
        {
            throw new IllegalArgumentException("mediator");
        }
        __Mediator = mediator;
    }

    @Override
    public boolean IsGPIOCommand(String commandName)
    {
        return GPIO_COMMANDS.contains(commandName);
    }

    @Override
    public boolean IsNotifyCommand(String commandName)
    {
        return NOTIFY_COMMANDS.contains(commandName);
    }

    /**
     * Every command takes the DataPacket path.
     */
    @Override
    public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject)
    {
        return false;
    }

    /**
     * Runs on the thread of the connection the command came on; a failed call answers an
     * exception reply with the exception's text, and the connection goes on.
     */
    @Override
    public void CommandReceived(CommandReceivedEventObject eventObject)
    {
        CommandPacketAdapter adapter = new CommandPacketAdapter();
        DataPacket request = eventObject.GetDataPacket();
        String commandName = request.CommandName();
        Object[] result;
        boolean isException = false;
        try
        {
            result = Execute(adapter.TransformToCommandPacket(request));
        }
        catch (Exception ex)
        {
            TalvodorLogger.WriteError(ex);
            isException = true;
            result = new Object[] { ex.toString() };
        }
        DataPacket reply = adapter.TransformToDataPacket(new CommandPacket(commandName, request.ControllerIndex(),
                request.ChannelIndex(), request.DeviceIndex(), isException, result));
        if (IsGPIOCommand(commandName))
        {
            TcpPacketManager.Instance().SendToGPIO(reply);
        }
        else if (IsNotifyCommand(commandName))
        {
            TcpPacketManager.Instance().Notify(reply);
        }
        else
        {
            TcpPacketManager.Instance().Send(reply);
        }
    }

    private Object[] Execute(CommandPacket command) throws Exception
    {
        String name = command.CommandName();
        Object[] p = command.Parameters();
        switch (name)
        {
            case Commands.INITIALIZE_DRIVES_CONFIGURATION:
                ATAController[] controllers = __Mediator.GetControllers();
                String[] names = new String[controllers.length];
                int[] channelCounts = new int[controllers.length];
                for (int i = 0; i < controllers.length; i++)
                {
                    names[i] = controllers[i].FriendlyName();
                    channelCounts[i] = controllers[i].Channels().size();
                }
                return new Object[] { names, channelCounts };
            case Commands.RUN_SH_COMMANDS:
                String[] commands = (String[]) p[0];
                String[] outputs = new String[commands.length];
                for (int i = 0; i < commands.length; i++)
                {
                    outputs[i] = Helper.RunShellCommand(commands[i]);
                }
                return new Object[] { outputs };
            case Commands.GPIO_BULK_WRITE:
                return new Object[] { GPIOMediator.Instance().UsbBulkWrite(Int(p[0]), Int(p[1]), (byte[]) p[2], Int(p[3]), Int(p[4])) };
            case Commands.GPIO_BULK_READ:
                byte[] bytes = (byte[]) p[2];
                return new Object[] { GPIOMediator.Instance().UsbBulkRead(Int(p[0]), Int(p[1]), bytes, Int(p[3]), Int(p[4])), bytes };
            case Commands.GPIO_BEGIN_OPERATION:
                while (GPIOMediator.Instance().IsServerOperationPerforming())
                {
                    Helper.ThreadSleep(1);
                }
                GPIOMediator.Instance().SetClientOperationPerforming(true);
                return new Object[0];
            case Commands.GPIO_END_OPERATION:
                GPIOMediator.Instance().SetClientOperationPerforming(false);
                return new Object[0];
            case Commands.ABORT_OPERATION:
                Device(command).AbortCurrentOperation();
                return new Object[0];
            case Commands.CANCEL_ABORT_OPERATION:
                Device(command).CancelAbortCurrentOperation();
                return new Object[0];
            case Commands.GET_STATUS_FOR_MONITOR:
                return new Object[] { Device(command).Channel().GetStatusForMonitor((ATADeviceLocation) p[0]) };
            default:
                synchronized (__Mediator)
                {
                    __Mediator.SelectDevice(command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex());
                    return ExecuteOnDevice(name, p);
                }
        }
    }

    /**
     * The notify commands come while a long command may hold the current device, so they reach
     * their device by its indices instead of selecting it.
     */
    private ATADevice Device(CommandPacket command)
    {
        return __Mediator.GetControllers()[command.ControllerIndex()].Channels().get(command.ChannelIndex())
                .Devices()[command.DeviceIndex()];
    }

    private Object[] ExecuteOnDevice(String name, Object[] p) throws Exception
    {
        DrivesMediator m = __Mediator;
        switch (name)
        {
            case Commands.IDENTIFY_DEVICE:
                ATAIdentifyStatusWithData identify = m.IdentifyDevice((ATADeviceLocation) p[0], Int(p[1]));
                return new Object[] { identify.Status().name(), identify.DeviceInfo() };
            case Commands.READ_STATUS:
                return new Object[] { m.ReadStatus((ATADeviceLocation) p[0]) };
            case Commands.READ_STATUS_IMMEDIATE:
                return new Object[] { m.ReadStatusImmediate((ATADeviceLocation) p[0]) };
            case Commands.READ_BYTE:
                return new Object[] { m.ReadB((IDERegister) p[0]) };
            case Commands.READ_WORD:
                return new Object[] { m.ReadW((IDERegister) p[0], (ATADeviceLocation) p[1]) };
            case Commands.WRITE_BYTE:
                m.WriteB((IDERegister) p[0], ((Number) p[1]).byteValue());
                return new Object[0];
            case Commands.WRITE_WORD:
                m.WriteW((IDERegister) p[0], ((Number) p[1]).shortValue());
                return new Object[0];
            case Commands.READ_SECTOR_DIRECT:
                return Parts(m.ReadSectorDirect());
            case Commands.WRITE_SECTOR_DIRECT:
                return new Object[] { m.WriteSectorDirect((byte[]) p[0]) };
            case Commands.PROCESS_ATA_COMMAND:
                return Parts(m.ProcessATACommand((ATARegisters) p[0], (byte[]) p[1], (DataDirection) p[2], Int(p[3]), Int(p[4])));
            case Commands.RESET:
                m.Reset((ATADeviceLocation) p[0]);
                return new Object[0];
            case Commands.VERIFY_SECTORS:
                return Parts(m.VerifySectors((ATADeviceLocation) p[0], Long(p[1]), ((Number) p[2]).shortValue()));
            case Commands.SCSI_INQUIRE:
                return new Object[] { m.Inquiry(Byte(p[0]), (ATADeviceLocation) p[1], Byte(p[2]), ((Number) p[3]).shortValue(), Byte(p[4])) };
            case Commands.SCSI_READ_CAPACITY:
                return Parts(m.ReadCapacity(Byte(p[0]), (ATADeviceLocation) p[1], Byte(p[2]), Long(p[3])));
            case Commands.SCSI_READ_SECTORS:
                return Parts(m.ReadSectors(Byte(p[0]), (ATADeviceLocation) p[1], Long(p[2]), Int(p[3]), Byte(p[4]), Int(p[5])));
            case Commands.SCSI_READ_SECTORS_TIMEOUT:
                return Parts(m.ReadSectorsTimeout(Byte(p[0]), (ATADeviceLocation) p[1], Long(p[2]), Int(p[3]), Byte(p[4]), Int(p[5]),
                        (IOMode) p[6], Int(p[7])));
            case Commands.SCSI_PLAN_READING_IN_CACHE:
                return new Object[] { m.PlanReadingInCache(Byte(p[0]), (ATADeviceLocation) p[1], Long(p[2]), Int(p[3]), Byte(p[4]),
                        Int(p[5]), (IOMode) p[6]) };
            case Commands.SCSI_WRITE_SECTORS:
                return Parts(m.WriteSectors((byte[]) p[0], Byte(p[1]), (ATADeviceLocation) p[2], Long(p[3]), Int(p[4]), Byte(p[5]), Int(p[6])));
            case Commands.SCSI_ERASE_WITH_PATTERN:
                return Parts(m.EraseWithPattern((ATADeviceLocation) p[0], Long(p[1]), Int(p[2]), Int(p[3]), (FillType) p[4], (String) p[5]));
            case Commands.COMPARE_BLOCK_OF_SECTORS:
                return new Object[] { m.CompareBlocks(Long(p[0]), Long(p[1])) };
            case Commands.SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE:
                m.InitializeDiskToDiskCopyMode((String) p[0], (Boolean) p[1], (HashType) p[2]);
                return new Object[0];
            case Commands.SCSI_STOP_DISK_TO_DISK_COPY_MODE:
                return new Object[] { m.StopDiskToDiskCopyMode() };
            case Commands.SCSI_UPDATE_CHECKSUM_CALCULATION_STATE:
                m.UpdateChecksumCalculationState((byte[]) p[0]);
                return new Object[0];
            case Commands.SCSI_GET_CHECKSUM_CALCULATION_STATE:
                return new Object[] { m.GetChecksumCalculationState() };
            case Commands.CHANGE_DISK_TO_DISK_COPY_MODE:
                m.ChangeDiskToDiskCopyMode((Boolean) p[0]);
                return new Object[0];
            case Commands.CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN:
                m.ChangeDiskToDiskCopyUnreadablePattern((String) p[0]);
                return new Object[0];
            case Commands.SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE:
                SCSIWritingResultSet resultSet = m.FlushDiskToDiskCopyModeState();
                SCSIResultWithData[] results = resultSet.Results();
                String[] scsiResults = new String[results.length];
                int[] bytesProcessed = new int[results.length];
                for (int i = 0; i < results.length; i++)
                {
                    scsiResults[i] = String.valueOf(results[i].SCSIResult());
                    bytesProcessed[i] = results[i].BytesProcessed();
                }
                return new Object[] { resultSet.IsWritingNow(), scsiResults, bytesProcessed };
            case Commands.MEDIA_SCAN_START:
                m.MediaScanStart(Long(p[0]), Long(p[1]), (MediaScanType) p[2]);
                return new Object[0];
            case Commands.MEDIA_SCAN_READ:
                return Parts(m.MediaScanRead(Long(p[0])));
            case Commands.MEDIA_SCAN_FLUSH_RESULTS:
                ATAResultWithData[] scanResults = m.MediaScanFlushResults();
                ATAResult[] ataResults = new ATAResult[scanResults.length];
                int[] times = new int[scanResults.length];
                long[] LBAs = new long[scanResults.length];
                for (int i = 0; i < scanResults.length; i++)
                {
                    ataResults[i] = scanResults[i].AtaResult();
                    times[i] = scanResults[i].IntegerResult();
                    LBAs[i] = scanResults[i].LongResult();
                }
                return new Object[] { ataResults, times, LBAs };
            case Commands.MEDIA_SCAN_END:
                m.MediaScanEnd();
                return new Object[0];
            case Commands.REGISTER_IN_OS:
                m.RegisterInOs();
                return new Object[0];
            case Commands.UNREGISTER_FROM_OS:
                m.UnregisterFromOs();
                return new Object[0];
            case Commands.IS_REGISTERED_IN_OS:
                return new Object[] { m.IsRegisteredInOs() };
            default:
                throw new UnsupportedOperationException("The server has no code for command '" + name + "'");
        }
    }

    private static Object[] Parts(ATAResultWithData result)
    {
        return new Object[] { result.AtaResult(), result.IntegerResult(), result.LongResult(), result.Data() };
    }

    private static Object[] Parts(SCSIResultWithData result)
    {
        return new Object[] { String.valueOf(result.SCSIResult()), result.BytesProcessed(), result.LongResult(), result.ByteData() };
    }

    private static int Int(Object value)
    {
        return ((Number) value).intValue();
    }

    private static long Long(Object value)
    {
        return ((Number) value).longValue();
    }

    private static byte Byte(Object value)
    {
        return ((Number) value).byteValue();
    }
}
