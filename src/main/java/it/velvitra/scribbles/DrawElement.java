/*
 * Holds one drawn element: copies of its recorded path and paint, its shape type, fill, dash and
 * hidden flags, an index range, text, scale, rotation and orientation, and an optional preview
 * bitmap. The setters fill these values in, and serialize() turns them into one bracketed,
 * comma-separated string. In that string the preview is written as Base64 PNG text, and the path
 * and paint histories are added as nested lists only when they are non-empty.
 */
package it.velvitra.scribbles;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class DrawElement {

    /**
     * Rotation and orientation are serialized in the order orientation, then rotation, so the
     * order in the output differs from the order of these declarations.
     */
    private int rotation;
    private Bitmap preview;

    private ShapeType shape = ShapeType.UNDEFINED;
    private RecordingPath path;
    private RecordingPaint paint;
    private Point origin;
    /**
     * These flags are boxed Booleans that serialize() unboxes, so each one must be non-null when
     * serialize() runs or it throws a NullPointerException.
     */
    private Boolean filled = false;
    private Boolean dashed = false;
    private Boolean hidden = false;
    /**
     * Both indexes stay at -1 until a setter changes them, and serialize() writes them as they
     * are, so an element that was never given a range shows "-1,-1".
     */
    private int startIndex = -1;
    private int endIndex = -1;
    private String text = "";
    private Float scale = 1f;

    private int orientation;

    /**
     * Starts with an empty path and paint, which getHistory() reads in serialize().
     */
    public DrawElement () {
        this.path = new RecordingPath();
        this.paint = new RecordingPaint();
    }

    /**
     * Builds new RecordingPath and RecordingPaint objects from the arguments instead of keeping
     * the arguments themselves as the element's path and paint.
     */
    public DrawElement(RecordingPath path, RecordingPaint paint) {
        this.path = new RecordingPath(path);
        this.paint = new RecordingPaint(paint);
    }

    public RecordingPath getPath() {
        return this.path;
    }

    public RecordingPaint getPaint() {
        return this.paint;
    }

    public ShapeType getShape() {
        return shape;
    }

    public Boolean getFilled() {
        return filled;
    }

    public Boolean getDashed() {
        return dashed;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Point getOrigin() {
        return origin;
    }

    public int getRotation() {
        return rotation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public String getText() {
        return text;
    }

    public Float getScale() {
        return scale;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setShape(ShapeType shape) {
        this.shape = shape;
    }

    public void setFilled(Boolean filled) {
        this.filled = filled;
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setOrigin(Point origin) {this.origin = origin;}

    public void setPreview(Bitmap preview) {this.preview = preview;}

    public void setScale(Float scale) {
        this.scale = scale;
    }

    /**
     * Returns Base64 text of the preview as a PNG. It returns an empty string when there is no
     * preview or when compression or encoding throws, because the catch leaves encodedImage
     * unchanged.
     */
    public String encodePreviewPng()
    {
        String encodedImage ="";
        // Compress bitmap and retrieve base64 string
        try {
            if ( preview != null ) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, and Android ignores the quality argument for this format.
                preview.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT wraps the output into lines, so the encoded preview can contain
                // newline characters inside the serialized record.
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        } catch(Exception ignored) {}
        return encodedImage;
    }

    /**
     * Field order: preview, orientation, rotation, origin x, origin y, shape, filled, dashed, hidden,
     * start, end, text, scale, then optional path and paint lists. For example, orientation 0, rotation
     * 3, no preview or origin, DRAWING, empty text, scale 1 and empty histories give
     * "[,0,3,,,DRAWING,0,0,0,-1,-1,,1.0]".
     */
    public String serialize() {

        // The histories are read first so that an empty one can be left out entirely.
        String historyPath = path.getHistory();
        String historyPaint = paint.getHistory();
        StringBuilder sb = new StringBuilder();

        // An empty history adds nothing at all, not even a comma. So if the path history is empty
        // and the paint history is not, the paint list ends up in the position where the path list
        // would otherwise be.
        historyPath = (historyPath.equalsIgnoreCase("")) ? "" : "," + "[" + historyPath + "]" ;
        historyPaint = (historyPaint.equalsIgnoreCase("")) ? "" : "," + "["  + historyPaint + "]";
        // A null origin still writes two empty fields, so shape always stays the sixth field
        // whether or not an origin is set.
        return sb.append("[" +
                encodePreviewPng() + "," +
                orientation + "," +
                rotation + "," +
                ((origin != null) ? origin.x+","+origin.y+"," : ",,") +
                shape.name() + "," +
                (filled ? "1" : "0") + "," +
                (dashed ? "1" : "0") + "," +
                (hidden ? "1" : "0") + "," +
                String.valueOf(startIndex) + "," +
                String.valueOf(endIndex) + "," +
                text.toString() + "," +
                scale.toString() +
                historyPath +
                historyPaint + "]").toString();
    }

    /**
     * serialize() writes these constants with name(), so renaming or removing one changes the
     * serialized text.
     */
    public enum ShapeType {
        LINE,
        SQUARE,
        RECTANGLE,
        CIRCLE,
        TRIANGLE,
        ELLIPSE,
        POLYGON,
        ARC,
        PICTURE,
        TEXT,
        DRAWING,
        ERASER,
        FILLER,
        UNDEFINED
    }
}
