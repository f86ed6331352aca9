/*
 * Finds disk controllers on Linux from lspci -v output and the host entries in sysfs, building
 * controller objects whose channels hold ATAUnknownDevice entries. FindDrives runs lspci,
 * CreateControllers picks the AHCI phrase when present or else the SATA IDE phrase, and
 * CreateController walks each lspci block holding the phrase, collecting I/O port addresses of
 * size 8 or 4. Channels take their ports from those addresses, or from fixed legacy IDE addresses,
 * and their device ids from the sorted host numbers in the slot's sysfs directory. When the uname
 * check matches, only the first SATA block is read, channels keep port order and the legacy IDE
 * controller is skipped.
 */
package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATAUnknownDevice;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;
import dalmetix.HDDController;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * Class tools to find controllers and devices for Linux OS using lspci
 */
public final class LinuxRecognizer implements IRecognizer {

    private static final String LSPCI_COMMAND = "lspci -v";
    private static final String LSPCI_COMMAND_FROM_SBIN = "/sbin/lspci -v";
    /**
     * A port line reads like "I/O ports at f0d0 [size=8]"; the parser skips this phrase plus one
     * character and takes the text up to the next space.
     */
    private static final String IO_PORTS_PHRAZE = "I/O ports at";
    /**
     * The slot's sysfs path is this directory plus "/0000:" plus the lspci slot name, e.g.
     * /sys/devices/pci0000:00/0000:00:1f.2 for slot 00:1f.2.
     */
    private static final String BASE_DEVICE_DIRECTORY = "/sys/devices/pci0000:00";
    private static final String SLOT_DIRECTORY_PREFIX = "0000:";
    private static final String HOST_WORD = "host";
    /**
     * Added to every parsed alternate port, so f0c0 becomes 0xF0C2.
     */
    private static final int ALT_PORT_OFFSET = 2;
    private static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    private static final String SATA_AHCI_CONTROLLER_PHRAZE = "SATA AHCI Controller";
    /**
     * The leading parenthesis makes this match only where the phrase follows a closing
     * parenthesis.
     */
    private static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    private static final String SIZE_PATTERN = "[size=";
    private static final int IDE_PRIMARY_BASE_PORT = 0x01F0;//BasePort of Primary Port 0 - 496 
    private static final int IDE_PRIMARY_ALT_PORT = 0x03F6;//AltPort of Primary Port 0 - 1014 
    private static final int IDE_SECONDARY_BASE_PORT = 0x0170;//BasePort of Secondary Port 0 - 368 
    private static final int IDE_SECONDARY_ALT_PORT = 0x0376;//AltPort of Secondary Port 0 - 886 
    private static final String UNAME_LINUX_COMMAND = "uname -a";
    private static final String DISK_ATTACHED_COMMAND = "cat /sys/bus/pci/drivers/ata_piix/links_status";
    
    
    /**
     * Needs at least two host ids for the primary channel and four for the secondary; with ids [0,
     * 1, 2, 3] the primary gets id 0 and the secondary id 2, and with fewer than two ids no
     * channel is added. Ports are the fixed legacy addresses, not lspci output.
     */
    private void CreateIDEChannels(HDDController hddController, String slotName, String slotInfo)
    {
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        
        if (deviceIds.length >= 2) {
            HDDChannel primaryChannel = CreateIDEChannel(hddController, IDE_PRIMARY_BASE_PORT, IDE_PRIMARY_ALT_PORT,
                    deviceIds[0], deviceIds[0]);
            hddController.Channels().add(primaryChannel);
            if (deviceIds.length >= 4) {
                HDDChannel secondaryChannel = CreateIDEChannel(hddController, IDE_SECONDARY_BASE_PORT, IDE_SECONDARY_ALT_PORT,
                    deviceIds[2], deviceIds[2]);
                hddController.Channels().add(secondaryChannel);
            }
        }
    }
    
    private HDDChannel CreateIDEChannel(HDDController hddController, int cmdBlockBasePort, int cmdBlockAltPort,
            int masterDeviceId, int slaveDeviceId)
    {
        HDDChannel channel = new HDDChannel(hddController, cmdBlockBasePort, cmdBlockAltPort, PortCommutation.IDE);
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, masterDeviceId);
        ATAUnknownDevice slave = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, slaveDeviceId);
        
        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        return channel;
    }
    
    /**
     * Runs uname -a on every call and matches lower-cased substrings, so "fc" matches anywhere in
     * the text; CreateController and both channel builders call it again each time they run.
     */
    public static boolean IsUbuntuOrFedora()
    {
        String result = Helper.RunShellCommand(UNAME_LINUX_COMMAND);
        result = result.toLowerCase();
        
        return result.contains("ubuntu") || result.contains("fc") || result.contains("imba") || result.contains("bandbuntu");
    }

    //builds a controller and its channels from lspci output
    private HDDController CreateController(String controllerPhraze, String lspciResult, PortCommutation portCommutation) throws ATADeviceException {
        // Scans each lspci block that contains the phrase; the search moves past the phrase of
        // every block so the loop ends.
        int controllerStartPos = lspciResult.indexOf(controllerPhraze);
        // The controller type comes from the whole output, not from controllerPhraze, so the IDE
        // scan also yields an AHCIController when the output mentions an AHCI controller.
        boolean isAHCIController = lspciResult.contains(SATA_AHCI_CONTROLLER_PHRAZE);
        HDDController result = isAHCIController
                ? new AHCIController(controllerPhraze, controllerPhraze)
                : new HDDController(controllerPhraze, controllerPhraze);

        while (controllerStartPos >= 0) {
            // Text from the start of the line holding the phrase to the end of the output; its
            // first word is the slot name, e.g. "00:1f.2" from "00:1f.2 IDE interface: ... SATA
            // IDE Controller".
            String slotInfo = TakeSubstringStartingFromId(lspciResult, controllerStartPos);
            String slotName = GetSlotName(slotInfo);
            slotInfo = slotInfo.substring(slotName.length());
            // Index of the blank line that closes this lspci block; port lines past it belong to
            // the next device.
            int slotEnd = slotInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
            int portId = -1;
            int slotCounter = 0;
            if (controllerPhraze.equals(SATA_IDE_CONTROLLER_PHRAZE) ||
                    controllerPhraze.equals(SATA_AHCI_CONTROLLER_PHRAZE))
            {
                ArrayList<String> basePorts = new ArrayList<String>();
                String basePort;
                // The search goes on after this block's phrase, whether or not ports follow it.
                slotInfo = slotInfo.substring(slotInfo.indexOf(controllerPhraze) + controllerPhraze.length());
                slotEnd = slotInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
                // Collects ports only up to the block's blank line; slotEnd is recomputed after
                // each cut because slotInfo shrinks, and when no blank line remains it is -1 and
                // the loop stops.
                while (((portId = slotInfo.indexOf(IO_PORTS_PHRAZE)) >= 0) && (portId < slotEnd)) {
                    slotCounter++;
                    // Skips the phrase and the space after it, leaving the address first, e.g.
                    // "f0d0 [size=8]".
                    slotInfo = slotInfo.substring(portId + IO_PORTS_PHRAZE.length() + 1);
                    //basePort is sited before the first space in the line after phraze IO_PORTS_PHRAZE

                    portId = slotInfo.indexOf(" ");
                    if (portId < 0) {
                        throw new ATADeviceException("firstSpaceIndex < 0");
                    }

                    basePort = slotInfo.substring(0, portId);
                    slotInfo = slotInfo.substring(basePort.length());
                    // Ports of other sizes are dropped, but the scan still moves past them.
                    boolean isOK = IsPortSizeOK(slotInfo);
                    if (isOK) {
                        basePorts.add(basePort);
                    }

                    slotEnd = slotInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
                }
                // The AHCI builder makes one channel per port, the other builder one channel per
                // pair of ports.
                if (isAHCIController)
                {
                    CreateChannelsForAHCI(result, basePorts, slotName, portCommutation);
                }
                else
                {
                    CreateChannels(result, basePorts, slotName, portCommutation);
                }
                
                // on Ubuntu/Fedora only the first controller is processed
                if (IsUbuntuOrFedora())
                {
                    break;
                }
            }
            else if (controllerPhraze.equals(IDE_CONTROLLER_PHRAZE))
            {
                CreateIDEChannels(result, slotName, slotInfo);
                // This block's own phrase is found first, so the cut lands just past it and the
                // next search starts later in the output.
                controllerStartPos = slotInfo.indexOf(controllerPhraze);
                slotInfo = slotInfo.substring(controllerStartPos + controllerPhraze.length());
            }
            else
            {
                throw new UnsupportedOperationException("CreateHDDController: " + controllerPhraze);
            }

            // next controllerPhraze pos in the rest of the output
            lspciResult = slotInfo;
            controllerStartPos = lspciResult.indexOf(controllerPhraze);            
        }
        return result;
    }

    //reads host device identifiers of a slot from sysfs
    private Integer[] GetDeviceIdentifiers(String slotName) {
        // Keeps entries named host followed by a number and sorts the numbers, so host0, host10,
        // host2 give [0, 2, 10]; other names are ignored. A missing directory makes File.list
        // return null, and the NullPointerException from the loop is caught in CreateControllers.
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);
        String[] filenames = file.list();
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();

        for (int i = 0; i < filenames.length; i++) {
            String str = filenames[i];

            if (str.startsWith(HOST_WORD)) {
                
                str = str.substring(HOST_WORD.length());
                try {
                    int deviceId = Integer.parseInt(str);
                    deviceIdList.add(deviceId);

                } catch (NumberFormatException e) {
                }

            }
        }
        Integer[] deviceIds = Helper.ConvertToArray(deviceIdList, Integer.class);
        Arrays.sort(deviceIds);

        return deviceIds;
    }

    //looks ups for Slot Name in form of String
    private String GetSlotName(String slotInfo) {
        //Slot name is sited before the first space in slotInfo
        int ind = slotInfo.indexOf(" ");
        // With no space in slotInfo, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException, which CreateControllers catches.
        String slotName = slotInfo.substring(0, ind);

        return slotName;
    }

    /**
     * Returns an empty string when both commands give nothing, which FindDrives turns into an
     * empty result.
     */
    private String RunLsPciCommand() {

        String commandResult = Helper.RunShellCommand(LSPCI_COMMAND_FROM_SBIN);
        if (commandResult.isEmpty())
        {
            // run "lspci -v" to check if lspci exists within $PATH
            commandResult = Helper.RunShellCommand(LSPCI_COMMAND);
        }

        return commandResult;
    }

    /**
     * Builds at most two controllers: the SATA one from the AHCI phrase if present, else from the
     * SATA IDE phrase, then the legacy IDE one outside Ubuntu/Fedora.
     */
    private ATAController[] CreateControllers(String lspciResult) throws ATADeviceException {
        ArrayList<ATAController> controllers = new ArrayList<ATAController>();

        try {
            HDDController hddController;
            if (lspciResult.contains(SATA_AHCI_CONTROLLER_PHRAZE))
            {
                hddController = CreateController(SATA_AHCI_CONTROLLER_PHRAZE, lspciResult, PortCommutation.SATA);
            }
            else
            {
                hddController = CreateController(SATA_IDE_CONTROLLER_PHRAZE, lspciResult, PortCommutation.SATA);
            }

            controllers.add(hddController);
            // IDE controller is only added outside Ubuntu/Fedora
            if (!IsUbuntuOrFedora())
            {
                hddController = CreateController(IDE_CONTROLLER_PHRAZE, lspciResult, PortCommutation.IDE);
                controllers.add(hddController);
            }
        }
        catch(Exception ex)
        {
            // Any exception is logged and the controllers built before it are kept, so a failing
            // IDE scan still returns the SATA controller.
            TalvodorLogger.WriteCritical(ex);
        }

        ATAController[] result = new ATAController[controllers.size()];
        controllers.toArray(result);

        return result;
    }

    /**
     * Pairs consecutive kept ports as base and alternate: ports [f0d0, f0c0] give one channel with
     * base 0xF0D0 and alternate 0xF0C2, and channel k takes the k-th sorted host id for both
     * master and slave. An odd last port is left out by the i < size - 1 bound, and fewer host ids
     * than port pairs throws ATADeviceException.
     */
    private void CreateChannels(HDDController hddController, ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException {
        // Next code creates channels into hddController's collection using basePorts
        String basePort, altPort;
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        boolean isUbuntuOrFedoraLinux = IsUbuntuOrFedora();

        for (int i = 0; i < ports.size() - 1; i += 2) {
            basePort = ports.get(i);
            altPort = ports.get(i + 1);
            
            int basePortInt = Integer.parseInt(basePort, 16);
            int altPortInt = Integer.parseInt(altPort, 16) + ALT_PORT_OFFSET;
            HDDChannel hddChannel = new HDDChannel(hddController, basePortInt, altPortInt, port);

            int deviceIdIndex = i / 2;

            if (deviceIds.length <= deviceIdIndex) {
                throw new ATADeviceException("deviceIds.size() <= deviceIndex");
            }

            if (isUbuntuOrFedoraLinux) {
                hddController.Channels().add(hddChannel);
            } else {
                // channels are inserted in reverse order
                hddController.Channels().add(0, hddChannel);
            }

            int deviceId = deviceIds[deviceIdIndex];
            ATAUnknownDevice master = new ATAUnknownDevice(hddChannel, ATADeviceLocation.dlMaster, deviceId);
            hddChannel.SetMasterDevice(master);

            TalvodorLogger.WriteInfo("Device with Id=" + deviceId + " was added to channel with port " + hddChannel.BasePort());
            ATAUnknownDevice slave = new ATAUnknownDevice(hddChannel, ATADeviceLocation.dlSlave, deviceId);
            hddChannel.SetSlaveDevice(slave);
            if (isUbuntuOrFedoraLinux) {
                TalvodorLogger.WriteInfo("Device (Slave) with Id=" + deviceId + " was added to channel with port " + hddChannel.BasePort());
            }
        }
    }

    /**
     * Each kept port becomes its own channel with alternate = base + 2, so f050 gives 0xF050 and
     * 0xF052, and channel i takes the i-th host id as a master only, with no slave. More ports
     * than host ids throws ATADeviceException.
     */
    private void CreateChannelsForAHCI(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException {
        // Next code creates channels into hddController's collection using basePorts
        String basePort, altPort;
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        boolean isUbuntuOrFedoraLinux = IsUbuntuOrFedora();

        for (int i = 0; i < ports.size(); i ++) {
            basePort = ports.get(i);
            altPort = ports.get(i);
            
            int basePortInt = Integer.parseInt(basePort, 16);
            int altPortInt = Integer.parseInt(altPort, 16) + ALT_PORT_OFFSET;
            HDDChannel hddChannel = new HDDChannel(controller, basePortInt, altPortInt, port);

            int deviceIdIndex = i;

            if (deviceIds.length <= deviceIdIndex) {
                throw new ATADeviceException("deviceIds.size() <= deviceIndex");
            }

            if (isUbuntuOrFedoraLinux) {
                controller.Channels().add(hddChannel);
            } else {
                // channels are inserted in reverse order
                controller.Channels().add(0, hddChannel);
            }

            int deviceId = deviceIds[deviceIdIndex];
            ATAUnknownDevice master = new ATAUnknownDevice(hddChannel, ATADeviceLocation.dlMaster, deviceId);
            hddChannel.SetMasterDevice(master);

            TalvodorLogger.WriteInfo("Device with Id=" + deviceId + " was added to channel with port " + hddChannel.BasePort());
        }
    }

    /**
     * Walks back from controllerStartPos to the previous newline character and returns everything
     * after it; when no newline precedes the phrase, pos reaches -1 and the whole string is
     * returned. Only the first character of NEW_LINE is compared.
     */
    private String TakeSubstringStartingFromId(String slotInfo, int controllerStartPos) {
        String slotName = "";
        //Slot line starts after the new line preceding controllerStartPos
        char tmp = slotInfo.charAt(controllerStartPos);
        int pos = controllerStartPos;
        while ((tmp != CommonConstants.NEW_LINE.charAt(0)) && (pos >= 0)) {
            pos--;
            if (pos >= 0) {
                tmp = slotInfo.charAt(pos);
            }
        }

        slotName = slotInfo.substring(pos + 1);
        return slotName;
    }

    /**
     * Reads the trimmed text up to the first "]", so " [size=8]" becomes "[size=8]" and then 8;
     * sizes other than 8 and 4 return false. A size that is not plain decimal, or a missing "]",
     * makes parseInt throw NumberFormatException, which ends the scan in CreateControllers.
     */
    private boolean IsPortSizeOK(String slotInfo) {
        slotInfo = slotInfo.trim();
        int firstSpaceIndex = slotInfo.indexOf("]");
        String size = slotInfo.substring(0, firstSpaceIndex + 1);
        String sizeString = size.replace(SIZE_PATTERN, "");
        sizeString = sizeString.replace("]", "");
        int sizeInt = Integer.parseInt(sizeString);
        return sizeInt == 8 || sizeInt == 4;
    }

    @Override
    public ATAController[] FindDrives() {

        String commandResult = RunLsPciCommand();
        if (commandResult.equals("")) {
            return new ATAController[0];
        }
        ATAController[] result = new ATAController[0];

        try {
            result = CreateControllers(commandResult);
        } catch (ATADeviceException ex) {
            TalvodorLogger.WriteError("LinuxRecognizer.CreateControllers: " + ex.toString());
        }

        return result;
    }

    /**
     * Looks up the port as lower-case hex without a prefix, so 0x1F0 becomes "1f0", and reads the
     * character two positions after the first match: "1f0: 1" gives true and "1f0: 0" false. Any
     * other character, or a port absent from the text, throws UnsupportedOperationException.
     */
    public static boolean IsDiskAttached(int diskAtaPort) {
        String commandResult = Helper.RunShellCommand(DISK_ATTACHED_COMMAND);
        String diskPort = Integer.toHexString(diskAtaPort);
        int ind = commandResult.indexOf(diskPort);
        if (ind >= 0) {
            commandResult = commandResult.substring(ind + diskPort.length() + 2);
            char value = commandResult.charAt(0);
            if (value == '1') {
                return true;
            } else if (value == '0') {
                return false;
            } else {
                throw new UnsupportedOperationException("Unknown format of result for command " + DISK_ATTACHED_COMMAND);
            }
        } else {
            throw new UnsupportedOperationException("Port " + diskPort + " is not available in the system");
        }
    }
}
