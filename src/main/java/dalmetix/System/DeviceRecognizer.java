package dalmetix.System;

import dalmetix.ATAController;

/*
 * Wrapper for platform-dependent recognizer of controllers and devices
 */
public final class DeviceRecognizer {

    /**
     * Set once in the constructor, which rejects null.
     */
    IRecognizer __Recognizer;


    public DeviceRecognizer(IRecognizer recognizer) {
        if (recognizer == null) {
            throw new IllegalArgumentException("recognizer");
        }

        __Recognizer = recognizer;
    }
    /*
     * Finds for all controllers and devices on local PC
     */

    public ATAController[] Find() {
        return __Recognizer.FindDrives();
    }


}
