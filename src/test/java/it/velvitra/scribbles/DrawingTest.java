/*
 * Robolectric tests with native graphics that drive MainActivity through MotionEvents built here
 * and through palette clicks. Results are read in two ways: ScribblesAccess.getSnapshot gives the
 * drawing bitmap and history() the undo count of the current layer, while frame() renders the
 * DrawView as the screen would. Commands run on a separate draw thread, so the helpers wait for
 * the comando and noDraw preferences to go, poll with await, and idle the main looper between
 * steps. open() builds the activity and waits for its first frames, and stop() ends the draw
 * thread after each test.
 */
package it.velvitra.scribbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing jobs, each started from MainActivity with the touches a user makes on the DrawView:
 * strokes, eraser, fill, undo/redo, clear and delete, zoom and pan, keeping the drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    /**
     * The controller, activity and drawing view of the current start; open() replaces all three.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private DrawView dv;

    @Before
    public void start() throws Exception {
        open();
    }

    @After
    public void stop() {
        // Stops the draw thread of the last start, so it does not keep running into the next test.
        dv.stopDrawThread();
    }

    // ---- the jobs ----

    @Test
    public void penHighlighterChalkStrokesLeaveTheirColourAndOneEntryEach() throws Exception {
        // select returns the tool's colour, which an opaque stroke leaves exactly at every point
        // it crosses.
        int pen = select("pen");
        // Three points along y 100, so (120, 100) lies on the line; one stroke adds one history
        // entry.
        stroke(40, 100, 120, 100, 200, 100);
        assertEquals(pen, pixel(120, 100));
        assertEquals(1, history());

        int highlighter = select("highlighter");
        stroke(40, 200, 120, 200, 200, 200);
        int h = pixel(120, 200);
        // The highlighter leaves alpha 150, and its red, green and blue may differ by up to 2
        // after blending.
        assertEquals(150, Color.alpha(h));
        assertEquals(Color.red(highlighter), Color.red(h), 2);
        assertEquals(Color.green(highlighter), Color.green(h), 2);
        assertEquals(Color.blue(highlighter), Color.blue(h), 2);
        assertEquals(2, history());

        int chalk = select("chalk");
        stroke(40, 300, 120, 300, 200, 300);
        assertEquals(chalk, pixel(120, 300));
        assertEquals(3, history());
        assertTrue(a.findViewById(R.id.btnUndo).isEnabled());
        // Nothing has been undone yet, so redo stays disabled.
        assertFalse(a.findViewById(R.id.btnRedo).isEnabled());
    }

    @Test
    public void eraserClearsWhatItCrosses() throws Exception {
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);
        select("eraser");
        // A vertical eraser stroke crosses the pen line at x 120. That point becomes 0, fully
        // transparent, while x 60 keeps the pen colour, and the erase counts as one entry.
        stroke(120, 60, 120, 100, 120, 140);
        assertEquals(0, pixel(120, 100));
        assertEquals(pen, pixel(60, 100));
        assertEquals(2, history());
    }

    @Test
    public void fillerFillsAClosedRegionAndATooLongFillStopsWithItsMessage() throws Exception {
        select("pen");
        // Five points close a rectangle from (40,300) to (200,400), so (120,350) is inside and
        // (250,350) is outside.
        stroke(40, 300, 200, 300, 200, 400, 40, 400, 40, 300);
        int filler = select("filler");
        tap(120, 350);
        // The fill runs on the draw thread, so the test waits for the pixel instead of reading it
        // at once.
        await(() -> pixel(120, 350) == filler);
        assertEquals(0, pixel(250, 350));
        assertEquals(2, history());

        // the whole blank page: the fill runs past its 1.5 s limit and is stopped
        menu(R.id.btnDelete, "trash_page");
        settle();
        // On the blank page the fill has no border to stop it.
        tap(250, 150);
        // Up to 400 rounds, each advancing the main looper by 100 ms and sleeping 2 ms, wait for
        // the first toast.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        assertEquals(a.getString(R.string.region_too_large), ShadowToast.getTextOfLatestToast());
        // A stopped fill leaves the page blank and adds no entry to the history that trash_page
        // emptied.
        assertEquals(0, pixel(250, 150));
        assertEquals(0, history());
    }

    @Test
    public void undoTakesTheLastStrokeOffAndRedoPutsItBack() throws Exception {
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);
        stroke(40, 200, 120, 200, 200, 200);

        // click waits only until the draw thread has taken the command, so await then waits for
        // its effect.
        click(R.id.btnUndo);
        await(() -> history() == 1 && pixel(120, 200) == 0 && pixel(120, 100) == pen);
        // After one undo both buttons are on: one entry is left to undo and one to redo.
        assertTrue(a.findViewById(R.id.btnUndo).isEnabled());
        assertTrue(a.findViewById(R.id.btnRedo).isEnabled());

        click(R.id.btnRedo);
        await(() -> history() == 2 && pixel(120, 200) == pen);
        assertEquals(pen, pixel(120, 100));
        assertTrue(a.findViewById(R.id.btnUndo).isEnabled());
        assertFalse(a.findViewById(R.id.btnRedo).isEnabled());
    }

    @Test
    public void clearBoardBlanksThePageUndoBringsItBackAndDeletePageRemovesIt() throws Exception {
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);

        // eraser_board blanks both the bitmap and the shown frame.
        menu(R.id.btnDelete, "eraser_board");
        settle();
        assertEquals(0, pixel(120, 100));
        assertEquals(0, visible(120, 100));

        click(R.id.btnUndo);
        // Undo brings the cleared stroke back, so a clear is an entry in the history.
        await(() -> pixel(120, 100) == pen);
        assertEquals(pen, visible(120, 100));

        menu(R.id.btnDelete, "trash_page");
        settle();
        // trash_page leaves a single layer with an empty history and both buttons off.
        assertEquals(1, ScribblesAccess.getLayerCount());
        assertEquals(0, history());
        assertEquals(0, pixel(120, 100));
        assertFalse(a.findViewById(R.id.btnUndo).isEnabled());
        assertFalse(a.findViewById(R.id.btnRedo).isEnabled());
    }

    @Test
    public void pinchZoomsBetween100And400PercentAndTwoFingersPan() throws Exception {
        int pen = select("pen");
        // cx and cy are the view's centre, where a stroke 20 px long is drawn.
        int w = dv.getWidth(), h = dv.getHeight(), cx = w / 2, cy = h / 2;
        stroke(cx - 10, cy, cx, cy, cx + 10, cy);
        TextView label = a.findViewById(R.id.lblZoom);
        // The stroke's leftmost shown column at 100%, the reference for the zoom and pan checks.
        int left = leftmost(frame(), pen);

        // spread the fingers from 200 px apart to the corners: zoom in
        float[] near = {cx - 100, cy, cx + 100, cy}, far = {5, 15, w - 5, h - 15};
        pinch(near, far);
        assertTrue(ScribblesAccess.getZoom() > 1.5f);
        // The label shows the zoom truncated to a whole percent: 2.37 gives "237%".
        assertEquals((int) (ScribblesAccess.getZoom() * 100) + "%", label.getText().toString());
        pinch(near, far);
        // A second spread ends at the 400% limit, however far the fingers move.
        assertEquals("400%", label.getText().toString());
        int zoomed = leftmost(frame(), pen);
        // At 400% the stroke's left end is more than 20 px further left than at 100%.
        assertTrue("100% " + left + ", 400% " + zoomed, zoomed < left - 20);
        assertEquals(1, history());                // the two-finger gestures stored no stroke

        // two fingers dragged together: the zoomed picture moves with them
        drag(cx - 60, cy, 40);
        int panned = leftmost(frame(), pen);
        // A 40 px two-finger drag moves the zoomed stroke 40 px to the right, give or take 2 px.
        assertEquals(zoomed + 40, panned, 2);

        pinch(far, near);                           // bring the fingers together: zoom out
        pinch(far, near);
        // Two inward pinches reach the 100% floor, and the stroke is back in its first column.
        assertEquals("100%", label.getText().toString());
        assertEquals(left, leftmost(frame(), pen));
    }

    @Test
    public void withSaveOnExitQuitKeepsTheDrawingAndTheNextStartShowsIt() throws Exception {
        quitAndStartAgain();                            // from an empty page
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);
        assertEquals(pen, pixel(120, 100));
        assertEquals(pen, visible(120, 100));
        assertTrue((Boolean) ScribblesAccess.getPreference("save"));   // 'save on exit' is on by default

        // The quit saves on exit, and the next start restores the bitmap, the single history entry
        // and the undo button.
        quitAndStartAgain();
        await(() -> pixel(120, 100) == pen);
        assertEquals(1, history());
        assertEquals(pen, visible(120, 100));
        assertTrue(a.findViewById(R.id.btnUndo).isEnabled());
        // A stroke after the restore is drawn and shown as usual.
        stroke(40, 200, 120, 200, 200, 200);
        assertEquals(pen, visible(120, 200));
    }

    @Test
    public void afterARotationTheStrokesAreLaidOutAgain() throws Exception {
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);          // a horizontal stroke in portrait
        assertTrue(dv.getHeight() > dv.getWidth());

        // Both the qualifier and the display rotation change, so the rebuilt activity sees a
        // landscape configuration and a 90° display.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ctl.configurationChange();                     // the screen is built again
        // configurationChange builds a new activity, so a and dv are read again, and visible()
        // attaches its window before drawing.
        a = ctl.get();
        dv = a.drawingView;
        ctl.visible();
        shadowOf(getMainLooper()).idle();
        frame();
        settle();

        // the bitmaps take the landscape size and the stroke comes back turned with the screen:
        // portrait (x, y) is landscape (y, height - x)
        Bitmap drawing = ScribblesAccess.getSnapshot();
        assertEquals(dv.getWidth(), drawing.getWidth());
        assertEquals(dv.getHeight(), drawing.getHeight());
        assertTrue(drawing.getWidth() > drawing.getHeight());
        int hl = drawing.getHeight();
        // Worked: portrait (120, 100) becomes (100, hl - 120) and portrait (60, 100) becomes (100,
        // hl - 60), while (120, 100) itself is now empty.
        await(() -> pixel(100, hl - 120) == pen);
        assertEquals(pen, pixel(100, hl - 60));
        assertEquals(0, pixel(120, 100));
        assertEquals(1, history());
        assertEquals(pen, visible(100, hl - 120));
    }

    @Test
    public void onTheDefaultBoardAFirstPenStrokeAndTheBannerTextShow() throws Exception {
        // The default tool and board are used, with no call to select.
        stroke(40, 100, 120, 100, 200, 100);
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        dv.getLocationInWindow(at);
        // A board pixel at (120, 300), away from the stroke at y 100, gives the background colour.
        int board = screen.getPixel(at[0] + 120, at[1] + 300);
        // WCAG contrast ratios: at least 3 for the stroke against the board, and 4.5 for the
        // banner text.
        assertTrue(ColorUtils.calculateContrast(screen.getPixel(at[0] + 120, at[1] + 100), board) >= 3);
        TextView banner = a.findViewById(R.id.adContainerView);
        assertTrue(ColorUtils.calculateContrast(banner.getCurrentTextColor(), board) >= 4.5);
    }

    // ---- the rules these rest on ----

    @Test
    public void refusedTouchesDrawNothing() throws Exception {
        int pen = select("pen");
        stroke(40, 5, 120, 40, 200, 40);                          // starts on the top edge
        stroke(40, dv.getHeight() - 3, 120, 300, 200, 300);       // starts on the bottom edge
        // Strokes that start within a few px of the top or bottom edge draw nothing along their
        // whole path, even where they cross y 40 and y 300, and add no entry.
        assertEquals(0, pixel(120, 40));
        assertEquals(0, pixel(120, 300));
        assertEquals(0, history());
        stroke(40, 150, 120, 150, 200, 150);                      // the next touch draws again
        assertEquals(pen, pixel(120, 150));
        assertEquals(1, history());

        a.findViewById(R.id.btnStrumenti).performClick();         // a popup is open
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.popUpView.getVisibility());
        stroke(40, 100, 120, 100, 200, 100);                      // the touch only closes it
        assertEquals(View.GONE, a.popUpView.getVisibility());
        // The stroke that closed the popup leaves the bitmap and the history unchanged.
        assertEquals(0, pixel(120, 100));
        assertEquals(1, history());
    }

    @Test
    public void historyRules() throws Exception {
        // a new stroke after an undo drops what could be redone
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);
        stroke(40, 200, 120, 200, 200, 200);
        click(R.id.btnUndo);
        await(() -> history() == 1 && pixel(120, 200) == 0 && pixel(120, 100) == pen);
        // This new stroke after the undo empties the redo list.
        stroke(40, 300, 120, 300, 200, 300);
        assertFalse(a.findViewById(R.id.btnRedo).isEnabled());
        assertEquals(0, ScribblesAccess.getRedoCount(ScribblesAccess.getCurrentIndex()));

        // a fill tapped on its own colour adds nothing
        stroke(40, 350, 200, 350, 200, 440, 40, 440, 40, 350);
        int filler = select("filler");
        tap(120, 395);
        await(() -> pixel(120, 395) == filler);
        tap(120, 395);
        // Twenty rounds of idling and a 10 ms sleep give the second fill time to act before the
        // count is read, since there is no pixel change to wait for.
        for (int i = 0; i < 20; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(10); }
        assertEquals(4, history());

        // undo and redo while the eraser is the tool: the eraser stays the tool afterwards
        select("eraser");
        // The erase is entry 5; undo takes it back to 4 and redo restores 5.
        stroke(120, 60, 120, 100, 120, 140);
        click(R.id.btnUndo);
        // Undo restores the pen line at x 120 and leaves the fill as it was.
        await(() -> pixel(120, 100) == pen && pixel(120, 395) == filler);
        click(R.id.btnRedo);
        await(() -> pixel(60, 100) == pen && pixel(120, 395) == filler && pixel(120, 100) == 0);
        // This stroke still erases, so the eraser stayed the tool through undo and redo, making 6
        // entries in all.
        stroke(120, 260, 120, 300, 120, 340);
        assertEquals(0, pixel(120, 300));
        assertEquals(pen, pixel(60, 300));
        assertEquals(6, history());
    }

    @Test
    public void aClearStaysAfterTheNextStartAndAfterFilesOpen() throws Exception {
        int pen = select("pen");
        stroke(40, 100, 120, 100, 200, 100);                      // cleared below
        menu(R.id.btnDelete, "eraser_board");
        settle();
        stroke(40, 200, 120, 200, 200, 200);                      // drawn after the clear

        // After the restart both the clear and the later stroke remain: 3 entries, for the stroke,
        // the clear and the stroke.
        quitAndStartAgain();
        await(() -> pixel(120, 200) == pen);
        assertEquals(0, pixel(120, 100));
        assertEquals(3, history());

        // Files > save as a drawing file, then Files > open it again (the paths the file dialog hands over)
        File file = new File(a.getFilesDir(), "disegno.path");
        // The "path" type writes the drawing file, and the OK toast marks the save as finished.
        a.dialogHelper.saveImage("path", file.getPath());
        await(() -> a.getString(R.string.OK).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(file.length() > 0);
        menu(R.id.btnDelete, "trash_page");
        settle();
        // Opening the file brings back the whole history, not only the picture: 3 entries and the
        // same pixels.
        a.dialogHelper.openImage(file.getPath());
        await(() -> history() == 3 && ScribblesAccess.getSnapshot() != null && pixel(120, 200) == pen);
        assertEquals(0, pixel(120, 100));

        // undoing the clear brings the first stroke back
        click(R.id.btnUndo);
        // The first undo removes the stroke drawn after the clear, and the second undo removes the
        // clear, so the first stroke returns.
        await(() -> history() == 2 && pixel(120, 200) == 0);
        click(R.id.btnUndo);
        await(() -> pixel(120, 100) == pen);
    }

    // ---- helpers: the screen as the user sees and touches it ----

    /** Quit, then open MainActivity again in the same process, as Android does after finish(). */
    private void quitAndStartAgain() throws Exception {
        a.findViewById(R.id.btnQuit).performClick();
        assertTrue(a.isFinishing());
        await(() -> ScribblesAccess.getPreferences().contains("lastClean"));   // the save has ended
        // dv still names the old view here, so its thread is stopped before open() replaces it.
        ctl.pause().stop().destroy();
        dv.stopDrawThread();
        open();
    }

    private void open() throws Exception {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        dv = a.drawingView;
        // A frame is drawn before and after settle, so the test starts with the view drawn and the
        // draw thread idle.
        frame();
        settle();
        frame();
    }

    /** A tool chosen from the palette's Tools popup (pen, highlighter, chalk under Drawing); returns its colour. */
    private int select(String tool) {
        // eraser and filler are entries at the top level of the Tools popup, while the other tools
        // sit under drawing and need the two-step path.
        if (tool.equals("eraser") || tool.equals("filler")) menu(R.id.btnStrumenti, tool);
        else menu(R.id.btnStrumenti, "drawing", tool);
        // Fails at once if the palette did not select the tool.
        assertEquals(tool, ScribblesAccess.getTextElement().getResourceName());
        return ScribblesAccess.getTextElement().getColor();
    }

    /** Taps a palette button, then the entries of the popup list it opens. */
    private void menu(int button, String... entries) {
        a.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        for (String entry : entries) {
            GridView list = a.popUpView.findViewById(R.id.listaPopup);
            ListAdapter rows = list.getAdapter();
            int row = -1;
            // Scans every row, so the last matching row wins; -1 means the entry is absent and
            // fails the assertion.
            for (int i = 0; i < rows.getCount(); i++) if (entry.equals(rows.getItem(i))) row = i;
            assertTrue(entry + " is in the popup", row >= 0);
            // Clicks a row view that the adapter builds for that position, then idles so that the
            // popup's handling runs.
            rows.getView(row, null, list).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    private int history() {
        // The undo count of the current layer: one per stroke, erase, fill or clear.
        return ScribblesAccess.getUndoCount(ScribblesAccess.getCurrentIndex());
    }

    /** The drawing bitmap at a point of the drawing. */
    private int pixel(int x, int y) {
        // Reads the drawing bitmap rather than the screen, which is why the zoom and pan checks
        // use frame() instead.
        return ScribblesAccess.getSnapshot().getPixel(x, y);
    }

    /** One frame of the DrawView as the screen shows it. */
    private Bitmap frame() {
        Bitmap screen = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(screen));
        return screen;
    }

    private int visible(int x, int y) {
        return frame().getPixel(x, y);
    }

    /** The leftmost column showing the colour. */
    private static int leftmost(Bitmap f, int colour) {
        // All pixels go into one row-major array, where i % width is the column: in a 480-wide
        // frame, index 1000 is column 40. The result is -1 when the colour is absent.
        int[] px = new int[f.getWidth() * f.getHeight()];
        f.getPixels(px, 0, f.getWidth(), 0, 0, f.getWidth(), f.getHeight());
        int best = -1;
        for (int i = 0; i < px.length; i++) {
            if (px[i] == colour && (best < 0 || i % f.getWidth() < best)) best = i % f.getWidth();
        }
        return best;
    }

    /** A palette button whose command the draw thread runs; waits until it has taken it. */
    private void click(int button) throws Exception {
        a.findViewById(button).performClick();
        // comando is present while a command waits, so its removal means the draw thread has taken
        // the command, not that the result is drawn.
        await(() -> !ScribblesAccess.getPreferences().contains("comando"));
    }

    /** Waits until the draw thread has taken the pending command and may be drawn on (no "noDraw"). */
    private void settle() throws Exception {
        await(() -> !ScribblesAccess.getPreferences().contains("comando") && !ScribblesAccess.getPreferences().contains("noDraw"));
        // A fixed 100 ms pause and an idle after the wait, for the work the draw thread does after
        // taking the command.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The down time of the current gesture: set by each ACTION_DOWN and reused by the later
     * events, as every event of one gesture carries the same down time.
     */
    private long down;

    private void touch(int action, float[] xs, float[] ys) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the array indexes, so the first finger is id 0 and the second is id
            // 1 in every event of a gesture.
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = ys[i];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // After the pointers come metaState and buttonState 0, x and y precision 1, then device
        // id, edge flags, source and flags 0.
        MotionEvent ev = MotionEvent.obtain(down, now, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        dv.dispatchTouchEvent(ev);
        // The event goes back to the pool once dispatched, and 16 ms of looper time, about one
        // frame, then passes.
        ev.recycle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void one(int action, float x, float y) {
        touch(action, new float[]{x}, new float[]{y});
    }

    /** One finger: down at the first point, moves through the others, up at the last. */
    private void stroke(float... xy) {
        one(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // xy holds x,y pairs, so i steps by 2. Every point after the first is a move, and the up
        // repeats the last point.
        for (int i = 2; i < xy.length; i += 2) one(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        one(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private void tap(float x, float y) {
        one(MotionEvent.ACTION_DOWN, x, y);
        one(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Actions for the second pointer: index 1 is shifted into the pointer-index bits of the action
     * code.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers moved from {ax, ay, bx, by} to the other pair: a first step of a fifth, then the rest. */
    private void pinch(float[] from, float[] to) {
        one(MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(POINTER_1_DOWN, new float[]{from[0], from[2]}, new float[]{from[1], from[3]});
        // Two moves, to 20% and then 100% of the way: going from x 100 to x 500, the first move
        // lands at 180.
        for (float f : new float[]{0.2f, 1f}) {
            float[] p = new float[4];
            for (int i = 0; i < 4; i++) p[i] = from[i] + (to[i] - from[i]) * f;
            touch(MotionEvent.ACTION_MOVE, new float[]{p[0], p[2]}, new float[]{p[1], p[3]});
            // A frame after each move, as the screen would draw between events.
            frame();
        }
        // The second finger lifts first, and the first finger then ends the gesture with
        // ACTION_UP.
        touch(POINTER_1_UP, new float[]{to[0], to[2]}, new float[]{to[1], to[3]});
        one(MotionEvent.ACTION_UP, to[0], to[1]);
        frame();
    }

    /** Two fingers 120 px apart on one row dragged together by dx, in four moves. */
    private void drag(float x, float y, float dx) {
        one(MotionEvent.ACTION_DOWN, x, y);
        touch(POINTER_1_DOWN, new float[]{x, x + 120}, new float[]{y, y});
        for (int i = 1; i <= 4; i++) {
            // Steps of dx/4: for dx 40 the fingers are at 10, 20, 30 and 40 px, always 120 px
            // apart.
            float d = dx * i / 4;
            touch(MotionEvent.ACTION_MOVE, new float[]{x + d, x + 120 + d}, new float[]{y, y});
            frame();
        }
        touch(POINTER_1_UP, new float[]{x + dx, x + 120 + dx}, new float[]{y, y});
        one(MotionEvent.ACTION_UP, x + dx, y);
        frame();
    }
}
