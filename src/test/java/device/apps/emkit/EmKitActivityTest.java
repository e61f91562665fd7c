/*
 * Drives EmKitActivity under Robolectric through the shared helpers of EmKitStart. Each test
 * installs activities with intent filters, sets device properties or global settings, then
 * launches the activity. It reads back which category grids are visible and which tile labels they
 * laid out. The checks cover label sorting, the empty state, filtering of remote-tool entries,
 * demos gated on device hardware, a developer-settings gate checked again on resume, the intents a
 * tap starts, rebuilding on PACKAGE_CHANGED, release after destroy, and the info dialog.
 */
package device.apps.emkit;

import static device.apps.emkit.EmKitStart.addApp;
import static device.apps.emkit.EmKitStart.context;
import static device.apps.emkit.EmKitStart.disable;
import static device.apps.emkit.EmKitStart.grid;
import static device.apps.emkit.EmKitStart.info;
import static device.apps.emkit.EmKitStart.launch;
import static device.apps.emkit.EmKitStart.tiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmKitActivityTest {

    private static final String LAUNCHER = Intent.CATEGORY_LAUNCHER;
    /**
     * Holds two categories joined by a comma; addApp splits on it, so these filters carry both the
     * link category and DEFAULT.
     */
    private static final String LINK = "android.intent.category.EMKIT_LINK," + Intent.CATEGORY_DEFAULT;
    private static final String REMOTE = "android.intent.category.EMKIT_REMOTE";
    private static final String DEMO = "android.intent.category.PM_DEMO";
    private static final String TOOLS = "android.intent.category.EMKIT_TOOLS";

    @After
    public void clearDevice() {
        // System properties are process-wide, so a gpsType left set here would reach later tests
        // in the same JVM.
        System.clearProperty("device.sdk.gpsType");
    }

    @Test
    public void listsCategoriesWithAppsSortedByLabelInFullGrids() {
        // The expected order alpha, Bravo, Charlie, delta shows that the sort ignores case; plain
        // String order would put Bravo and Charlie before alpha.
        addApp(TOOLS, "a.pkg/.Main", "Charlie");
        addApp(TOOLS, "b.pkg/.Main", "alpha");
        addApp(TOOLS, "c.pkg/.Main", "delta");
        addApp(TOOLS, "d.pkg/.Main", "Bravo");
        EmKitActivity activity = launch().get();

        // Four tiles take two rows of the 320 dp screen: all are laid out.
        assertEquals("alpha | Bravo | Charlie | delta", tiles(grid(activity, "Tools")));
        // grid returns null when no visible entry carries the title, so a category without apps is
        // hidden rather than shown empty.
        assertNull(grid(activity, "Remote Tools"));
        assertNull(grid(activity, "Hardware Demos"));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void showsEmptyViewWhenNoCategoryHasApps() {
        // A plain launcher activity matches no category here, so every category is empty.
        addApp(LAUNCHER, "other.pkg/.Main", "Other");
        EmKitActivity activity = launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void remoteToolsTakeAcceptedLauncherAndLinkActivities() {
        // Of the four launcher entries, the first two merge into a single tile whose label comes
        // from the activity rather than from either given label, and the unknown package is left
        // out entirely.
        addApp(LAUNCHER, "com.teamviewer.quicksupport.market/com.teamviewer.quicksupport.ui.QSActivity", "QuickSupport");
        addApp(LAUNCHER, "com.teamviewer.host.market/com.teamviewer.host.ui.HostActivity", "Host");
        addApp(LAUNCHER, "net.soti.mobicontrol.androidwork/net.soti.mobicontrol.SplashActivity", "MobiControl");
        addApp(LAUNCHER, "other.pkg/.SplashActivity", "Other");
        addApp(LINK, "device.apps.linkteamviewerqsaddon/.LinkTeamViewerQSAddonActivity", "Link TV");
        addApp(LINK, "device.apps.linkairwatch/.LinkAirWatchActivity", "Link AW");
        EmKitActivity activity = launch().get();

        // The TeamViewer link goes, as its app is listed; the AirWatch link stays.
        assertEquals("Link AW | MobiControl | TeamViewer", tiles(grid(activity, "Remote Tools")));
    }

    @Test
    public void demoShownOnlyWhileDeviceHasItsModule() {
        addApp(DEMO, "device.demo.gpsdemo/.Main", "GPS");
        addApp(DEMO, "device.demo.msr/.Main", "MSR");
        // Information reads the property on each call, so changing it between launches changes
        // what each new activity sees; the MSR demo stays hidden throughout because msrType is
        // unset, which reads as 0.
        System.setProperty("device.sdk.gpsType", "1");
        assertEquals("GPS", tiles(grid(launch().get(), "Hardware Demos")));

        System.setProperty("device.sdk.gpsType", "0");
        assertNull(grid(launch().get(), "Hardware Demos"));
    }

    @Test
    public void logTraceListedOnlyWhileBothDeveloperSettingsAreOn() {
        addApp(TOOLS, "device.apps.logtrace/.Main", "Log Trace");
        addApp(TOOLS, "other.tool/.Main", "Other");
        // With only this one of the two developer settings on, the Log Trace tile is held back.
        Settings.Global.putInt(context().getContentResolver(), "developer_options_show", 1);
        ActivityController<EmKitActivity> controller = launch();
        assertEquals("Other", tiles(grid(controller.get(), "Tools")));

        Settings.Global.putInt(context().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // The second setting arrives after launch; pause and resume make the activity check again,
        // and idling the main looper runs any work it posted before the grid is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Log Trace | Other", tiles(grid(controller.get(), "Tools")));
    }

    @Test
    public void tapStartsTheActivityInANewTask() {
        // The expected tile label differs from the installed label Hub, and the link entry is
        // dropped while its app is listed.
        addApp(REMOTE, "com.airwatch.androidagent/com.airwatch.agent.ui.activity.SplashActivity", "Hub");
        addApp(LINK, "device.apps.linkairwatch/.LinkAirWatchActivity", "Link AW");
        addApp(TOOLS, "a.tool/.Main", "A");
        addApp(TOOLS, "b.tool/.Main", "B");
        addApp(TOOLS, "c.tool/.Main", "C");
        addApp(TOOLS, "d.tool/.Main", "D");
        EmKitActivity activity = launch().get();

        GridView remote = grid(activity, "Remote Tools");
        assertEquals("AirWatch", tiles(remote));
        // performItemClick takes the view, its position and its id; the same index serves for both
        // position and id.
        remote.performItemClick(remote.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("com.airwatch.androidagent/com.airwatch.agent.ui.activity.SplashActivity", started.getComponent().flattenToString());

        // The fourth tile sits on the second row.
        GridView tools = grid(activity, "Tools");
        tools.performItemClick(tools.getChildAt(3), 3, 3);
        started = shadowOf(activity).getNextStartedActivity();
        // The remote tile started ACTION_MAIN, while this Tools tile starts ACTION_RUN.
        assertEquals(Intent.ACTION_RUN, started.getAction());
        assertEquals("d.tool/.Main", started.getComponent().flattenToShortString());
        // Comparing getFlags by equality means the new-task flag is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void packageChangedBroadcastRebuildsTheGrids() {
        addApp(TOOLS, "a.tool/.Main", "A");
        addApp(TOOLS, "b.tool/.Main", "B");
        EmKitActivity activity = launch().get();

        // disable turns the component off, broadcasts PACKAGE_CHANGED and idles the looper; the
        // same activity instance is then read, so the grid must have been rebuilt without a
        // relaunch.
        disable("b.tool/.Main");
        assertEquals("A", tiles(grid(activity, "Tools")));
    }

    @Test
    public void destroyedActivityIsLetGo() {
        ActivityController<EmKitActivity> controller = launch();
        WeakReference<EmKitActivity> activity = new WeakReference<>(controller.get());
        controller.pause().stop().destroy();
        // Dropping the controller removes the test's own strong reference; up to nine collections
        // give the weak reference time to clear, and a non-null result means something else still
        // holds the destroyed activity.
        controller = null;
        for (int i = 0; i < 9 && activity.get() != null; i++) System.gc();
        assertNull(activity.get());
    }

    @Test
    public void infoShowsNameAndVersion() {
        // info selects the info menu item and returns the message of the latest alert dialog.
        assertEquals("EmKit v1.0", info(launch().get()));
    }
}
