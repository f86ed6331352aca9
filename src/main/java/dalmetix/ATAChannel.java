package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for an IDE/ATA channel that holds a master and a slave device slot and tracks the abort
 * flag shared by both.
 */
public abstract class ATAChannel implements IATAChannel
{

    /*Constants*/
    private final static int WAIT_READY_COUNTER_INTERVAL = 10;
    /*Members*/
    protected ATADevice [] __Devices;
    protected ATAController __Controller;
    protected volatile boolean __Aborted;
    protected final Timer __Timer = new Timer(true);
    protected PortCommutation __Port;
    private volatile int __Counter;

    protected byte __StatusEmulationMask;
    protected byte __ErrorEmulationMask;
    
    protected final Object __LinuxOperationLock = new Object();
    
    private ATAChannel()
    {
    }
    
    public ATAChannel(ATAController controller)
    {
        this();
        __Aborted = false;
        __Controller = controller;
        // Both slots start as ATAUnknownDevice with OS id 0, so Devices(), MasterDevice() and
        // getHashCode() never see a null slot.
        __Devices = new ATADevice[]{
            new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
            new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0)
        };
    }

    void ClearAborted()
    {
        __Aborted = false;
    }

    public ATAResult WaitRDY(ATADeviceLocation Location, int Milliseconds)
    {
        // Locking on the timer keeps two waits from sharing __Counter, which the timer task writes
        // and every wait resets.
        synchronized (__Timer)
        {
            //1 aggressively read status until either RDY in one of statuses or abort
            ATAStatus status = ReadStatusImmediate(Location);
            // __Counter counts elapsed time in steps of WAIT_READY_COUNTER_INTERVAL ms, so a 100
            // ms wait ends after about 11 ticks, once the count exceeds 100.
            __Counter = 0;
            TimerTask timerTask = new TimerTask()
            {
                public void run()
                {
                    __Counter += WAIT_READY_COUNTER_INTERVAL;
                }
            };
            //2 schedule task to wait X milliseconds
            __Timer.schedule(timerTask, 0, WAIT_READY_COUNTER_INTERVAL);
            try
            {
                // The drive counts as ready only when BSY is clear and RDY, DSC and a valid status
                // are all present.
                while (status.busy || !status.ready || !status.drsc || !(status.IsValid()))
                {
                    status = ReadStatusImmediate(Location);
                    if (__Counter > Milliseconds)
                    {
                        break;
                    }
                    // An abort ends the wait at once and clears the flag, so the next operation is
                    // not aborted too.
                    if (__Aborted)
                    {
                        __Aborted = false;
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                // The status is checked again, so a drive that turns ready on the last poll still
                // returns ataOk.
                if (__Counter > Milliseconds && (status.busy || !status.ready || !status.drsc || !(status.IsValid())))
                {
                    return ATAResult.ataRDYTimeout;
                }
            }
            finally
            {
                // Cancel and purge run on every exit path, so the shared timer does not build up
                // dead periodic tasks.
                timerTask.cancel();
                __Timer.purge();
            }

        }
        return ATAResult.ataOk;
    }

    public void TurnOnIRQ()
    {
        // Writing 0 to the alternate/control register clears nIEN, which turns device interrupts
        // back on.
        WriteB(IDERegister.irAlt, (byte) 0);
    }

    public ATAController Controller()
    {
        return __Controller;
    }

    public ATADevice[] Devices()
    {
        return __Devices;
    }

    public ATADevice MasterDevice()
    {
        return __Devices[0];
    }

    public ATADevice SlaveDevice()
    {
        return __Devices[1];
    }

    /**
     * Master is always slot 0 and slave is always slot 1. A null device is rejected so the slots
     * never hold null.
     */
    public void SetMasterDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        __Devices[0] = device;
    }

    public void SetSlaveDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        __Devices[1] = device;
    }

    public void AbortCurrentOperation()
    {
        __Aborted = true;
    }

    public void CancelAbortCurrentOperation(ATADeviceLocation Location)
    {
        __Aborted = false;
    }

    public boolean IsAborted()
    {
        return __Aborted;
    }

    public PortCommutation Port()
    {
        return __Port;
    }

    public String getHashCode()
    {
        return __Devices[0].getHashCode() + " " + __Devices[1].getHashCode();
    }

    /**
     * The channel is the target only on a SATA port when it is the controller's second channel,
     * index 1.
     */
    public boolean IsTarget()
    {
        boolean result = __Port.equals(PortCommutation.SATA) && this.equals(__Controller.Channels().get(1));

        return result;
    }

    public void EmulateError(byte errorMask)
    {
        __ErrorEmulationMask = errorMask;
    }

    public void EmulateStatus(byte statusMask)
    {
        __StatusEmulationMask = statusMask;
    }
    
    public Object LinuxOperationLock()
    {
        return __LinuxOperationLock;
    }
}
