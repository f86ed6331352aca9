package talvodor.Communication;

/**
 * The Class Commands.
 *
 */
public final class Commands 
{
	/**
	 * Initialize controller drives configuration used internally after connection
	 * to make available to use drive without test a controller on controller connection state changes or DisksList updates
	 * Designed for internal use in controller object 
	 */
	public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";
	
	/**
	 * Aborts controller command (data packet: controller index, channel index, device index)
	 * Designed for internal use in controller object
	 */
	public static final String ABORT_OPERATION = "AO";
	
	/**
	 * Cancel Aborts controller command (data packet: controller index, channel index, device index)
	 * Designed for internal use in controller object
	 */
	public static final String CANCEL_ABORT_OPERATION = "CAO";
	
	/**
	 * Register the controller in OS (data packet: controller index)
	 * Designed for internal use in controller object
	 */
	public static final String REGISTER_IN_OS = "ROS";
	
	/**
	 * Unregister the controller from OS (data packet: controller index)
	 * Designed for internal use
	 */
	public static final String UNREGISTER_FROM_OS = "UFO";
	
	/**
	 * Is the controller registered in OS (data packet: controller index)
	 * Designed for internal use in controller object
	 */
	public static final String IS_REGISTERED_IN_OS = "IIO";
	
	/**
	 * GET status for monitoring command (data packet: controller index, channel index, device index)
	 * Designed for internal use in controller object
	 */
	public static final String GET_STATUS_FOR_MONITOR = "GSFM";
	
	/**
	 * The identify device.
	 * Designed for internal use in controller object
	 */
	public static final String IDENTIFY_DEVICE = "ID";
	
	/**
	 * The process atacommand command. (data packet: controller index, channel index, device index)
	 * Designed for internal use in controller object
	 */
	public static final String PROCESS_ATA_COMMAND = "PAC";
	
	/**
	 * The read byte command.
	 * Designed for internal use in controller object
	 */
	public static final String READ_BYTE = "RB";
	
	/**
	 * The read sector direct.
	 * Designed for internal use in controller object
	 */
	public static final String READ_SECTOR_DIRECT = "RSD";
	
	/**
	 * The read status command.
	 * Designed for internal use in controller object
	 */
	public static final String READ_STATUS = "RS";
	
	/**
	 * The read status immediate command.
	 * Designed for internal use in controller object
	 */
	public static final String READ_STATUS_IMMEDIATE = "RSI";
	
	/**
	 * The read word.
	 * Designed for internal use in controller object
	 */
	public static final String READ_WORD = "RW";
	
	/**
	 * The Reset command.
	 * Designed for internal use in controller object
	 */
	public static final String RESET = "R";
	
	/**
	 * The Write byte command.
	 * Designed for internal use in controller object
	 */
	public static final String WRITE_BYTE = "WB";
	
	/**
	 * The write sector direct command.
	 * Designed for internal use in controller object
	 */
	public static final String WRITE_SECTOR_DIRECT = "WSD";
	
	/**
	 * The write word command.
	 * Designed for internal use in controller object
	 */
	public static final String WRITE_WORD = "WW";
	
	/**
	 * The verify sectors command.
	 * Designed for internal use in controller object
	 */
	public static final String VERIFY_SECTORS = "SVC";
	
	/**
	 * The scsi inquire command.
	 * Designed for internal use in controller object
	 */
	public static final String SCSI_INQUIRE = "SI";
	
	/**
	 * The scsi read capacity command.
	 * Designed for internal use in controller object
	 */
	public static final String SCSI_READ_CAPACITY = "SRC";
	
	/**
	 * The scsi read sectors.
	 * Designed for internal use in controller object
	 */
	public static final String SCSI_READ_SECTORS = "1";
	
	/**
	 * The scsi write sectors.
	 * Designed for internal use in controller object
	 */
	public static final String SCSI_WRITE_SECTORS = "9";
	
	/**
	 * The scsi read sectors timeout example of command pattern:
	 * scsi.2(reading_start_sector_int64, reading_count_int32, direct_read_bool , timeout_seconds_int32)
	 * will return array of byte
	 * Designed for internal use in controller object
	 */
	public static final String SCSI_READ_SECTORS_TIMEOUT = "2";
	
	/**
	 * The scsi plan reading in cache command.
	 * Designed for internal use in controller object
	 * scsi.7(LBA, sectors count)
	 */
	public static final String SCSI_PLAN_READING_IN_CACHE = "SPRIC";
	
	/**
	 * The scsi erase with pattern.
	 * Designed for internal use in controller object
	 * scsi.S9(start lba int64, block sectors count int32. pattern array of byte, no estimated speed result)
	 * if pattern size less then sectors count * sector size, its the pattern will be repeated 
	 */
	public static final String SCSI_ERASE_WITH_PATTERN = "SEWP";
	
	/**
	 * The scsi initialize disk to disk copy mode.
	 * Designed for internal use in controller object
	 * Example: scsi.Sj(IDiskToDiskProcessor), there are no parameters. Single parameter is
	 * COM interface of implementer of IDiskToDiskProcessor. 
	 */
	public static final String SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE = "SIDTD";
	
	/**
	 * The scsi stop disk to disk copy mode.
	 * Designed for internal use in controller object
	 * Example: scsi.Sb() - there are no parameters.
	 */
	public static final String SCSI_STOP_DISK_TO_DISK_COPY_MODE = "SSDTD";
	
	/**
	 * The scsi enable/disable checksum calculation while direct writing/reading
	 * Designed for internal use in controller object
	 * Example: scsi.Si3(enabled, fillBuffer) - 2 parameters: bool - enabled or disabled, true
	 */
	public static final String SCSI_UPDATE_CHECKSUM_CALCULATION_STATE = "SUCCS";
	
	/**
	 * The scsi receive checksum calculation state
	 * Designed for internal use in controller object
	 * Example: scsi.Si4() there are no parameters. Result is state of checksum calculation and fill buffer.
	 */
	public static final String SCSI_GET_CHECKSUM_CALCULATION_STATE = "SGCCS";
	
	/**
	 * Change state of disk to disk copy mode
	 * Designed for internal use in controller object
	 * Example: scsi.Sj0(IDiskToDiskProcessor object) - there is single parameter 
	 */
	public static final String CHANGE_DISK_TO_DISK_COPY_MODE = "CDTDCM";
	
	/**
	 * Change disk to disk copy mode of changing of pattern to unreadable sectors
	 * Designed for internal use in controller object
	 * Example: scsi.Sj1(bool true or false) - single parameter 
	 */	
	public static final String CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN = "CDTDCUP";
	
	/**
	 * Command to flush already read sector in disk to disk copy mode. It do not analyze it, do not write
	 * just to flush buffer and wait the same amount of time as to perform real read or write operation in disk 
	 * to disk copy mode 
	 * Designed for internal use in controller object
	 * Example: scsi.SjF(current time, destination, source) - DiskTime destination; // STPDSK :: DiskTime source; // STPSRC
	 */
	public static final String SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE = "SFDTD";
	
	/**
	 * The gpio bulk write command
	 * Designed for internal use in controller object
	 * Example: gpio.Gw(outLines, l) - 3 parameters: byte outLines, long channel, bool writeOneLineAtOnce 
	 */
	public static final String GPIO_BULK_WRITE = "GW";
	
	/**
	 * The gpio bulk read command
	 * Designed for internal use in controller object
	 * Example: gpio.Gr(inLines, l) - 2 parameters: byte inLines, long channel 
	 */
	public static final String GPIO_BULK_READ = "GR";
	
	/**
	 * The gpio begin operation command
	 * Designed for internal use in controller object
	 * Example: gpio.Gbo(inLines, l) - 1 parameters: LPCWSTR lpszOperationName
	 */
	public static final String GPIO_BEGIN_OPERATION = "GBO";
	
	/**
	 * The gpio end operation command
	 * Designed for internal use in controller object
	 * Example: gpio.Geo(inLines, l) - 0 parameters
	 */
	public static final String GPIO_END_OPERATION = "GEO";
	
	/**
	 * The com Is open command. Returns result as bool
	 * Designed for internal use in controller object
	 * Example: com.CIO
	 */
	public static final String COM_IS_OPEN = "CIO";
	
	/**
	 * The com get received bytes threshold event command. Returns result as long
	 * Designed for internal use in controller object
	 * Example: com.CGRBT
	 */
	public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";
	
	/**
	 * The com set received bytes threshold event command. Returns result as long
	 * Designed for internal use in controller object
	 * Example: com.CSRBT(long threhold)
	 */
	public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";
	
	/**
	 * The com get baud rate
	 * Designed for internal use in controller object
	 * Example: com.CGBR
	 */
	public static final String COM_GET_BAUD_RATE = "CGBR";
	
	/**
	 * The com set baud rate
	 * Designed for internal use in controller object
	 * Example: com.CSBR(long baudRate)
	 */
	public static final String COM_SET_BAUD_RATE = "CSBR";
	
	/**
	 * The com get current port name command
	 * Designed for internal use in controller object
	 * Example: com.CGPN - return string as port name
	 */
	public static final String COM_GET_PORT_NAME = "CGPN";
	
	/**
	 * The com set current port name command
	 * Designed for internal use in controller object
	 * Example: com.CSPN(string portName)
	 */
	public static final String COM_SET_PORT_NAME = "CSPN";
	
	/**
	 * The com open command
	 * Designed for internal use in controller object
	 * Example: com.CO
	 */
	public static final String COM_OPEN = "CO";
	
	/**
	 * The com close command
	 * Designed for internal use in controller object
	 * Example: com.CC
	 */
	public static final String COM_CLOSE = "CC";
	
	/**
	 * The com read command. Returns current rx buffer
	 * Designed for internal use in controller object
	 * Example: com.CR
	 */
	public static final String COM_READ = "CR";
	
	/**
	 * The com write command. Writes byte[] to port
	 * Designed for internal use in controller object
	 * Example: com.CW(byte[] data)
	 */
	public static final String COM_WRITE = "CW";
	
	/**
	 * The com data received event command
	 * Designed for internal use in controller object
	 * Example: com.CDR
	 */
	public static final String COM_DATA_RECEIVED = "CDR";
	
	/**
	 * Log Api Commands for getting log information
	 */
	
	/**
	 * GetLastLogRecords - Get last log records, accepts parameter recordsCount (data
	 * packet <recordsCount> int)
	 */
	public static final String LOG_GET_LAST_RECORDS = "LGLR";

	/**
	 * MEDIA SCAN API COMMANDS
	 */

	public static final String MEDIA_SCAN_START 		 = "MS_START";
	/**
	 * Short command codes; each value must stay unique among the constants in this class.
	 */
	public static final String MEDIA_SCAN_END 		     = "MS_END";
	public static final String MEDIA_SCAN_READ 	         = "MS_R";
	public static final String MEDIA_SCAN_FLUSH_RESULTS  = "MS_FR";	
	
	/**
	 * Commands that change a value here no longer match whatever expects the old code.
	 */
	public static final String COMPARE_BLOCK_OF_SECTORS = "CBOS";
	
	public static final String RUN_SH_COMMANDS = "RSC";
}
