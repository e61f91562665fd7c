/*
 * Stand-in for the device maker's hardware SDK (device.sdk), which only the device holds.
 * It describes one device through system properties that a test or a run sets, each read
 * when asked: device.sdk.gpsType, msrType, scannerType, scannerClass, rfidType,
 * bluetoothType and majorNumber. An unset value is 0: a device with none of these modules.
 */
package device.sdk;

import android.os.RemoteException;

public class Information {

    private static final Information sInstance = new Information();

    public static Information getInstance() {
        return sInstance;
    }

    private static int get(String name) {
        return Integer.getInteger("device.sdk." + name, 0);
    }

    public int getGpsType() throws RemoteException {
        return get("gpsType");
    }

    public int getMsrType() throws RemoteException {
        return get("msrType");
    }

    public int getScannerType() throws RemoteException {
        return get("scannerType");
    }

    /** The class of the given scanner type: the device's own class for its type, else 0. */
    public int getScannerClass(int scannerType) throws RemoteException {
        return (scannerType == get("scannerType")) ? get("scannerClass") : 0;
    }

    public int getRfidType() throws RemoteException {
        return get("rfidType");
    }

    public int getBluetoothType() throws RemoteException {
        return get("bluetoothType");
    }

    public int getMajorNumber() throws RemoteException {
        return get("majorNumber");
    }
}
