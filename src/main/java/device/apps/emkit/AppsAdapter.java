/*
 * Shows launchable activities as grid cells. Each ResolveInfo in the held list becomes one cell
 * with the icon and label that PackageManager loads for it, except two package-name matches, which
 * get fixed labels. The list arrives at construction and can be swapped through setList, which
 * tells the attached grid to redraw. getCount, getItem and getView all read that same list, so it
 * must stay non-null while the adapter is attached. Inflated cells carry a tag holder, so
 * findViewById runs only once per new cell.
 */
package device.apps.emkit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//====================================================================
//  Common: GridView Adapter.
//====================================================================
public class AppsAdapter extends BaseAdapter {

    //====================================================================
    //  Name : LayoutInflater
    //  Common: Inflate layout of XML from resource file.
    //====================================================================
    private LayoutInflater    mInflater   = null;

    //====================================================================
    //  Name : List
    //  Common: List of resolved info.
    //====================================================================
    private List<ResolveInfo> mAppList    = null;

    //====================================================================
    //  Name : PackageManager
    //  Common: Provide the information of the installed application.
    //====================================================================
    private PackageManager    mPackageManager = null;


    //********************************************************************
    //  Public Function
    //********************************************************************

    public AppsAdapter(Context context, List<ResolveInfo> objects) {
        // The inflater and package manager both come from the context given here: getView uses the
        // inflater for new cells and the package manager to load icons and labels.
        mInflater       = LayoutInflater.from(context);
        // The caller's list object itself is held, not a copy, so the activity and this adapter
        // share it.
        mAppList        = objects;
        mPackageManager = context.getPackageManager();
    }

    /**
     * Clears the held list in place and then drops both references. Because the list is shared
     * with the caller, clearing it empties it for the caller too. finalize is its only caller.
     */
    private void free() {
        if (mAppList != null) {
            mAppList.clear();
            mAppList = null;
        }
        mInflater = null;
    }

    /**
     * Replaces the whole list and asks the attached grid to re-read count and cells. The
     * activity's refresh passes in a freshly built list for its category here.
     */
    public void setList(List<ResolveInfo> objects){
        mAppList = objects;
        notifyDataSetChanged();
    }

    public List<ResolveInfo> getList(){
        return mAppList;
    }

    @Override
    public int getCount() {
        // Throws if the list is null, so null must not be passed to setList while the grid is
        // shown.
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only keeps its meaning until the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // No recycled cell is available here, so grid_row_item is inflated without attaching it,
        // since the grid attaches it itself. The two child views are cached in a holder stored as
        // the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView      = mInflater.inflate(R.layout.grid_row_item, parent, false);
            holder.mAppIcon = convertView.findViewById(R.id.app_icon);
            holder.mAppName = convertView.findViewById(R.id.app_name);
            convertView.setTag(holder);
        } else {
            // For a recycled cell, the holder from its tag is reused instead of searching the view
            // tree again.
            holder = (ViewHolder)convertView.getTag();
        }
        ResolveInfo info = (ResolveInfo) getItem(position);
        // Icon and label are set on every bind, recycled or not, so a reused cell never keeps the
        // previous entry's image or text.
        holder.mAppIcon.setImageDrawable    (info.loadIcon(mPackageManager));
        // A package name containing either fixed substring gets a fixed display name, and every
        // other package shows its loaded label. Because contains is used, the text may appear
        // anywhere in the package name.
        if ( info.activityInfo.packageName.contains("com.teamviewer") ) {
            holder.mAppName.setText("TeamViewer");
        } else if ( info.activityInfo.packageName.contains("com.airwatch.androidagent") ) {
            holder.mAppName.setText("AirWatch");
        } else {
            holder.mAppName.setText(info.loadLabel(mPackageManager).toString());
        }
        holder.mAppName.setGravity(Gravity.CENTER);
        return convertView;
    }

    //====================================================================
    //  Common: This function is called before object is removed from memory
    //          by the garbage collector. Release an object.
    //====================================================================
    @Override
    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    //********************************************************************
    //  Private Class
    //********************************************************************
    //====================================================================
    //  Name : ViewHolder
    //  Common: ViewHolder.
    //====================================================================
    private class ViewHolder {
        ImageView   mAppIcon;
        TextView    mAppName;
    }

}
