/*
 * Path that logs every geometry call it receives as a bracketed entry appended to a history
 * string, alongside the real path data. Unlike RecordingPaint it never replaces entries, so the
 * history keeps every call in order; reset empties the history together with the geometry. The
 * copy constructor, setFromRecorded and appendPath carry another path's history along with its
 * geometry. recordClear and recordText add marker entries that change no geometry.
 */
package it.velvitra.scribbles;

import android.graphics.Matrix;
import android.graphics.Path;

public class RecordingPath extends Path {
    private String history = "";

    private String lastCall = "";
    
    public RecordingPath() {
        history = "";
        lastCall = "";
    }

    public RecordingPath (RecordingPath path) {
        super(path);
        history = path.getHistory();
    }

    public void recordClear() {
        lastCall = "[clearAll,*]";
        history += lastCall;
    }

    /**
     * Replaces both this path's geometry and its history with the other path's, unlike appendPath,
     * which adds to them.
     */
    public void setFromRecorded (RecordingPath path) {
        super.set(path);
        history = path.getHistory();
    }

    public void recordText(String text) {
        lastCall = "[text," + text + "]";
        history += lastCall;
    }

    @Override
    public void addCircle (float x, float y, float radius, Direction dir) {
        super.addCircle(x, y, radius, dir);
        lastCall = "[addCircle," + x + "," + y + "," + radius + "," + dir + "]";
        history += lastCall;
    }

    @Override
    public void addOval (float left, float top, float right, float bottom, Direction dir) {
        super.addOval(left, top, right, bottom, dir);
        lastCall = "[addOval," + left + "," + top + "," + right + "," + bottom + "," + dir + "]";
        history += lastCall;
    }

    @Override
    public void addRect (float left, float top, float right, float bottom, Direction dir) {
        super.addRect(left, top, right, bottom, dir);
        lastCall = "[addRect," + left + "," + top + "," + right + "," + bottom + "," + dir + "]";
        history += lastCall;
    }

    public String getHistory() {
        return history;
    }

    /**
     * The other path's whole history is added after this one's, in the same order as its geometry
     * is added.
     */
    public void appendPath(RecordingPath path) {
        super.addPath(path);
        history += path.getHistory();
    }

    @Override
    public void close() {
        super.close();
        lastCall = "[close]";
        history += lastCall;
    }

    @Override
    public void lineTo (float x, float y) {
        super.lineTo(x, y);
        lastCall = "[lineTo," + x + "," + y + "]";
        history += lastCall;
    }

    @Override
    public void moveTo (float x, float y) {
        super.moveTo(x, y);
        lastCall = "[moveTo," + x + "," + y + "]";
        history += lastCall;
    }

    @Override
    public void offset (float dx, float dy) {
        super.offset(dx, dy);
        lastCall = "[offset," + dx + "," + dy + "]";
        history += lastCall;
    }

    @Override
    public void quadTo (float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        lastCall = "[quadTo," + x1 + "," + y1 + "," + x2 + "," + y2 + "]";
        history += lastCall;
    }

    @Override
    public void reset() {
        super.reset();
        history = "";
        lastCall = "";
    }

    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);
        // A short matrix string of three bracketed rows, such as "[1.0, 0.0, 0.0][0.0, 1.0,
        // 0.0][0.0, 0.0, 1.0]", has each "][" turned into "," and its leading "[" dropped. The
        // entry then ends with the string's own "]": "[transform,1.0, 0.0, ..., 1.0]".
        String shortMatrix = matrix.toShortString().replaceAll("\\]" + "\\[", ",");
        lastCall = "[transform," + shortMatrix.substring(1, shortMatrix.length());
        history += lastCall;
    }
}
