/*
 * Answers hardware-capability questions for the launcher by querying the device SDK's Information
 * singleton, plus an MSR manager for one firmware check. Both objects are created lazily on first
 * use and cached in static fields, so later checks reuse them. Each capability check catches the
 * query's exceptions, prints them and reports false, so a failed query hides a feature instead of
 * crashing the caller. The last method reads two global settings to tell whether developer options
 * are both shown and enabled.
 */
package device.apps.emkit;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.RemoteException;
import android.provider.Settings;

import device.sdk.Information;
import device.sdk.MsrManager;

public class Utils {

    private static Information sInformation = null;
    private static MsrManager  sMsrManager  = null;

    /**
     * Fetched on the first call and reused by every later check.
     */
    private static Information getInformation() {
        if (sInformation == null) {
            sInformation = Information.getInstance();
        }
        return sInformation;
    }

    private static MsrManager getMsrManager() {
        if (sMsrManager == null) {
            sMsrManager = new MsrManager();
        }
        return sMsrManager;
    }

    /**
     * Any type value above zero counts as present, and a RemoteException reads as absent.
     */
    public static boolean isSupportedGps() {
        try {
            return getInformation().getGpsType() > 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSupportedMsr() {
        try {
            return getInformation().getMsrType() > 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires MSR type exactly 2 and a firmware version whose second character is '2'. A null or
     * one-character string throws, and the broad catch turns that into false.
     */
    public static boolean isSupportedIccr() {
        try {
            if (getInformation().getMsrType() == 2) {
                return getMsrManager().getFirmwareVersion().charAt(1) == '2';
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSupportedImager() {
        int nScannerType = 0;
        int nScannerClass = 0;

        // If a query throws, values already read are kept and the rest stay 0; with both at 0, the
        // method returns false.
        try {
            nScannerType = getInformation().getScannerType();
            nScannerClass = getInformation().getScannerClass(nScannerType);

        } catch (Exception e) {
            e.printStackTrace();
        }



        // Type 18 is refused even when its class is 2; otherwise only class 2 counts. For example,
        // type 5 with class 2 gives true, and type 18 with class 2 gives false.
        if (nScannerType == 18) {
            return false;
        } else if (nScannerClass == 2) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean isSupportedScan() {
        try {
            return getInformation().getScannerType() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs both a positive RFID type and a platform NFC adapter. && skips the adapter lookup when
     * the type is 0 or less.
     */
    public static boolean isSupportedNfc(Context context) {
        try {
            return getInformation().getRfidType() > 0 && NfcAdapter.getDefaultAdapter(context) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSupportedBT() {
        try {
            return getInformation().getBluetoothType() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any RFID type not listed in the switch, including 0 after a failed query, leaves the result
     * false.
     */
    public static boolean isSupportedSam() {
        boolean isSupportedSam = false;
        int nRfidType = 0;
        int nMajorNumber = 0;
        try {
            nRfidType= getInformation().getRfidType();
            nMajorNumber = getInformation().getMajorNumber();
        } catch (Exception e){
            e.printStackTrace();
        }

        // Types 53 and 54 accept major numbers 80 or 81, and type 59 accepts 84 or 85. For
        // example, type 54 with major 81 gives true, and type 59 with major 81 gives false.
        switch (nRfidType){
            case 53:
                if (nMajorNumber == 81 || nMajorNumber == 80) {
                    isSupportedSam = true;
                } else {
                    isSupportedSam = false;
                }
                break;

            case 54:
                if (nMajorNumber == 81 || nMajorNumber == 80) {
                    isSupportedSam = true;
                } else {
                    isSupportedSam = false;
                }
                break;

            case 59:
                if (nMajorNumber == 85 || nMajorNumber == 84) {
                    isSupportedSam = true;
                } else {
                    isSupportedSam = false;
                }
                break;
        }
        return isSupportedSam;
    }

    //====================================================================
    //  Common: Check show developer settings.
    //====================================================================
    public static boolean isEnabledDeveloperOptions(Context ctx) {
        boolean showDeveloperSettingPref = Settings.Global.getInt(ctx.getContentResolver(),
                "developer_options_show", 0) != 0;//default is 0 (option disabled)
        boolean isDeveloperSettingEnabled =  Settings.Global.getInt(ctx.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;//default is 0 (option disabled)
        // True only when both settings are nonzero. For example, shown 1 with enabled 0 gives
        // false, and so does a device where neither key is set.
        return ((showDeveloperSettingPref) & (isDeveloperSettingEnabled));
    }
}
