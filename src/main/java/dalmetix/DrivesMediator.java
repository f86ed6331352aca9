/*
 * Mediates between callers and the ATA hardware model. It builds the controller tree through a
 * device recognizer and keeps one current device that every forwarded ATA and SCSI call acts on.
 * It also fixes the SATA controller's second channel as the target disk for disk-to-disk work.
 * Register and command calls go to the current device's channel after argument checks, and sector
 * reads also mirror the block onto the target disk when the source is in copy mode. Erase calls
 * fill a shared buffer with a pattern or with sector numbers, remembering per device where the
 * last numbered fill ended. CompareBlocks reads one range from source and target through their
 * read caches and reports the ranges that differ.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.System.DeviceRecognizer;
import dalmetix.System.IRecognizer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.BlockComparisonResult;
import talvodor.Common.CopyBufferComparer;
import talvodor.Common.Helper;
import talvodor.Common.IVarLogMessagesParser;
import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class DrivesMediator implements IATAChannel, ISCSI, IVarLogMessagesParser  {
	protected DeviceRecognizer __DeviceRecognizer;
	/**
	 * Controller tree found once by the recognizer in the constructor; never rebuilt afterwards,
	 * so devices swapped in later are installed into these same channels by
	 * SetIdentifiedDeviceIfNew.
	 */
	protected ATAController[]  __Controllers;
	protected final ATAController __SATAController;
	/**
	 * Device that all forwarded calls act on; it is also the source disk in copy and compare
	 * operations, and it may be null when no first master device exists.
	 */
	protected ATADevice	       __CurrentDevice;
	protected CopyBufferComparer __BlockComparer;
    protected BinaryDataFormatter __Formatter;
	private final PatternBuffer	 __FillOrEraseBuffer;
	/**
	 * Room for 1280 sectors of the standard size, so a single erase call can hold at most that
	 * many standard sectors of fill data.
	 */
	private static final int FILL_OR_ERASE_BUFFER_SIZE = 1280 * Constants.STANDARD_SECTOR_SIZE;
    /**
     * Maps a device to one past the last LBA written into the fill buffer as a number, so LBA
     * numbers 0..1279 store 1280. Hashtable rejects null keys, so the fill methods and
     * IsNewEraseSession throw when no current device is set.
     */
    private final Hashtable<ATADevice, Long> __DiskToLastErasedLBA;

	public DrivesMediator(IRecognizer recognizer) {
        this.__DeviceRecognizer = new DeviceRecognizer(recognizer);
		// Order matters: the controllers must exist before the first device can be chosen and
		// before the SATA controller is searched.
		this.__Controllers = __DeviceRecognizer.Find();
		this.__CurrentDevice = null;
		SetFirstDeviceAsCurrent();
		this.__SATAController = GetSATAController();
		if (__SATAController == null)
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
		// Channel index 1 of this controller is used as the target disk, so fewer than two
		// channels is rejected here rather than failing later in TargetDisk.
		if (this.__SATAController.Channels().size() <= 1)
			throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
		this.__BlockComparer = new CopyBufferComparer();
		this.__FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);
        this.__Formatter = new BinaryDataFormatter();
        this.__DiskToLastErasedLBA = new Hashtable<ATADevice, Long>();
	}

	private ATADisk SourceDisk() {
		ATADisk result = (ATADisk) this.__CurrentDevice;
		return result;
	}

	/**
	 * Always channel 1, device 0 of the SATA controller; the cast throws ClassCastException if
	 * that slot holds a non-disk device, such as after an identify reported no device.
	 */
	private ATADisk TargetDisk() {
		ATADisk result = (ATADisk) this.__SATAController.Channels().get(1).Devices()[0];
		return result;
	}

	/**
	 * Walks controllers, channels and devices in order and returns the channel of the first device
	 * whose OS id matches, or null when none does.
	 */
	private ATAChannel FindChannelByDeviceId(int deviceId) {
		for (ATAController controller : __Controllers) {
			for (ATAChannel channel : controller.Channels()) {
				for (ATADevice device : channel.Devices()) {
					if (device.OSDeviceId() == deviceId)
						return device.Channel();
				}
			}
		}
		return null;
	}

	protected ATAChannel Channel() {
		// No current device means no channel; every forwarding method below turns this null into
		// an IllegalArgumentException.
		if (this.__CurrentDevice == null)
			return null;
		return this.__CurrentDevice.Channel();
	}

	/**
	 * A session is new when this device has no record or the requested LBA goes back before the
	 * recorded end. After numbers for 0..1279 (stored 1280), LBA 1280 or 5000 continue the
	 * session, while LBA 0 starts a new one. LBCount plays no part in the decision.
	 */
	private boolean IsNewEraseSession(long LBA, int LBCount) {
		Long lastLBA = this.__DiskToLastErasedLBA.get(this.__CurrentDevice);
		boolean result = (lastLBA == null || LBA < lastLBA);
		return result;
	}

	protected ATAController GetSATAController() {
		for(ATAController controller: this.__Controllers)
		{
			// Picks the first controller that has at least two channels and whose friendly name
			// contains "SATA"; the match is case-sensitive.
			if(controller.Channels().size() > 1&&  controller.FriendlyName().contains("SATA"))
				return controller;
		}
		return null;
	}

	protected ATADisk GetTargetDisk() {
		ATADisk result = (ATADisk)(__SATAController.Channels().get(1).Devices()[0]);
		return result;
	}

	/**
	 * Writes the decimal text of each LBA at the start of its sector, spaced by bytesPerLB,
	 * without clearing the rest. For LBA 1000, count 3 and 512-byte sectors this gives "1000" at
	 * 0, "1001" at 512 and "1002" at 1024, and records 1003.
	 */
	protected void FillByteDataWithLBANumber(byte[] byteData, long LBA, int LBCount, int bytesPerLB) {
		for (int i = 0; i < LBCount; i++) {
			int sectorNumber = bytesPerLB * i;
            String stringLBA = Long.toString(LBA + i);
			// This String.getBytes overload keeps the low byte of each char, which for decimal
			// digits is their ASCII code.
			stringLBA.getBytes(0, stringLBA.length(), byteData, sectorNumber);
		}
		this.__DiskToLastErasedLBA.put(this.__CurrentDevice, LBA + LBCount);
	}

	/**
	 * Unlike the byte[] variant, sectors are placed at i * STANDARD_SECTOR_SIZE, not at i *
	 * bytesPerLB. The scratch array is reused without clearing, so a shorter number leaves the
	 * tail of a longer one; this only happens when digits go down, which cannot happen inside one
	 * ascending block. The sectors past LBCount are zeroed, and the buffer then holds this
	 * device's numbers only, so a continuing session of this device alone may rewrite just the
	 * numbers of any of its sectors.
	 */
	protected final void FillByteBufferWithLBANumber(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB) {
		byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
		// The whole buffer is zeroed before the numbers are written, and the map is cleared so
		// that only the current device's end point is kept.
		byteBuffer.put(0, new byte[byteBuffer.capacity()]);
		this.__DiskToLastErasedLBA.clear();
		for (int i = 0; i < LBCount; i++) {
            String stringLBA = Long.toString(LBA + i);
			stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
			byteBuffer.position(i * Constants.STANDARD_SECTOR_SIZE);
			byteBuffer.put(byteData);
		}
		this.__DiskToLastErasedLBA.put(this.__CurrentDevice, LBA + LBCount);
	}

	/**
	 * Rewrites only the number bytes at each standard-sector slot and leaves the rest of the
	 * buffer as a previous fill left it. For every sector after the first whose last digit is not
	 * 0, it increments the last digit byte in place, so 18 becomes 19. When the digit wraps to 0,
	 * as at 20, the whole number is converted again so the carry is applied.
	 */
	private final void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB) {
		// Sized for the digit count of the largest value in the range, the end LBA itself.
		int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
		byte[] byteData = new byte[maxBytesCount];
		for (int i = 0; i < LBCount; i++) {
			byte lastByte = (byte)(LBA % 10);
			if (i != 0 && lastByte != 0) {
				int bytesCount = Helper.CalculateNumberCount(LBA); 
				byteData[bytesCount - 1]++;
			}
			else
				Helper.ConvertLongToStringBytes(LBA, byteData);
			byteBuffer.position(i * Constants.STANDARD_SECTOR_SIZE);
			byteBuffer.put(byteData, 0, byteData.length);
			// LBA itself is advanced, so after the loop it already equals the starting LBA plus
			// LBCount, the value recorded below.
			LBA++;
		}
		this.__DiskToLastErasedLBA.put(this.__CurrentDevice, LBA);
	}

	/**
	 * Same layout as the ByteBuffer variant, but writes into the pattern buffer's backing byte
	 * array without zeroing first. CopyByteDataToByteBuffer then brings the byte buffer up to
	 * date. Each copy moves a full standard-sector array, so digits from a longer previous number
	 * stay behind a shorter one.
	 */
	protected final void FillByteBufferWithLBANumber(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB) {
		byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];
		for (int i = 0; i < LBCount; i++) {
            String stringLBA = Long.toString(LBA + i);
			stringLBA.getBytes(0, stringLBA.length(), byteData, 0);
			System.arraycopy(byteData, 0, patternBuffer.Buffer().ByteData(), i * Constants.STANDARD_SECTOR_SIZE, byteData.length);
		}
		patternBuffer.CopyByteDataToByteBuffer();
		this.__DiskToLastErasedLBA.put(this.__CurrentDevice, LBA + LBCount);
	}

	/**
	 * Each number is fully converted again rather than incremented, and it is placed at i *
	 * bytesPerLB rather than at standard-sector spacing; only maxBytesCount bytes per sector
	 * change.
	 */
	private final void FillByteBufferWithLBANumberOnly(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB) {
		int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
		byte[] byteData = new byte[maxBytesCount];
		byte[] targetByteArray = patternBuffer.Buffer().ByteData();
		for (int i = 0; i < LBCount; i++ ) {
			Helper.ConvertLongToStringBytes(LBA, byteData);
			System.arraycopy(byteData, 0, targetByteArray, i * bytesPerLB, maxBytesCount);
			LBA++;
		}
		patternBuffer.CopyByteDataToByteBuffer();
		this.__DiskToLastErasedLBA.put(this.__CurrentDevice, LBA);
	}

	protected void SetFirstDeviceAsCurrent() {
		// Leaves the current device unchanged, null when called from the constructor, if there are
		// no controllers, the first has no channels, or its first channel has no master device.
		if (this.__Controllers.length > 0 && this.__Controllers[0].Channels().size() > 0) {
			ATAChannel firstChannel = this.__Controllers[0].Channels().get(0);
			ATADevice device = firstChannel.MasterDevice();
			if (device != null)
				this.__CurrentDevice = device;
		}
	}

	/**
	 * Mirrors a block just read from the source onto the target disk while the source is in copy
	 * mode, and demands that the target is in copy mode too. Writing goes ahead when the read
	 * succeeded, when the target is not calculating a checksum, or when only one sector was read.
	 * A failed multi-sector read with checksumming on instead drops the block from the target's
	 * pending sectors. When not in copy mode, or after the drop, the reading result is returned
	 * with 0.
	 */
	protected SCSIResultWithData WriteSectorsToTargetDiskIfNeeded(SCSIResult readingResult, ATADisk disk, long LBA, int LBCount, int bytesPerLB)
			throws ATADeviceException {
		if (disk.IsInDiskToDiskCopyMode()) {
			ATADisk targetDisk = GetTargetDisk();
			if (!targetDisk.IsInDiskToDiskCopyMode())
				throw new UnsupportedOperationException("WriteSectorsToTargetDiskIfNeeded(): !targetDisk.IsInDiskToDiskCopyMode()");
			if (readingResult.equals(SCSIResult.scsiOk) || !targetDisk.IsChecksumBeingCalculated() || LBCount <= 1)
				return targetDisk.WriteSectors(new byte[0], (byte)0, ATADeviceLocation.dlMaster, LBA, LBCount, (byte)0, bytesPerLB);
			else
				targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount); //Remove all sectors in block from putting in target disk
		}
		return new SCSIResultWithData(readingResult, 0);
	}

	protected void SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result)
			throws UnsupportedOperationException {
		ATADevice newDevice;
		ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster)?  channel.MasterDevice() : channel.SlaveDevice();
		// Identical identify data means the same device is still attached, so nothing is replaced.
		if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo()))
			return; //If it's still the same device
        newDevice = null;
		switch (result.Status()) {
		// No device answered: the old one is stopped and a placeholder keeps the slot and its OS
		// device id. A warning is logged when a disk is being replaced by the placeholder.
		case idsNotDetected:
            if (ATADisk.class.equals(oldDevice.getClass())) {
                Throwable t =  new Throwable("ATAUnknownDevice set after ATADisk.");
                TalvodorLogger.WriteWarning(t);
            }
            oldDevice.Stop();
			newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
			break;
		// An optical drive is also held as an unknown device, but the old device is not stopped on
		// this path.
		case idsCDROMDetected:
			newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
            Throwable t = new Throwable("ATAUnknownDevice was set");
            TalvodorLogger.WriteWarning(t);
			break;
		case idsDiskDetected:
			// A newly identified disk inherits copy mode from the one it replaces, with pattern
			// "00", no checksum and MD5, so a disk swapped during a copy keeps taking mirrored
			// writes.
			oldDevice.Stop();
			newDevice = new ATADisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
            ATADisk newDisk = (ATADisk) newDevice;
			if (oldDevice.IsInDiskToDiskCopyMode())
                newDevice.InitializeDiskToDiskCopying("00", false, HashType.htMD5);
            String diskPortString = "Source";
			if (channel.IsTarget()){
                diskPortString = "Target";
            }
            TalvodorLogger.WriteInfo(diskPortString +  " disk identified: " + newDisk.ToModelString());
			break;
		// Timeout or abort leaves newDevice null, so the slot keeps the old device untouched.
		case idsTimeoutOrAbort:
			break;
		default:
			TalvodorLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
			throw new UnsupportedOperationException(result.Status().toString());
		}
		if (newDevice == null)
			return; 
		// The new object is installed only when its identify data differs from the old device's;
		// otherwise the old object stays and only takes over the new data.
		if (!Arrays.equals(oldDevice.IdentifyData(), newDevice.IdentifyData())) {
			if (location.equals(ATADeviceLocation.dlMaster))
				channel.SetMasterDevice(newDevice);
			else
				channel.SetSlaveDevice(newDevice);
			oldDevice.Uninstall();
		}
		else
			oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
	}

	/**
	 * controllerIndex is not range-checked, so a bad value throws ArrayIndexOutOfBoundsException,
	 * and a negative channel index passes the size check but throws from ArrayList.get.
	 */
	public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex) {
		ArrayList<ATAChannel> channels = this.__Controllers[controllerIndex].Channels();
		if (channelIndex >= channels.size())
			throw new IllegalArgumentException("Wrong selection of channel: Channel=" + channelIndex);
		ATAChannel selectedChannel = channels.get(channelIndex);
		if (deviceIndex >= selectedChannel.Devices().length)
			throw new IllegalArgumentException("Wrong selection of device:  Device=" + deviceIndex);
		// The bound is checked against Devices() but the element is read from the __Devices field,
		// so both must stay the same array.
		this.__CurrentDevice = selectedChannel.__Devices[deviceIndex];
	}

	public ATAController[] GetControllers() {
		return this.__Controllers;
	}

	public void AbortOperation() {
		this.__CurrentDevice.AbortCurrentOperation();
	}

	public void CancelAbortOperation() {
		this.__CurrentDevice.CancelAbortCurrentOperation();
	}

	@Override
	public final ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
		// Each register-level method below follows one pattern: reject null arguments, fail if
		// there is no current device, then delegate to that device's channel.
		if (location == null)
			throw new IllegalArgumentException("location");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.GetStatusForMonitor(location);
	}

	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
		if (location == null)
			throw new IllegalArgumentException("location");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
		SetIdentifiedDeviceIfNew(location, channel, result);
		return result;
	}

	@Override
	public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction, int rdyTimeout, int transferSize) {
		if (direction == null)
			throw new IllegalArgumentException("direction");
		if (direction.equals(DataDirection.ddOut) && byteData == null)
			throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
		if (regs == null)
			throw new IllegalArgumentException("regs");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
        return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
	}

	@Override
	public final byte ReadB(IDERegister reg) {
		if (reg == null)
			throw new IllegalArgumentException("reg");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.ReadB(reg);
	}

	@Override
	public final ATAResultWithData ReadSectorDirect() {
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.ReadSectorDirect();
	}

	@Override
	public final ATAStatus ReadStatus(ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.ReadStatus(location);
	}

	@Override
	public final ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.ReadStatusImmediate(location);
	}

	@Override
	public final short ReadW(IDERegister reg, ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");
		if (reg == null)
			throw new IllegalArgumentException("reg");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.ReadW(reg, location);
	}

	@Override
	public final void Reset(ATADeviceLocation location) {
		if (location == null)
			throw new IllegalArgumentException("location");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		channel.Reset(location);
	}

	@Override
	public final void WriteB(IDERegister reg, byte value) {
		if (reg == null)
			throw new IllegalArgumentException("reg");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		channel.WriteB(reg, value);
	}

    @Override
    public final int WriteSectorDirect(byte[] data) {
		if (data == null)
			throw new IllegalArgumentException("data");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		return channel.WriteSectorDirect(data);
	}

	@Override
	public final void WriteW(IDERegister reg, short value) {
		if (reg == null)
			throw new IllegalArgumentException("reg");
		ATAChannel channel = Channel();
		if (channel == null)
			throw new IllegalArgumentException("Current channel is not identified");
		channel.WriteW(reg, value);
	}

	@Override
	public final byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control)
			throws ATADeviceException {
        if (location == null)
            throw new IllegalArgumentException("location");
        // Casting null gives null, so the check after the cast catches a missing device; a current
        // device that is not ISCSI throws ClassCastException instead.
        ISCSI scsi = (ISCSI)this.__CurrentDevice;
        if (scsi == null)
            throw new IllegalArgumentException("Current device is not identified");
        byte[] result = scsi.Inquiry(LUN, location, pageCode, allocationLength, control);
		return result;
	}

	@Override
	public final SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
			throws ATADeviceException {
        if (location == null)
            throw new IllegalArgumentException("location");
        ISCSI scsi = (ISCSI)this.__CurrentDevice;
        if (scsi == null)
            throw new IllegalArgumentException("Current device is not identified");
        SCSIResultWithData result = scsi.ReadCapacity(LUN, location, control, LBA);
		return result;
	}

	@Override
	public final SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
			throws ATADeviceException {
		if (location == null)
			throw new IllegalArgumentException("location");
		ATADisk disk = (ATADisk)this.__CurrentDevice;
		if (disk == null)
			throw new IllegalArgumentException("Current device is not identified");
		// The source read runs first and its mirroring to the target second; the caller sees the
		// read result unless the mirroring step reports that either disk lost power.
		SCSIResultWithData result = disk.ReadSectors(LUN, location, LBA, LBCount, control, bytesPerLB);
		SCSIResultWithData writingResult = WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(), disk, LBA, LBCount, bytesPerLB);
		if (writingResult.SCSIResult() == SCSIResult.sourcePowerOff || writingResult.SCSIResult() == SCSIResult.targetPowerOff) {
			return writingResult;
		}
		return result;
	}

	@Override
	public final SCSIResultWithData ReadSectorsTimeout(final byte LUN, ATADeviceLocation location, final long LBA, final int LBCount, final byte control,
			final int bytesPerLB, final IOMode mode, int timeOut) throws ATADeviceException {
		if (mode == null)
			throw new IllegalArgumentException("mode");
		if (location == null)
			throw new IllegalArgumentException("location");
		ATADisk disk = (ATADisk)this.__CurrentDevice;
		if (disk == null)
			throw new IllegalArgumentException("Current device is not identified");
		SCSIResultWithData result = disk.ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, mode, timeOut);
		SCSIResultWithData writingResult = WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(), disk, LBA, LBCount, bytesPerLB);
		if (writingResult.SCSIResult() == SCSIResult.sourcePowerOff || writingResult.SCSIResult() == SCSIResult.targetPowerOff) {
			return writingResult;
		}
		return result;
	}

	/**
	 * No null or type checks here: a missing current device throws NullPointerException, and a
	 * non-disk device throws ClassCastException.
	 */
	public final boolean PlanReadingInCache(final byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode) {
		ATADisk ataDisk = (ATADisk)this.__CurrentDevice;
		boolean result = ataDisk.PlanReadingInCache(LUN, location, LBA, LBCount, control, bytesPerLB, mode);
		return result;
	}

    public final ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        if (location == null)
            throw new IllegalArgumentException("location");
        // Times only the device call: elapsed nanoseconds divided by 1000 give microseconds, so
        // 2,500,000 ns is stored as 2500 in the result's long field.
        long start = System.nanoTime();
        ATAResultWithData result = this.__CurrentDevice.VerifySectors(location, LBA, LBCount);
        long end = System.nanoTime();
        int time = (int)((end - start) / 1000);
        result.SetLongResult(time);
		return result;
    }

	@Override
	public final SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
			throws ATADeviceException {
		if (location == null)
			throw new IllegalArgumentException("location");
		ISCSI scsi = (ISCSI)this.__CurrentDevice;
		if (scsi == null)
			throw new IllegalArgumentException("Current device is not identified");
		SCSIResultWithData result = scsi.WriteSectors(byteData, LUN, location, LBA, LBCount, control, bytesPerLB);
		return result;
	}

	/**
	 * The fill buffer is rebuilt only when the fill type or pattern changes, a pattern over the
	 * whole buffer; for LBA numbers it is updated incrementally while a session continues forward.
	 * The finally block always clears byte-buffer mode, even when the fill type is unsupported.
	 */
	public final SCSIResultWithData EraseWithPattern(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, FillType fillType, String pattern)
			throws ATADeviceException {
		if (fillType == null)
			throw new IllegalArgumentException("fillType");
		ATADisk disk = (ATADisk) this.__CurrentDevice;
		SCSIResultWithData result = null;
		try {
			disk.SetByteBufferUsageMode();
			if (fillType.equals(FillType.Pattern)) {
				// The pattern path calls pattern.equals, so pattern must be non-null for
				// FillType.Pattern. With bytesPerLB equal to the standard sector size the pattern
				// covers 1280 sectors.
				if (!fillType.equals(this.__FillOrEraseBuffer.FillType()) || !pattern.equals(this.__FillOrEraseBuffer.Pattern())) {
					this.__FillOrEraseBuffer.SetPatternType(fillType, pattern);
					Helper.FillByteDataWithPattern(this.__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, FILL_OR_ERASE_BUFFER_SIZE / bytesPerLB, bytesPerLB);
				}
			}
			else if (fillType.equals(FillType.LBANumber)) {
				// A continuing LBA-number session on the same fill type only patches the digits. A
				// new session, or a switch from Pattern fill, zeroes the buffer and writes every
				// number again.
				if (fillType.equals(this.__FillOrEraseBuffer.FillType()) && !IsNewEraseSession(LBA, LBCount))
					FillByteBufferWithLBANumberOnly(this.__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
				else {
					this.__FillOrEraseBuffer.SetPatternType(fillType, pattern);
					FillByteBufferWithLBANumber(this.__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
				}	
			}
			else
				throw new UnsupportedOperationException(fillType.toString());
			// The whole shared buffer object is handed to the disk, which writes LBCount sectors
			// from it starting at LBA.
			result = disk.WriteSectors(this.__FillOrEraseBuffer.Buffer(), (byte)0, location, LBA, LBCount, (byte)0, bytesPerLB);
		} finally {
			disk.ClearByteBufferUsageMode();
		}
		return result;
	}

	public final boolean IsRegisteredInOs() {
		return this.__CurrentDevice.IsRegisteredInOS();
	}

	public final void RegisterInOs() {
		this.__CurrentDevice.RegisterIfNotAvailable();
	}

	public final void UnregisterFromOs() {
		this.__CurrentDevice.UnregisterIfAvailable();
	}

	public void InitializeDiskToDiskCopyMode(String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType) {
		this.__CurrentDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern, calculateChecksum, hashType);
	}

	public byte[] StopDiskToDiskCopyMode() {
        return this.__CurrentDevice.StopDiskToDiskCopying();
    }

	public void UpdateChecksumCalculationState(byte[] checksumState) {
        if (checksumState == null)
            throw new IllegalArgumentException("checksumState");
		this.__CurrentDevice.UpdateChecksumCalculationState(checksumState);

	}

    public byte[] GetChecksumCalculationState() {
        return this.__CurrentDevice.GetChecksumCalculationState();
    }

	/**
	 * Exact class equality is used, not instanceof, so only plain ATADisk devices stop copying and
	 * subclasses are skipped.
	 */
	public void StopDiskToDiskCopyModeForAllDrives() {
		for(ATAController controller: this.__Controllers) {
			for(ATAChannel channel: controller.Channels()) {
				for(ATADevice device: channel.Devices()) {
					if (ATADisk.class.equals(device.getClass()))
						((ATADisk)device).StopDiskToDiskCopying();
				}
			}
		}
	}

	public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
		return this.__CurrentDevice.FlushDiskToDiskCopyModeState();
	}

	public ATAResultWithData MediaScanRead(Long LBA) {
        ATADisk disk = (ATADisk)this.__CurrentDevice;
        if (disk == null)
            throw new IllegalArgumentException("Current device is not identified");
        ATAResultWithData result = disk.MediaScanRead(LBA);
		return result;
	}
	public ATAResultWithData[] MediaScanFlushResults() {
        ATADisk disk = (ATADisk)this.__CurrentDevice;
        if (disk == null)
            throw new IllegalArgumentException("Current device is not identified");
        ATAResultWithData[] result = disk.MediaScanFlushResults();
		return result;
	}
    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType) {
        if (mediaScanType == null)
            throw new IllegalArgumentException("mediaScanType");
        ATADisk disk = (ATADisk)this.__CurrentDevice;
        if (disk == null)
            throw new IllegalArgumentException("Current device is not identified");
        disk.MediaScanStart(startLBA, endLBA, mediaScanType);
	}

    public void MediaScanEnd() {
        ATADisk disk = (ATADisk)this.__CurrentDevice;
        if (disk == null)
            throw new IllegalArgumentException("Current device is not identified");
        disk.MediaScanEnd();
	}

    /**
     * Returns flat triples of first LBA, last LBA and a flag. If either read fails or a buffer is
     * missing, the single triple for the whole range is kept with flag 1: start 100 and count 8
     * give {100, 107, 1}. Otherwise there is one triple with flag 0 per unmatched block, so a
     * mismatch at 103 of length 2 gives {103, 104, 0}, and an empty array means every sector
     * matched.
     */
    public long[] CompareBlocks(long startSector, long lbCount) throws ATADeviceException {
        long[] result = new long[] {  startSector, startSector + lbCount - 1, 1 };
        CopyBuffer sourceCopyBuffer = null;
        CopyBuffer targetCopyBuffer = null;
        BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int)lbCount);
        try {
            SourceDisk().SetByteBufferUsageMode();
            // Both disks plan and start their cached reads before either is waited on, so the two
            // reads can overlap.
            SourceDisk().PlanReadingInCache( (byte)0, ATADeviceLocation.dlMaster, startSector, (int)lbCount, (byte)0, Constants.STANDARD_SECTOR_SIZE, IOMode.DMA);
            SourceDisk().PerformReadingInCache(Constants.READY_TIMEOUT);
            TargetDisk().SetByteBufferUsageMode();
            TargetDisk().PlanReadingInCache( (byte)0, ATADeviceLocation.dlMaster, startSector, (int)lbCount, (byte)0, Constants.STANDARD_SECTOR_SIZE, IOMode.DMA);
            TargetDisk().PerformReadingInCache(Constants.READY_TIMEOUT);
            // Loops while either wait call returns true; because of ||, the target is polled only
            // in passes where the source call has returned false.
            while (SourceDisk().WaitReadingWithRarePowerChecks() || TargetDisk().WaitReadingWithRarePowerChecks()) {}
            sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
            targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);
            if(sourceCopyBuffer != null && targetCopyBuffer != null
                && sourceCopyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk)
                && targetCopyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk)) {
                BlockComparisonResult comparisonResult = this.__BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer, new BlockOfSectors(startSector, (int)lbCount));
                result = new long[comparisonResult.UnmatchedBlocks().length * 3];
                int index = 0;
                for (BlockOfSectors block : comparisonResult.UnmatchedBlocks()) {
                    result[index] = block.LBA();
                    result[index + 1] = block.LBA() + block.LBCount() - 1;
                    result[index + 2] = 0;
                    index += 3;
                }
            }
        }
        finally {
            // Blocks not taken yet, because of an exception before the take, are still taken here
            // so their copy buffers go back to the shared manager, and byte-buffer mode is cleared
            // on both disks in every case.
            if (sourceCopyBuffer == null)
                sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
            if (targetCopyBuffer == null)
                targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);
            if (sourceCopyBuffer != null) {
                ATADisk.CopyBufferManager().Free(sourceCopyBuffer);
            }
            if (targetCopyBuffer != null) {
                ATADisk.CopyBufferManager().Free(targetCopyBuffer);
            }
            SourceDisk().ClearByteBufferUsageMode();
            TargetDisk().ClearByteBufferUsageMode();
        }
        return result;
    }

    @Override
    public void Parse(String stringToParse) {
        if (stringToParse == null)
            throw new IllegalArgumentException("stringToParse");
        int deviceId = 0;
        FindChannelByDeviceId(deviceId);
    }

    /**
     * Acts on the current device without null or type checks; a missing or non-disk device throws
     * from the cast or the call.
     */
    public void ChangeDiskToDiskCopyMode(Boolean setDiskToDiskCopyMode) {
        ATADisk disk = (ATADisk)this.__CurrentDevice;
        disk.ChangeDiskToDiskCopyMode(setDiskToDiskCopyMode);
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
       if (pattern == null)
           throw new IllegalArgumentException("pattern");
       ATADisk disk = (ATADisk)this.__CurrentDevice;
       disk.ChangeDiskToDiskCopyUnreadablePattern(pattern);

    }
}
