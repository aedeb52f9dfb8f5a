/*
 * Paint that keeps a text history of its settings, one bracketed entry per kind of setter, which a
 * copy carries over. Each recording setter first applies the value to Paint, then writes
 * lastOperation and passes it to recordOperation, which rewrites the earlier entry of that kind in
 * place or appends a new one. Shaders are recorded only through setTextureShader, which
 * cycleTexture feeds with a tinted bitmap from the texture list.
 */
package it.velvitra.scribbles;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;

public class RecordingPaint extends Paint {
    private String history;

    private String lastOperation = "";

    /**
     * -1 means no texture is selected; nextTexture moves it to 0 and then through the list,
     * wrapping after the last entry.
     */
    private int textureIndex = -1;

    private int[] textures = new int[]{
            R.drawable.texture,
            R.drawable.texture_90,
            R.drawable.texture_180,
            R.drawable.texture_270,
    };

    public RecordingPaint() {
        history = "";
    }

    public RecordingPaint(RecordingPaint paint) {
        super(paint);
        history = paint.getHistory();
    }

    // Replaces the earlier record of the same setter, or appends a new one
    private void recordOperation(String entry, String prefix) {
        // Writes lastOperation rather than entry, so callers must set lastOperation first. An
        // identical entry anywhere in history leaves it unchanged.
        if (!(history.indexOf(entry) > -1 )) {
            int index = history.indexOf(prefix);
            if (index > -1) {
                int start = index;
                // For example, "[setColor,-16777216][setStrokeWidth,5.0]" after setColor(-1): ']'
                // is found at 19, characters 0..19 are replaced, and the result is
                // "[setColor,-1][setStrokeWidth,5.0]".
                int end = history.indexOf("]", start);
                StringBuffer stringBuffer = new StringBuffer(history);
                stringBuffer.replace(start, end + 1, lastOperation);
                history = stringBuffer.toString();
            } else {
                history += lastOperation;
            }
        }
    }

    /**
     * Valid only after nextTexture has moved the index to 0 or above.
     */
    public int getCurrentTexture() {
        return textures[textureIndex];
    }

    /**
     * A non-null shader is recorded as G with the colour and the current texture resource, so a
     * texture must be selected. A null shader is recorded as P and resets the index, so the next
     * cycle starts from the first texture.
     */
    public void setTextureShader (Shader shader, int color) {
        String texture =  (shader != null) ? ("G:" + color + ":" + textures[textureIndex]) : "P";
        lastOperation = "[setShader," + texture + "]";
        if (shader == null) {
            textureIndex = -1;
        }
        recordOperation(lastOperation, "[setShader");

        setShader(shader);
    }

    public void nextTexture() {
        textureIndex = (textureIndex + 1) % textures.length;
    }

    public void cycleTexture() {
        nextTexture();

        // The bitmap is tinted with the paint's current colour, which is also stored in the entry.
        Bitmap bitmap = ScribblesHelper.tintedBitmapFromResource(getCurrentTexture(), 2, getColor());
        setTextureShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT), getColor());
    }

    public String getHistory() {
        return history;
    }

    @Override
    public void setAlpha(int a) {
        super.setAlpha(a);
        lastOperation = "[setAlpha," + a + "]";
        recordOperation(lastOperation, "[setAlpha");
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        lastOperation = "[setColor," + color + "]";
        recordOperation(lastOperation, "[setColor");
    }

    /**
     * Passes the shader through without recording it, so direct shader changes leave no entry;
     * only setTextureShader records one.
     */
    @Override
    public Shader setShader(Shader shader) {
        super.setShader(shader);
        return shader;
    }

    @Override
    public void setStrokeWidth(float width) {
        super.setStrokeWidth(width);
        lastOperation = "[setStrokeWidth," + width + "]";
        recordOperation(lastOperation, "[setStrokeWidth");
    }

    @Override
    public void setStyle(Style style) {
        super.setStyle(style);
        lastOperation = "[setStyle," + style + "]";
        recordOperation(lastOperation, "[setStyle");
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(textSize);
        lastOperation = "[setTextSize," + textSize + "]";
        recordOperation(lastOperation, "[setTextSize");
    }

    @Override
    public Typeface setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        // Only the typeface's style number is recorded, not its family.
        lastOperation = "[setTypeface," + typeface.getStyle() + "]";
        recordOperation(lastOperation, "[setTypeface");
        return typeface;
    }

    @Override
    public Xfermode setXfermode(Xfermode xfermode) {
        super.setXfermode(xfermode);
        // Records only whether a transfer mode is set: C for any mode, D for none.
        lastOperation = "[setXfermode," + ((xfermode != null) ? "C" : "D") + "]";
        recordOperation(lastOperation, "[setXfermode");
        return xfermode;
    }
}
