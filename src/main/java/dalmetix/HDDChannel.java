/*
 * Drives one ATA channel through raw I/O ports. Native methods from the "Ports" library read and
 * write bytes and words at a base port that spans eight registers, and at one alternate port.
 * ProcessATACommand is the central path: it selects the device, checks that it is idle, writes the
 * task registers with the command register last, then polls for readiness and moves data one
 * sector at a time through the data register. Every status read updates shared last-status, error
 * and timestamp fields, which the monitor path later reports along with any emulated flags.
 * Identify, reset, spin-down and the security set-password, erase-prepare, erase-unit sequence are
 * built on it, and ProcessATACommand and Reset hold __LinuxOperationLock.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class HDDChannel extends ATAChannel
{
    /**
     * Width of the base port range whose access is requested, so base plus any register offset
     * stays inside the granted range.
     */
    private static final int QUANTITY_OF_REGISTERS = 8;
    private static final String C_LIBRARY_NAME = "Ports";

    public static final byte MASTER_SELECTION_CODE = (byte)0xA0;
    public static final byte SLAVE_SELECTION_CODE = (byte)0xB0;
    private static final byte LBA_MODE_CODE = (byte)0x40;
    
    // timeouts
    private static final int IDENTIFY_DEVICE_TIMEOUT = 20000;
    private static final int DEFAULT_TIMEOUT = 20000;

    private static final int STATUS_MONITOR_REREAD_INTERVAL = 30;

    /**
     * Register offsets are added to this port, so a register with ordinal 3 lives at base + 3.
     */
    private int __BasePort;
    private int __AltPort;
    private byte __LastStatus; // contains error flags, etc. (see ATAStatus description)
    /**
     * Accumulated by OR over every status read since the last monitor report, so an error flag
     * seen briefly is not lost before the monitor reports it.
     */
    private byte __LastError;
    /**
     * Error byte from the most recent hardware read only; after a monitor report, __LastError
     * falls back to this value.
     */
    private byte __LastRealError;
    /**
     * Wall-clock milliseconds of the last hardware status read, used to decide whether the monitor
     * must read the registers again.
     */
    private long __LastMonitorStatusUpdateTime;

    /**
     * Adds the working directory to the native library search path, then loads the port library. A
     * failure to add the directory is only logged and loading is still tried; System.loadLibrary
     * throws UnsatisfiedLinkError if the library cannot be found, and the class then fails to
     * initialise.
     */
    static
    {
        String currDir = new File(".").getAbsolutePath();
        // load libraries

        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch(IOException e)
        {
            TalvodorLogger.WriteError("IDEChannel static code: " + e.toString());
        }        
        System.loadLibrary(C_LIBRARY_NAME);
    }
    
    /**
     * Stores both port addresses and the commutation value before the permission request, because
     * AskPortPermissions reads the port fields.
     */
    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation port)
    {
        super(controller);
        __BasePort = basePort;
        __AltPort = altPort;
        __Port = port;
        // Port access is requested during construction, before any register is read or written;
        // without it the channel is not made.
        AskPortPermissions();
    }

    private native int AskPermissions(int baseAddress, int quantityOfRegisters);

    private native byte ReadRegister(int port);

    private native short ReadWordRegister(int port);

    private native void  WriteRegister(byte byteValue, int port);

    private native void  WriteWordRegister(short wordValue, int port);

    private void ClearErrorEmulation()
    {
        __ErrorEmulationMask = 0;
    }

    private void ClearStatusEmulation()
    {
        __StatusEmulationMask = 0;
    }
    
    /**
     * Shared check after a command or a sector transfer. A readiness wait that is not ataOk is
     * returned as is, so callers can tell a timeout from a device error. Otherwise, a set error
     * bit gives ataERR, and so does a missing data request when more data is still expected.
     */
    private ATAResult RunAfterCommandChecks(ATADeviceLocation location, int rdyTimeout, boolean dataRequestCheckNeeded)
    {
        ATAResult ataResult = ATAResult.ataOk;

        ATAResult waitResult = WaitRDY(location, rdyTimeout);
        if(!waitResult.equals(ATAResult.ataOk))
        {
            return waitResult;
        }

        ATAStatus afterCommandStatus = ReadStatusImmediate(location);

        if(afterCommandStatus.error)
        {
            ataResult = ATAResult.ataERR;
        }
        else if(dataRequestCheckNeeded && !afterCommandStatus.dreq)
        {
            ataResult = ATAResult.ataERR;
        }
        
        return ataResult;
    }

    /**
     * Tests the mask bit whose index is the register's ordinal: ordinal 5 is tested as bit value
     * 32.
     */
    private boolean BitIsOn(short regMask, IDERegister register)
    {
        return ((regMask >> register.ordinal()) & 1) == 1;
    }

    /**
     * Only registers flagged in the caller's mask are touched; others keep whatever the hardware
     * holds.
     */
    private void WriteByteIfNecessary(short regMask, ATARegisters regs, IDERegister register)
    {
        if(BitIsOn(regMask, register))
            WriteB(register, regs.Get(register));
    }    
    

    public int BasePort()
    {
        return __BasePort;
    }

    public int AltPort()
    {
        return __AltPort;
    }

    public void AskPortPermissions()
    {
        // The base port spans eight consecutive registers, while the alternate port is a single
        // register. A refusal is not a channel that can be used.
        if(AskPermissions(__BasePort, QUANTITY_OF_REGISTERS) != 0 || AskPermissions(__AltPort, 1) != 0)
            throw new UnsupportedOperationException("No access to the ports of the channel at " + Integer.toHexString(__BasePort));
    }

    @Override
    public void SetMasterDevice(ATADevice device)
    {
        // Null is rejected here before the base class stores it.
        if(device == null)
            throw new IllegalArgumentException("device");
        
        super.SetMasterDevice(device);
    }

    @Override
    public void SetSlaveDevice(ATADevice device)
    {
        if(device == null)
            throw new IllegalArgumentException("device");
        
        super.SetSlaveDevice(device);
    }

    @Override
    public final void WriteB(IDERegister reg, byte value)
    {
        // Before each command-register write, 0x02 goes to the alternate port, so every command is
        // issued with that control value in place.
        if(reg.equals(IDERegister.ir7)) // writing command to command register, clearing stuff     
        {
            WriteRegister((byte)0x02, __AltPort); //TODO: lock
        }
        
        // The alternate register has its own port; every other register is addressed as base port
        // plus ordinal.
        if(!reg.equals(IDERegister.irAlt))
        {
            WriteRegister(value, __BasePort + reg.ordinal()); //TODO: lock
        }
        else
        {
            WriteRegister(value, __AltPort);
        }
    }
    
    @Override
    public final void WriteW(IDERegister reg, short value)
    {
        if(!reg.equals(IDERegister.irAlt))
        {
            WriteWordRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteWordRegister(value, __AltPort);
        }
    }

    @Override
    public final byte ReadB(IDERegister reg)
    {

        byte result;
        // Same port mapping as WriteB, but reads have no side write.
        if(!reg.equals(IDERegister.irAlt))
        {
            result = ReadRegister(__BasePort + reg.ordinal()); //TODO: lock
        }
        else
        {
            result = ReadRegister(__AltPort);
        }

        return result;
    }
    
    @Override
    public final short ReadW(IDERegister reg, ATADeviceLocation location)
    {                
        short result;
        
        if(!reg.equals(IDERegister.irAlt))
        {
            result = ReadWordRegister(__BasePort + reg.ordinal()); //TODO: lock
        }
        else
        {
            result = ReadWordRegister(__AltPort);
        }
        
        return result;
    }
    
    @Override
    public final ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if(location == null)
            throw new IllegalArgumentException("location");

        // Zero or negative timeouts fall back to 20000 ms.
        if(timeout <= 0)
            timeout = IDENTIFY_DEVICE_TIMEOUT;
        
        // Starts as detected, so any outcome other than ataERR, a readiness timeout or a user
        // abort reports the disk as present.
        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected; //TODO: or sophisticated by errors, etc.
        
        ATARegisters regs = new ATARegisters();

        // Selection code ORed with 0x40: master gives 0xE0, slave gives 0xF0.
        byte r6value = (byte)(GetDeviceSelectionCode(location) | LBA_MODE_CODE);
        regs.Set(IDERegister.ir6, r6value);            
        regs.Set(IDERegister.ir7, (byte)(0xEC));
        // One standard sector is read in with the command, and its bytes are returned even when
        // the status says the disk is absent or timed out.
        ATAResultWithData ataCommandResult = ProcessATACommand(regs, null, DataDirection.ddIn, timeout, Constants.STANDARD_SECTOR_SIZE);

        if(ataCommandResult.AtaResult().equals(ATAResult.ataERR)) // ERR means that the device is absent
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        else if(ataCommandResult.AtaResult().equals(ATAResult.ataRDYTimeout) || ataCommandResult.AtaResult().equals(ATAResult.ataUserAborted))
        {
            status = ATAIdentifyStatus.idsTimeoutOrAbort;
        }
        
        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(status, ataCommandResult.Data());
        return result;
    }
    
    @Override
    public final ATAStatus ReadStatus(ATADeviceLocation location)
    {
        // If the device does not become ready in time, the channel is reset and waited on once
        // more. The second wait's result is ignored and the status is read regardless.
        if(WaitRDY(location, DEFAULT_TIMEOUT) == ATAResult.ataRDYTimeout)
        {
             Reset(); // to get rid of "frozen" state (?)

             WaitRDY(location, DEFAULT_TIMEOUT);
        }

        ATAStatus result = ReadStatusImmediate(location);
        return result;
    }    
    
    @Override
    public final ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // The status byte and the error byte are read as a pair on every call; callers depend on
        // this refreshing all four shared fields.
        byte statusByte = ReadB(IDERegister.ir7); // actually, switches to ready state!                
        byte errorByte = ReadB(IDERegister.ir1); // switches to ready state

        __LastStatus = statusByte;
        // OR keeps flags from earlier reads until GetStatusForMonitor clears them; the next line
        // keeps the plain latest value.
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = new Date().getTime();
        
        ATAStatus result = new ATAStatus(statusByte, errorByte);
        return result;
    }
    
    @Override
    public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize)
    {
        if(regs == null)
            throw new IllegalArgumentException("regs");
        
        if(direction == null)
            throw new IllegalArgumentException("direction");
        
        // Output needs a buffer, and any buffer given must hold at least transferSize bytes.
        if(direction.equals(DataDirection.ddOut) && (data == null))
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");
        
        if((data != null) && (data.length < transferSize))
            throw new IllegalArgumentException("data.length < transferSize");

        synchronized(__LinuxOperationLock)
        {
            short regMask = regs.GetRegMask();
            // Device selection is written first and read back, so the location used for the later
            // status checks follows what the register actually holds rather than the request.
            WriteByteIfNecessary(regMask, regs, IDERegister.ir6);
            byte regValue6 = ReadB(IDERegister.ir6);
            ATADeviceLocation location = GetLocationBySelectionCode(regValue6);

            ATAStatus beforeCommandStatus = ReadStatusImmediate(location);
            // A device that is busy, not ready, or lacks the drsc flag gets no command at all.
            if (beforeCommandStatus.busy || !beforeCommandStatus.ready || !beforeCommandStatus.drsc)
            {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }

            WriteByteIfNecessary(regMask, regs, IDERegister.irAlt);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir1);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir2);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir3);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir4);
            WriteByteIfNecessary(regMask, regs, IDERegister.ir5);

            // The command register is written last because writing it starts the command; every
            // parameter register must already be set.
            WriteByteIfNecessary(regMask, regs, IDERegister.ir7);

            ATAStatus afterCommandStatus = ReadStatusImmediate(location);

            if(!afterCommandStatus.IsValid())
            {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }

            ByteArrayList bytesReadList = new ByteArrayList(transferSize, false);

            int bytesProcessed = 0;

            // A data request is only required when data is still expected, so a zero-length
            // transfer skips the check.
            ATAResult ataResult = RunAfterCommandChecks(location, rdyTimeout, (bytesProcessed != transferSize));
            
            if(!ataResult.equals(ATAResult.ataOk))
            {   // quit processing command if something went wrong...
                return new ATAResultWithData(ataResult, 0);
            }

            if(direction.equals(DataDirection.ddNone))
            {
                return new ATAResultWithData(ATAResult.ataOk, 0);
            }

            int sectorSize = Constants.STANDARD_SECTOR_SIZE;
            byte[] partOfData = new byte[sectorSize];

            // Moves one sector per pass and checks the device after each one. For transferSize
            // 1024: after the first sector, 512 != 1024, so a data request is required; after the
            // second, 1024 == 1024, so only the error bit is checked. A failed check stops the
            // loop and its result is returned with the byte count so far.
            while(bytesProcessed < transferSize)
            {
                int bytesJustTransferred = 0;
                int bytesToTransfer = transferSize - bytesProcessed;
                int bytesToTransferNow = (sectorSize > bytesToTransfer) ? bytesToTransfer : sectorSize;

                if(direction.equals(DataDirection.ddOut))
                {                
                    System.arraycopy(data, bytesProcessed, partOfData, 0, bytesToTransferNow);
                    bytesJustTransferred = WriteSectorDirect(partOfData);
                }
                else if(direction.equals(DataDirection.ddIn))
                {                
                    ATAResultWithData readResult = ReadSectorDirect();
                    bytesJustTransferred = readResult.IntegerResult();

                    bytesReadList.Add(readResult.Data());
                }
                else
                {
                    throw new UnsupportedOperationException(direction.toString());
                }

                bytesProcessed += bytesJustTransferred;

                ataResult = RunAfterCommandChecks(location, rdyTimeout, (bytesProcessed != transferSize));
                
                if(!ataResult.equals(ATAResult.ataOk))
                    break;
            }
            
            ATAResultWithData result = null;
            if(direction.equals(DataDirection.ddIn))
            {
                // Input results carry every sector read, joined in order; output results carry
                // only the count.
                result = new ATAResultWithData(ataResult, bytesProcessed, bytesReadList.ToArray());
            }
            else
            {
                result = new ATAResultWithData(ataResult, bytesProcessed);
            }

            return result;
        }
    }
    
    @Override
    public final ATAStatus GetStatusForMonitor(ATADeviceLocation location)    
    {
        if(location == null)
            throw new IllegalArgumentException("location");
        
        long currentTime = new Date().getTime();

        // Hardware is read again only when the cached values are older than 30 ms; otherwise the
        // last read values are reported.
        if(currentTime - __LastMonitorStatusUpdateTime > STATUS_MONITOR_REREAD_INTERVAL)
        {
            ReadStatusImmediate(location);
        }

        // Emulated status and error flags are merged into one report and then cleared, so each
        // injected flag appears exactly once.
        __LastStatus |= __StatusEmulationMask;
        ClearStatusEmulation();
        __LastError |= __ErrorEmulationMask;
        ClearErrorEmulation();
                        
        ATAStatus result = new ATAStatus(__LastStatus, __LastError);
        // The report carried the errors accumulated since the previous report; from here on,
        // accumulation restarts from the latest real error byte.
        __LastError = __LastRealError;
        
        return result;
    }
    
    /**
     * Writes 0x04 to the alternate port, waits 400 ms, writes 0x00, waits 600 ms, then writes
     * 0x02. The whole sequence holds the lock, so no command can run in between. An interrupted
     * sleep is only logged and the sequence goes on.
     */
    public final void Reset()
    {
        synchronized(__LinuxOperationLock)
        {
            WriteB(IDERegister.irAlt, (byte)0x04); //TODO: lock

            try
            {
                Thread.sleep(400); // TODO: let's make it configurable (?)
            }
            catch(InterruptedException e)
            {
                TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 400): " + e.toString());
            }

            WriteB(IDERegister.irAlt, (byte)0x00); //TODO: lock

            try
            {
                Thread.sleep(600); // TODO: let's make it configurable (?)
            }
            catch(InterruptedException e)
            {
                TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 600): " + e.toString());
            }

            // not reading any status after reset because it's obtained by the channel monitor anyway
            WriteB(IDERegister.irAlt, (byte)0x02); //TODO: lock        
        }
    }
    
    @Override
    public final void Reset(ATADeviceLocation location)
    {
        // The device selection is written after the reset sequence, so the requested device is
        // selected when this returns.
        Reset(); // common reset
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode); //TODO: lock
    }    
    
    /**
     * Selects the device and sets the alternate register to 0x02, the same state Reset(location)
     * leaves, but without the reset sequence.
     */
    public void InitChannel(ATADeviceLocation location)
    {
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode); //TODO: lock
        WriteB(IDERegister.irAlt, (byte)0x02); //TODO: lock
    }

    @Override
    public final ATAResultWithData ReadSectorDirect() //TODO: long operation - lock
    {
        byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
        
        // Each 16-bit word read from the data register is split low byte first: 0x1234 stores 0x34
        // at i and 0x12 at i + 1.
        for(int i = 0; i < Constants.STANDARD_SECTOR_SIZE; i += 2)
        {
            // Question: which device (master or slave) should be used here?
            short twoBytes = ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            
            byteData[i] = (byte) (0xFF & twoBytes);
            byteData[i + 1] = (byte) (0xFF & (twoBytes >> 8));
        }
        
        ATAResultWithData result = new ATAResultWithData(Constants.STANDARD_SECTOR_SIZE, byteData);
        return result;
    }

    @Override
    public final int WriteSectorDirect(byte[] data) //TODO: long operation - lock
    {
        // Always writes a full sector and returns its size, so data must hold at least that many
        // bytes.
        int sectorSize = Constants.STANDARD_SECTOR_SIZE;

        for(int i = 0; i < sectorSize; i += 2)
        {                        
            byte[] twoBytes = new byte[2];
            twoBytes[0] = data[i];
            twoBytes[1] = data[i + 1];
            short value = Helper.ConvertToShort(twoBytes);                                                
            WriteW(IDERegister.ir0, value);
        }
        
        return sectorSize;
    }

    public ATAResult SecurityLock(ATADeviceLocation location, String password, boolean isMasterPassword, boolean isMaximumSecurityLevel)
    {
        short word = 0;
        
        // Passwords longer than 32 characters are rejected before any port access.
        if(password.length() > 32)
            throw new UnsupportedOperationException("Invalid password length for security unlock");
        
        ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);

        if(waitRDYRes != ATAResult.ataOk)
            return waitRDYRes;
                
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF1); // command SECURITY SET PASSWORD
        
        if(location.equals(ATADeviceLocation.dlMaster))
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        else
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);        
        
        byte[] data = new byte[Constants.STANDARD_SECTOR_SIZE];
        
        // fill SetPasswordOptions here            
        if(isMasterPassword)
        {
            // Option word: 0x0001 for a master password, 0x0100 for a user password at maximum
            // level, otherwise 0.
            word = 0x0001;
        }
        else
        {
            if(isMaximumSecurityLevel)
                word |= 0x0100;
        }                
        
        byte[] wordBytes = Helper.ConvertToBytes(word);        
        System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);        
                
        // Password characters start at byte 2, after the option word. The cast keeps only the low
        // 8 bits of each char, and unused bytes stay zero.
        for(int i = 0; i < password.length(); i++)
        {
            data[2 + i] = (byte)password.charAt(i);
        }

        // The full sector buffer is sent, so transferSize equals data.length.
        ATAResultWithData res = ProcessATACommand(regs, data, DataDirection.ddOut, DEFAULT_TIMEOUT, data.length);
        
        if(res.AtaResult() == ATAResult.ataOk)
        {                        
            // Even after the transfer succeeds, the status is read once more and a set error bit
            // turns the result into ataERR.
            ATAStatus st = ReadStatus(location);
            
            if(st.error)
                return ATAResult.ataERR;
        }
        
        return res.AtaResult();
    }
    
    public ATAResult SecurityErasePrepare(ATADeviceLocation location)
    {
        ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);

        if(waitRDYRes != ATAResult.ataOk)
            return waitRDYRes;
                
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF3); // command SECURITY ERASE PREPARE

        if(location.equals(ATADeviceLocation.dlMaster))
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        else
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);
        
        byte[] data = new byte[Constants.STANDARD_SECTOR_SIZE];
        
        // No data phase: the zero transfer size skips both the data request check and the sector
        // loop.
        ATAResultWithData res = ProcessATACommand(regs, data, DataDirection.ddNone, DEFAULT_TIMEOUT, 0);
        
        ATAResult result = res.AtaResult();
        
        if(result == ATAResult.ataOk)
        {                        
            ATAStatus st = ReadStatus(location);
            
            if(st.error)
                result = ATAResult.ataERR;
        }
        
        return result;
    }
    
    public ATAResult SecurityEraseUnit(ATADeviceLocation location, String password, boolean isMasterPassword)
    {
        if(password.length() > 32)
            throw new UnsupportedOperationException("Invalid password length for SECURITY ERASE UNIT command");
        
        ATAResult waitRDYRes = WaitRDY(location, DEFAULT_TIMEOUT);

        if(waitRDYRes != ATAResult.ataOk)
            return waitRDYRes;
                
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir7, (byte)0xF4); // command SECURITY ERASE UNIT
        
        if(location.equals(ATADeviceLocation.dlMaster))
            regs.Set(IDERegister.ir6, MASTER_SELECTION_CODE);
        else
            regs.Set(IDERegister.ir6, SLAVE_SELECTION_CODE);        
        
        byte[] data = new byte[Constants.STANDARD_SECTOR_SIZE];
        
        // The first byte marks a master password; the password again starts at byte 2.
        if(isMasterPassword)
            data[0] = 1;
        
        for(int i = 0; i < password.length(); i++)
        {
            data[2 + i] = (byte)password.charAt(i);
        }
        
        // Timeout of 72 * 3600 * 1000 = 259,200,000 ms, 72 hours, which still fits in an int.
        ATAResultWithData res = ProcessATACommand(regs, data, DataDirection.ddOut, 72 * 3600 * 1000, data.length);
        return res.AtaResult();
    }    
    
    /**
     * Runs set-password, erase-prepare and erase-unit in that order, stopping at the first step
     * that does not return ataOk and returning that step's result.
     */
    public final ATAResult PerformSecurityErase(ATADeviceLocation location, String password, boolean isMaster)
    {
        ATAResult lockResult = SecurityLock(location, password, isMaster, false);
        if(lockResult != ATAResult.ataOk)
            return lockResult;
        
        ATAResult prepareResult = SecurityErasePrepare(location);
        if(prepareResult != ATAResult.ataOk)
            return prepareResult;
        
        ATAResult result = SecurityEraseUnit(location, password, isMaster);
        return result;
    }        
    
    public final byte GetDeviceSelectionCode(ATADeviceLocation location)
    {
        if(location.equals(ATADeviceLocation.dlMaster))
            return MASTER_SELECTION_CODE;
        else
            return SLAVE_SELECTION_CODE;
    }
    
    public final ATADeviceLocation GetLocationBySelectionCode(byte regValue6)
    {
        // Masking with 0xB0 tells the two codes apart even with the 0x40 bit set: 0xE0 & 0xB0 =
        // 0xA0 gives master, 0xF0 & 0xB0 = 0xB0 gives slave.
        if((regValue6 & 0xB0) == 0xB0)
            return ATADeviceLocation.dlSlave;
        else
            return ATADeviceLocation.dlMaster;
    }    

    /**
     * Attachment is looked up from the operating system by base port, without touching the channel
     * registers.
     */
    public boolean IsDiskAttached()
    {
        return LinuxRecognizer.IsDiskAttached(__BasePort);
    }    
    
    public final ATAResult SpinDown(ATADeviceLocation location, int timeout)
    {
        if(location == null)
            throw new IllegalArgumentException("location");

        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir2, (byte)0);
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, (byte)0xE0);

        // Issued with no data phase and a zero transfer size; the caller's timeout governs the
        // readiness waits.
        ATAResultWithData result = ProcessATACommand(regs, new byte[0], DataDirection.ddNone, timeout, 0);
        return result.AtaResult();
    }    
}
