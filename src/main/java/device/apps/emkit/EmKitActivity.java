/*
 * Builds a launcher screen of categories, one titled section per entry of the categories string
 * array, each with a grid of the activities that answer ACTION_MAIN with that category. getAppList
 * builds a section's list in steps: it queries the package manager, drops demo apps whose hardware
 * Utils reports absent, drops a tool entry unless developer options are on, adds extra launcher
 * and link entries for the remote category, then sorts by label. makeLayout creates the sections
 * in onCreate, and refreshAdapters rebuilds every list in onResume and on package-change
 * broadcasts, hiding empty sections. Tapping a cell starts that activity in a new task.
 */
package device.apps.emkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EmKitActivity extends Activity implements AdapterView.OnItemClickListener {

    final private static String TAG = EmKitActivity.class.getSimpleName();

    /**
     * These lists are parallel: entry i of each belongs to the same category.
     * makeLayout rebuilds all four together, and refreshAdapters relies on them staying the same
     * length.
     */
    private static PackageManager           mPackageManager = null;
    private List<String>                    mCategoryIDs    = new ArrayList<String>();
    private List<LinearLayout>              mLayouts        = new ArrayList<LinearLayout>();
    private List<ExpandedGridView>          mGrids          = new ArrayList<ExpandedGridView>();
    private List<AppsAdapter>               mAdapters       = new ArrayList<AppsAdapter>();

    /**
     * Orders entries by their loaded labels with the default-locale Collator, so order follows
     * locale rules rather than raw character codes. It reads the static mPackageManager, which
     * onCreate sets before the first sort, and loads both labels again on every comparison.
     */
    private final static Comparator<ResolveInfo> mDisplayNameComparator = new Comparator<ResolveInfo>() {
        private final Collator collator = Collator.getInstance();
        public final int compare(ResolveInfo info1, ResolveInfo info2) {
            return collator.compare(info1.loadLabel(mPackageManager).toString(), info2.loadLabel(mPackageManager).toString());


        }
    };

    /**
     * Registered only between onResume and onPause. With the package-scheme filter it receives
     * ACTION_PACKAGE_CHANGED, sent for example when a component is enabled or disabled, and
     * rebuilds every section.
     */
    private BroadcastReceiver mPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())) {
            	refreshAdapters();
            }
        }
    };

    /**
     * Both parts match by substring: the package name must contain the fixed text, and the class
     * name must contain one of the two splash names. Since "InstallerSplashActivity" also contains
     * "SplashActivity", the second test alone already covers both.
     */
    private boolean isSoti(final ResolveInfo info) {
        return ((info.activityInfo.packageName.contains("net.soti.mobicontrol"))
        &&      (info.activityInfo.name.contains("InstallerSplashActivity") || info.activityInfo.name.contains("SplashActivity")));
    }

    /**
     * These package-name fragments are compared with contains, not equality, by the match helpers
     * and removal code below.
     */
    private final String PACKAGE_NAME_AIRWATCH      = "com.airwatch.androidagent";
    private final String PACKAGE_NAME_TEAMVIEWER    = "com.teamviewer";
    private final String PACKAGE_NAME_LINK_AIRWATCH = "device.apps.linkairwatch";
    private final String PACKAGE_NAME_LINK_TEAMVIEWER   = "device.apps.linkteamviewerqsaddon";

    /**
     * Hardware support flags start false and are set only by checkSupportedModule.
     * removeNotSupportedDemoItem reads them.
     */
    private boolean mSupportGPS    = false;
    private boolean mSupportICCR   = false;
    private boolean mSupportMSR    = false;
    private boolean mSupportImager = false;
    private boolean mSupportScan   = false;
    private boolean mSupportNFC    = false;
    private boolean mSupportBTPrint  = false;
    private boolean mSupportSAM    = false;

    /**
     * Demo package fragments, each paired with one support flag above inside
     * removeNotSupportedDemoItem.
     */
    private final String PACKAGE_NAME_GPSDEMO    = "device.demo.gpsdemo";
    private final String PACKAGE_NAME_ICCRDEMO   = "device.demo.iccrdemo";
    private final String PACKAGE_NAME_MSRDEMO    = "device.demo.msr";
    private final String PACKAGE_NAME_IMAGEDEMO  = "device.demo.imager";
    private final String PACKAGE_NAME_SCANDEMO   = "device.demo.scanner";
    private final String PACKAGE_NAME_NFCDEMO    = "device.demo.nfc";
    private final String PACKAGE_NAME_PRINTDEMO  = "device.demo.printer";
    private final String PACKAGE_NAME_SAMDEMO    = "device.demo.sam";

    private final String PACKAGE_NAME_LOGTRACE = "device.apps.logtrace";

    private boolean isTeamViewer(final ResolveInfo info) {
        return ((info.activityInfo.packageName.contains(PACKAGE_NAME_TEAMVIEWER))
        &&      (info.activityInfo.name.contains("QSActivity")));
    }

    /**
     * Matches a class name containing "SplashActivity" or "Console". onItemClick also uses this
     * test to pick ACTION_MAIN over ACTION_RUN.
     */
    private boolean isAirWatch(final ResolveInfo info) {
        return ((info.activityInfo.packageName.contains(PACKAGE_NAME_AIRWATCH))
        &&      (info.activityInfo.name.contains("SplashActivity") || info.activityInfo.name.contains("Console")));
    }

    /**
     * Acts only for the remote category. It scans every launcher activity on the device and
     * appends those the three match helpers accept, so they show in that section without declaring
     * the category. The returned flag tells whether anything was added, and getAppList ignores it.
     */
    private boolean addExtendItem(String category, List<ResolveInfo> appList) {
        final List<ResolveInfo> tmpList;
        boolean addFlag = false;
        if ("android.intent.category.EMKIT_REMOTE".equals(category)) {
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            tmpList = mPackageManager.queryIntentActivities(intent, 0);
            if (tmpList != null) {
                if (tmpList.size() > 0) {
                    for (ResolveInfo info : tmpList) {
                        if (isSoti(info) || isTeamViewer(info) || isAirWatch(info)) {
                            appList.add(info);
                            addFlag = true;
                        }
                    }
                }
            }
        }
        return addFlag;
    }

    /**
     * Both the package fragment and the class-name fragment must be present for a link entry to
     * match.
     */
    private boolean isLinkTeamViewer(final ResolveInfo info) {
        return ((info.activityInfo.packageName.contains(PACKAGE_NAME_LINK_TEAMVIEWER))
                &&      (info.activityInfo.name.contains("LinkTeamViewerQSAddonActivity")));
    }

    private boolean isLinkAirWatch(final ResolveInfo info) {
        return ((info.activityInfo.packageName.contains(PACKAGE_NAME_LINK_AIRWATCH))
                &&      (info.activityInfo.name.contains("LinkAirWatchActivity")));
    }

    /**
     * Same pattern as addExtendItem, but it queries activities that declare both the EMKIT_LINK
     * and DEFAULT categories and appends the two link activities it recognises.
     */
    private boolean addExtendLinkItem(final String category, final List<ResolveInfo> appList) {
        final List<ResolveInfo> tmpList;
        boolean addFlag = false;
        if ("android.intent.category.EMKIT_REMOTE".equals(category)) {
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory("android.intent.category.EMKIT_LINK");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            tmpList = mPackageManager.queryIntentActivities(intent, 0);
            if (tmpList != null) {
                if (tmpList.size() > 0) {
                    for (ResolveInfo info : tmpList) {
                        if (isLinkTeamViewer(info) || isLinkAirWatch(info)) {
                            appList.add(info);
                            addFlag = true;
                        }
                    }
                }
            }
        }
        return addFlag;
    }

    // Hide the link entries when the real app is already in the list.
    private void removeExtendLinkItem(final String category, final List<ResolveInfo> appList) {
        // Must run after addExtendItem and addExtendLinkItem, because the first adds the real
        // entries checked here and the second adds the link entries removed here.
        if ("android.intent.category.EMKIT_REMOTE".equals(category)) {
            if (null != appList) {
                if (appList.size() > 0) {
                    if (isItemContainedInList(PACKAGE_NAME_AIRWATCH, appList))
                    {
                        removeItemList(PACKAGE_NAME_LINK_AIRWATCH, appList);
                    }
                    if (isItemContainedInList(PACKAGE_NAME_TEAMVIEWER, appList))
                    {
                        removeItemList(PACKAGE_NAME_LINK_TEAMVIEWER, appList);
                    }
                }
            }

        }
    }

    /**
     * Removes only the first entry whose package name contains target. The break right after
     * remove ends the for-each loop before its iterator advances again, so no
     * ConcurrentModificationException is raised.
     */
    private void removeItemList(String target, final List<ResolveInfo> appList)
    {
        for (ResolveInfo info : appList) {
            if (info.activityInfo.packageName.contains(target)) {
                appList.remove(info);
                break;
            }
        }
    }


    /**
     * Scans the whole list without stopping early, and returns true if any package name contains
     * target. An empty list gives false.
     */
    private boolean isItemContainedInList(String target, final List<ResolveInfo> appList)
    {
        boolean retVal = false;

        for (ResolveInfo info : appList) {

            if ((info.activityInfo.packageName.contains(target))) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Each capability is read through Utils once. Nothing re-reads the flags on resume, so they
     * keep the values from onCreate.
     */
    private void checkSupportedModule(Context ctx)
    {
        mSupportGPS    = Utils.isSupportedGps();
        mSupportICCR   = Utils.isSupportedIccr();
        mSupportMSR    = Utils.isSupportedMsr();
        mSupportImager = Utils.isSupportedImager();
        mSupportScan   = Utils.isSupportedScan();
        mSupportNFC    = Utils.isSupportedNfc(ctx);
        mSupportBTPrint  = Utils.isSupportedBT();
        mSupportSAM    = Utils.isSupportedSam();
    }

    /**
     * Acts only for the demo category: for each feature whose flag is false, it drops the first
     * matching demo entry. For example, with mSupportNFC false and device.demo.nfc in the list,
     * that entry is removed; with the flag true, it stays.
     */
    private void removeNotSupportedDemoItem(String category, final List<ResolveInfo> appList)
    {
        if ("android.intent.category.PM_DEMO".equals(category)) {
            if (! mSupportGPS) {
                if (isItemContainedInList(PACKAGE_NAME_GPSDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_GPSDEMO, appList);
                }
            }
            if (! mSupportICCR) {
                if (isItemContainedInList(PACKAGE_NAME_ICCRDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_ICCRDEMO, appList);
                }
            }
            if (! mSupportMSR) {
                if (isItemContainedInList(PACKAGE_NAME_MSRDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_MSRDEMO, appList);
                }
            }
            if (! mSupportImager) {
                if (isItemContainedInList(PACKAGE_NAME_IMAGEDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_IMAGEDEMO, appList);
                }
            }
            if (! mSupportScan) {
                if (isItemContainedInList(PACKAGE_NAME_SCANDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_SCANDEMO, appList);
                }
            }
            if (! mSupportNFC) {
                if (isItemContainedInList(PACKAGE_NAME_NFCDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_NFCDEMO, appList);
                }
            }
            if (! mSupportBTPrint) {
                if (isItemContainedInList(PACKAGE_NAME_PRINTDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_PRINTDEMO, appList);
                }
            }
            if (! mSupportSAM) {
                if (isItemContainedInList(PACKAGE_NAME_SAMDEMO, appList)) {
                    removeItemList(PACKAGE_NAME_SAMDEMO, appList);
                }
            }
        }

    }

    /**
     * Acts only for the tools category: the log-trace entry stays only when Utils reports
     * developer options both shown and enabled.
     */
    private void excludeLogTrace(Context ctx, String category, final List<ResolveInfo> appList)
    {
        if ("android.intent.category.EMKIT_TOOLS".equals(category)) {

            if (isItemContainedInList(PACKAGE_NAME_LOGTRACE, appList)) {
                if(!Utils.isEnabledDeveloperOptions(ctx))
                    removeItemList(PACKAGE_NAME_LOGTRACE, appList);
            }
        }
    }

    /**
     * Converts dp to pixels for this display, and the cast truncates any fraction. For example, 90
     * dp at density 2.0 gives 180 px.
     */
    private int getPixelsFromDPs(int dp){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds each adapter's list from mCategoryIDs.get(i) and shows or hides mLayouts.get(i) at
     * the same index, so it depends on makeLayout keeping the four lists aligned. noEntries counts
     * empty sections. For example, three sections with one empty hides that section and keeps the
     * scroll view, since 1 < 3.
     */
    private synchronized void refreshAdapters(){
        int noEntries = 0;
        AppsAdapter adapter;
        for(int i=0; i<mAdapters.size(); i++){
            adapter = mAdapters.get(i);
            adapter.setList(getAppList(mCategoryIDs.get(i)));
            // getList returns the list just passed to setList, so this tests the freshly built
            // list.
            if(adapter.getList().isEmpty()){
                mLayouts.get(i).setVisibility(LinearLayout.GONE);
                noEntries += 1;
            }else{
                mLayouts.get(i).setVisibility(LinearLayout.VISIBLE);
            }
        }
        // When every section is empty, including the zero-section case where 0 >= 0, the empty
        // view replaces the scroll view.
        findViewById(R.id.empty_view).setVisibility(noEntries >= mAdapters.size()?View.VISIBLE:View.GONE);
        findViewById(R.id.scroll_view).setVisibility(noEntries < mAdapters.size()?View.VISIBLE:View.GONE);
    }

    /**
     * Clearing the lists first stops a second call from appending to old entries, which would
     * break the index match with the new views.
     */
    private void makeLayout(){

        mCategoryIDs.clear();
        mLayouts.clear();
        mGrids.clear();
        mAdapters.clear();
        // Sections are appended to emkit_layout, so setContentView must already have run.
        LinearLayout layout_emkit =  findViewById(R.id.emkit_layout);
        String[] categories = getResources().getStringArray(R.array.categories);
        AppsAdapter adapter;
        LinearLayout entry_layout;
        TextView textView;
        ExpandedGridView grid;
        for (String category : categories) {
            // Each entry is "categoryId,title".
            String[] idAndTitle = category.split(",");
            // An entry with no comma, or with nothing after it ("id,"), leaves split with a single
            // element, so idAndTitle[1] throws. The exception is caught and that entry is skipped.
            // Nothing is added to the lists before this check, so they stay aligned.
            try {
                // An empty id or title, as in ",Title", skips the entry without any exception.
                if(!idAndTitle[0].isEmpty() && !idAndTitle[1].isEmpty()) {
                    mCategoryIDs.add(idAndTitle[0]);
                    entry_layout = new LinearLayout(this);
                    entry_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    entry_layout.setOrientation(LinearLayout.VERTICAL);

                    textView = new TextView(this);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setPadding(getPixelsFromDPs(8), 0, 0, 0);
                    textView.setBackgroundResource(R.drawable.textview_gradation);
                    textView.setTextAppearance(android.R.style.TextAppearance_Medium);
                    textView.setText(idAndTitle[1]);
                    entry_layout.addView(textView);

                    grid = new ExpandedGridView(this);
                    grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // AUTO_FIT with a 90 dp column width lets the grid choose the column count
                    // from the available width.
                    grid.setNumColumns(GridView.AUTO_FIT);
                    grid.setColumnWidth(getPixelsFromDPs(90));
                    grid.setGravity(Gravity.CENTER);
                    mGrids.add(grid);
                    entry_layout.addView(grid);

                    mLayouts.add(entry_layout);
                    layout_emkit.addView(entry_layout);

                    // This first list is built before onCreate calls checkSupportedModule, so
                    // every support flag is still false and all matching demo entries are dropped.
                    // The refreshAdapters call in onResume rebuilds the list with the real flags.
                    adapter = new AppsAdapter(this, getAppList(idAndTitle[0]));
                    grid.setAdapter(adapter);
                    // All grids share this activity as click listener, and onItemClick reads the
                    // entry from whichever grid was tapped.
                    grid.setOnItemClickListener(this);
                    mAdapters.add(adapter);
                }
            } catch (IndexOutOfBoundsException ie){
                ie.printStackTrace();
            }
        }
    }

    //====================================================================
    //  Name : Activity
    //  Parameter : savedInstanceState
    //  Return : None
    //  Common: This function is called when the activity is initialized.
    //====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emkit_folder_activity);
        // Set before makeLayout, because getAppList and the sort comparator read this static
        // field.
        mPackageManager = getPackageManager();
        makeLayout();

        checkSupportedModule(this);

    }

    //====================================================================
    //  Name : Activity
    //  Parameter : None
    //  Return    : None
    //  Common: This function is re-executed when the activity has been
    //          initialized and application is foregrounded.
    //====================================================================
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes before registering, so the lists already reflect package changes made while
        // paused, when the receiver was not registered.
        refreshAdapters();
        // The system sends the broadcast with the package as a "package:" URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mPackageChangedReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume: each resume registers once and each pause
        // unregisters once.
        unregisterReceiver(mPackageChangedReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside the tapped grid's adapter before reading the entry.
        if ((position < 0) || (position >= parent.getCount())) {
            return;
        }

        ResolveInfo info = (ResolveInfo)parent.getItemAtPosition(position);
        // Entries accepted by the splash-or-console match start with ACTION_MAIN, and every other
        // entry with ACTION_RUN. The explicit component decides which activity opens either way.
        String action = isAirWatch(info) ? Intent.ACTION_MAIN:Intent.ACTION_RUN;
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
        // NEW_TASK starts the chosen app in its own task instead of this launcher's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Order matters here. The flag-based and developer-option removals run first on the queried
     * list, then extra entries are appended, then link entries are pruned against them, and only
     * then is the result sorted by label. The list from queryIntentActivities is changed in place
     * and returned to the adapter.
     */
    private List<ResolveInfo> getAppList(String category) {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(category);
        List<ResolveInfo> appList = mPackageManager.queryIntentActivities(intent, 0);
        removeNotSupportedDemoItem(category, appList);
        excludeLogTrace(this, category, appList);
        addExtendItem(category, appList);
        addExtendLinkItem(category,appList);
        removeExtendLinkItem(category, appList);
        Collections.sort(appList, mDisplayNameComparator);
        return appList;
    }


    //********************************************************************
    //  Event Functions
    //********************************************************************

    //====================================================================
    //  Common: Initialize the contents of option menu.
    //          Contents of option menu defined in xml is inflate here.
    //====================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    //====================================================================
    //  Common: Selection callback for option menu.
    //====================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info item is handled here; every other item falls through to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_info:
                openInfo();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }


    //====================================================================
    //  Common: Display information of application.
    //====================================================================
    private void openInfo() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The suffix string is shown only when the package info cannot be read; otherwise
        // versionName replaces it.
        String version = getString(R.string.msg_version_suffix);
        try {
            PackageInfo info = mPackageManager.getPackageInfo(getPackageName(), 0);
            if (info != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The message is the app name, then " v", then the version string.
        alert.setMessage(getString(R.string.emkit_name) + " v" + version);
        alert.show();
    }

}
