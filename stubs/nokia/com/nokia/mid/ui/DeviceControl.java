/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * Only the member the game calls. The emulated phone has no backlight, so setting it changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Sets light num to level (the game turns light 0 to 100).
     */
    public static void setLights(int num, int level) {
    }
}
