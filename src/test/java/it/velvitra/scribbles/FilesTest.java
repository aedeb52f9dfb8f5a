/*
 * Drives MainActivity under Robolectric with native graphics to check the Files and Menu palette
 * entries, the file dialog, sharing and the Home-key broadcast. Each test builds the activity
 * through start(), which sets the installer and storage permission before setup and then polls the
 * shared preferences until the draw thread is ready; after the test, stopDrawThreads stops every
 * thread start() recorded. Strokes are sent as touch events and counted through the undo and redo
 * totals that ScribblesAccess reports. Background saves and loads are awaited by waiting for a new
 * toast, which must read the OK string.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Files menu (save, open, jpg, pdf, share), the file dialog, Menu > info and quit, the Home key (issue 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    /**
     * Installer package name passed to start(): with it the Files entries reach the file dialog,
     * while with null the gated entries open ShoppingCart instead.
     */
    private static final String STORE = "com.android.vending";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MainActivity> activities = new ArrayList<>();

    /** Starts the app as installed by installer (null: from no store); the user has allowed storage. */
    private MainActivity start(String installer) throws InterruptedException {
        // Set before the activity is built, so the activity built next sees this installer.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Pictures lies in the storage root (Robolectric puts them in two folders).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // setup() drives the activity through create, start and resume, so its views and draw
        // thread exist before the test touches them.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        activities.add(a);
        waitForDrawThread();
        return a;
    }

    /** Waits until the draw thread has taken the last command ("comando") and may be drawn on (no "noDraw"). */
    private static void waitForDrawThread() throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds, while either key is
        // present; when time runs out the loop ends without failing, and the last idle() runs
        // whatever the draw thread posted.
        for (int i = 0; i < 1000 && (ScribblesAccess.getPreferences().contains("comando")
                || ScribblesAccess.getPreferences().contains("noDraw")); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    @After
    public void stopDrawThreads() {
        // Stops each recorded draw thread so that none goes on past this test.
        for (MainActivity a : activities) a.drawingView.stopDrawThread();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so posted UI work takes effect before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a palette button's list and taps the entries in turn. */
    private static void menu(MainActivity a, int button, String... entries) {
        a.findViewById(button).performClick();
        for (String entry : entries) {
            // Looked up again for each entry, because a tap may put a different list in the same
            // view.
            AdapterView<?> list = a.findViewById(R.id.listaPopup);
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // There is no break, so if two rows match, the last one wins.
                if (entry.equals(list.getAdapter().getItem(i))) row = i;
            }
            // A missing entry fails the test with its name, rather than clicking row -1.
            if (row < 0) fail("Voce assente: " + entry);
            // Builds a fresh row view from the adapter and clicks it, so this works only if the
            // row handles its own click rather than the list's item listener.
            list.getAdapter().getView(row, null, list).performClick();
            idle();
        }
    }

    /** One finger stroke on the drawing as shown; waits until it is in the history. */
    private static void drawStroke(DrawView v, float dy) throws InterruptedException {
        waitForDrawThread();
        // Draws the view once into an offscreen bitmap of its own size before any touch, as if it
        // were on screen.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int before = strokes();
        // A V-shaped stroke centred at dy from the middle: on a 480x800 view with dy -60, the
        // centre is (240,340), so the stroke goes down at (200,340), moves through (240,360) to
        // (280,340) and lifts there.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f + dy;
        // All events share the down time t, and each event time comes later: 300, 400 and 500 ms
        // after it.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, y + 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x + 40, y, 0));
        // Waits up to 300 × 10 ms for the history total to grow; the assertion below then fails if
        // the stroke never arrived.
        for (int i = 0; i < 300 && strokes() == before; i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("tratto non registrato", strokes() > before);
    }

    private static int strokes() {
        // A stroke counts whether it sits in the undo or the redo history for argument 0, so
        // undoing or redoing leaves this total unchanged.
        return ScribblesAccess.getUndoCount(0) + ScribblesAccess.getRedoCount(0);
    }

    /** The file dialog the last menu entry started, checked against the extras it must carry. */
    private SimpleFileDialog fileDialog(MainActivity a, String operazione, String suffix) {
        // Each call takes the intent off Robolectric's queue, so a second call sees the next
        // started activity or null.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nessuna activity avviata", next);
        assertEquals(SimpleFileDialog.class.getName(), next.getComponent().getClassName());
        assertEquals(operazione, next.getStringExtra("Operazione"));
        assertEquals(suffix, next.getStringExtra("Suffix"));
        // Built from that same intent, so the dialog reads the extras just checked.
        return Robolectric.buildActivity(SimpleFileDialog.class, next).setup().get();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order: it returns the first view of the type, or null if the
        // tree holds none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the name and presses the save button of the dialog. */
    private static void saveAs(SimpleFileDialog d, String name) {
        View root = d.findViewById(android.R.id.content);
        // Takes the first EditText and the first Button in the tree, so the save button must come
        // before any other button in the dialog's layout.
        find(root, EditText.class).setText(name);
        find(root, Button.class).performClick();
        idle();
    }

    /** Waits for the background task to end with its message to the user. */
    private void waitForResult(int toastsBefore) throws InterruptedException {
        // A 20-second limit by the wall clock.
        long end = System.currentTimeMillis() + 20000;
        // Completion shows only as the toast count rising: any new toast ends the wait, and its
        // text must then be the OK string.
        while (ShadowToast.shownToastCount() == toastsBefore) {
            if (System.currentTimeMillis() > end) fail("nessun esito");
            idle();
            Thread.sleep(20);
        }
        assertEquals(app.getString(R.string.OK), ShadowToast.getTextOfLatestToast());
    }

    private static File storage(String name) {
        // The root of external storage, where start() also put the public folders, so saved files
        // land directly here.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static byte[] head(File f, int n) throws Exception {
        byte[] b = new byte[n];
        try (FileInputStream in = new FileInputStream(f)) {
            // One read must fill all n bytes; a shorter read fails the test.
            assertEquals(n, in.read(b));
        }
        return b;
    }

    @Test
    public void gatedFileEntriesOpenCartAtTheRealStart() throws Exception {
        // With no installer, both open and save start ShoppingCart rather than the file dialog.
        MainActivity a = start(null);
        menu(a, R.id.btnFiles, "open");
        assertEquals(ShoppingCart.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        menu(a, R.id.btnFiles, "save");
        assertEquals(ShoppingCart.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWritesDrawingFileAndOpenReadsItBack() throws Exception {
        MainActivity a = start(STORE);
        // Two strokes on either side of a board erase, so the saved file carries history from both
        // before and after the erase.
        drawStroke(a.drawingView, -60);
        menu(a, R.id.btnDelete, "eraser_board");
        drawStroke(a.drawingView, 60);
        int drawn = strokes();
        int mark = ScribblesAccess.getLayerMark(0);
        // The two strokes plus the erase must leave at least three history entries and a layer
        // mark of at least 1.
        assertTrue(drawn >= 3 && mark >= 1);

        menu(a, R.id.btnFiles, "save");
        int toasts = ShadowToast.shownToastCount();
        SimpleFileDialog d = fileDialog(a, "FileSave", "path");
        saveAs(d, "disegno");
        // The dialog closes as soon as the button is pressed; the writing finishes later, and
        // waitForResult waits for it.
        assertTrue(d.isFinishing());
        waitForResult(toasts);
        File file = storage("disegno.path");
        assertTrue(file.exists());
        // The limit -1 keeps trailing empty parts, so four parts means the separator '|' plus
        // newline occurs exactly three times.
        assertEquals(4, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\\|\n", -1).length);

        menu(a, R.id.btnDelete, "trash_page");
        // Clearing the page empties both histories, so a later total can only come from the file.
        assertEquals(0, strokes());

        menu(a, R.id.btnFiles, "open");
        toasts = ShadowToast.shownToastCount();
        d = fileDialog(a, "FileOpen", "path");
        ListView list = find(d.findViewById(android.R.id.content), ListView.class);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("disegno.path".equals(list.getAdapter().getItem(i))) row = i;
        }
        assertTrue("file non elencato", row >= 0);
        // Clicks row `row` with no view and the row number as its id, going through the list's
        // item listener as a tap would.
        list.performItemClick(null, row, row);
        assertTrue(d.isFinishing());
        waitForResult(toasts);
        // The load must restore the same history total and layer mark that were saved.
        assertEquals(drawn, strokes());
        assertEquals(mark, ScribblesAccess.getLayerMark(0));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        MainActivity a = start(null);
        menu(a, R.id.btnFiles, "jpg");
        SimpleFileDialog d = fileDialog(a, "FileSave", "jpg");
        // A name of spaces only counts as empty: the nome_vuoto toast appears and the dialog stays
        // open.
        saveAs(d, "  ");
        assertEquals(app.getString(R.string.nome_vuoto), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
    }

    @Test
    public void jpgWritesImageOfTheDrawingAndPdfAsksForItsFile() throws Exception {
        MainActivity a = start(STORE);
        drawStroke(a.drawingView, 0);

        menu(a, R.id.btnFiles, "jpg");
        int toasts = ShadowToast.shownToastCount();
        saveAs(fileDialog(a, "FileSave", "jpg"), "foto");
        waitForResult(toasts);
        byte[] jpg = head(storage("foto.jpg"), 2);
        // The first two bytes must be the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);

        // Robolectric has no PdfDocument (no native part): the pdf is checked up to its file dialog.
        menu(a, R.id.btnFiles, "pdf");
        assertFalse(fileDialog(a, "FileSave", "pdf").isFinishing());
    }

    @Test
    public void shareSendsRenderedImageThroughFileProvider() throws Exception {
        MainActivity a = start(STORE);
        drawStroke(a.drawingView, 0);
        menu(a, R.id.btnFiles, "share");
        // Share starts its chooser for a result, so the intent is read from the activity's own
        // queue, not the application's.
        Intent send = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content", image.getScheme());
        assertEquals("it.velvitra.scribbles.fileprovider", image.getAuthority());
    }

    @Test
    public void infoOpensInfoAndQuitQuits() throws Exception {
        MainActivity a = start(null);
        menu(a, R.id.btnMenu, "info");
        assertEquals(Info.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening Info leaves the main screen open; quit finishes it.
        assertFalse(a.isFinishing());
        menu(a, R.id.btnMenu, "quit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeKeyMarksAppAsGoneToBackground() throws Exception {
        start(null);
        // The same broadcast with a reason other than homekey must leave isBackground false; only
        // the homekey reason sets it to true.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        idle();
        assertFalse(ScribblesAccess.getPreferences().getBoolean("isBackground", false));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(ScribblesAccess.getPreferences().getBoolean("isBackground", false));
    }
}
