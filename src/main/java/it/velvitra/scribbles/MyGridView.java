/*
 * Grid view whose width is always forced to exactly 180 dp, turned into pixels by
 * ScribblesHelper.dpToPx, whatever width the parent offers.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec passes through untouched, so GridView still measures its own height.
        int widthSpec = MeasureSpec.makeMeasureSpec(ScribblesHelper.dpToPx(180), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightMeasureSpec);
    }

}
