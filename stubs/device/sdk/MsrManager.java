/*
 * Stand-in for the device maker's MSR reader API (device.sdk), which only the device holds.
 * The firmware version is the system property device.sdk.msrFirmwareVersion; unset, the
 * device reports none (null).
 */
package device.sdk;

public class MsrManager {

    public String getFirmwareVersion() {
        return System.getProperty("device.sdk.msrFirmwareVersion");
    }
}
