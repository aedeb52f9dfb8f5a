/*
 * Shows a floating panel in one of three modes, chosen by the menu id given to initPopUp: a
 * stroke-size stepper, a colour chooser with six fixed swatches plus a custom picker, or a list of
 * options built from string arrays and current preferences. initPopUp records the mode in
 * selectedId, keeps the previous mode in parentId and toggles which child layouts are visible.
 * While the panel is open, colour and size choices are held in fields. They are committed only
 * when the panel becomes GONE: onVisibilityChanged either forwards the colour to the listener
 * given to setColorChangedListener or writes the new size into the shared text element.
 */
package it.velvitra.scribbles;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopUpView extends FrameLayout {
    /**
     * Every constructor overwrites this through initView, so when several panels exist getInstance
     * returns the one built last.
     */
    private static PopUpView instance;
    /**
     * Log level for informational messages. initView replaces it with the level configured for
     * "PopUpView"; error messages are always logged with level 0.
     */
    private short logCode = 9;
    /**
     * Colour picked during the current showing. It is reported outward by onVisibilityChanged only
     * when colorChanged is true.
     */
    private int selectedColor;
    /**
     * Set in onAttachedToWindow and passed to startTool when a new size is committed.
     */
    private DrawView mainPanel;
    /**
     * Menu id that was current before the latest initPopUp call, returned by getPadre and reset to
     * NO_ID when the panel is hidden.
     */
    private int parentId = View.NO_ID;
    /**
     * colorChanged records that a swatch or the picker produced a colour during this showing.
     * palette is set only by setPalette and is passed both to each new ColorPickerView and to the
     * listener on commit.
     */
    private boolean colorChanged = false, palette = false;
    private MyGridView listView = null;
    private LinearLayout dimensionLayout = null, colorsLayout = null, paletteLayout = null, colorPickerLayout = null,
            popupLayout = null;
    private MyButton btnBlack = null, btnRed = null, btnBlue = null, btnGreen = null, btnViolet = null,
            btnYellow = null, colorPickerBtn = null;
    private ImageButton btnPlus = null, btnMinus = null;
    private TextView lblTitlePopup = null, lblDimensione = null;
    /**
     * Mode of the current showing. onVisibilityChanged switches on it to decide what to commit.
     */
    private int selectedId = View.NO_ID;
    private ColorPickerView colorPicker;
    /**
     * Must be set through setColorChangedListener before a colour mode is used, because
     * colorListener and onVisibilityChanged both invoke it directly.
     */
    private ColorPickerView.OnColorChangedListener colorChangedListener;
    /**
     * Context from the constructor, used for logging and for building each ColorPickerView.
     */
    private Context context;

    /**
     * <p>Constructor method for the class <strong>PopUpView</strong>.</p>
     *
     * @param context a <code>Context</code>.
     */
    public PopUpView(Context context) {
        super(context);
        this.context = context;
        // All three constructors call super first and then run the same initView setup.
        initView();
    }

    /**
     * <p>Constructor method for the class <strong>PopUpView</strong>.</p>
     *
     * @param context a <code>Context</code>.
     * @param attrs   a <code>AttributeSet</code>.
     */
    public PopUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * <p>Constructor method for the class <strong>PopUpView</strong>.</p>
     *
     * @param context  a <code>Context</code>.
     * @param attrs    a <code>AttributeSet</code>.
     * @param defStyle a <code>int</code>.
     */
    public PopUpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * <p>Method 'initView'.</p>
     */
    private void initView() {
        try {
            // The log level is read before the first log call below so that call already uses the
            // configured level.
            logCode = AppLogger.getLogLevel(this.getContext(), "PopUpView");
            instance = this;
            // Inflating with this view as root attaches the popup_view children directly to this
            // FrameLayout, which is why the findViewById calls that follow can find them.
            inflate(this.getContext(), R.layout.popup_view, this);
            AppLogger.log(this.getContext(), AppLogger.formatMessage("PopUpView", "initView", ""), logCode);
            this.listView = (MyGridView) findViewById(R.id.listaPopup);
            this.dimensionLayout = (LinearLayout) findViewById(R.id.layoutDimensioni);
            this.colorsLayout = (LinearLayout) findViewById(R.id.layoutColours);
            this.colorPickerLayout = (LinearLayout) findViewById(R.id.layoutColourPicker);
            this.paletteLayout = (LinearLayout) findViewById(R.id.layoutPalette);
            this.lblTitlePopup = (TextView) findViewById(R.id.lblTitlePopup);
            this.lblDimensione = (TextView) findViewById(R.id.lblDimensione);
            this.btnMinus = (ImageButton) findViewById(R.id.btnMinus);
            this.btnPlus = (ImageButton) findViewById(R.id.btnPlus);
            // One touch listener instance is shared by both step buttons. Clicks and long clicks
            // on either button are routed to onDimensionClick, which uses the button id to pick
            // the direction.
            RepeatTouchListener repeatTouchListener = new RepeatTouchListener(true, 200, 100);
            this.btnMinus.setOnTouchListener(repeatTouchListener);
            this.btnPlus.setOnTouchListener(repeatTouchListener);
            // Returning true consumes the long press, so a normal click is not also delivered for
            // the same press.
            OnLongClickListener longListener = new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    onDimensionClick(v);
                    return true;
                }
            };
            this.btnMinus.setOnLongClickListener(longListener);
            this.btnPlus.setOnLongClickListener(longListener);

            OnClickListener clickListener = new OnClickListener() {
                public void onClick(View v) {
                    onDimensionClick(v);
                }
            };
            this.btnMinus.setOnClickListener(clickListener);
            this.btnPlus.setOnClickListener(clickListener);
            this.popupLayout = (LinearLayout) findViewById(R.id.layoutPopup);
            // Consuming every touch on the panel body keeps those touches from reaching views
            // placed underneath the panel.
            this.popupLayout.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            this.btnBlack = (MyButton) findViewById(R.id.btnNero);
            this.btnRed = (MyButton) findViewById(R.id.btnRosso);
            this.btnBlue = (MyButton) findViewById(R.id.btnBlu);
            this.btnGreen = (MyButton) findViewById(R.id.btnVerde);
            this.btnViolet = (MyButton) findViewById(R.id.btnViola);
            this.btnYellow = (MyButton) findViewById(R.id.btnGiallo);
            this.colorPickerBtn = (MyButton) findViewById(R.id.btnColorPicker);
            // Shared by all seven colour buttons. An exception thrown by onColorClick is logged at
            // level 0 instead of reaching the framework.
            OnClickListener colorClickListener = new OnClickListener() {

                public void onClick(View v) {
                    try {
                        onColorClick(v);
                    } catch (Exception ex) {
                        AppLogger.log(getContext(), AppLogger.formatMessage("PopUpView",
                                        "onClick", "Errore: " + ex.getMessage()),
                                (short) 0);
                    }
                }
            };
            btnBlack.setOnClickListener(colorClickListener);
            btnRed.setOnClickListener(colorClickListener);
            btnBlue.setOnClickListener(colorClickListener);
            btnGreen.setOnClickListener(colorClickListener);
            btnViolet.setOnClickListener(colorClickListener);
            btnYellow.setOnClickListener(colorClickListener);
            colorPickerBtn.setOnClickListener(colorClickListener);
            // Highlights the swatch that matches the current text element colour as soon as the
            // panel is built.
            refreshColors();
        } catch (Exception ex) {
            AppLogger.log(MainActivity.getInstance(), AppLogger.formatMessage("PopUpView",
                            "initView", "Errore: " + ex.getMessage()),
                    (short) 0);
        }
    }

    /**
     * <p>Method 'getInstance'.</p>
     *
     * @return a <code>PopUpView</code>.
     */
    public static PopUpView getInstance() {
        return instance;
    }

    /**
     * <p>Method 'refreshColors'.</p>
     */
    public void refreshColors() {
        // Resets all seven swatches to unselected, then highlights at most one of them. The
        // custom-picker button is always painted in the stored "color_picker" colour.
        try {
            AppLogger.log(this.getContext(), AppLogger.formatMessage("PopUpView",
                    "impostaColore", ""), logCode);
            // This local shadows the selectedColor field. The field is not changed by this method.
            int selectedColor = (Integer) ScribblesAccess.getPreference("color_picker");
            ScribblesHelper.styleButton(btnBlack, false, Color.BLACK, 0);
            ScribblesHelper.styleButton(btnRed, false, Color.RED, 0);
            ScribblesHelper.styleButton(btnBlue, false, Color.BLUE, 0);
            ScribblesHelper.styleButton(btnGreen, false, Color.GREEN, 0);
            ScribblesHelper.styleButton(btnViolet, false, Color.MAGENTA, 0);
            ScribblesHelper.styleButton(btnYellow, false, Color.YELLOW, 0);
            ScribblesHelper.styleButton(colorPickerBtn, false, selectedColor, 0);
            // Example: if the text element colour is Color.RED, only btnRed is highlighted. Any
            // other non-fixed colour highlights the picker button only when it equals the stored
            // picker colour; otherwise every swatch stays unselected.
            switch (ScribblesAccess.getTextElement().getColor()) {
                case Color.BLACK:
                    ScribblesHelper.styleButton(btnBlack, true, Color.BLACK, 0);
                    break;
                case Color.RED:
                    ScribblesHelper.styleButton(btnRed, true, Color.RED, 0);
                    break;
                case Color.BLUE:
                    ScribblesHelper.styleButton(btnBlue, true, Color.BLUE, 0);
                    break;
                case Color.GREEN:
                    ScribblesHelper.styleButton(btnGreen, true, Color.GREEN, 0);
                    break;
                case Color.YELLOW:
                    ScribblesHelper.styleButton(btnYellow, true, Color.YELLOW, 0);
                    break;
                case Color.MAGENTA:
                    ScribblesHelper.styleButton(btnViolet, true, Color.MAGENTA, 0);
                    break;
                default:
                    if (ScribblesAccess.getTextElement().getColor() == selectedColor)
                        ScribblesHelper.styleButton(colorPickerBtn, true, selectedColor, 0);
                    break;
            }
        } catch (Exception ex) {
            AppLogger.log(this.getContext(), AppLogger.formatMessage("PopUpView", "impostaColore",
                            "Errore: " + ex.getMessage()),
                    (short) 0);
        }
    }

    /**
     * <p>Method 'initPopUp'.</p>
     *
     * @param menuId a <code>int</code>.
     */
    public void initPopUp(final int menuId) {
        List<String> menuList = new ArrayList<String>();
        List<String> optionList = new ArrayList<String>();
        String[] prefString = null;
        MenuAdapter menuAdapter = null;
        boolean addBack = true;
        // parentId must take the old selectedId before selectedId is overwritten. Reversing these
        // two lines would make parentId equal to the new id.
        parentId = selectedId;
        selectedId = menuId;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // This initial value is always replaced after the picker listener is created.
        double ratio = 0.4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Forwards the colour only when trialExpired returns false. The preference is written
        // only for the drawing colour (isPalette true). The panel is hidden in both cases.
        ColorPickerView.OnColorChangedListener colorListener = new ColorPickerView.OnColorChangedListener() {
            public void onColorChanged(int color, boolean isPalette) {
                AppLogger.log(getContext(), AppLogger.formatMessage("PopUpView", "OnColorChangedListener",
                        "color: " + color), logCode);
                if (!ScribblesHelper.trialExpired(null, true, false)) {
                    colorChangedListener.onColorChanged(color, isPalette);
                    // Setting this flag makes onVisibilityChanged report selectedColor instead of
                    // Integer.MAX_VALUE.
                    colorChanged = true;
                    if (isPalette)
                        ScribblesAccess.putPreference("color_picker", color);
                    selectedColor = color;
                }
                ScribblesHelper.manageView(View.GONE);
            }
        };
        // The picker is a square sized from the shorter screen side. Example: on a 1080x1920
        // screen the side is 1080, giving 648 px with ratio 0.6 or 432 px on a large device with
        // ratio 0.4.
        int dimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        ratio = ScribblesHelper.isLargeDevice() ? 0.4 : 0.6;
        params.height = (int) (dimension * ratio);
        params.width = (int) (dimension * ratio);
        try {
            switch (menuId) {
                case R.id.btnDimensione:
                    this.dimensionLayout.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.listView.setVisibility(View.GONE);
                    // The label always holds a number followed by "dp". onDimensionClick and
                    // onVisibilityChanged parse it back by stripping "dp", so it must keep that
                    // format.
                    lblDimensione.setText(ScribblesAccess.getTextElement().getSize() + "dp");
                    break;
                // After showing the palette and refreshing the swatches, this case falls through
                // into btnBackGround on purpose, so both colour modes share the picker setup
                // below.
                case R.id.btnColourPicker:
                    this.paletteLayout.setVisibility(View.VISIBLE);
                    refreshColors();
                case R.id.btnBackGround: {
                    // the palette is only shown for the foreground colour
                    if (menuId == R.id.btnBackGround)
                        this.paletteLayout.setVisibility(View.GONE);
                    this.colorsLayout.setVisibility(View.VISIBLE);
                    this.listView.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    // The foreground mode reads the preference "color_picker"; the background mode
                    // reads "color_picker_back". The cast requires that preference to hold an
                    // Integer.
                    int initialColor = (Integer) ScribblesAccess.getPreference("color_picker" + (menuId == R.id.btnColourPicker ? "" : "_back"));
                    // A new picker is built on every opening, using the current palette flag and
                    // the stored initial colour.
                    colorPicker = new ColorPickerView(context, colorListener, initialColor, palette);
                    colorPicker.setLayoutParams(params);
                    // The fixed id lets the previous picker be found and removed before the new
                    // one is added, so the layout never holds more than one picker across repeated
                    // openings.
                    colorPicker.setId(android.R.id.widget_frame);
                    colorPickerLayout.removeView(this.findViewById(colorPicker.getId()));
                    colorPickerLayout.addView(colorPicker);
                }
                break;
                // R.string ids serve here as case labels for submenus opened from the list. The
                // drawing and settings submenus always end with the back entry "indietro".
                case R.string.drawing:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    prefString = getResources().getStringArray(R.array.tratti_array);
                    optionList.addAll(Arrays.asList(prefString));
                    optionList.add("indietro");
                    // The icon is looked up as "ic_" followed by the current tool's resource name.
                    // getIdentifier returns 0 when no drawable has that name.
                    int resource = getResources().getIdentifier("ic_" + ScribblesAccess.getTextElement().getResourceName(),
                            "drawable", this.getContext().getPackageName());
                    menuAdapter = new MenuAdapter(this.getContext(), optionList, resource);
                    break;
                // When opened with the btnFiles id, addBack is cleared and the case falls through,
                // so the list has no back entry. When reached through R.string.files, "indietro"
                // is appended.
                case R.id.btnFiles:
                    addBack = false;
                case R.string.files:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    prefString = getResources().getStringArray(R.array.files_array);
                    optionList.addAll(Arrays.asList(prefString));
                    if (addBack)
                        optionList.add("indietro");
                    menuAdapter = new MenuAdapter(this.getContext(), optionList);
                    break;
                // Same pattern as the files case: the btnDelete id gives a list without a back
                // entry, while R.string.delete gives one.
                case R.id.btnDelete:
                    addBack = false;
                case R.string.delete:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    prefString = getResources().getStringArray(R.array.delete_array);
                    optionList.addAll(Arrays.asList(prefString));
                    if (addBack)
                        optionList.add("indietro");
                    menuAdapter = new MenuAdapter(this.getContext(), optionList);
                    break;
                case R.string.settings:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    // The first three entries of settings_array are format templates. Each
                    // receives "on" or "off" from the Boolean preferences "save", "auto_hide" and
                    // "frame", and the casts require those preferences to hold Booleans.
                    String autoSave = String.format(getResources().getStringArray(R.array.settings_array)[0],
                            (Boolean) ScribblesAccess.getPreference("save") ? "on" : "off");
                    String autoHide = String.format(getResources().getStringArray(R.array.settings_array)[1],
                            (Boolean) ScribblesAccess.getPreference("auto_hide") ? "on" : "off");
                    String showFrame = String.format(getResources().getStringArray(R.array.settings_array)[2],
                            (Boolean) ScribblesAccess.getPreference("frame") ? "on" : "off");
                    optionList.add(autoSave);
                    optionList.add(autoHide);
                    optionList.add(showFrame);
                    optionList.add("indietro");
                    menuAdapter = new MenuAdapter(this.getContext(), optionList);
                    break;
                case R.id.btnMenu:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    prefString = getResources().getStringArray(R.array.menu_array);
                    // Arrays.asList gives a fixed-size list. It is only read here; the surviving
                    // entries are copied into menuList.
                    optionList = Arrays.asList(prefString);
                    boolean permGranted = false;
                    // Each array entry is a string resource name resolved to its id. Names that
                    // are unknown or not handled resolve to the default case and are dropped,
                    // while the entries with empty cases are always kept.
                    for (String curString : optionList) {
                        boolean addOption = true;
                        switch (getResources().getIdentifier(curString, "string",
                                this.getContext().getPackageName())) {
                            case R.string.licenza_full:
                                // The full-licence entry is shown only when "enable_buy" is true
                                // and the licence level is not 4, 5, 6 or -1. Example: enable_buy
                                // true with level 2 keeps the entry; level 5 drops it.
                                boolean licencePending = (Boolean) ScribblesAccess.getPreference("enable_buy");
                                switch (ScribblesHelper.getLicenseLevel()) {
                                    case 4:
                                    case 5:
                                    case 6:
                                        licencePending = false;
                                        break;
                                    case -1:
                                        licencePending = false;
                                        break;

                                }
                                if (!licencePending)
                                    addOption = false;
                                break;
                            case R.string.info:
                                break;
                            case R.string.settings:
                                break;
                            case R.string.quit:
                                break;
                            case R.string.delete:
                                break;
                            case R.string.files:
                                break;
                            case R.string.clearlog:
                                // Clearing the log is offered only to a super user who also holds
                                // the write-external-storage permission.
                                permGranted = (ScribblesHelper.isSuperUser() && ActivityCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                                if (!permGranted)
                                    addOption = false;
                                break;
                            case R.string.amministrazione:
                                // The administration entry is offered only to a super user.
                                permGranted = ScribblesHelper.isSuperUser();
                                if (!permGranted)
                                    addOption = false;
                                break;
                            default:
                                addOption = false;
                                break;
                        }
                        if (addOption)
                            menuList.add(curString);
                    }
                    menuAdapter = new MenuAdapter(this.getContext(), menuList);
                    break;
                case R.id.btnStrumenti:
                    this.listView.setVisibility(View.VISIBLE);
                    this.colorsLayout.setVisibility(View.GONE);
                    this.dimensionLayout.setVisibility(View.GONE);
                    prefString = getResources().getStringArray(R.array.strumenti_array);
                    optionList = Arrays.asList(prefString);
                    String curOperation = ScribblesAccess.getTextElement().getResourceName();
                    int operationId = -1;
                    // Tools outside the five listed names leave operationId at -1 and keep their
                    // own resource name for the icon.
                    switch (curOperation) {
                        case "pen":
                            operationId = 0;
                            break;
                        case "highlighter":
                            operationId = 1;
                            break;
                        case "chalk":
                            operationId = 2;
                            break;
                        case "eraser":
                            operationId = 3;
                            break;
                        case "filler":
                            operationId = 4;
                            break;
                    }
                    // Pen, highlighter and chalk share the "drawing" icon. Example: "chalk" looks
                    // up ic_drawing, while "eraser" looks up ic_eraser.
                    switch (operationId) {
                        case 0:
                        case 1:
                        case 2:
                            curOperation = "drawing";
                            break;
                    }
                    resource = getResources().getIdentifier("ic_" + curOperation, "drawable",
                            this.getContext().getPackageName());
                    menuAdapter = new MenuAdapter(this.getContext(), optionList, resource);
                    break;
            }
            // For the size and colour modes, and for any unmatched id, menuAdapter is still null
            // and the list receives a null adapter.
            listView.setAdapter(menuAdapter);
        } catch (Exception ex) {
            AppLogger.log(MainActivity.getInstance(), AppLogger.formatMessage("PopUpView", "initPopUp",
                    "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * <p>Method 'onDimensionClick'.</p>
     *
     * @param v a <code>View</code>.
     */
    public void onDimensionClick(View v) {
        // Steps the size shown in the label rather than the text element's stored size, so
        // repeated taps accumulate until the panel is hidden.
        try {
            AppLogger.log(context, AppLogger.formatMessage("PopUpView", "onClickDimensione", ""), logCode);
            TextElement curText = ScribblesAccess.getTextElement();
            // A label that does not parse as a number after removing "dp" throws
            // NumberFormatException, which is caught and logged below.
            int dimension = Integer.valueOf(this.lblDimensione.getText().toString().replace("dp", ""));
            int operator = 0;
            // Any id other than plus or minus leaves operator at 0, so the value does not change.
            switch (v.getId()) {
                case R.id.btnPlus:
                    operator = 1;
                    break;
                case R.id.btnMinus:
                    operator = -1;
                    break;
            }
            dimension += operator;
            // The new value is kept only within [getMinSize(), getMaxSize()] of the text element.
            // Otherwise the label is left as it was. For example, "12dp" with plus becomes 13 if
            // 13 is within those bounds.
            if (dimension >= curText.getMinSize() && dimension <= curText.getMaxSize())
                lblDimensione.setText(String.valueOf(dimension) + "dp");
        } catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("PopUpView", "onClickDimensione", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * <p>Method 'onColorClick'.</p>
     *
     * @param v a <code>View</code>.
     */
    public void onColorClick(View v) {
        // Highlights the tapped swatch, stores its colour as the pending choice and asks for the
        // panel to be hidden so the choice is committed.
        try {
            int selectedColor = (Integer) ScribblesAccess.getPreference("color_picker");
            // When v is null, red and its button are used.
            int defaultButton = R.id.btnRosso, cutColor = Color.RED;
            if (v != null) {
                // The tag must parse as an int. For the seven known button ids the switch below
                // replaces this value, so the parsed tag survives only for an unrecognised id.
                cutColor = Integer.parseInt(v.getTag().toString());
                defaultButton = v.getId();
            }
            ScribblesHelper.styleButton(btnBlack, false, Color.BLACK, 0);
            ScribblesHelper.styleButton(btnRed, false, Color.RED, 0);
            ScribblesHelper.styleButton(btnBlue, false, Color.BLUE, 0);
            ScribblesHelper.styleButton(btnGreen, false, Color.GREEN, 0);
            ScribblesHelper.styleButton(btnViolet, false, Color.MAGENTA, 0);
            ScribblesHelper.styleButton(btnYellow, false, Color.YELLOW, 0);
            ScribblesHelper.styleButton(colorPickerBtn, false, selectedColor, 0);
            // Example: tapping btnBlu sets cutColor to Color.BLUE and highlights only btnBlue.
            // Tapping the picker button uses the stored "color_picker" colour.
            switch (defaultButton) {
                case R.id.btnNero:
                    cutColor = Color.BLACK;
                    ScribblesHelper.styleButton(btnBlack, true, Color.BLACK, 0);
                    break;
                case R.id.btnRosso:
                    cutColor = Color.RED;
                    ScribblesHelper.styleButton(btnRed, true, Color.RED, 0);
                    break;
                case R.id.btnBlu:
                    cutColor = Color.BLUE;
                    ScribblesHelper.styleButton(btnBlue, true, Color.BLUE, 0);
                    break;
                case R.id.btnVerde:
                    cutColor = Color.GREEN;
                    ScribblesHelper.styleButton(btnGreen, true, Color.GREEN, 0);
                    break;
                case R.id.btnGiallo:
                    cutColor = Color.YELLOW;
                    ScribblesHelper.styleButton(btnYellow, true, Color.YELLOW, 0);
                    break;
                case R.id.btnViola:
                    cutColor = Color.MAGENTA;
                    ScribblesHelper.styleButton(btnViolet, true, Color.MAGENTA, 0);
                    break;
                case R.id.btnColorPicker:
                    cutColor = selectedColor;
                    ScribblesHelper.styleButton(colorPickerBtn, true, selectedColor, 0);
                    break;
            }
            // The field is set and flagged before hiding, so onVisibilityChanged sends this colour
            // instead of Integer.MAX_VALUE.
            this.selectedColor = cutColor;
            colorChanged = true;
            ScribblesHelper.manageView(View.GONE);
        } catch (Exception ex) {
            AppLogger.log(this.getContext(), AppLogger.formatMessage("PopUpView", "onClickBtnColors",
                    "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * <p>Method 'getPadre'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getPadre() {
        // Returns the mode that was active before the latest initPopUp call, or NO_ID after the
        // panel has been hidden.
        return this.parentId;
    }

    /**
     * Keeps a reference to the drawing view and starts hidden.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires MainActivity.getInstance() to be non-null when the panel is attached.
        this.mainPanel = MainActivity.getInstance().drawingView;
        // If this change triggers onVisibilityChanged, nothing is committed unless initPopUp has
        // already set selectedId.
        setVisibility(View.GONE);
    }

    /**
     * <p>Method 'onVisibilityChanged'.</p>
     *
     * @param changedView a <code>View</code>.
     * @param visibility  a <code>int</code>.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // The framework also calls this when an ancestor's visibility changes. The code checks
        // only the reported visibility value, so hiding an ancestor commits as well.
        super.onVisibilityChanged(changedView, visibility);
        try {
            AppLogger.log(context, AppLogger.formatMessage("PopUpView", "onVisibilityChanged", ""), logCode);
            // Commits only on GONE. INVISIBLE and VISIBLE leave the pending choice and selectedId
            // unchanged.
            if (visibility == View.GONE) {
                switch (selectedId) {
                    case R.id.btnBackGround:
                    case R.id.btnColourPicker:
                        // Integer.MAX_VALUE is sent when no colour was picked during this showing.
                        // Example: opening and closing the colour panel without a tap reports
                        // MAX_VALUE with the current palette flag.
                        colorChangedListener.onColorChanged((!colorChanged ? Integer.MAX_VALUE : selectedColor), palette);
                        break;
                    case R.id.btnDimensione:
                        int dimension = Integer.valueOf(this.lblDimensione.getText().toString().replace("dp", ""));
                        TextElement curText = ScribblesAccess.getTextElement();
                        // The colour is set to Integer.MAX_VALUE, the same value the colour branch
                        // reports when nothing was picked. The size comes from the label, the
                        // element is stored back through setTextElement, and the tool is restarted
                        // on mainPanel.
                        curText.setColor(Integer.MAX_VALUE);
                        curText.setSize(dimension);
                        ScribblesAccess.setTextElement(curText);
                        ScribblesHelper.startTool(mainPanel);
                        break;
                }
                // Clearing the mode and flag means a later hide without a new initPopUp call
                // commits nothing.
                selectedId = View.NO_ID;
                parentId = View.NO_ID;
                colorChanged = false;
            }
        } catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("PopUpView", "onVisibilityChanged",
                    "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * <p>Method 'setColorChangedListener'.</p>
     *
     * @param newListener a <code>ColorPickerView.OnColorChangedListener</code>.
     */
    public void setColorChangedListener(ColorPickerView.OnColorChangedListener newListener) {
        // This listener receives every committed colour, from both the picker callback and the
        // commit on hide.
        this.colorChangedListener = newListener;
    }

    /**
     * <p>Method 'setLblTitlePopup'.</p>
     *
     * @param newValue a <code>String</code>.
     */
    public void setLblTitlePopup(String newValue) {
        // The given title is shown with " Panel" appended.
        this.lblTitlePopup.setText(newValue + " Panel");
    }

    /**
     * <p>Method 'setPalette'.</p>
     *
     * @param newValue a <code>boolean</code>.
     */
    public void setPalette(boolean newValue) {
        // Takes effect on the next colour-mode initPopUp call, which builds the picker with it,
        // and on the next colour commit.
        this.palette = newValue;
    }
}
