package device.apps.emkit;

import android.content.Context;
import android.widget.GridView;

//====================================================================
//  Common: GridView that takes the height of all its rows, so that
//          each category shows every tile inside the one ScrollView.
//====================================================================
public class ExpandedGridView extends GridView {

    public ExpandedGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec holds lets GridView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
