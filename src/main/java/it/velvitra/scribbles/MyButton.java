/*
 * Button that makes itself square, sizing its height to the width its parent offers.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.util.AttributeSet;

public class MyButton extends android.support.v7.widget.AppCompatButton {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Square button: the height follows the measured width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Neither the height spec nor super.onMeasure is used, so text and padding never affect
        // the size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
