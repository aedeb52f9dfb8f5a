/*
 * Robolectric tests drive the palette of the main activity through button clicks, taps on rows of
 * the popup list and synthetic touches on the colour wheel and the size buttons. They then check
 * which panels are visible, which rows the list holds, the current tool element, the brush paint
 * and the stored preferences. The installer package set before each start decides the licence
 * path: with none, the gated features open the shopping cart and change nothing, while with the
 * store installer they take effect. Every activity started is kept, so that @After can stop each
 * draw thread, because several tests start the app twice.
 */
package it.velvitra.scribbles;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Palette buttons, popup panels, tools, size, colours, background and the settings submenu (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class PaletteTest {

    /**
     * Installer package that the tests treat as the store; passing it to start unlocks the colour
     * wheel, the background steps and the settings switches.
     */
    private static final String STORE = "com.android.vending";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per start: a test that starts twice has two draw threads, and both must be
     * stopped.
     */
    private final List<MainActivity> activities = new ArrayList<>();

    /** Starts the app as installed by installer (null: installed from no store, the real start of a test run). */
    private MainActivity start(String installer) {
        // Set before the activity is built, so its start-up sees the chosen installer; null clears
        // it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        activities.add(a);
        // Runs the work posted during start-up before the test touches any view.
        idle();
        return a;
    }

    @After
    public void stopDrawThreads() {
        for (MainActivity a : activities) a.drawingView.stopDrawThread();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View popup(MainActivity a) {
        return a.findViewById(R.id.popupView);
    }

    /**
     * The adapter items are string-resource names such as "drawing", and the rows show the
     * translated text, as the check after the menu click shows; the tests match against the names.
     */
    private static List<String> rows(MainActivity a) {
        Adapter adapter = ((AdapterView<?>) a.findViewById(R.id.listaPopup)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    /** Taps the list row holding entry, as the user does. */
    private static void tap(MainActivity a, String entry) {
        AdapterView<?> list = a.findViewById(R.id.listaPopup);
        // indexOf takes the first row with this name; the Italian fail message reports the missing
        // entry together with the rows there were.
        int row = rows(a).indexOf(entry);
        if (row < 0) fail("Voce assente: " + entry + " in " + rows(a));
        // getView with no recycled view builds a fresh row, and performClick runs the click
        // handler it carries; idle then runs whatever the click posted.
        list.getAdapter().getView(row, null, list).performClick();
        idle();
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.lblTitlePopup)).getText().toString();
    }

    private static String size(MainActivity a) {
        return ((TextView) a.findViewById(R.id.lblDimensione)).getText().toString();
    }

    private String started() {
        // Pops one intent at a time; null means nothing was started, which the tests use to show
        // that a gated action did not open the cart.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Press and release in the centre of the colour wheel. */
    private static void pickWheelCentre(MainActivity a) {
        idle();
        View wheel = a.findViewById(android.R.id.widget_frame);
        // The wheel finds its centre when it is drawn, as on screen.
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
        // The centre is taken over the height minus a 50 dp strip. If dpToPx(50) gave 100 px on a
        // 300 px-high wheel, y = (300 - 100) / 2 = 100 and x is half the width.
        int x = wheel.getWidth() / 2, y = (wheel.getHeight() - ScribblesHelper.dpToPx(50)) / 2;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static int createdFrom(ImageButton b) {
        // Resource id the button's drawable was inflated from, so that the tool icon can be
        // compared with R.drawable ids.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void everyPaletteButtonOpensItsPopup() {
        MainActivity a = start(null);
        assertEquals(View.GONE, popup(a).getVisibility());

        a.findViewById(R.id.btnStrumenti).performClick();
        assertEquals(View.VISIBLE, popup(a).getVisibility());
        // The popup title is the panel's string followed by " Panel".
        assertEquals(app.getString(R.string.strumenti) + " Panel", title(a));
        assertEquals(Arrays.asList("drawing", "eraser", "filler"), rows(a));

        a.findViewById(R.id.btnFiles).performClick();
        assertEquals(Arrays.asList("open", "save", "jpg", "pdf", "share"), rows(a));

        a.findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("trash_page", "eraser_board"), rows(a));

        a.findViewById(R.id.btnMenu).performClick();
        // Not a super user, and no licence line at level -1.
        assertEquals(Arrays.asList("files", "delete", "settings", "info", "quit"), rows(a));
        assertEquals(app.getString(R.string.files),
                ((TextView) ((AdapterView<?>) a.findViewById(R.id.listaPopup)).getAdapter().getView(0, null, null)).getText().toString());

        // The size button shows the size layout and hides the list inside the same popup.
        a.findViewById(R.id.btnDimensione).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDimensioni).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.listaPopup).getVisibility());
        // The size label is the tool's size in dp with a "dp" suffix.
        assertEquals(ScribblesAccess.getTextElement().getSize() + "dp", size(a));

        a.findViewById(R.id.btnColourPicker).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutColours).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPalette).getVisibility());
        // The colour panel holds the colour wheel under the platform id widget_frame, which
        // pickWheelCentre looks up.
        assertTrue(a.findViewById(android.R.id.widget_frame) instanceof ColorPickerView);
        assertEquals(app.getString(R.string.palette) + " Panel", title(a));
    }

    @Test
    public void toolChoiceChangesPaintIconAndIsKeptAtNextStart() {
        MainActivity a = start(null);
        ImageButton tools = a.findViewById(R.id.btnStrumenti);

        tools.performClick();
        tap(a, "drawing");
        // A family opens a submenu whose last row, "indietro", goes back to the tool families.
        assertEquals(Arrays.asList("pen", "highlighter", "chalk", "indietro"), rows(a));
        tap(a, "indietro");
        assertEquals(Arrays.asList("drawing", "eraser", "filler"), rows(a));
        tap(a, "drawing");
        tap(a, "highlighter");

        // Choosing a tool closes the popup and changes the tool element, the icon and the paint
        // together.
        assertEquals(View.GONE, popup(a).getVisibility());
        TextElement tool = ScribblesAccess.getTextElement();
        assertEquals("highlighter", tool.getResourceName());
        assertEquals(R.drawable.ic_highlighter, createdFrom(tools));
        // The stroke width is the tool size converted from dp to pixels; 0.01 absorbs float
        // rounding.
        assertEquals(ScribblesHelper.dpToPx(tool.getSize()), ScribblesAccess.getBrushPaint().getStrokeWidth(), 0.01);
        // Both sides are made opaque, so only the RGB channels are compared, whatever alpha the
        // paint carries.
        assertEquals(Color.rgb(Color.red(tool.getColor()), Color.green(tool.getColor()), Color.blue(tool.getColor())),
                ScribblesAccess.getBrushPaint().getColor() | 0xFF000000);

        tools.performClick();
        tap(a, "eraser");
        assertEquals("eraser", ScribblesAccess.getTextElement().getResourceName());
        // The eraser turns off the colour button but keeps the size button on; the filler does the
        // opposite.
        assertFalse(a.findViewById(R.id.btnColourPicker).isEnabled());
        assertTrue(a.findViewById(R.id.btnDimensione).isEnabled());

        tools.performClick();
        tap(a, "filler");
        assertFalse(a.findViewById(R.id.btnDimensione).isEnabled());
        assertTrue(a.findViewById(R.id.btnColourPicker).isEnabled());

        // From the filler back to a drawing tool.
        tools.performClick();
        tap(a, "drawing");
        tap(a, "chalk");
        assertEquals("chalk", ScribblesAccess.getTextElement().getResourceName());
        assertTrue(a.findViewById(R.id.btnDimensione).isEnabled());

        // A second start must read the stored tool, with its icon, instead of going back to the
        // pen.
        MainActivity next = start(null);
        assertEquals("chalk", ScribblesAccess.getTextElement().getResourceName());
        assertEquals(R.drawable.ic_chalk, createdFrom((ImageButton) next.findViewById(R.id.btnStrumenti)));
    }

    @Test
    public void sizeStepsWithinToolLimitsAndHoldRepeats() {
        MainActivity a = start(null);
        TextElement pen = ScribblesAccess.getTextElement();
        View minus = a.findViewById(R.id.btnMinus), plus = a.findViewById(R.id.btnPlus);

        a.findViewById(R.id.btnDimensione).performClick();
        plus.performClick();
        assertEquals((pen.getSize() + 1) + "dp", size(a));
        // From size + 1, pressing minus size + 5 times goes past the minimum, so the label shows
        // that it stops at getMinSize. With a pen of 3 and a minimum of 1, the label goes 4, 3, 2,
        // 1 and stays at 1 for the remaining presses.
        for (int i = 0; i < pen.getSize() + 5; i++) minus.performClick();
        assertEquals(pen.getMinSize() + "dp", size(a));

        // A plain tap through the touch path is one step; holding the button repeats it.
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, with no time passing on the looper in between, count as exactly
        // one step.
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals((pen.getMinSize() + 1) + "dp", size(a));
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding the button for 450 ms of looper time lets the repeat fire. The check below needs
        // at least three more steps than the single tap gave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The label is parsed back to a number by removing the "dp" suffix.
        int held = Integer.parseInt(size(a).replace("dp", ""));
        assertTrue("held: " + held, held >= pen.getMinSize() + 4);

        // Closing the panel stores the size and applies it to the paint.
        ScribblesHelper.manageView(View.GONE);
        // Only closing the panel with manageView stores the shown size in the tool element; the
        // paint width follows it.
        assertEquals(held, ScribblesAccess.getTextElement().getSize());
        assertEquals(ScribblesHelper.dpToPx(held), ScribblesAccess.getBrushPaint().getStrokeWidth(), 0.01);
    }

    @Test
    public void swatchSetsToolColour() {
        MainActivity a = start(null);
        a.findViewById(R.id.btnColourPicker).performClick();
        // A swatch both sets the colour and closes the popup; the paint takes the exact same int
        // as the tool.
        a.findViewById(R.id.btnBlu).performClick();
        idle();
        assertEquals(View.GONE, popup(a).getVisibility());
        assertEquals(Color.BLUE, ScribblesAccess.getTextElement().getColor());
        assertEquals(Color.BLUE, ScribblesAccess.getBrushPaint().getColor());
    }

    @Test
    public void colourWheelIsGatedThenSetsToolColour() {
        MainActivity a = start(null);
        int before = ScribblesAccess.getTextElement().getColor();
        a.findViewById(R.id.btnColourPicker).performClick();
        // Without a store installer, the wheel opens the shopping cart and leaves the tool colour
        // as it was.
        pickWheelCentre(a);
        assertEquals(ShoppingCart.class.getName(), started());
        assertEquals(before, ScribblesAccess.getTextElement().getColor());

        a = start(STORE);
        // The color_picker value is read before the pick; the tool is expected to take exactly
        // this value from the wheel's centre.
        int wheel = (Integer) ScribblesAccess.getPreference("color_picker");
        a.findViewById(R.id.btnColourPicker).performClick();
        pickWheelCentre(a);
        assertNull(started());
        assertEquals(View.GONE, popup(a).getVisibility());
        assertEquals(wheel, ScribblesAccess.getTextElement().getColor());
    }

    @Test
    public void backgroundIsGatedThenStepsAndEndsInCustomColour() {
        MainActivity a = start(null);
        a.findViewById(R.id.btnBackGround).performClick();
        assertEquals(ShoppingCart.class.getName(), started());
        // At the gated level the background index stays at 0 and the cart opens instead.
        assertEquals(0, (int) (Integer) ScribblesAccess.getPreference("sfondo"));

        a = start(STORE);
        View back = a.findViewById(R.id.btnBackGround);
        // num_sfondi is the number of background indexes; the last one, n - 1, stands for a custom
        // colour instead of an image.
        int n = (Integer) ScribblesAccess.getPreference("num_sfondi");
        // Index 1 is reached after the five tints of back_00 (index 0 tinted 1..4, then 1).
        for (int i = 0; i < 5; i++) back.performClick();
        assertEquals(1, (int) (Integer) ScribblesAccess.getPreference("sfondo"));
        assertEquals(R.drawable.back_01, shadowOf(a.containerLayout.getBackground()).getCreatedFromResId());
        // Each click moves the index on by one. With n = 6 the loop runs for i = 2, 3 and 4,
        // taking the index from 1 to 4, which is n - 2.
        for (int i = 2; i < n - 1; i++) back.performClick();
        assertEquals(n - 2, (int) (Integer) ScribblesAccess.getPreference("sfondo"));

        // The last step opens the background colour (no swatches); the wheel sets it.
        back.performClick();
        // The last step opens the colour popup for the background, with the swatch row hidden.
        assertEquals(View.VISIBLE, popup(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutPalette).getVisibility());
        // Read before the pick, because the test expects the background to take exactly this
        // stored colour.
        int colour = (Integer) ScribblesAccess.getPreference("color_picker_back");
        pickWheelCentre(a);
        assertEquals(n - 1, (int) (Integer) ScribblesAccess.getPreference("sfondo"));
        // A custom colour replaces the image background with a plain ColorDrawable.
        assertEquals(colour, ((ColorDrawable) a.containerLayout.getBackground()).getColor());
        assertNull(started());
    }

    @Test
    public void settingsSubmenuSwitchesSaveAutoHideAndFrame() {
        MainActivity a = start(null);
        a.findViewById(R.id.btnMenu).performClick();
        tap(a, "settings");
        tap(a, "on_on_exit");
        // At the gated level this toggle opens the cart, and "save" stays on.
        assertEquals(ShoppingCart.class.getName(), started());
        assertTrue((Boolean) ScribblesAccess.getPreference("save"));

        a = start(STORE);
        a.findViewById(R.id.btnMenu).performClick();
        tap(a, "settings");
        assertEquals(app.getString(R.string.settings) + " Panel", title(a));
        // Row names tell the current state: "on_on_exit" while saving on exit is on, and the names
        // flip once the switches are changed.
        assertEquals(Arrays.asList("on_on_exit", "off_palette", "on_frame", "indietro"), rows(a));
        tap(a, "on_on_exit");
        assertFalse((Boolean) ScribblesAccess.getPreference("save"));

        a.findViewById(R.id.btnMenu).performClick();
        tap(a, "settings");
        tap(a, "off_palette");
        assertTrue((Boolean) ScribblesAccess.getPreference("auto_hide"));

        a.findViewById(R.id.btnMenu).performClick();
        tap(a, "settings");
        assertEquals(Arrays.asList("off_on_exit", "on_palette", "on_frame", "indietro"), rows(a));
        tap(a, "on_frame");
        assertFalse((Boolean) ScribblesAccess.getPreference("frame"));
        // Turning the frame off removes the container's padding.
        assertEquals(0, a.containerLayout.getPaddingLeft());
        assertNull(started());

        a.findViewById(R.id.btnMenu).performClick();
        tap(a, "settings");
        tap(a, "indietro");
        // "indietro" in the settings submenu goes back to the main menu panel.
        assertEquals(app.getString(R.string.menu) + " Panel", title(a));
    }
}
