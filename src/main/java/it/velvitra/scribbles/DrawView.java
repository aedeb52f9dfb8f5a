/*
 * Shows the shared drawing bitmap under a pan and zoom transform, turns touch input into canvas
 * coordinates for the pen-like tools and the fill tool, and runs a background thread that carries
 * out commands posted through the "comando" preference. State is shared through the static
 * ScribblesAccess accessors and through preference flags. "noDraw" blocks both painting and new
 * touches, "offScreen" makes the view ignore the rest of a rejected gesture, and
 * "isOrientationChanged" and "isFrameChanged" force the bitmaps to be reallocated. At startup,
 * init() sets "noDraw" and onSizeChanged() queues "build_cache". The draw thread then replays the
 * page history into the snapshot and removes "noDraw", which turns drawing on. The thread starts
 * in onAttachedToWindow() and is stopped in onDetachedFromWindow().
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawView extends View implements Runnable {
    /**
     * These three distances are set in pixels from dp values in init(): 2 dp for a stroke step, 4
     * dp for a fill tap, and 10 dp for the top and bottom touch margin.
     */
    public int moveThreshold;
    public int tapTolerance;
    public int edgeMargin;
    Context context;
    private short logPriority = 9;
    private Thread drawThread = null;
    private PopUpView popUpView;
    private PaletteView paletteView;
    private boolean attached = false;
    /**
     * This flag is written on the UI thread and read by the draw thread's loop, and volatile makes
     * the loop see the change to false without waiting.
     */
    private volatile boolean running = false;
    private int frameRate = 30;
    private Rect canvasBounds;
    private Rect clipBounds;
    /**
     * The pan translation, applied before the zoom scale in onDraw(). onDraw() pulls it back
     * whenever the visible area would extend past the canvas.
     */
    private float offsetX;
    private float offsetY;
    private TextView zoomLabel;
    private RelativeLayout zoomLayout;
    private float previousZoom = 1f;
    private ScaleGestureDetector scaleDetector;
    /**
     * Tracks which finger drives ACTION_MOVE, so that lifting a second finger does not make the
     * pan jump.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * The zoom pivot is taken from the gesture focus only when a scale gesture begins at zoom 1,
     * so it stays fixed while the view is zoomed in.
     */
    float pivotX, pivotY;

    private Point downPoint;
    private float prevX, prevY;
    /**
     * The last raw screen position of the active pointer, used to work out the pan delta on the
     * next move.
     */
    private float touchX, touchY;
    /**
     * The touch position in canvas coordinates (screen position divided by zoom, plus the clip
     * origin), which the tool handlers read.
     */
    private float currentX, currentY;
    private String lastMessage = "";

    private UtilityDialogs controller;
    private long touchDownTime, touchDuration = 0;

    // State
    public int mode = 0;
    private boolean scaling = false;
    private boolean panning = false;
    private boolean pinching = false;
    /**
     * The canvas position of pointer index 0 at the moment a second finger lands late enough to
     * count as a pinch. It replaces the live position for one tool event.
     */
    private float pinchX, pinchY;
    private boolean pendingFlag = false;

    public DrawView(
            Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Handles smooth/drawing mode touch events using quadratic bezier
     * curves.
     */
    private void onSmoothLineTouch(MotionEvent evt) {
        // Only reached for ACTION_DOWN, single-finger moves, and the final up or cancel, because
        // pointer events return earlier in onTouchEvent(). It reads currentX and currentY, which
        // the caller has already converted to canvas coordinates.
        try {
            AppLogger.log(context, AppLogger.formatMessage("CustomView",
                            "onTouchEventSmoothLine", ""),
                    logPriority);
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AppLogger.log(context, AppLogger.formatMessage("CustomView",
                                    "onTouchEventSmoothLine", "ACTION_DOWN"),
                            logPriority);
                    ScribblesAccess.setDrawing(true);
                    // prev holds the last point accepted into the path, and it serves as the
                    // control point of the next curve.
                    prevX = currentX;
                    prevY = currentY;
                    ScribblesAccess.getPath().reset();
                    ScribblesAccess.getPath().moveTo(currentX, currentY);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The stroke ends at the last accepted point, not at the exact lift position,
                    // so a final movement smaller than moveThreshold is dropped.
                    ScribblesAccess.getPath().lineTo(prevX, prevY);
                    // A stroke that became a multi-touch gesture is not saved to undo history.
                    if (!ScribblesAccess.isMultiTouch()) {
                        ScribblesHelper.saveUndoState(DrawElement.ShapeType.DRAWING, true);
                    }
                    ScribblesAccess.setDrawing(false);
                    invalidate();
                    // Chalk strokes get an extra paint update once finished
                    if (ScribblesAccess.getTextElement().getResourceName().equalsIgnoreCase("chalk")) {
                        ScribblesAccess.getBrushPaint().cycleTexture();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(currentX - prevX);
                    float dy = Math.abs(currentY - prevY);
                    // Small jitter is skipped: a point is added only once it has moved at least
                    // moveThreshold along either axis from the last accepted point.
                    if (dx >= moveThreshold || dy >= moveThreshold) {
                        // Curves through the previous point to the midpoint between it and the
                        // current point. For example, prev (10,10) and current (14,10) give
                        // quadTo(10,10,12,10), which keeps joints between segments smooth.
                        ScribblesAccess.getPath().quadTo(prevX, prevY, (currentX + prevX) / 2f, (currentY + prevY) / 2f);
                        prevX = currentX;
                        prevY = currentY;
                        invalidate();
                    }
                    break;
            }
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEventSmoothLine", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Determines if the scale gesture distance change exceeds 10 pixels.
     */
    private boolean isSignificantSpan(ScaleGestureDetector detector) {
        // Span is the distance between the two fingers. For example, 300 px followed by 312 px
        // gives a difference of 12 px, which counts as significant, while a change of 10 px or
        // less does not.
        float currentSpan = detector.getCurrentSpan();
        float previousSpan = detector.getPreviousSpan();
        float spanDiff = Math.abs(previousSpan - currentSpan);
        AppLogger.log(context, AppLogger.formatMessage("CustomView",
                        "gestureTolerance", "actionDistance: " + currentSpan),
                logPriority);
        AppLogger.log(context, AppLogger.formatMessage("CustomView",
                        "gestureTolerance", "previousDistance: " + previousSpan),
                logPriority);
        AppLogger.log(context, AppLogger.formatMessage("CustomView",
                        "gestureTolerance", "distanceDelta: " + spanDiff),
                logPriority);
        return spanDiff > 10f;
    }

    /**
     * Handles flood-fill (filler) mode.
     */
    private void onFillerTouch(MotionEvent event) {
        try {
            AppLogger.log(context, AppLogger.formatMessage("CustomView",
                            "onTouchEventFiller", ""),
                    logPriority);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    AppLogger.log(context, AppLogger.formatMessage("CustomView",
                                    "onTouchEventFiller", "ACTION_DOWN"),
                            logPriority);
                    // The path is cleared so that a stale stroke preview is not drawn over the
                    // fill.
                    ScribblesAccess.getPath().reset();
                    // The down position is remembered so the up handler can tell a tap from a
                    // drag.
                    downPoint = new Point((int) currentX, (int) currentY);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The fill runs only if the finger moved less than tapTolerance on both axes
                    // between down and up, so a drag never triggers a fill.
                    Point upPoint = new Point((int) currentX, (int) currentY);
                    // Fill only if tap didn't move beyond tolerance
                    if (Math.abs(downPoint.x - upPoint.x) < tapTolerance &&
                            Math.abs(downPoint.y - upPoint.y) < tapTolerance &&
                            !ScribblesAccess.isMultiTouch()) {
                        // Passes the snapshot, the tap point, the snapshot's current color at that
                        // point as the color to replace, and the selected tool color. A tap
                        // outside the bitmap makes getPixel throw, and that exception ends up in
                        // the log.
                        controller.fillRegion(
                                ScribblesAccess.getSnapshot(),
                                upPoint,
                                ScribblesAccess.getSnapshot().getPixel((int) currentX, (int) currentY),
                                ScribblesAccess.getTextElement().getColor());
                    }
                    break;
            }
        } catch (Exception e) {
            AppLogger.log(context,
                    AppLogger.formatMessage("CustomView", "onTouchEventFiller", "Errore: " + e.getMessage()),
                    (short) 0);
        }
    }

    /**
     * Formats zoom factor as percentage string.
     */
    private String formatZoom() {
        // The percentage is truncated, not rounded: a zoom of 1.257 shows as "125%".
        return ((int) (ScribblesAccess.getZoom() * 100)) + "%";
    }

    /**
     * Initializes view: canvas bounds, gesture detector, thresholds, and
     * sets the noDraw flag.
     */
    private void init() {
        // canvasBounds here comes from the stored canvas size, which may still be 0 by 0;
        // onSizeChanged() replaces it with the real size.
        try {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "init", ""), logPriority);
            canvasBounds = new Rect(0, 0, ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight());
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            moveThreshold = ScribblesHelper.dpToPx(2);
            tapTolerance = ScribblesHelper.dpToPx(4);
            edgeMargin = ScribblesHelper.dpToPx(10);
            // Setting "noDraw" makes onDraw() paint nothing and makes ACTION_DOWN reject touches
            // until processCommand() removes the flag after rebuilding or invalidating.
            ScribblesAccess.getPreferencesEditor().putBoolean("noDraw", true).apply();
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "init", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    /**
     * Stops the draw thread: clears the running flag, joins the thread
     * (retrying on failure), then nulls out the thread reference.
     */
    public void stopDrawThread() {
        // Only logs when no thread is held, so calling this twice is harmless.
        if (drawThread == null) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "stopDrawThread", "DrawThread is null"), logPriority);
        } else {
            // Clearing the flag first lets the loop in run() finish its current pass and exit, so
            // the join below can return.
            running = false;
            while (true) {
                try {
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "stopDrawThread", "Request last frame"), logPriority);
                    // The join waits at most 5 seconds. The loop repeats only when join throws, so
                    // after a timeout the reference is cleared whether or not the thread has
                    // ended.
                    drawThread.join(5000);
                    break;
                } catch (Exception e) {
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "stopDrawThread", "Could not join with draw thread: " + e.getMessage()), (short) 0);
                }
            }

            drawThread = null;
        }
    }

    /**
     * Draws the drawing bitmap onto the canvas.
     */
    public void drawHistory(Canvas c) {
        try {
            ScribblesHelper.getScreenOrientation();
            // The snapshot is drawn at 0,0 in canvas coordinates, so the pan and zoom already set
            // on the canvas position it on screen.
            c.drawBitmap(ScribblesAccess.getSnapshot(), 0f, 0f, null);
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "drawHistory", e.getMessage()), (short) 0);
        }
    }

    /**
     * Starts the draw thread if view attached and thread not already running.
     * Sets the running flag and creates/starts the draw thread.
     */
    public void startDrawThread() {
        // A thread is created only after attachment and only when none is held, so repeated calls
        // never start a second loop.
        if (attached && drawThread == null) {
            drawThread = new Thread(this, "Draw thread");
            // running is set before start() so the new thread's while loop does not exit on its
            // first check.
            running = true;
            drawThread.start();
        }
    }

    /**
     * Executes the pending command stored in the preferences, if any.
     */
    public void processCommand() {
        try {
            // Called on the draw thread in every loop pass. When no command is stored, the default
            // "nothing" falls into the default branch and returns at once.
            String comando = ScribblesAccess
                    .getPreferences()
                    .getString("comando",
                            "nothing");
            boolean rebuildCanvas = false;
            boolean invalidate = false;
            byte cmd;
            // Each command string is mapped to a small code first, and the second switch then acts
            // on that code.
            switch (comando) {
                case "invalidate":
                    cmd = 4;
                    break;
                case "build_cache":
                    cmd = 3;
                    break;
                case "redo":
                    cmd = 2;
                    break;
                case "undo":
                    cmd = 1;
                    break;
                case "deletePage":
                    cmd = 0;
                    break;
                default:
                    cmd = -1;
                    break;
            }
            switch (cmd) {
                case 0:
                    // deletePage sets neither flag, so it does not replay history, clear "noDraw"
                    // or post a redraw.
                    ScribblesHelper.clearCurrentPage();
                    break;
                case 1:
                    ScribblesHelper.undo(this);
                    rebuildCanvas = true;
                    break;
                case 2:
                    ScribblesHelper.redo(this);
                    rebuildCanvas = true;
                    break;
                case 3:
                    rebuildCanvas = true;
                    break;
                case 4:
                    invalidate = true;
                    break;
                default:
                    // Unknown commands return before the removal below, so they stay stored and
                    // are seen again on every pass.
                    return;
            }
            // A recognized command is removed right after it is read, so each posted command runs
            // once.
            ScribblesAccess.getPreferencesEditor().remove("comando").apply();
            int[] screenOrientation = ScribblesHelper.getScreenOrientation();
            if (rebuildCanvas) {
                // Replays each element after the current history index, up to the end of the
                // current page's history, onto the drawing canvas. Each element is first rotated
                // to the current display rotation (the second value of getScreenOrientation).
                int index = ScribblesAccess.getLayerMark(ScribblesAccess.getCurrentIndex()) + 1;
                // For example, a layer mark of 2 and an undo count of 5 replay elements 3 and 4.
                // The drawing goes onto the Canvas wrapped around the snapshot, which onDraw()
                // later copies to the screen.
                for (; index < ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex()); ++index) {
                    DrawElement curr = ScribblesHelper.createAction(index);
                    ScribblesHelper.adjustRotation(screenOrientation[1], curr);
                    ScribblesAccess.getCanvas().drawPath(curr.getPath(), curr.getPaint());
                }
            }
            // Removing "noDraw" turns painting and touch handling back on. This runs on the draw
            // thread, so the redraw is posted to the UI thread.
            if (rebuildCanvas | invalidate) {
                ScribblesAccess.getPreferencesEditor().remove("noDraw").apply();
                postInvalidate();
            }

        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "drawHistory", e.getMessage()), (short) 0);
        }

    }

    /**
     * Called when the view is attached to a window. Starts the draw thread if
     * not already running and marks the view as attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppLogger.log(context, AppLogger.formatMessage("CustomView", "onAttachedToWindow", "Created"), logPriority);
        // Wait until the draw thread is completely finished
        if (drawThread != null) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView",
                    "surfaceCreated", "draw thread still active.."),
                    logPriority);
            // A leftover thread from an earlier attachment is told to stop and waited on with no
            // timeout before this view is marked attached.
            running = false;
            try {
                drawThread.join();
            } catch (InterruptedException e) {
            }
        }
        attached = true;
        startDrawThread();
        // These views are looked up from the root view, so the layout must contain them. The touch
        // handlers use popUpView, zoomLabel and controller without null checks.
        zoomLabel = (TextView) getRootView().findViewById(R.id.lblZoom);
        zoomLayout = (RelativeLayout) getRootView().findViewById(R.id.layoutZoom);
        popUpView = (PopUpView) getRootView().findViewById(R.id.popupView);
        paletteView = (PaletteView) getRootView().findViewById(R.id.paletteView);
        controller = MainActivity.getInstance().dialogHelper;
    }

    /**
     * Called when the view is detached from window. Stops the draw thread safely
     * and calls superclass implementation.
     */
    @Override
    protected void onDetachedFromWindow() {
        AppLogger.log(context,
                AppLogger.formatMessage("CustomView", "onDetachedFromWindow",
                        "Destroyed"),
                logPriority);
        // The thread is stopped before attached is cleared, so startDrawThread() cannot start a
        // new one in between.
        stopDrawThread();
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AppLogger.log(context, AppLogger.formatMessage("CustomView", "onDraw", ""), logPriority);

        // The translation is applied before the scale, so the pan offset is in screen pixels while
        // the pivot is in pre-scale coordinates.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(ScribblesAccess.getZoom(), ScribblesAccess.getZoom(), pivotX, pivotY);
        // The clip bounds give the visible region in canvas coordinates. onTouchEvent() uses its
        // left and top edges to convert touches.
        clipBounds = canvas.getClipBounds();
        if (!canvasBounds.contains(clipBounds)) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "onDraw", "Sono fuori la prima volta"), logPriority);
            if (clipBounds.left < canvasBounds.left) {
                // The offset is moved by exactly the overflow on each side. For example, at zoom 1
                // an offsetX of 20 makes clipBounds.left -20, and offsetX becomes 0. The transform
                // is then rebuilt below with the corrected offset.
                offsetX += (-canvasBounds.left + clipBounds.left);
            }
            if (clipBounds.top < canvasBounds.top) {
                offsetY += (-canvasBounds.top + clipBounds.top);
            }
            if (clipBounds.right > canvasBounds.right) {
                offsetX += (-canvasBounds.right + clipBounds.right);
            }
            if (clipBounds.bottom > canvasBounds.bottom) {
                offsetY += (-canvasBounds.bottom + clipBounds.bottom);
            }
            canvas.restore();
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(ScribblesAccess.getZoom(), ScribblesAccess.getZoom(), pivotX, pivotY);
            clipBounds = canvas.getClipBounds();
        }
        // The transform is still applied while "noDraw" exists, so clipBounds stays current for
        // touch conversion even though nothing is painted.
        if (ScribblesAccess
                .getPreferences()
                .contains("noDraw"))
            return;
        // Ensures at least one layer exists and selects it before the history is drawn.
        if (ScribblesAccess.getLayerCount() == 0) {
            ScribblesAccess.addLayer();
            ScribblesAccess.selectLayer(0);
        }
        drawHistory(canvas);
        // The live stroke is drawn over the snapshot only during a single-finger stroke, because
        // multi-touch clears the drawing flag.
        if (!ScribblesAccess.isMultiTouch()) {
            if (ScribblesAccess.isDrawing()) {
                canvas.drawPath(ScribblesAccess.getPath(), ScribblesAccess.getBrushPaint());
            }
        } else {
            // In multi-touch mode, each frame clears the scaling and panning flags. This lets
            // onScale() and pan moves take turns from one event to the next.
            canvas.restore();
            scaling = false;
            panning = false;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        try {
            AppLogger.log(context,
                    AppLogger.formatMessage("CustomView", "onSizeChanged", ""),
                    (short) Math.min(logPriority, 2));

            // The bitmaps are reallocated only on the first sizing (canvas width and height both
            // 0) or after an orientation or frame change flag is set. Otherwise the existing
            // snapshot and its size are kept.
            if (((ScribblesAccess.getCanvasWidth() == 0 && ScribblesAccess.getCanvasHeight() == 0) ||
                    ScribblesAccess
                            .getPreferences()
                            .getBoolean(
                                    "isOrientationChanged",
                                    false)) || ScribblesAccess
                    .getPreferences()
                    .getBoolean(
                            "isFrameChanged",
                            false)) {
                ScribblesAccess.setCanvasWidth(width);
                ScribblesAccess.setCanvasHeight(height);
                canvasBounds = new Rect(0, 0, ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight());
                // Two ARGB_8888 bitmaps of the new size replace the old ones. The snapshot is the
                // one wrapped by the shared Canvas that history is replayed onto.
                ScribblesAccess.setBitmap(Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888));
                ScribblesAccess.setSnapshot(Bitmap.createBitmap(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), Bitmap.Config.ARGB_8888));
                if (ScribblesAccess.getSnapshot() != null) {
                    ScribblesAccess.setCanvas(new Canvas(ScribblesAccess.getSnapshot()));
                }
                ScribblesAccess
                        .getPreferencesEditor()
                        .remove("isOrientationChanged")
                        .apply();
                ScribblesAccess
                        .getPreferencesEditor()
                        .remove("isFrameChanged")
                        .apply();
            }
            // Every size change queues "build_cache", so the draw thread replays the page history
            // into the snapshot and then clears "noDraw".
            ScribblesAccess
                    .getPreferencesEditor()
                    .putString("comando",
                            "build_cache")
                    .apply();
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "onSizeChanged", "Errore: " + e.getMessage()), (short) 0);
        }
        // The stored canvas size is passed on instead of the new width and height, so the two
        // differ when the bitmaps were not reallocated.
        super.onSizeChanged(ScribblesAccess.getCanvasWidth(), ScribblesAccess.getCanvasHeight(), oldW, oldH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The scale detector sees every event first, so pinch zoom works no matter how the
            // switch below treats the event.
            scaleDetector.onTouchEvent(event);
            // Stays true for events the tool handlers must not see. Branches set it to false to
            // let single-finger DOWN, MOVE and UP reach the pen and fill handlers.
            boolean handled = true;
            final int action = event.getAction();

            ScribblesAccess.setPointerCount(event.getPointerCount());

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (ScribblesAccess
                            .getPreferences()
                            .contains("offScreen"))
                        return true;
                    // The time since the first finger went down decides whether the second finger
                    // starts a pan and zoom gesture or a pinch that reuses the first finger's
                    // position.
                    touchDuration = System.currentTimeMillis() - touchDownTime;
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "ACTION_POINTER_DOWN - duration: " + touchDuration), logPriority);
                    // A second finger within 200 ms, for example at 150 ms, switches to
                    // multi-touch and cancels the stroke. A later one, for example at 400 ms,
                    // marks a pinch once per gesture.
                    if (touchDuration < 200) {
                        ScribblesAccess.setMultiTouch(true);
                        ScribblesAccess.setDrawing(false);
                    } else if (!pinching) {
                        pinching = true;
                        // getX() with no index reads pointer 0, converted to canvas coordinates
                        // using the current zoom and clip origin.
                        pinchX = (event.getX() / ScribblesAccess.getZoom()) + clipBounds.left;
                        pinchY = (event.getY() / ScribblesAccess.getZoom()) + clipBounds.top;
                    }
                    break;


                case MotionEvent.ACTION_POINTER_UP:
                    if (ScribblesAccess
                            .getPreferences()
                            .contains("offScreen"))
                        return true;
                    // Decodes which pointer went up from the index bits packed into the action.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "ACTION_POINTER_UP - index: " + activePointerId), logPriority);
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "ACTION_POINTER_UP - pointerId: " + pointerId), logPriority);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // The replacement is index 1 or 0, whichever the lifting pointer is not,
                        // and touchX and touchY are reset to it so the next pan delta starts from
                        // that finger.
                        touchX = event.getX(newPointerIndex);
                        touchY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "ACTION_POINTER_UP - index: " + activePointerId), logPriority);
                    // Lifting any extra finger stops the live stroke preview.
                    ScribblesAccess.setDrawing(false);
                    break;

                case MotionEvent.ACTION_DOWN: {
                    // Reject touch if popup visible, drawing disabled, etc.
                    if (popUpView.getVisibility() == View.VISIBLE || (ScribblesAccess.getPreferences()).contains("noDraw") ||
                            ScribblesAccess.getPointerCount() > 2 ||
                            Math.abs(event.getY()) < edgeMargin || Math.abs(event.getY() - ScribblesAccess.getCanvasHeight()) < edgeMargin) {
                        // A rejected touch hides the view panels and sets "offScreen". Later MOVE
                        // and pointer events of the same gesture then return early, until UP,
                        // CANCEL or another action clears the flag. For example, with edgeMargin
                        // at 10 dp, a touch a few pixels from the top edge is rejected.
                        ScribblesHelper.manageView(View.GONE);
                        ScribblesAccess
                                .getPreferencesEditor()
                                .putBoolean(
                                        "offScreen",
                                        true).apply();
                        return true;
                    }
                    // Recorded so that ACTION_POINTER_DOWN can measure the delay before a second
                    // finger.
                    touchDownTime = System.currentTimeMillis();
                    // Stops timer 6. With "auto_hide" on, timer 7 is started with 200; otherwise
                    // the palette fades in at once.
                    controller.stopTimer(6);
                    if ((Boolean) ScribblesAccess.getPreference("auto_hide")) {
                        controller.startTimer(7, 200);
                    } else {
                        ScribblesHelper.fadeInView(paletteView);
                    }

                    // Clears any earlier pinch so that a new gesture starts from the real touch
                    // position.
                    pinching = false;
                    final float x = event.getX();
                    final float y = event.getY();
                    touchX = x;
                    touchY = y;
                    // Save the ID of this pointer.
                    activePointerId = event.getPointerId(0);
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "ACTION_DOWN - mActivePointerId: " + activePointerId), logPriority);
                    // Lets ACTION_DOWN fall through to the tool handlers, which start a stroke or
                    // record the fill start point.
                    handled = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    if (((ScribblesAccess
                            .getPreferences())
                            .contains("offScreen")))
                        return true;
                    // Find the index of the active pointer and fetch its position
                    final int pIndex = event.findPointerIndex(activePointerId);
                    // The active pointer's own coordinates are used, not those of index 0, so the
                    // delta stays correct after fingers change.
                    final float x = event.getX(pIndex);
                    final float y = event.getY(pIndex);
                    // Calculate the distance moved
                    final float dx = x - touchX;
                    final float dy = y - touchY;
                    // Panning adds the raw screen delta to the offset. It is skipped while a scale
                    // step is in progress in the same frame, so zoom and pan do not mix.
                    if (ScribblesAccess.isMultiTouch() && !scaling) {
                        panning = true;
                        offsetX += dx;
                        offsetY += dy;
                        invalidate();
                    }
                    touchX = x;
                    touchY = y;
                    // Only single-finger, non-pinch moves reach the tool handlers, so pan moves
                    // never extend a stroke.
                    if (!ScribblesAccess.isMultiTouch() && !pinching) {
                        handled = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if ((ScribblesAccess
                            .getPreferences()).contains("offScreen")) {
                        ScribblesAccess.getPreferencesEditor().remove("offScreen").apply();
                        return true;
                    }
                    // Ending a touch stops timer 7 and starts timer 6 with 600.
                    touchDuration = System.currentTimeMillis() - touchDownTime;
                    controller.stopTimer(7);
                    controller.startTimer(6, 600);
                    // A multi-touch gesture ends through resetDrawingFlags with no tool handling.
                    // After a pinch, the pinch start point becomes the up position.
                    if (ScribblesAccess.isMultiTouch()) {
                        ScribblesHelper.resetDrawingFlags();
                    } else {
                        if (pinching) {
                            currentX = pinchX;
                            currentY = pinchY;
                        }
                        handled = false;
                    }
                    // Resetting the pointer id makes the next gesture start fresh at ACTION_DOWN.
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;

                default:
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onTouchEvent", "Default"), logPriority);
                    // Any other action also clears "offScreen", so a rejected gesture cannot leave
                    // touches blocked.
                    if ((ScribblesAccess.getPreferences()).contains("offScreen")) {
                        ScribblesAccess.getPreferencesEditor().remove("offScreen").apply();
                        return true;
                    }
                    break;
            }
            // Events marked as handled skip the coordinate update and tool dispatch below.
            if (handled) return true;
            zoomLabel.setText(formatZoom());
            // A pinch's stored position is used only once and then cleared, so later events go
            // back to the live position.
            if (pinching) {

                currentX = pinchX;
                currentY = pinchY;
                pinching = false;
            } else {
                // Converts screen to canvas coordinates. For example, at zoom 2 with clip left
                // 100, x = 300 gives 300 / 2 + 100 = 250.
                currentX = (event.getX() / ScribblesAccess.getZoom()) + clipBounds.left;
                currentY = (event.getY() / ScribblesAccess.getZoom()) + clipBounds.top;
            }
            // The tool is chosen by the selected resource name. Pen-like tools build strokes,
            // "filler" floods a region, and any other name gets no touch handling.
            switch (ScribblesAccess.getTextElement().getResourceName()) {
                case "pen":
                case "highlighter":
                case "chalk":
                case "eraser":
                    onSmoothLineTouch(event);
                    break;

                case "filler":
                    onFillerTouch(event);
                    break;
            }
        } catch (Exception e) {
            AppLogger.log(context,
                    AppLogger.formatMessage("CustomView", "onTouchEvent", "Errore: " + e.getMessage()),
                    (short) 0);
        }

        // Returns true in every path, so this view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * The draw thread's main loop. While the running flag is set it calls
     * processCommand() about every 16 ms. Exceptions are logged, then
     * "Draw thread finished" is logged.
     */
    @Override
    public void run() {
        AppLogger.log(context, AppLogger.formatMessage("CustomView", "Run", "Draw thread started"), logPriority);
        long start;
        // On one device model, matched by brand, manufacturer and model, the loop starts 500 ms
        // late.
        if (android.os.Build.BRAND.equalsIgnoreCase("google")
                && android.os.Build.MANUFACTURER
                .equalsIgnoreCase("asus")
                && android.os.Build.MODEL
                .equalsIgnoreCase("Nexus 7")) {
            AppLogger.log(context,
                    AppLogger.formatMessage("CustomView", "Run",
                            "Sleep 500ms (Device: Asus Nexus 7)"),
                    logPriority);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
            }
        }
        try {
            while (running) {
                start = System.nanoTime();
                processCommand();
                // Sleeps for the rest of a 16 ms period. For example, a 5 ms pass sleeps 11 ms,
                // and a pass of 16 ms or more does not sleep.
                long elapsed = (System.nanoTime() - start) / 1000000L;
                if (elapsed < 16L) {
                    try {
                        Thread.sleep(16L - elapsed);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView", "Run", "Errore in Blocco/Sblocco: " + ex.getMessage()), (short) 0);
        }
        AppLogger.log(context, AppLogger.formatMessage("CustomView", "Run", "Draw thread finished"), logPriority);
    }

    /**
     * Listener for scale (pinch-to-zoom) gestures. Applies zoom while in
     * multi-touch mode with two pointers.
     */
    private class ScaleListener extends ScaleGestureDetector
            .SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            try {
                AppLogger.log(context, AppLogger.formatMessage("CustomView", "onScale", ""), logPriority);
                // Zoom changes only in multi-touch mode, when not panning, with exactly two
                // pointers, and when the span changed by more than 10 px.
                if (!(!ScribblesAccess.isMultiTouch()
                        || panning
                        || !isSignificantSpan(detector)
                        || ScribblesAccess.getPointerCount() != 2)) {
                    // Setting scaling keeps ACTION_MOVE from panning until onDraw() clears the
                    // flag.
                    scaling = true;
                    previousZoom = ScribblesAccess.getZoom();
                    // The zoom is multiplied by this step's factor, clamped to the range 1 to 4,
                    // then truncated to two decimals. For example, 3.8 times 1.1 gives 4.18,
                    // clamped to 4, and 1 times 0.9 gives 0.9, raised to 1.
                    ScribblesAccess.setScale(ScribblesAccess.getZoom() * detector.getScaleFactor());
                    ScribblesAccess
                            .setScale(ScribblesAccess.getZoom() < 1f ? 1f : Math.min(ScribblesAccess.getZoom(), 4f));
                    ScribblesAccess
                            .setScale((int) (ScribblesAccess.getZoom() * 100) / 100f);
                    AppLogger.log(context, AppLogger.formatMessage("CustomView", "onScale", "scale: " + ScribblesAccess.getZoom()), logPriority);
                    zoomLabel.setText(formatZoom());
                    invalidate();
                }
            } catch (Exception e) {
                AppLogger.log(context,
                        AppLogger.formatMessage("CustomView", "onScale", "Errore: " + e.getMessage()),
                        (short) 0);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView",
                            "onScaleBegin", ""),
                    logPriority);
            zoomLayout.setVisibility(View.VISIBLE);
            // The pivot is captured only at zoom 1, so repeated pinches while zoomed in keep
            // scaling around the first focus point.
            if (ScribblesAccess.getZoom() == 1f) {
                pivotX = detector.getFocusX();
                pivotY = detector.getFocusY();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            AppLogger.log(context, AppLogger.formatMessage("CustomView",
                            "onScaleEnd", ""),
                    logPriority);
            // Hides the zoom indicator that onScaleBegin() showed.
            zoomLayout.setVisibility(View.GONE);
            ScribblesAccess.getZoom();
        }

    }
}
