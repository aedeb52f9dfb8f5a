/*
 * Draws a colour picker made of a hue ring, a centre disc filled with the current colour, and a
 * black-to-colour-to-white bar along the bottom, and lets the user pick from the ring or the bar.
 * onDraw recomputes the geometry from the view size and stores it in fields that onTouchEvent then
 * uses for hit-testing, so touches before the first draw use the field defaults. Touches on the
 * ring or the bar only recolour the disc. The chosen colour is reported to the listener, together
 * with the palette flag, only when a press that began on the disc is released on the disc.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * Replaced in the constructor by the level configured for this class name, and passed to every
     * log call.
     */
    private short logLevel = 9;

    private Paint huePaint;
    private Paint colorPaint;
    private Paint sliderPaint;
    private OnColorChangedListener colorChangedListener;

    /**
     * Hue stops shared by the sweep shader and colorAt; red is both the first and the last stop,
     * so the ring has no seam at angle 0.
     */
    private int[] hueColors;
    /**
     * Bar stops: black, a middle colour and white. Only the middle entry changes, and onTouchEvent
     * reads it so that a colour picked on the bar matches the drawn gradient.
     */
    private int[] sliderColors;

    /**
     * These layout defaults apply only until the first onDraw overwrites them from the view size;
     * centerY leaves out the bar area below the circle.
     */
    private int centerX = 100;
    private int centerY = 100;
    private int centerRadius = 30;
    private int paletteHeight = 20;
    private int paletteOffset = 10;

    /**
     * Radius of the middle of the hue stroke, so the stroke spans from min(centerX, centerY) -
     * centerRadius out to min(centerX, centerY).
     */
    private float ringRadius = 0.0f;

    private boolean palette = false;

    /**
     * When false, the next onDraw keeps the old bar gradient; onDraw sets it back to true
     * afterwards, so only one rebuild is skipped.
     */
    private boolean sliderNeedsUpdate;
    /**
     * Whether the finger of a press that started on the disc is over the disc right now; it picks
     * full or half alpha for the outline.
     */
    private boolean centerHighlighted;
    /**
     * Set by an ACTION_DOWN inside the disc and cleared on ACTION_UP; while it is set, moves only
     * track the highlight and the outline is drawn.
     */
    private boolean centerPressed;

    /**
     * Linear step from start toward end. For example, start 255, end 0 and fraction 0.5 give 255 +
     * round(-127.5) = 128.
     */
    private int lerpChannel(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }

    /**
     * Maps a position in 0..1 across evenly spaced stops and clamps at both ends; the >= 1 clamp
     * keeps index + 1 inside the array. With the seven hue stops, 0.25 scales to 1.5, so index 1
     * (magenta) is blended halfway toward blue.
     */
    private int colorAt(int[] stops, float position) {
        if (position <= 0f) return stops[0];
        if (position >= 1f) return stops[stops.length - 1];
        float scaled = position * (stops.length - 1);
        int index = (int) scaled;
        float fraction = scaled - index;
        int start = stops[index];
        int end = stops[index + 1];
        return Color.argb(
                lerpChannel(Color.alpha(start), Color.alpha(end), fraction),
                lerpChannel(Color.red(start), Color.red(end), fraction),
                lerpChannel(Color.green(start), Color.green(end), fraction),
                lerpChannel(Color.blue(start), Color.blue(end), fraction));
    }

    /**
     * Last constructed view, returned by getInstance; each construction overwrites it.
     */
    private static ColorPickerView instance;

    /**
     * Builds the paints and the hue gradient once and leaves the layout-dependent sizes to onDraw;
     * initialColor seeds both the disc and the bar's middle stop.
     */
    public ColorPickerView(Context context, OnColorChangedListener listener, int initialColor, boolean palette) {
        super(context);
        instance = this;

        logLevel = AppLogger.getLogLevel(getContext(), "ColorPickerView");

        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "ColorPickerView", ""), logLevel);

        this.palette = palette;
        setColorChangedListener(listener);

        hueColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED,};
        // Centred on the origin because onDraw translates the canvas to the ring centre before
        // drawing.
        SweepGradient sweepGradient = new SweepGradient(0, 0, hueColors, null);

        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(sweepGradient);
        huePaint.setStyle(Paint.Style.STROKE);

        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setColor(initialColor);
        // The stroke width only matters for the outline drawn while the disc is pressed.
        colorPaint.setStrokeWidth(5);

        sliderColors = new int[]{Color.BLACK, initialColor, Color.WHITE,};

        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setStrokeWidth(10);

        // Makes the first draw build the bar gradient.
        sliderNeedsUpdate = true;
    }

    public static ColorPickerView getInstance() {
        return instance;
    }

    /**
     * The current disc colour, which can differ from the last reported colour until the disc is
     * tapped.
     */
    public int getColor() {
        return colorPaint.getColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", ""), logLevel);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "width: " + getWidth()), logLevel);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "height: " + getHeight()), logLevel);

        paletteHeight = ScribblesHelper.dpToPx (30);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "PALETTE_HEIGHT: " + paletteHeight), logLevel);

        paletteOffset = ScribblesHelper.dpToPx (20);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "SCOSTAMENTO_PALETTE: " + paletteOffset), logLevel);

        centerX = getWidth() / 2;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "CENTER_X: " + centerX), logLevel);

        // Vertical centre of the area above the bar and its gap. For example, a height of 1000 px
        // with 90 + 60 px gives (1000 - 150) / 2 = 425.
        centerY = (getHeight() - (paletteHeight + paletteOffset)) / 2;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "CENTER_Y: " + centerY), logLevel);

        // With centerX 300 and centerY 425, the disc radius is 300 / 3 = 100, which also becomes
        // the ring's stroke width.
        centerRadius = Math.min(centerX, centerY) / 3;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "CENTER_RADIUS: " + centerRadius), logLevel);

        huePaint.setStrokeWidth(centerRadius);

        // Half the stroke is subtracted so the outer edge of the ring lands on min(centerX,
        // centerY): 300 - 50 = 250 in the example.
        ringRadius = Math.min(centerX, centerY) - huePaint.getStrokeWidth() * 0.5f;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onDraw", "raggio: " + ringRadius), logLevel);

        // All drawing below uses coordinates relative to the ring centre.
        canvas.translate(centerX, centerY);

        // Saved so the colour, including its alpha, can be restored after the pressed outline
        // changes it.
        int color = colorPaint.getColor();

        // Rebuilds the bar so it runs from black through the current colour to white across the
        // full width.
        if(sliderNeedsUpdate) {
            sliderColors[1] = color;
            LinearGradient luminosityGradient = new LinearGradient(
                    -centerX, 0, centerX, 0, sliderColors, null, Shader.TileMode.CLAMP);
            sliderPaint.setShader(luminosityGradient);
        }

        canvas.drawOval(new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius), huePaint);

        canvas.drawCircle(0, 0, centerRadius, colorPaint);

        // The offsets are from the translated origin, so the bar starts paletteOffset below the
        // circle area (2 * centerY), is paletteHeight tall and spans the full width.
        canvas.drawRect(new RectF(-centerX, centerY + paletteHeight + paletteOffset, centerX, centerY + paletteOffset), sliderPaint);

        // Outline around the disc, opaque while the finger is over the disc and half transparent
        // once it has slid off.
        if(centerPressed) {
            colorPaint.setStyle(Paint.Style.STROKE);
            colorPaint.setAlpha(centerHighlighted ? 0xFF : 0x80);
            canvas.drawCircle(0, 0, centerRadius + colorPaint.getStrokeWidth(), colorPaint);

            colorPaint.setStyle(Paint.Style.FILL);
            // setColor also restores the alpha that was changed above.
            colorPaint.setColor(color);
        }

        // Re-armed so a later draw rebuilds the bar, unless a bar touch clears the flag again
        // first.
        sliderNeedsUpdate = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates relative to the ring centre, matching the translated canvas in onDraw.
        float x = event.getX() - centerX;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "event.getX: " + event.getX()), logLevel);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "x: " + x), logLevel);
        float y = event.getY() - centerY;
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "event.getY: " + event.getY()), logLevel);
        AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "y: " + y), logLevel);
        // Three nested hit circles: the disc, the inner edge of the ring, and the outer edge of
        // the ring.
        boolean inCenter = Math.sqrt(x * x + y * y) <= centerRadius;

        boolean inCenterLarge = Math.sqrt(x * x + y * y) <= Math.min (centerX, centerY) - centerRadius;

        boolean inCenterExtraLarge = Math.sqrt(x * x + y * y) <= Math.min (centerX, centerY);


        // Returning true before reaching invalidate() skips a redraw when nothing visible has
        // changed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                centerPressed = inCenter;
                AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "ACTION_DOWN: " + (inCenter ? "Touch in Centre" : "Touch Altrove")), logLevel);
                AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "ACTION_DOWN: " + (inCenterLarge ? "Touch in inCenterLarge" : "Touch Altrove")), logLevel);
                AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "ACTION_DOWN: " + (inCenterExtraLarge ? "Touch in inCenterExtraLarge" : "Touch Altrove")), logLevel);
                // A down on the disc only starts the press; the colour is reported on release.
                if (inCenter) {
                    centerHighlighted = true;
                    break;
                }
                // A touch outside the centre is handled like a move
            case MotionEvent.ACTION_MOVE:
                AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "ACTION_MOVE: " + (centerPressed ? "Tracking in Centre" : "Tracking Altrove")), logLevel);
                if (centerPressed) {
                    // While a disc press is active, only crossing the disc edge matters, so a
                    // redraw happens only when the finger enters or leaves the disc.
                    if (centerHighlighted == inCenter) {
                        return true;
                    }
                    centerHighlighted = inCenter;
                } else if ((x >= -centerX & x <= centerX) && (y <= centerY + paletteHeight + paletteOffset && y >= centerY + paletteOffset)) {
                    AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "Touch Slider"), logLevel);
                    int start;
                    int end;
                    float fraction;
                    // The left half blends black toward the middle stop, and the right half blends
                    // the middle stop toward white. For example, x = -centerX / 2 gives fraction
                    // 0.5, halfway from black, and x = 0 gives the middle colour itself.
                    if (x < 0) {
                        start = sliderColors[0];
                        end = sliderColors[1];
                        fraction = (x + centerX) / centerX;
                    } else {
                        start = sliderColors[1];
                        end = sliderColors[2];
                        fraction = x / centerX;
                    }
                    int interpolateA = lerpChannel(Color.alpha(start), Color.alpha(end), fraction);
                    int interpolateR = lerpChannel(Color.red(start), Color.red(end), fraction);
                    int interpolateG = lerpChannel(Color.green(start), Color.green(end), fraction);
                    int interpolateB = lerpChannel(Color.blue(start), Color.blue(end), fraction);
                    colorPaint.setColor(Color.argb(interpolateA, interpolateR, interpolateG, interpolateB));
                    // Keeps the gradient built from the old middle colour on the next draw; during
                    // a drag each move clears the flag again, so the bar and the interpolation
                    // stay on the same stops.
                    sliderNeedsUpdate = false;
                } else if (inCenterExtraLarge && !inCenterLarge && !inCenter) {
                    // Angle on the hue ring, mapped to 0..1
                    float hueFraction = (float) Math.atan2(y, x);
                    // With y pointing down, a touch straight below the centre gives atan2 = pi/2,
                    // which becomes 0.25, the same point on the sweep gradient.
                    hueFraction = hueFraction / 6.283185f;
                    // Angles above the centre are negative and wrap from -0.5..0 to 0.5..1.
                    if (hueFraction < 0) {
                        hueFraction += 1f;
                    }
                    colorPaint.setColor(colorAt(hueColors, hueFraction));
                } else {
                    // Touches elsewhere, such as in the ring's hole, change nothing.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                AppLogger.log(getContext(), AppLogger.formatMessage("ColorPickerView", "onTouchEvent", "ACTION_UP: " + ((centerPressed && inCenter) ? "Cambio Colore" : "Non Faccio Niente")), logLevel);
                // Only a press that started on the disc ends here, and the listener is called only
                // if the finger is still on the disc.
                if (centerPressed) {
                    if (inCenter) {
                        colorChangedListener.onColorChanged(colorPaint.getColor(), palette);
                    }
                    centerPressed = false;
                } else {
                    return true;
                }
                break;
            // Other actions leave all state as it is.
            default:
                return true;
        }
        invalidate();
        return true;
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * Receives the chosen colour and the palette flag that was given to the constructor.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int newColor, boolean palette);
    }

}
