/*
 * Relative layout that logs its creation and each draw through AppLogger. When the "frame"
 * preference is true, it paints the Picture held by ScribblesAccess after its own onDraw.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    /**
     * Static, so all instances share it; each init overwrites it, and 9 applies only before the
     * first init.
     */
    private static short logLevel = 9;

    public MyRelativeLayout(Context context) {
        super(context);
        init();
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        try {
            logLevel = AppLogger.getLogLevel(getContext(), "MyRelativeLayout");
            AppLogger.log(getContext(), AppLogger.formatMessage("MyRelativeLayout", "init", ""), logLevel);
        } catch (Exception e) {
            // Failures are logged with code 0 instead of logLevel.
            AppLogger.log(getContext(), AppLogger.formatMessage("MyRelativeLayout", "init", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            AppLogger.log(getContext(), AppLogger.formatMessage("MyRelativeLayout", "onDraw", ""), logLevel);
            // A null or non-Boolean preference throws here or when unboxed below, and the catch
            // logs it.
            Boolean frame = (Boolean) ScribblesAccess.getPreference("frame");
            if (frame) {
                Picture picture = ScribblesAccess.getPicture();
                // With no stored picture, nothing extra is drawn.
                if (picture != null)
                    canvas.drawPicture(picture);
            }
        } catch (Exception e) {
            AppLogger.log(getContext(), AppLogger.formatMessage("MyRelativeLayout", "onDraw", "Errore: " + e.getMessage()), (short) 0);
        }
    }
}
