/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DeviceControl, which no package
 * registry serves. The vibrator is a device that this host does not have, so nothing vibrates.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing; the phone vibrates.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
