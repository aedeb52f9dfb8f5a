/*
 * Builds the drawing screen's control bar: it inflates the palette layout, wires its buttons and
 * keeps the buttons in step with the current drawing element held by ScribblesAccess. The tool,
 * size, colour, delete, files and menu buttons all open the shared PopUpView through showPopup,
 * which titles the popup by the pressed button's id and places it beside that button once the
 * popup has been laid out. Colour picks come back through onColorChanged, where the popup's
 * palette flag decides between the pen colour and the page background. Undo and redo are passed on
 * as a preference write rather than a direct call. The popup, page container and drawing view are
 * looked up only in onAttachedToWindow, so initPalette and the popup paths depend on the view
 * being attached first.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PaletteView extends FrameLayout implements ColorPickerView.OnColorChangedListener {

    /**
     * Log level passed to AppLogger for routine messages; 9 is only a starting value that initView
     * replaces with the level AppLogger reports for this class. Error messages use level 0
     * instead.
     */
    private short logCode = 9;
    /**
     * Static handle to the most recently constructed PaletteView, set in initView; getInstance
     * returns null until one has been built.
     */
    private static PaletteView istanza;
    /**
     * Pen colour last picked from the palette in onColorChanged; applyUpdate copies it into the
     * current element.
     */
    private int selectedColor;
    /**
     * Only the length of this array is read here: onBackgroundClick cycles sfondo_back through 0
     * to 4 with it.
     */
    private int [] backgroundColors = new int[]{Color.WHITE, Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN};

    public static PaletteView getInstance() {

        return istanza;
    }

    /**
     * Page container looked up from the root view in onAttachedToWindow; onColorChanged and
     * onBackgroundClick paint its background, and it is null until attachment.
     */
    private RelativeLayout containerLayout = null;
    private LinearLayout drawingLayout = null;
    /**
     * Drawing view taken from MainActivity on attachment and handed to ScribblesHelper.startTool
     * whenever the tool or colour changes.
     */
    private DrawView controller;
    private DistribuitedLayout toolsLayout = null, optionsLayout = null;

    private ImageButton undoButton = null, redoButton = null, menuButton = null, backgroundButton = null,
    deleteButton = null, filesButton = null, quitButton = null, toolsButton = null, colourPickerButton = null, sizeButton = null;
    private ImageButton auxButton1 = null, auxButton2 = null, auxButton3 = null;

    private boolean initialized = false;

    private PopUpView popupView;

    /**
     * All three constructors defer to initView, so inflation and button wiring happen the same way
     * whether the view is built in code or from XML.
     */
    public PaletteView(final Context context) {

        super(context);
        initView();
    }

    public PaletteView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initView();
    }

    public PaletteView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates palette_view into this frame, sizes the two button bars once they are laid out, and
     * attaches the click handlers. Everything runs inside one try, so a missing view id stops the
     * remaining wiring and is only logged.
     */
    private void initView() {
        try {

            // The level is fetched before the first log call so that call already uses it.
            logCode = AppLogger.getLogLevel(getContext(), "PaletteView");
            istanza = this;
            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "initView", ""), logCode);

            inflate(getContext(), R.layout.palette_view, this);

            // These locals are the references the layout listeners capture, which is why they are
            // final.
            final DistribuitedLayout toolsLayout = ((DistribuitedLayout) this.findViewById(R.id.layoutStrumenti));
            final DistribuitedLayout optionsLayout = ((DistribuitedLayout) this.findViewById(R.id.layoutOptions));
            // The height is set after the first global layout, when layout params exist and the
            // bar is in the tree. The listener removes itself, so the height is fixed once.
            toolsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", ""), logCode);
                                ViewTreeObserver obs = toolsLayout.getViewTreeObserver();
                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                ViewGroup.LayoutParams lp = toolsLayout.getLayoutParams();

                                // Divisor of the screen height: 2 on a device that is not large
                                // when getScreenOrientation()[0] is 0, 4 on a large device when
                                // that value is not 0, else 3. With heightPixels 1920 these give
                                // bars of 960, 480 or 640 pixels.
                                int div = 3;

                                if (!ScribblesHelper.isLargeDevice()) {

                                    if (ScribblesHelper.getScreenOrientation()[0] == 0)

                                        div = 2;
                                } else if (ScribblesHelper.getScreenOrientation()[0] != 0)

                                    div = 4;

                                lp.height = metrics.heightPixels / div;
                                toolsLayout.setLayoutParams(lp);

                                // Removing the listener inside its own callback stops it from
                                // resizing the bar on every later layout pass; the deprecated name
                                // covers API levels below Jelly Bean.
                                if (obs != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        obs.removeOnGlobalLayoutListener(this);
                                    } else {
                                        //noinspection deprecation
                                        obs.removeGlobalOnLayoutListener(this);
                                    }
                                }

                            } catch (Exception ex) {
                                AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", "Errore: " + ex.getMessage()), (short) 0);
                            }
                        }
                    }

            );
            // Same sizing as the tools bar, applied to the options bar with the same divisor
            // rules.
            optionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", ""), logCode);
                                ViewTreeObserver obs = optionsLayout.getViewTreeObserver();
                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                ViewGroup.LayoutParams lp = optionsLayout.getLayoutParams();

                                int div = 3;

                                if (!ScribblesHelper.isLargeDevice()) {

                                    if (ScribblesHelper.getScreenOrientation()[0] == 0)

                                        div = 2;
                                } else if (ScribblesHelper.getScreenOrientation()[0] != 0)

                                    div = 4;

                                lp.height = metrics.heightPixels / div;
                                optionsLayout.setLayoutParams(lp);

                                if (obs != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        obs.removeOnGlobalLayoutListener(this);
                                    } else {
                                        //noinspection deprecation
                                        obs.removeGlobalOnLayoutListener(this);
                                    }
                                }

                            } catch (Exception ex) {
                                AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", "Errore: " + ex.getMessage()), (short) 0);
                            }
                        }

                    }

            );

            // The background button is not routed through the shared popup listener:
            // onBackgroundClick cycles backgrounds and opens the popup only in the last slot.
            backgroundButton = (ImageButton) this.findViewById(R.id.btnBackGround);

            backgroundButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                onBackgroundClick(v);

                            } catch (Exception ex) {

                                AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onClick", "Errore: " + ex.getMessage()), (short) 0);

                            }
                        }
                    }
            );

            quitButton = (ImageButton) this.findViewById(R.id.btnQuit);
            // Quitting is delegated to MainActivity, passing null as the view.
            quitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        MainActivity.getInstance().btnQuit(null);
                    } catch (Exception ex) {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onClick", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            });

            undoButton = (ImageButton) this.findViewById(R.id.btnUndo);
            // Undo and redo each catch and log here as well, so exceptions stay inside the click
            // callback.
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        undo(v);
                    } catch (Exception ex) {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onClick", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            });

            redoButton = (ImageButton) this.findViewById(R.id.btnRedo);
            redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        redo(v);
                    } catch (Exception ex) {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onClick", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            });


            // One listener serves six buttons; showPopup tells them apart by view id when it
            // titles the popup.
            final OnClickListener popupButtonListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        showPopup(v);
                    } catch (Exception ex) {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onClickStrumento", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            };

            colourPickerButton = (ImageButton) this.findViewById(R.id.btnColourPicker);
            menuButton = (ImageButton) this.findViewById(R.id.btnMenu);
            toolsButton = (ImageButton) this.findViewById(R.id.btnStrumenti);

            sizeButton = (ImageButton) this.findViewById(R.id.btnDimensione);
            deleteButton = (ImageButton) this.findViewById(R.id.btnDelete);
            filesButton = (ImageButton) this.findViewById(R.id.btnFiles);

            colourPickerButton.setOnClickListener(popupButtonListener);
            menuButton.setOnClickListener(popupButtonListener);
            toolsButton.setOnClickListener(popupButtonListener);
            sizeButton.setOnClickListener(popupButtonListener);
            deleteButton.setOnClickListener(popupButtonListener);
            filesButton.setOnClickListener(popupButtonListener);


        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "initView", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Makes the buttons match the element already stored in ScribblesAccess, as on attachment.
     * Pen, highlighter and chalk enable both size and colour, eraser disables colour, filler
     * disables size; any other name gives index -1 and leaves enablement as it was.
     */
    public void initPalette() {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "initPalette", ""), logCode);
            final TextElement elemento = ScribblesAccess.getTextElement();
            final String strElemento = elemento.getResourceName();

            int indElemento = -1;
            switch(strElemento){

                case "pen": indElemento = 0; break;
                case "highlighter": indElemento = 1; break;
                case "chalk": indElemento = 2; break;
                case "eraser": indElemento = 3; break;
                case "filler": indElemento = 4; break;

            }
            switch (indElemento){

                case 0:
                case 1:
                case 2:

                    sizeButton.setEnabled(true);
                    colourPickerButton.setEnabled(true);
                    break;
                case 3:

                    sizeButton.setEnabled(true);
                    colourPickerButton.setEnabled(false);
                    break;
                case 4:

                    sizeButton.setEnabled(false);
                    colourPickerButton.setEnabled(true);
                    break;
            }

            // The tool icon is found by name, so a tool named pen needs a drawable ic_pen; the
            // tools button is then tinted with the picture_selected colour.
            int resIdStrumenti = getResources().getIdentifier("ic_" + strElemento, "drawable", this.getContext().getPackageName());

            toolsButton.setImageResource(resIdStrumenti);
            toolsButton.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.picture_selected), PorterDuff.Mode.SRC_IN);
            // The colour button shows the element's colour only while it is enabled; otherwise it
            // is tinted with the overlay colour.
            if(colourPickerButton.isEnabled())

                colourPickerButton.setColorFilter(elemento.getColor(), PorterDuff.Mode.SRC_IN);
            else

                colourPickerButton.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.overlay), PorterDuff.Mode.SRC_IN);

            // Runs last, after the buttons reflect the element, and uses controller, which
            // onAttachedToWindow sets before calling here.
            ScribblesHelper.startTool(controller);

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "initPalette", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Retitles and refills the popup from one string resource id, which serves both as the title
     * text and as the content key for initPopUp.
     */
    public void openSubMenu(final int resId) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "openSubMenu", ""), logCode);
            popupView.setLblTitlePopup(this.getContext().getString(resId));
            popupView.initPopUp(resId);
        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "onClickPopup", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Callback from the popup's colour picker. The palette flag set in showPopup decides the
     * target: true means the pen colour, false the page background.
     */
    @Override
    public void onColorChanged(int color, boolean palette) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "colorChanged", ""), logCode);

            // Integer.MAX_VALUE is the "no colour" marker, the same value selectTool writes into color
            // and size. Every other int passes this test, including opaque ARGB colours, which are
            // negative: Color.RED is 0xFFFF0000, or -65536.
            if (color < Integer.MAX_VALUE) {

                // Pen colour path: remember the colour, tint the picker button with it, then push
                // it to the element through applyUpdate.
                if(palette) {

                    selectedColor = color;
                    colourPickerButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    applyUpdate();
                }
                else {

                    // Background path: the colour is stored, then sfondo is set to num_sfondi - 1,
                    // the slot onBackgroundClick reserves for the picker. With num_sfondi 5,
                    // sfondo becomes 4, and the next background click wraps to (4 + 1) % 5 = 0.
                    ScribblesAccess.putPreference("color_picker_back", color);
                    ScribblesAccess.putPreference("sfondo", ((Integer) ScribblesAccess.getPreference("num_sfondi")) - 1);
                    // The background is read back from the preference rather than from color, so
                    // the container shows what was stored.
                    containerLayout.setBackgroundColor((Integer) ScribblesAccess.getPreference("color_picker_back"));
                    ScribblesHelper.adjustPage();
                }

                AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "colorChanged", "color: " + color), logCode);
            } else {

                // A marker colour from the pen palette changes nothing; from the background
                // palette it sets sfondo to -1, so the next background click computes (-1 + 1) % n
                // = 0 and starts at the first background.
                if(palette)
                    return;

                ScribblesAccess.putPreference("sfondo", -1);
            }

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "colorChanged", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Advances the page background one step, cycling sfondo modulo num_sfondi. The last slot opens
     * the colour popup instead of a drawable, and slot 1 stays at 0 while sfondo_back counts
     * through backgroundColors.
     */
    public void onBackgroundClick(final View v) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "btnBackGround", ""), logCode);
            // An expired trial ends the click before any preference is read.
            if(ScribblesHelper.trialExpired(null, true, false))

                return;

            int numSfondi = (Integer) ScribblesAccess.getPreference("num_sfondi");
            // With num_sfondi 5 and sfondo 2, indSfondo is 3, which is saved and shown as drawable
            // back_03. A num_sfondi of 0 makes the modulo throw, which lands in the catch.
            int indSfondo = (((Integer) ScribblesAccess.getPreference("sfondo")) + 1) % numSfondi;

            // Reaching the last index, 4 when num_sfondi is 5, opens the popup with the clicked
            // view and leaves sfondo unchanged; from the background button, showPopup's
            // btnBackGround case makes it a background palette.
            if(indSfondo == numSfondi - 1) {

                showPopup(v);
                return;
            }

            int indSfondoBack = 0;
            // Trace with sfondo 0 and sfondo_back 0: indSfondo is 1, indSfondoBack is (0 + 1) % 5
            // = 1, and because that is above 0 indSfondo is set back to 0. Clicks keep sfondo at 0
            // while sfondo_back climbs; at sfondo_back 4 it wraps to 0 and indSfondo stays 1.
            if(indSfondo == 1) {

                indSfondoBack = (((Integer) ScribblesAccess.getPreference("sfondo_back")) + 1) % backgroundColors.length;

                if(indSfondoBack > 0)

                    indSfondo = 1 - 1;
            }

            // Any step that does not land on slot 1 stores sfondo_back as 0.
            ScribblesAccess.putPreference("sfondo", indSfondo);
            ScribblesAccess.putPreference("sfondo_back", indSfondoBack);

            int resIdBack = getResources().getIdentifier("back_0" + indSfondo, "drawable", this.getContext().getPackageName());

            containerLayout.setBackgroundResource(resIdBack);
            ScribblesHelper.fixBackgroundRepeat(containerLayout, indSfondo == 0);
            ScribblesHelper.adjustPage();

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "btnBackGround", "Errore: " + ex.getMessage()), (short) 0);
        }
    }
    /**
     * Switches the current element to the named tool, or does nothing when it already has that
     * name, compared without case. The name is looked up as a string resource to pick the button
     * states; a name with no matching case leaves them as they were but still resets the element.
     */
    public void selectTool(final String elemento) {

        try {

            final int strId = getResources().getIdentifier(elemento, "string", this.getContext().getPackageName());

            final TextElement elem = ScribblesAccess.getTextElement();
            if(!elem.getResourceName().equalsIgnoreCase(elemento)) {

                switch(strId){

                    case R.string.pen:
                    case R.string.highlighter:
                    case R.string.chalk:
                    case R.string.drawing:

                        sizeButton.setEnabled(true);
                        colourPickerButton.setEnabled(true);
                        break;

                    case R.string.eraser:

                        // Only eraser and filler clear the font index; pen, highlighter, chalk and
                        // drawing keep theirs.
                        elem.setFontIndex(-1);
                        sizeButton.setEnabled(true);
                        colourPickerButton.setEnabled(false);
                        break;

                    case R.string.filler:

                        elem.setFontIndex(-1);
                        sizeButton.setEnabled(false);
                        colourPickerButton.setEnabled(true);
                        break;
                }

                // Switching tools resets id, size and color. Color becomes the no-colour marker that
                // onColorChanged skips.
                elem.setId(-1);
                elem.setResourceName(elemento);
                elem.setColor(Integer.MAX_VALUE);
                elem.setSize(Integer.MAX_VALUE);

                // The element is stored back and then reread, so the icon and tint below come from
                // what ScribblesAccess now holds.
                ScribblesAccess.setTextElement(elem);

                final TextElement el = ScribblesAccess.getTextElement();

                int resIdStrumenti = getResources().getIdentifier("ic_" + el.getResourceName(), "drawable", this.getContext().getPackageName());

                toolsButton.setImageResource(resIdStrumenti);
                toolsButton.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.picture_selected), PorterDuff.Mode.SRC_IN);
                // When enabled, the colour button is tinted with the colour just written,
                // Integer.MAX_VALUE.
                if(colourPickerButton.isEnabled())

                    colourPickerButton.setColorFilter(el.getColor(), PorterDuff.Mode.SRC_IN);
                else

                   colourPickerButton.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.overlay), PorterDuff.Mode.SRC_IN);

                ScribblesHelper.startTool(controller);
            }

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "onClickBtnColors", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Writes the chosen colour into the current element's color and resets size to the marker, then
     * refreshes the drawing view.
     */
    public void applyUpdate() {

        try {

            final TextElement elem = ScribblesAccess.getTextElement();

            // Within this class onColorChanged is the only caller and has already rejected the
            // marker value, so selectedColor here is a picked colour.
            elem.setColor(selectedColor);
            elem.setSize(Integer.MAX_VALUE);

            ScribblesAccess.setTextElement(elem);

            ScribblesHelper.startTool(this.controller);

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "applyUpdate", "Errore: " + ex.getMessage()), (short) 0);
        }
    }
/**
 * Opens the shared popup for the pressed button. It returns early for a null view or when
 * ScribblesHelper.checkRatingDialog() is true; otherwise it titles the popup by view id, fills it,
 * makes it visible and positions it after its next layout.
 */
public void showPopup(final View v) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "onClickPopup", ""), logCode);
            if(v == null || ScribblesHelper.checkRatingDialog())
                return;

            final int [] location = new int[2];
            // Screen position is captured now, before the popup is laid out; the listener reads
            // this array when it runs.
            v.getLocationOnScreen(location);

            // Places the popup next to the button that opened it, keeping it inside this view
            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", ""), logCode);

                        final ViewTreeObserver obs = popupView.getViewTreeObserver();
                        // setX and setY exist from Honeycomb on; below it the popup keeps its
                        // layout position, but the listener is still removed.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                            // The edge threshold in pixels is built from the two left paddings
                            // (already in pixels) plus 1.
                            final int edgeThreshold = PaletteView.this.containerLayout.getPaddingLeft() + PaletteView.this.getPaddingLeft() + 1;

                            // Button near the bottom: the popup goes above it, gapped by this
                            // view's left padding, and starts at the button's left edge if it fits
                            // to the right, else ends at the button's right edge. Example with
                            // threshold 25, height 1000, button top 950 and height 40: 1000 - 950
                            // - 40 = 10 < 25, so y = 950 - padding - popup height.
                            if(getHeight() - location[1] - v.getHeight() < edgeThreshold) {

                                if(getWidth() - location[0] > popupView.getWidth())

                                    popupView.setX(location[0]);
                                else

                                    popupView.setX(location[0] + v.getWidth() - popupView.getWidth());

                                popupView.setY(location[1] - PaletteView.this.getPaddingLeft() - popupView.getHeight());
                            }
                            else if(location[1] < edgeThreshold){

                                if(getWidth() - location[0] > popupView.getWidth())

                                    popupView.setX(location[0]);
                                else

                                    popupView.setX(location[0] + v.getWidth() - popupView.getWidth());

                                popupView.setY(location[1] + v.getHeight() + PaletteView.this.getPaddingLeft());
                            }
                            else {

                                // Button at the left edge: the popup sits to its right,
                                // top-aligned with it if it fits below, else centred vertically;
                                // if it would not fit beside the button it is centred
                                // horizontally.
                                if(location[0] <= edgeThreshold) {

                                    if(getHeight() - location[1] > popupView.getHeight())

                                        popupView.setY(location[1]);
                                    else

                                        popupView.setY((getHeight() - popupView.getHeight()) / 2);

                                    if(v.getWidth() + PaletteView.this.getPaddingLeft() + popupView.getWidth() > getWidth()) {

                                        popupView.setX((getWidth() - popupView.getWidth()) / 2);
                                    }
                                    else {

                                        popupView.setX(location[0] + v.getWidth() + PaletteView.this.getPaddingLeft());
                                    }
                                }

                                // Button at the right edge: the popup goes to its left. This check
                                // is not an else, so a button touching both side edges ends with
                                // this placement, and a button away from all four edges leaves the
                                // popup where it was.
                                if(location[0] + v.getWidth() > getWidth() - edgeThreshold) {

                                    if(getHeight() - location[1] > popupView.getHeight())

                                        popupView.setY(location[1]);
                                    else

                                        popupView.setY((getHeight() - popupView.getHeight()) / 2);

                                    popupView.setX(location[0] - popupView.getWidth() - PaletteView.this.getPaddingLeft());
                                }
                            }
                        }

                        // The listener removes itself after one run, so the popup is placed once
                        // per opening; a new listener is added on each call.
                        if (obs != null) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                obs.removeGlobalOnLayoutListener(this);
                            }
                        }
                    } catch (Exception ex) {

                        AppLogger.log(PaletteView.this.getContext(), AppLogger.formatMessage("PaletteView", "onGlobalLayout", "Errore: " + ex.getMessage()), (short) 0);
                    }
                }
            };

            // Only the two colour cases set the palette flag and register this view as the colour
            // listener; other ids keep whatever flag and listener the popup already has. An id not
            // listed keeps the previous title.
            switch (v.getId()) {

	            case R.id.btnMenu:

                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.menu));
                    break;

                case R.id.btnStrumenti:

                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.strumenti));
                    break;
                case R.id.btnFiles:

                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.files));
                    break;
                case R.id.btnBackGround:

                    this.popupView.setPalette(false);
                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.palette));
                    this.popupView.setColorChangedListener(this);
                    break;
                case R.id.btnDelete:

                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.delete));
                    break;
                case R.id.btnDimensione:

                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.dimensione));
                    break;
                case R.id.btnColourPicker:

                    this.popupView.setPalette(true);
                    this.popupView.setLblTitlePopup(this.getContext().getString(R.string.palette));
                    this.popupView.setColorChangedListener(this);
                    break;
            }

            // The listener is added last, so placement works on the popup as filled by initPopUp,
            // and its size is read inside the callback after layout.
            this.popupView.initPopUp(v.getId());
            ScribblesHelper.manageView(View.VISIBLE);
            popupView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "onClickPopup", "Errore: " + ex.getMessage()), (short) 0);
        }
    }


    public void undo(View v) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "undo", ""), logCode);
            // Undo is sent as a command string under comando in the shared preferences rather than
            // by calling the drawing view; apply() updates memory at once and writes to disk in
            // the background.
            ScribblesAccess.getPreferencesEditor().putString("comando", "undo").apply();
        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "undo", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    public void redo(View v) {

        try {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "redo", ""), logCode);
            // Same channel as undo, with the value redo.
            ScribblesAccess.getPreferencesEditor().putString("comando", "redo").apply();
        } catch (Exception ex) {

            AppLogger.log(this.getContext(), AppLogger.formatMessage("PaletteView", "redo", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * The popup, page container and drawing layout sit outside this view, so they are found from
     * the root view once attached, then the controller is taken from MainActivity. initPalette
     * runs last because it needs controller, and MainActivity.getInstance() must return an
     * instance when this view attaches.
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        this.popupView = (PopUpView) this.getRootView().findViewById(R.id.popupView);

        this.containerLayout = (RelativeLayout) this.getRootView().findViewById(R.id.layoutContainer);
        this.drawingLayout = (LinearLayout) this.getRootView().findViewById(R.id.layoutDisegno);
        this.controller = MainActivity.getInstance().drawingView;

        initPalette();
    }
}
