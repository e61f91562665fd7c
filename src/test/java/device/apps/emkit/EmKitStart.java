package device.apps.emkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: EmKitActivity in its host, Robolectric, launched as a launcher launches it, with
 * the device stand-in from stubs/. It reads the script that the system property emkit.script
 * names, one command a line:
 *   app CATEGORY[,CATEGORY] package/activity Label   installs an activity declaring ACTION_MAIN
 *   device NAME VALUE        sets the device stand-in (device.sdk.NAME)
 *   setting NAME VALUE       puts a global setting
 *   feature NAME             gives the device a system feature
 *   launch                   starts EmKitActivity and prints its screen
 *   resume                   pauses and resumes it, and prints its screen
 *   disable package/activity disables it, sends PACKAGE_CHANGED, and prints the screen
 *   tap N Title              taps tile N of the grid titled Title and prints the started intent
 *   info                     selects the info item and prints the dialog's message
 */
@RunWith(RobolectricTestRunner.class)
public class EmKitStart {

    private ActivityController<EmKitActivity> mController;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EmKitStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("emkit.script")))) {
            String[] word = line.trim().split("\\s+", 3);
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (word[0]) {
                case "app": addApp(word[1], word[2].split(" ", 2)[0], word[2].split(" ", 2)[1]); break;
                case "device": System.setProperty("device.sdk." + word[1], word[2]); break;
                case "setting": Settings.Global.putInt(context().getContentResolver(), word[1], Integer.parseInt(word[2])); break;
                case "feature": shadowOf(context().getPackageManager()).setSystemFeature(word[1], true); break;
                case "launch": mController = launch(); print(); break;
                case "resume": mController.pause().resume(); print(); break;
                case "disable": disable(word[1]); print(); break;
                case "tap": tap(Integer.parseInt(word[1]), word[2]); break;
                case "info": System.out.println(info(mController.get())); break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an activity whose filter declares ACTION_MAIN with the given categories. */
    static void addApp(String categories, String component, String label) {
        ComponentName name = ComponentName.unflattenFromString(component);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories.split(",")) {
            filter.addCategory(category);
        }
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** Starts EmKitActivity from the launcher intent of its package. */
    static ActivityController<EmKitActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<EmKitActivity> controller = Robolectric.buildActivity(EmKitActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Disables an activity and sends PACKAGE_CHANGED for its package as the system does. */
    static void disable(String component) {
        ComponentName name = ComponentName.unflattenFromString(component);
        context().getPackageManager().setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED,
                Uri.fromParts("package", name.getPackageName(), null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid under the visible title, or null. */
    static GridView grid(EmKitActivity activity, String title) {
        ViewGroup layout = activity.findViewById(R.id.emkit_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup entry = (ViewGroup) layout.getChildAt(i);
            if (entry.getVisibility() == View.VISIBLE && title.equals(((TextView) entry.getChildAt(0)).getText().toString())) {
                return (GridView) entry.getChildAt(1);
            }
        }
        return null;
    }

    /** The labels of the tiles that the grid has laid out. */
    static String tiles(GridView grid) {
        StringBuilder tiles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.append(i == 0 ? "" : " | ").append(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText());
        }
        return tiles.toString();
    }

    static String info(EmKitActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void print() {
        shadowOf(Looper.getMainLooper()).idle();
        EmKitActivity activity = mController.get();
        if (activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) activity.findViewById(R.id.empty_view)).getText());
        }
        ViewGroup layout = activity.findViewById(R.id.emkit_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup entry = (ViewGroup) layout.getChildAt(i);
            if (entry.getVisibility() == View.VISIBLE) {
                System.out.println("  [" + ((TextView) entry.getChildAt(0)).getText() + "] " + tiles((GridView) entry.getChildAt(1)));
            }
        }
    }

    private void tap(int position, String title) {
        GridView grid = grid(mController.get(), title);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        System.out.println("  started " + intent.getAction() + " " + intent.getComponent().flattenToShortString()
                + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " in a new task" : ""));
    }
}
