package dalmetix.System;

import dalmetix.HDDController;

/**
 * A SATA controller in AHCI mode: one channel per port.
 */
public class AHCIController extends HDDController
{
    /**
     * Adds nothing to HDDController; the type alone marks AHCI mode.
     */
    public AHCIController(String name, String friendlyName)
    {
        super(name, friendlyName);
    }
}
