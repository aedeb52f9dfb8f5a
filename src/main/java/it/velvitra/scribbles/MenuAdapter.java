/*
 * Adapter of the popup menu: getView turns each entry name into a row text by string-resource
 * lookup, marks only the current tool with its icon, and wires a click to onItemClick. onItemClick
 * reads the singletons PaletteView, PopUpView and MainActivity, so it must run while they exist.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of the popup menu. Each entry is the name of a string resource (or "indietro"); the row
 * shows that string. A tap on a submenu opens it, "indietro" goes back to the parent panel, a
 * tool name selects the tool, and any other entry goes to UtilityDialogs.chooseMenuItem.
 * The list is only read, so a fixed-size list is fine.
 */
public class MenuAdapter extends BaseAdapter {
    private short logLevel = 9;
    private final Context context;
    private final List<String> voci;
    // Drawable of the current tool: the row whose "ic_" + name is this drawable shows it.
    private final int iconaCorrente;

    public MenuAdapter(Context context, List<String> voci) {
        // An iconaCorrente of 0 shows no icon on any row.
        this(context, voci, 0);
    }

    public MenuAdapter(Context context, List<String> voci, int iconaCorrente) {
        this.context = context;
        this.voci = voci;
        this.iconaCorrente = iconaCorrente;
        logLevel = AppLogger.getLogLevel(context, "MenuAdapter");
    }

    @Override
    public int getCount() {
        return voci.size();
    }

    @Override
    public Object getItem(int position) {
        return voci.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews made below, so a recycled convertView can be cast; styling is
        // set only when a row is new.
        TextView riga = (TextView) convertView;
        if (riga == null) {
            riga = new TextView(context);
            int padding = ScribblesHelper.dpToPx(10);
            riga.setPadding(padding, padding, padding, padding);
            riga.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            riga.setTextColor(ContextCompat.getColor(context, R.color.testoPopup));
            riga.setCompoundDrawablePadding(padding);
        }
        final String voce = voci.get(position);
        int strId = context.getResources().getIdentifier(voce, "string", context.getPackageName());
        // When the entry is not a string resource (getIdentifier gives 0) its raw name is shown,
        // for example "indietro" without such a string.
        riga.setText(strId != 0 ? context.getString(strId) : voce);

        int icona = context.getResources().getIdentifier("ic_" + voce, "drawable", context.getPackageName());
        // The icon is reset on every bind, so a recycled row that showed the current tool loses it
        // when it shows another entry.
        riga.setCompoundDrawablesWithIntrinsicBounds((iconaCorrente != 0 && icona == iconaCorrente) ? icona : 0, 0, 0, 0);

        // The listener is replaced on each bind so the tap always acts on the entry now shown, not
        // the one the row held before.
        riga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(voce);
            }
        });
        return riga;
    }

    /**
     * Decision order: "indietro", the submenus of PopUpView.initPopUp, the tools, then the menu
     * actions of UtilityDialogs.
     */
    private void onItemClick(String voce) {
        try {
            AppLogger.log(context, AppLogger.formatMessage("MenuAdapter", "onItemClick", "voce: " + voce), logLevel);
            PaletteView palette = PaletteView.getInstance();

            if (voce.equals("indietro")) {
                // getPadre gives the id of the parent panel; when no such view is in the palette
                // the whole menu is hidden.
                View padre = palette.findViewById(PopUpView.getInstance().getPadre());
                if (padre != null) {
                    palette.showPopup(padre);
                } else {
                    ScribblesHelper.manageView(View.GONE);
                }
                return;
            }

            int strId = context.getResources().getIdentifier(voce, "string", context.getPackageName());
            // An entry that is not a string resource gives 0, which falls to the default branch.
            switch (strId) {
                case R.string.drawing:
                    // From the eraser or the filler (no family) the drawing family is chosen first,
                    // so that its tools are looked up among the strumenti.
                    if (ScribblesAccess.getTextElement().getFontIndex() < 0)
                        palette.selectTool(voce);
                    palette.openSubMenu(strId);
                    break;
                case R.string.files:
                case R.string.delete:
                case R.string.settings:
                    palette.openSubMenu(strId);
                    break;
                case R.string.pen:
                case R.string.highlighter:
                case R.string.chalk:
                case R.string.eraser:
                case R.string.filler:
                    palette.selectTool(voce);
                    ScribblesHelper.manageView(View.GONE);
                    break;
                default:
                    ScribblesHelper.manageView(View.GONE);
                    // The menu is hidden first, then the action runs with the resource id of the
                    // entry, e.g. R.string.save.
                    MainActivity.getInstance().dialogHelper.chooseMenuItem(strId);
                    break;
            }
        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("MenuAdapter", "onItemClick", "Errore: " + e.getMessage()), (short) 0);
        }
    }
}
