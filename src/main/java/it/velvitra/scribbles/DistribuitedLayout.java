/*
 * A LinearLayout that spaces its children evenly along its orientation. After the normal measure,
 * the free space left beyond padding and the children's measured sizes is split into equal gaps,
 * and each gap is written as the left margin (horizontal) or top margin (vertical) of each child.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DistribuitedLayout extends LinearLayout {
    public DistribuitedLayout(Context context) {
        super(context);
    }

    public DistribuitedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(getChildCount() == 0) return;

        if( getOrientation() == LinearLayout.HORIZONTAL){
            // Spazio libero distribuito come margine sinistro di ogni figlio
            int freeSpace = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
            for(int i = 0; i < getChildCount(); i++){
                freeSpace = freeSpace - getChildAt(i).getMeasuredWidth();
            }
            // The free space is divided by children + 1, with integer truncation. Width 500, no
            // padding and three children of 100 leave 200, so each left margin becomes 50. Margins
            // change only after super.onMeasure, so they affect LinearLayout's child positioning
            // and later measure passes. Negative free space gives negative margins.
            final int space = freeSpace/(getChildCount() + 1);
            for(int i = 0; i < getChildCount(); i++){
                ((ViewGroup.MarginLayoutParams)getChildAt(i).getLayoutParams()).leftMargin = space;
            }
        } else {
            // Spazio libero distribuito come margine superiore di ogni figlio
            int freeSpace = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());
            for(int i = 0; i < getChildCount(); i++){
                freeSpace = freeSpace - getChildAt(i).getMeasuredHeight();
            }
            final int space = freeSpace/(getChildCount() + 1);
            for(int i = 0; i < getChildCount(); i++){
                ((ViewGroup.MarginLayoutParams)getChildAt(i).getLayoutParams()).topMargin = space;
            }
        }

    }
}
