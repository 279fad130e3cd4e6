/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * Only the member the game calls. The emulated phone has no backlight, so setting it changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Sets light num (0 = display backlight) to level 0..100 (0 = off).
     */
    public static void setLights(int num, int level) {
        if (num != 0 || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
    }
}
