package dalmetix.System;

import dalmetix.ATAController;

/**
 * Finds the controllers and devices of one platform.
 */
public interface IRecognizer
{
    /**
     * Returns the controllers found; Server uses LinuxRecognizer for this.
     */
    ATAController[] FindDrives();
}
