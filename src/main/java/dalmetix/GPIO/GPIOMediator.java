/*
 * Drives a USB GPIO board through a native library with 16-byte feature frames: it reads three
 * buttons and two power states, and it switches power and a unit-ready flag. Instance() hands out
 * one shared object whose constructor opens the device, and transfers throw until that open
 * returned 0. PerformUsbCommand writes a frame and reads the reply back into the same array, whose
 * byte 6 holds the state. Every transfer is serialized on __OperationLock, and the button,
 * power-state and unit-ready methods also wait for the volatile client flag to clear and raise the
 * server flag around their transfer.
 */
package dalmetix.GPIO;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class GPIOMediator
{
    /**
     * Loaded by System.loadLibrary in the static block; the JVM maps the name to a platform file
     * such as libGPIO.so on Linux.
     */
    protected static final String C_LIBRARY_NAME = "GPIO";

    protected static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;

    /// <summary>
    /// USB read endpoint
    /// </summary>
    protected static final int READ_ENDPOINT_1 = 0x81;
    /// <summary>
    /// USB write endpoint
    /// </summary>
    protected static final int WRITE_ENDPOINT_1 = 0x01;

    /// <summary>
    /// GPIO frame signature
    /// </summary>
    protected static final char GPIO_FIRST_SIGN = 'G';
    protected static final char GPIO_SECOND_SIGN = 'C';

    /**
     * Stored in byte 4 of a frame; after a get command, the reply's byte 6 carries the feature's
     * state.
     */
    protected static final byte GET_FEATURE_COMMAND = 0x03;
    protected static final byte SET_FEATURE_COMMAND = 0x04;

    /**
     * Feature codes for byte 5: POWER_FEATURE is the source device and POWER2_FEATURE the target,
     * as the power getters and setters pair them.
     */
    protected static final byte POWER_FEATURE = 0x00;
    protected static final byte POWER2_FEATURE = 0x09;
    protected static final byte BUTTON_FEATURE = 0x04;
    protected static final byte UNIT_READY_FEATURE = 0x0E;

    protected static final int DEFAULT_GPIO_TIMEOUT = 1000;

    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;

    // The total transport size for Feature command is 16 bytes;
    protected static final int FEATURE_COMMAND_SIZE = 16;

    /**
     * True only when the boolean constructor's Initialize returned 0; while false, UsbBulkWrite
     * and UsbBulkRead throw UnsupportedOperationException.
     */
    protected boolean __IsInitialized;

    protected final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    /**
     * Volatile so that the unlocked null check in Instance sees a fully built object.
     */
    protected static volatile GPIOMediator __Instance;
    protected static final Object __InstanceLock = new Object();
    /**
     * Java monitors are reentrant, so PerformUsbCommand can hold this lock while UsbBulkWrite and
     * UsbBulkRead take it again.
     */
    protected final Object __OperationLock = new Object();
    /**
     * These flags form a polling handshake separate from the lock: server-side methods spin while
     * the client flag is set and hold their own flag for the length of a transfer.
     */
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;

    /**
     * One reusable command buffer per thread, so threads asking for the same feature never share a
     * buffer that the read overwrites; a thread that has ended drops out of the maps.
     */
    protected static Map<Thread, byte[]> __ThreadToGetButtonStatusCommandMap = Collections.synchronizedMap(new WeakHashMap<Thread, byte[]>());
    protected static Map<Thread, byte[]> __ThreadToSourcePowerCommandMap = Collections.synchronizedMap(new WeakHashMap<Thread, byte[]>());
    protected static Map<Thread, byte[]> __ThreadToTargetPowerCommandMap = Collections.synchronizedMap(new WeakHashMap<Thread, byte[]>());


    protected int __ProductId;

    /**
     * Passes the working directory to Helper.AddLibraryDirectory first; if that step fails it is
     * only logged, and loadLibrary still runs, throwing UnsatisfiedLinkError if the library cannot
     * be found, which fails class initialization.
     */
    static
    {
        String currDir = new File(".").getAbsolutePath();
        
        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError("GPIOMediator static code: " + ex.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);
    }

    /**
     * Opens nothing, so an object built this way keeps __IsInitialized false and every transfer
     * through it throws.
     */
    public GPIOMediator() throws GPIOException, IOException
    {
        SetServerOperationPerforming(false);
        SetClientOperationPerforming(false);
    }

    /**
     * The boolean's value is not read; the device is opened with product id then vendor id, and a
     * non-zero result leaves the object uninitialized instead of throwing.
     */
    public GPIOMediator(boolean dsEthernetConstructor) throws GPIOException, IOException
    {
        this();
        int result = Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        __ProductId = DISKSENSE_GPIO_PRODUCT_ID;
        __IsInitialized = (result == 0);
    }

    protected final native int Initialize(int productId, int vendorId);

    protected native void Close(int productId);

    protected native int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeout);

    protected native byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeout);

    private byte[] CreateGetFeatureCommand(byte feature)
    {
        byte[] cmd = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(cmd, feature);
        return cmd;
    }

    /**
     * Per-thread buffers still hold the last reply, so the header bytes are rewritten and bytes 6
     * to 15 cleared; byte 2 is not touched here.
     */
    private void UpdateCommandFields(byte[] cmd, byte feature)
    {
        cmd[0] = (byte) GPIO_FIRST_SIGN;
        cmd[1] = (byte) GPIO_SECOND_SIGN;
        cmd[3] = 0x01;	//One read operation

        cmd[4] = GET_FEATURE_COMMAND;
        cmd[5] = feature;

        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++)
        {
            cmd[i] = 0;
        }
    }

    /**
     * Treats the packed reply as an integer length, that many data bytes from offset 4, then an
     * integer result. The formatter keeps a cursor, so the block is synchronized on it and ends
     * with Reinitialize for the next call.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        synchronized (__Formatter)
        {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            int result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
            return result;
        }
    }

    /**
     * Creates the buffer on a thread's first call and afterwards only refreshes its header, so
     * repeated polls from one thread allocate nothing.
     */
    private byte[] GetFeatureCommand(byte feature, Map<Thread, byte[]> threadToCommandMap)
    {
        Thread currThread = Thread.currentThread();

        byte[] result = threadToCommandMap.get(currThread);

        if (result == null)
        {
            result = CreateGetFeatureCommand(feature);
            threadToCommandMap.put(currThread, result);
        }
        else
        {
            UpdateCommandFields(result, feature);
        }

        return result;
    }

    private byte[] GetButtonStatusCommand()
    {
        return GetFeatureCommand(BUTTON_FEATURE, __ThreadToGetButtonStatusCommandMap);
    }

    private byte[] GetSourcePowerCommand()
    {
        return GetFeatureCommand(POWER_FEATURE, __ThreadToSourcePowerCommandMap);
    }

    private byte[] GetTargetPowerCommand()
    {
        return GetFeatureCommand(POWER2_FEATURE, __ThreadToTargetPowerCommandMap);
    }
    
    /// <summary>
    /// Sends a Set Feature command with the given feature code and value.
    /// </summary>
    protected void SetFeature(byte featureCode, byte value)
    {
        // Builds a new frame on each call with the value in byte 6 and sends it straight to
        // PerformUsbCommand, without polling the client flag or setting the server flag.
        byte[] cmd = new byte[FEATURE_COMMAND_SIZE];

        cmd[0] = (byte) GPIO_FIRST_SIGN;
        cmd[1] = (byte) GPIO_SECOND_SIGN;
        cmd[3] = 0x01;	//One read operation

        cmd[4] = SET_FEATURE_COMMAND;
        cmd[5] = featureCode;
        cmd[6] = value;

        PerformUsbCommand(cmd);
    }

    /**
     * Writes the frame, then reads the 16-byte reply back into the same array, which overwrites
     * the command. The pair holds __OperationLock, so no other thread's frame comes between.
     */
    protected void PerformUsbCommand(byte[] cmd)
    {
        synchronized (__OperationLock)
        {
            UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, cmd, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            // The reply replaces the command in cmd, so callers read byte 6 of the same array once
            // this returns.
            UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, cmd, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
        }
    }

    protected byte[] GetButtonStatus()
    {
        byte[] cmd = GetButtonStatusCommand();

        // Polls with Helper.ThreadSleep(1) while a client operation is flagged, then raises the
        // server flag for the transfer.
        while (__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(1);
        }

        SetServerOperationPerforming(true);

        try
        {
            PerformUsbCommand(cmd);
        }
        finally
        {
            // Cleared in finally so that an exception from the transfer, such as the uninitialized
            // check, does not leave the flag set.
            SetServerOperationPerforming(false);
        }

        // The returned array is this thread's reused buffer, so the next button query on the same
        // thread overwrites it.
        return cmd;
    }

    /**
     * Double-checked lazy creation: the lock is taken only while no instance exists, and the
     * second check stops two threads from both constructing one.
     */
    public static GPIOMediator Instance()
    {
        if (__Instance == null)
        {
            synchronized (__InstanceLock)
            {
                if (__Instance == null)
                {
                    try
                    {
                        __Instance = new GPIOMediator(true);
                    }
                    catch (GPIOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                    catch (IOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
            }
        }

        return __Instance;
    }

    /**
     * Every bulk transfer goes through __OperationLock, so USB writes and reads never overlap
     * across threads; the server's own write and read pairs hold it for both.
     */
    public final int UsbBulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeout)
    {
        synchronized (__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }

            if (!__IsInitialized)
            {
                throw new UnsupportedOperationException("Unable to do GPIO writing. GPIO is not initialized");
            }

            return BulkWrite(productId, endPoint, bytes, size, timeout);
        }
    }

    public final int UsbBulkRead(int productId, int endPoint, byte[] bytes, int size, int timeout)
    {
        synchronized (__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }

            if (!__IsInitialized)
            {
                throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");
            }

            byte[] jniResult = BulkRead(productId, endPoint, bytes, size, timeout);

            if (jniResult == null)
            {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }

            // Returns the integer that follows the data in the packed reply; the data itself is
            // now in bytes.
            return GetResults(jniResult, bytes);
        }
    }

    /**
     * Builds a new set frame with 1 or 0 in byte 6 and, unlike SetFeature, waits for the client
     * flag and holds the server flag around the transfer.
     */
    public void SetUnitReady(boolean isReady)
    {
        byte[] cmd = new byte[FEATURE_COMMAND_SIZE];

        cmd[0] = (byte) GPIO_FIRST_SIGN;
        cmd[1] = (byte) GPIO_SECOND_SIGN;
        cmd[3] = 0x01;	//One read operation

        cmd[4] = SET_FEATURE_COMMAND;
        cmd[5] = UNIT_READY_FEATURE;
        cmd[6] = (byte) (isReady ? 1 : 0);

        while (__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(1);
        }

        SetServerOperationPerforming(true);

        try
        {
            PerformUsbCommand(cmd);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
    }

    public boolean SourceDevicePower()
    {
        byte[] cmd = GetSourcePowerCommand();

        while (__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(1);
        }

        SetServerOperationPerforming(true);

        try
        {
            PerformUsbCommand(cmd);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }

        // True only when the reply's byte 6 is exactly 1; any other value, including one with
        // other bits set, reads as off.
        return cmd[6] == 1;
    }

    public boolean TargetDevicePower()
    {
        byte[] cmd = GetTargetPowerCommand();

        while (__IsClientOperationPerforming)
        {
            Helper.ThreadSleep(1);
        }

        SetServerOperationPerforming(true);

        try
        {
            PerformUsbCommand(cmd);
        }
        finally
        {
            SetServerOperationPerforming(false);
        }

        return cmd[6] == 1;
    }

    public final boolean IsClientOperationPerforming()
    {
        return __IsClientOperationPerforming;
    }

    /**
     * Unsynchronized flag, seen at once by the server-side methods that poll it before they touch
     * the device.
     */
    public final void SetClientOperationPerforming(boolean value)
    {
        __IsClientOperationPerforming = value;
    }

    public final boolean IsServerOperationPerforming()
    {
        return __IsServerOperationPerforming;
    }

    public final void SetServerOperationPerforming(boolean value)
    {
        __IsServerOperationPerforming = value;
    }

    /**
     * Each button is one bit of reply byte 6: bit 0 power on, bit 1 power off, bit 2 cancel. For
     * 0x05 this returns true, CancelPressed true and PowerOffPressed false.
     */
    public boolean PowerOnPressed()
    {
        byte[] cmd = GetButtonStatus();
        return (cmd[6] & 0x01) == 1;
    }

    public boolean PowerOffPressed()
    {
        byte[] cmd = GetButtonStatus();
        return (cmd[6] & 0x02) == 2;
    }

    public boolean CancelPressed()
    {
        byte[] cmd = GetButtonStatus();
        return (cmd[6] & 0x04) == 4;
    }

    public void Stop()
    {
        Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized()
    {
        return __IsInitialized;
    }

    /**
     * Sends a set frame for POWER_FEATURE through SetFeature; SourceDevicePower reads the same
     * feature back.
     */
    public void SetSourceDevicePower(boolean powerOn)
    {
        SetFeature(POWER_FEATURE, powerOn ? (byte)1 : (byte)0);
    }

    public void SetTargetDevicePower(boolean powerOn)
    {
        SetFeature(POWER2_FEATURE, powerOn ? (byte)1 : (byte)0);
    }

}
