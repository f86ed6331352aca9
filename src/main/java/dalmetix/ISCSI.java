package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.IOMode;

/**
 * SCSI access to a disk through the OS device (/dev/sdX).
 */
public interface ISCSI
{
    byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException;

    SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) throws ATADeviceException;

    /**
     * LBA is a long, so sectors past 2^32 stay addressable. LBCount and bytesPerLB together set
     * the length of the transfer.
     */
    SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) throws ATADeviceException;

    /**
     * The same read, with an IOMode and a timeout given per call.
     */
    SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, IOMode mode, int timeout)
            throws ATADeviceException;

    SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
            throws ATADeviceException;
}
