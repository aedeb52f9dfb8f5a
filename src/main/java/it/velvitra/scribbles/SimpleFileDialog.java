/*
 * A file browser built in code: onCreate reads the extras, lays out a path label, a list and, for
 * FileSave only, a name field with a save button, then aggiorna fills the list for the current
 * folder. voci and the adapter's names are rebuilt together, so list position i always maps to
 * voci.get(i). A folder tap changes cartella and relists; a file tap opens it or fills in the
 * name; salva adds the suffix and hands the path on.
 */
package it.velvitra.scribbles;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Started by UtilityDialogs with the extras "Operazione" (FileOpen / FileSave) and "Suffix"
 * (path / jpg / pdf). Lists the folders of the storage and the files ending in "." + Suffix.
 * FileOpen: a tapped file is opened. FileSave: a name is typed (a tapped file fills it in) and
 * saved in the folder shown. The path goes to MainActivity's dialogHelper, then the dialog closes.
 */
public class SimpleFileDialog extends Activity {
    private short logLevel = 9;
    private String operazione;
    private String suffix;
    /**
     * radice is the storage root and the top of navigation; cartella is the folder now listed and
     * the folder salva saves into.
     */
    private File radice;
    private File cartella;
    private final List<File> voci = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView lblPercorso;
    private EditText txtNome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLevel = AppLogger.getLogLevel(this, "SimpleFileDialog");
        AppLogger.log(this, AppLogger.formatMessage("SimpleFileDialog", "onCreate", ""), (short) Math.min(logLevel, 2));

        operazione = getIntent().getStringExtra("Operazione");
        suffix = getIntent().getStringExtra("Suffix");
        radice = Environment.getExternalStorageDirectory();
        cartella = radice;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = ScribblesHelper.dpToPx(10);
        layout.setPadding(padding, padding, padding, padding);

        lblPercorso = new TextView(this);
        lblPercorso.setTextSize(16);
        layout.addView(lblPercorso);

        ListView lista = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onVoceClick(voci.get(position));
            }
        });
        // Height 0 with weight 1 lets the list take the space left above the save row.
        layout.addView(lista, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // txtNome exists only for FileSave; FileOpen never reaches the branch that writes it.
        if ("FileSave".equals(operazione)) {
            LinearLayout riga = new LinearLayout(this);
            riga.setOrientation(LinearLayout.HORIZONTAL);
            txtNome = new EditText(this);
            txtNome.setHint(R.string.nome_file);
            txtNome.setSingleLine(true);
            riga.addView(txtNome, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button btnSalva = new Button(this);
            btnSalva.setText(R.string.save);
            btnSalva.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salva();
                }
            });
            riga.addView(btnSalva);
            layout.addView(riga);
        }

        setContentView(layout);
        aggiorna();
    }

    /**
     * Lists the parent (except at the storage root), then the folders, then the files with the
     * suffix, each group in name order.
     */
    private void aggiorna() {
        try {
            AppLogger.log(this, AppLogger.formatMessage("SimpleFileDialog", "aggiorna", "cartella: " + cartella), logLevel);
            voci.clear();
            List<String> nomi = new ArrayList<>();
            // ".." is offered except at radice; getParentFile is null at the filesystem root.
            if (!cartella.equals(radice) && cartella.getParentFile() != null) {
                voci.add(cartella.getParentFile());
                nomi.add("..");
            }
            // listFiles returns null for an unreadable folder, which then shows only "..".
            File[] contenuto = cartella.listFiles();
            if (contenuto != null) {
                // File sorts by path name, case-sensitively on Android, so "B" comes before "a";
                // both loops share this order.
                Arrays.sort(contenuto);
                for (File f : contenuto) {
                    if (f.isDirectory()) {
                        voci.add(f);
                        nomi.add(f.getName() + "/");
                    }
                }
                for (File f : contenuto) {
                    // The suffix test is case-sensitive: with suffix jpg, "photo.JPG" is not
                    // listed.
                    if (f.isFile() && f.getName().endsWith("." + suffix)) {
                        voci.add(f);
                        nomi.add(f.getName());
                    }
                }
            }
            lblPercorso.setText(cartella.getAbsolutePath());
            // Adapter and voci are refilled in the same call so taps keep matching entries.
            adapter.clear();
            adapter.addAll(nomi);
        } catch (Exception e) {
            AppLogger.log(this, AppLogger.formatMessage("SimpleFileDialog", "aggiorna", "Errore: " + e.getMessage()), (short) 0);
        }
    }

    private void onVoceClick(File voce) {
        // The ".." entry is a directory too, so it goes up one level here.
        if (voce.isDirectory()) {
            cartella = voce;
            aggiorna();
        } else if ("FileOpen".equals(operazione)) {
            AppLogger.log(this, AppLogger.formatMessage("SimpleFileDialog", "apri", "file: " + voce), logLevel);
            MainActivity.getInstance().dialogHelper.openImage(voce.getAbsolutePath());
            finish();
        } else {
            txtNome.setText(voce.getName());
        }
    }

    private void salva() {
        String nome = txtNome.getText().toString().trim();
        // A name of only spaces trims to empty and is refused with a warning toast.
        if (nome.isEmpty()) {
            AppLogger.showMessage(this, getString(R.string.nome_vuoto), AppLogger.LogLevel.WARNING);
            return;
        }
        // For example "disegno" becomes "disegno.pdf", while "disegno.pdf" is kept as typed.
        if (!nome.endsWith("." + suffix)) {
            nome += "." + suffix;
        }
        String percorso = new File(cartella, nome).getAbsolutePath();
        AppLogger.log(this, AppLogger.formatMessage("SimpleFileDialog", "salva", "file: " + percorso), logLevel);
        // Saving is done by MainActivity's dialogHelper; this screen only builds the path and
        // closes.
        MainActivity.getInstance().dialogHelper.saveImage(suffix, percorso);
        finish();
    }
}
