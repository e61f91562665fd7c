/*
 * Checks the hardware and settings gates in Utils. Each test sets the device.sdk.* system
 * properties, which Information and MsrManager read on each call, along with Robolectric's
 * package-manager features, NFC adapter and global settings. It then flips one input at a time and
 * asserts the gate after each change.
 */
package device.apps.emkit;

import static device.apps.emkit.EmKitStart.context;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Lists every property these tests set; clearDevice removes each after a test, because system
     * properties outlive it and an unset one reads as 0.
     */
    private static final String[] DEVICE = {"msrType", "msrFirmwareVersion", "scannerType", "scannerClass", "rfidType", "majorNumber"};

    /**
     * String.valueOf turns ints into the decimal text that Integer.getInteger parses back.
     */
    private static void device(String name, Object value) {
        System.setProperty("device.sdk." + name, String.valueOf(value));
    }

    @After
    public void clearDevice() {
        for (String name : DEVICE) {
            System.clearProperty("device.sdk." + name);
        }
    }

    @Test
    public void iccrNeedsMsrTypeTwoAndFirmwareSecondCharacterTwo() {
        // With the firmware unset the version is null, so type 2 alone fails; V1.0 fails and V2.0
        // passes on its second character; type 1 then fails despite good firmware.
        device("msrType", 2);
        assertFalse(Utils.isSupportedIccr());
        device("msrFirmwareVersion", "V1.0");
        assertFalse(Utils.isSupportedIccr());
        device("msrFirmwareVersion", "V2.0");
        assertTrue(Utils.isSupportedIccr());
        device("msrType", 1);
        assertFalse(Utils.isSupportedIccr());
    }

    @Test
    public void imagerNeedsScannerClassTwoExceptForType18() {
        device("scannerClass", 2);
        device("scannerType", 5);
        assertTrue(Utils.isSupportedImager());
        // Information gives a scanner class only for the device's own type, so both properties
        // move together here; type 18 fails even with class 2.
        device("scannerType", 18);
        assertFalse(Utils.isSupportedImager());
        device("scannerClass", 1);
        device("scannerType", 5);
        assertFalse(Utils.isSupportedImager());
    }

    @Test
    public void samOnlyForListedTypeAndMajorNumberPairs() {
        device("rfidType", 53);
        device("majorNumber", 80);
        assertTrue(Utils.isSupportedSam());
        device("rfidType", 54);
        assertTrue(Utils.isSupportedSam());
        // The pairs 53/80 and 54/80 pass, 59 passes only with major number 85, and 60 fails even
        // with 85.
        device("rfidType", 59);
        assertFalse(Utils.isSupportedSam());
        device("majorNumber", 85);
        assertTrue(Utils.isSupportedSam());
        device("rfidType", 60);
        assertFalse(Utils.isSupportedSam());
    }

    @Test
    public void nfcNeedsRfidTypeAndAnAdapter() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertFalse(Utils.isSupportedNfc(context()));
        device("rfidType", 1);
        assertTrue(Utils.isSupportedNfc(context()));
        // With the NFC feature and rfidType both set, removing the adapter alone turns the result
        // false.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(Utils.isSupportedNfc(context()));
    }

    @Test
    public void developerOptionsNeedBothSettings() {
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // DEVELOPMENT_SETTINGS_ENABLED alone is not enough; developer_options_show must be 1 as
        // well.
        assertFalse(Utils.isEnabledDeveloperOptions(context()));
        Settings.Global.putInt(context().getContentResolver(), "developer_options_show", 1);
        assertTrue(Utils.isEnabledDeveloperOptions(context()));
    }
}
