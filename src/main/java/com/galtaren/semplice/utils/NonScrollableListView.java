/*
 * A ListView that measures to its full content height, so it can sit inside a scrolling parent
 * without scrolling itself.
 */
package com.galtaren.semplice.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollableListView extends ListView {

    /**
     * Constructor used by the Layout
     *
     * @param c  - Context
     * @param as - AttributeSet
     */
    public NonScrollableListView(Context c, AttributeSet as) {
        super(c, as);
    }

    public NonScrollableListView(Context c) {
        super(c);
    }

    public NonScrollableListView(Context c, AttributeSet as, int style) {
        super(c, as, style);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec packs the mode into the top two bits, so the size must fit in 30 bits;
        // Integer.MAX_VALUE >> 2 is 536870911, and AT_MOST with that size lets ListView measure
        // every row.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // set the height by yourself
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Writes the measured height into the layout params, so the parent lays the list out at
        // that height.
        params.height = getMeasuredHeight();
    }
    
}
