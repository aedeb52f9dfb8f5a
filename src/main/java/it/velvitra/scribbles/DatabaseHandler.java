/*
 * Keeps the app's SQLite database, scribbles.db, by copying a prebuilt copy from the assets over
 * the file SQLiteOpenHelper opens, and on upgrade runs one asset SQL script per version step.
 * Callers use two kinds of data. The first is a key/value settings table, whose text values are
 * turned into Integer, Long time, Boolean or String by a type code. The second is the currently
 * selected row of the strumenti and operazioni tables, read into a TextElement. Failures while
 * creating, opening, upgrading or downgrading go to askReset, which re-copies the asset, clears
 * the preferences and reloads the ScribblesAccess cache; an ask_reset flag lets a reset start only
 * while the flag is unset. Most errors are logged and turned into return values such as 0, null,
 * false, -1 or a partial table instead of being thrown.
 */
package it.velvitra.scribbles;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Helper declared at schema version 1; checkDataBase compares the file header's version with that
 * same 1.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "scribbles.db";
    /**
     * Level passed to AppLogger.log for routine messages, replaced in the constructor by the
     * configured level; messages from caught exceptions are logged at level 0 instead.
     */
    private short logId = 9;
    private Context context;
    public String databasePath="";
    /**
     * Private MyPref store; askReset keeps its ask_reset flag here and writes it through
     * prefsEditor, which is created once and reused.
     */
    SharedPreferences prefs;
    SharedPreferences defaultPrefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences.Editor defaultPrefsEditor;


    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        // The folder of the file SQLiteOpenHelper opens, ending in "/".
        databasePath=context.getDatabasePath(DATABASE_NAME).getParent() + "/";
        logId=AppLogger.getLogLevel(context, "DatabaseHandler");
        prefs=context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor=prefs.edit();
        defaultPrefsEditor=defaultPrefs.edit();
    }

    /**
     * Runs an asset SQL script on db through executeStatements. An empty name is logged and
     * skipped. An IOException, which includes a script missing from the assets, starts askReset.
     * An SQL error from execSQL is not caught here and reaches the caller after the reader is
     * closed in finally.
     */
    private void runSqlScript(SQLiteDatabase db, Context ctx, String sqlScriptName) {
        if (TextUtils.isEmpty(sqlScriptName)) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "readAndExecuteSQLScript", "Il nome del FIle .SQL \u00e8 vuoto"), logId);
            return;
        }

        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "readAndExecuteSQLScript", "Script SQL in Esecuzione: " + sqlScriptName), logId);

        BufferedReader reader = null;

        try {
            // reads the SQL script from assets folder
            AssetManager assetManager = ctx.getAssets();
            InputStream inputStream = assetManager.open(sqlScriptName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            // executes the SQL statements
            executeStatements(db, reader);
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "readAndExecuteSQLScript", "Script SQL eseguito con Successo: " + sqlScriptName), logId);

        } catch (IOException e) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "readAndExecuteSQLScript", "IOException - Errore: " + e.getMessage()), (short) 0);
            askReset(); }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "readAndExecuteSQLScript", "IOException - Errore: " + e.getMessage()), (short) 0);
                }
            }
        }
    }

    /**
     * Splits the script into statements by line: lines are collected, each followed by a newline,
     * until one ends in a semicolon, and the collected text is then run as one statement. For
     * example "CREATE TABLE t(" followed by "a INT);" runs "CREATE TABLE t(\na INT);\n". Text
     * after the last line ending in a semicolon is never run.
     */
    private void executeStatements(SQLiteDatabase db, BufferedReader reader) throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            statement.append(line);
            statement.append("\n");

            // The check is on the raw line, so a semicolon followed by spaces or a trailing
            // comment does not end the statement.
            if (line.endsWith(";")) {
                db.execSQL(statement.toString());
                statement = new StringBuilder();
            }
        }
    }

    /**
     * Resets the database only while ask_reset is unset. The flag is committed before resetDB
     * runs, so a nested call during the reset returns at once, for example one from onOpen if it
     * fails while getSettings opens the database. The flag is cleared only after a successful
     * reset; after a failed one it stays set and later calls do nothing.
     */
    private void askReset() {
        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "ask_reset", ""), logId);
            if (!prefs.getBoolean("ask_reset", false)) {
                prefsEditor.putBoolean("ask_reset", true);
                prefsEditor.commit();
                if (resetDB()) {
                    prefsEditor.putBoolean("ask_reset", false).commit();
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","reset", "Completato con Succcesso"), logId);
                } else {
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","reset", "In Errore"), logId);
                    // Besides the log entry, the user is shown the generic error string at ERROR
                    // level.
                    AppLogger.showMessage(context, context.getString(R.string.errore), AppLogger.LogLevel.ERROR);
                }
            }
        }
        catch(Exception ex){
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","ask_reset", "Errore: " + ex.getMessage()), (short) 0);
        }
    }

    /**
     * Reads the database version from the header of the database file.
     *
     * @param file the database file
     *
     * @return version of the database, -1 if it was not possible to get the version
     */
    public int getDbVersion(File file)
    {
        // Returns -1 only when opening, seeking or reading throws; a file shorter than 64 bytes
        // leaves the missing bytes at zero, so a zero-length file yields 0.
        int version=-1;

        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getDbVersionFromFile", ""), logId);
            // in the sqlite DB header, the 4-byte integer at offset 60 dec is the database version
            final int DATABASE_VERSION_OFFSET = 60;

            final int INTEGER_BYTES = 4;
            byte[] byteArray = new byte[INTEGER_BYTES];
            RandomAccessFile in = new RandomAccessFile(file, "r");
            in.seek(DATABASE_VERSION_OFFSET);
            in.read(byteArray, 0, byteArray.length);
            in.close();
            // ByteBuffer reads big-endian, matching the SQLite header, so bytes 00 00 00 01 give
            // version 1.
            version = ByteBuffer.wrap(byteArray).getInt();
        }
        catch (Exception ex)
        {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getDbVersionFromFile", "Errore: " + ex.getMessage()), (short) 0);
        }

        return version;
    }

    /**
     * Updates the valore of an existing settings row whose chiave matches and returns the count of
     * rows changed; a key with no row gives 0 and nothing is inserted, and any exception also
     * gives 0. Values are stored as text in the forms getSettings parses: Boolean true becomes "1"
     * and Integer 42 becomes "42". A Long is taken as epoch milliseconds and written as a
     * dd/MM/yyyy HH:mm:ss date, so its milliseconds are lost on the way back. A value of any other
     * type adds no column.
     */
    public int setSetting(String settingName, Object settingValue)
    {
        int rc=0;//update: risultato della chiamata: !=0 record aggiornato
        try{
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setSettings", ""), logId);
            SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues setting = new ContentValues();
            if (settingValue instanceof String)
                setting.put("valore", String.valueOf(settingValue));

            if (settingValue instanceof Boolean)
                setting.put("valore", (boolean)settingValue ? "1" : "0");

            if (settingValue instanceof Integer)
                setting.put("valore", String.valueOf(settingValue));

            if (settingValue instanceof Long)
                setting.put("valore", d.format(new Date((long) settingValue)));

            // aggiorna record
            rc=db.update("settings", setting, "chiave = ?", new String[] { settingName });
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setSettings", "rc:  " + rc), logId);
        }
        catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setSettings", "Errore: " + ex.getMessage()), (short) 0);
        }

        return rc;
    }

    /**
     * Marks one strumenti or operazioni row as selected and can also update its size and color. It
     * then returns the selection as read back by getOperation, or null when no row was updated or
     * an exception occurred. The row is found by id when that is not negative, otherwise by
     * resourceName when that is not empty; with neither, nothing is updated.
     */
    public TextElement setOperation(TextElement operation)
    {
        TextElement item=null;
        int rc=0;//update: risultato della chiamata: !=0 record aggiornato
        try{
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setOperazione", ""), logId);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues operationValues = new ContentValues();
            operationValues.put("selected", 1);
            // Integer.MAX_VALUE means leave the column unchanged: only smaller sizes and colors
            // are written.
            if (operation.getSize() < Integer.MAX_VALUE)
                operationValues.put("dimensione", operation.getSize());
            if (operation.getColor() < Integer.MAX_VALUE)
                operationValues.put("colore", operation.getColor());


                // A non-negative font index routes to strumenti and -1 or lower to operazioni;
                // getOperation reports operazioni rows with famiglia -1, so an element read from
                // it goes back to the table it came from.
                if(operation.getFontIndex() > -1) {//it's a tool
                    if (operation.getId() > -1)
                        // aggiorna record
                        rc = db.update("strumenti", operationValues, "id = ?", new String[]{String.valueOf(operation.getId())});
                    else if (!operation.getResourceName().equalsIgnoreCase(""))
                        // aggiorna record
                        rc = db.update("strumenti", operationValues, "nome = ?", new String[]{operation.getResourceName()});

                }
                else // it's an operation
                {
                    if (operation.getId() > -1)
                        // aggiorna record
                        rc = db.update("operazioni", operationValues, "id = ?", new String[]{String.valueOf(operation.getId())});
                    else if (!operation.getResourceName().equalsIgnoreCase(""))
                        // aggiorna record
                        rc = db.update("operazioni", operationValues, "nome = ?", new String[]{operation.getResourceName()});

                }

            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setOperazione", "rc:  " + rc), logId);
            if(rc>0)
                item=this.getOperation();
        }
        catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "setOperazione", "Errore: " + ex.getMessage()), (short) 0);
        }

        return item;
    }

    /**
     * Lists every table recorded in sqlite_master, including internal ones such as sqlite_sequence
     * when present, so the count of 4 that checkDataBase expects covers those too. The caller
     * keeps ownership of db; only the cursor is closed here.
     */
    public ArrayList<String> listTables(SQLiteDatabase db) {
        ArrayList<String> tablesList = new ArrayList<String>();

        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        if (cursor.moveToFirst()) {
            while ( !cursor.isAfterLast() ) {
                tablesList.add( cursor.getString( cursor.getColumnIndex("name")) );
                cursor.moveToNext();
            }
        }
        cursor.close();

        return tablesList;
    }

    /**
     * Replaces the database file with the asset copy. Only if the copy succeeded does it clear
     * both preference stores held by ScribblesAccess, reapply the pref_general defaults, reset the
     * shared TextElement and reload the settings cache. getSettings must run after the copy so the
     * cache holds the asset's values. Returns false on a failed copy, which leaves the preferences
     * untouched, or on any exception.
     */
    public boolean resetDB()
    {
        boolean success=false;
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "resetDB", ""), logId);
        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", " resetDB", "Inizio Copia DB"), logId);
            success= copyDataBase();
            if (success) {
                ScribblesAccess.getPreferencesEditor().clear();
                ScribblesAccess.getPreferencesEditor().commit();
                ScribblesAccess.getDefaultPrefsEditor().clear();
                ScribblesAccess.getDefaultPrefsEditor().commit();
                // With readAgain true the defaults are written again even if this XML was applied
                // before, filling the store that was just cleared.
                PreferenceManager.setDefaultValues(context, R.xml.pref_general, true);
                ScribblesAccess.resetTextElement();
                ScribblesAccess.setCache(getSettings());
            }
        }
        catch(Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "resetDB", "Errore: " + ex.getMessage()), (short) 0);
        }
        return success;
    }


    /**
     * Reads the current selection with one UNION ALL query. The first part gives the selected tool
     * whose famiglia is the id of the selected operation. The second gives the selected operation
     * itself, with famiglia -1, when no tool names it as famiglia. For example, with operation 3
     * selected and a selected tool of famiglia 3, the tool is returned; with operation 5 selected
     * and no tool of famiglia 5, operation 5 is returned. Only the first row is used; no row or an
     * exception gives null.
     */
    public TextElement getOperation()
    {
        TextElement item=null;

        Cursor cursor = null;
        SQLiteDatabase db=null;
        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getOperazione", ""), logId);
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT id,nome,dimensione,colore,min,max,famiglia,selected FROM strumenti WHERE selected = 1 and famiglia =  (Select id from operazioni where selected = 1)" +
                            " UNION ALL " +
                            "SELECT id,nome,dimensione,colore,min,max,-1 as famiglia, selected from operazioni WHERE selected = 1 and id not in (SELECT famiglia from strumenti)",null);
            if (cursor.moveToFirst()) {
                item= new TextElement();
                item.setId(cursor.getInt(0));
                item.setResourceName(cursor.getString(1));
                // Column mapping: size is dimensione, color is colore, minSize is min, maxSize is max,
                // font index is famiglia.
                item.setSize(cursor.getInt(2));//dimensione
                item.setColor(cursor.getInt(3));//colore
                item.setMinSize(cursor.getInt(4));
                item.setMaxSize(cursor.getInt(5));
                item.setFontIndex(cursor.getInt(6)); //famiglia
                item.setSelected(cursor.getInt(7)==1); //selected
            }

        } catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getOperazione", "Errore: " + ex.getMessage()), (short) 0);
        }
        finally {
            if(cursor!=null)
                cursor.close();

            if(db!=null)
                db.close();
        }
        return item;
    }

    /**
     * Loads every settings row into a table keyed by chiave, converting valore by tipo. A failing
     * row ends the loop through the catch, so the table returned holds only the rows read before
     * it. Rows that fail include a non-numeric "I" value, a bad date, or a null valore or tipo,
     * which the parser, Hashtable or the switch rejects.
     */
    public Hashtable<String,Object> getSettings()
    {
        Object value;

        Hashtable<String, Object> settings = new Hashtable<String, Object>();
        Cursor cursor = null;
        SQLiteDatabase db=null;
        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getSettings", ""), logId);
            SimpleDateFormat d = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT  chiave, valore, tipo FROM settings",null);
            if (cursor.moveToFirst()) {
                do {
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getSettings", "Nome:  " + cursor.getString(0)), logId);
                    switch(cursor.getString(2)){//tipo i intero, d data, b booleano altrimenti stringa

                        case "I":
                            value=Integer.parseInt(cursor.getString(1));
                            break;
                        case "D":
                            // Numeric promotion makes both branches long, so an empty date is
                            // stored as Long 0, the same type as a parsed date's milliseconds.
                            value=cursor.getString(1).equalsIgnoreCase("")?0:d.parse(cursor.getString(1)).getTime();
                            break;
                        case "B":
                            // Only "1" is true; "0", "true" or any other text is false.
                            value=cursor.getString(1).equalsIgnoreCase("1")?true:false;
                            break;
                        default:
                            value=cursor.getString(1);
                            break;
                    }
                    settings.put(cursor.getString(0), value);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "getSettings", "Errore: " + ex.getMessage()), (short) 0);
        }
        finally {
            if(cursor!=null)
                cursor.close();

            if(db!=null)
                db.close();
        }
        return settings;
    }

    /**
     * Check if the database exist and can be read.
     *
     * @return true if it exists and can be read, false if it doesn't
     */
    public boolean checkDataBase() {
        // Creates an empty file when none exists and returns false; a failed open also returns
        // false. For an existing file, a header version other than 1 returns true and leaves the
        // version change to the helper's own open path. Version 1 returns true only when exactly 4
        // tables are listed. A zero-length file reads as version 0, so once it opens it takes the
        // first branch.
        boolean checkDB = false;
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", ""), logId);
        String currentDBPath = databasePath + DATABASE_NAME;

        SQLiteDatabase checkDB_data = null;
        boolean aggiorna=false;
        try {
            File fileProva = new File(currentDBPath);
            if (!fileProva.exists()) {
                fileProva.getParentFile().mkdirs();
                if(fileProva.createNewFile())
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", "File Vuoto Creato con Successo"), logId);
                else
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","", "checkDataBase: Creazione File Vuoto in Errore"), logId);

            }
            else{
                checkDB_data = SQLiteDatabase.openDatabase(currentDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if (checkDB_data != null) {
                    AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", "Il DB Esiste gi\u00e0"), logId);

                    aggiorna = getDbVersion(new File(currentDBPath)) != 1;
                    if(aggiorna) {
                        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","", "checkDataBase: Versione DB da Aggiornare in seguito"), logId);
                        checkDB=true;
                    }
                    else {// Se esiste il database, controlla se ha le tabelle tutte create
                        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","", "checkDataBase: Versione DB gi\u00e0 Aggiornata"), logId);
                        ArrayList<String> tables = listTables(checkDB_data);
                        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","", "checkDataBase - Num. Tabelle: " + tables.size()), logId);
                        checkDB = tables.size() == 4;
                    }
                }
            }

        } catch (SQLiteException sqliteEx) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", "SQLiteException - Errore: " + sqliteEx.getMessage()), (short) 0);
        }
        catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", "Errore: " + ex.getMessage()), (short) 0);
        }
        if (checkDB_data != null) {
            checkDB_data.close();
        }
        // The logged outcome shows whether the file was opened, which can differ from the value
        // returned.
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "checkDataBase", "esito: " + (checkDB_data != null ? "true" : "false")), logId);
        return checkDB;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     * */
    public boolean copyDataBase() throws IOException {
        // Overwrites the file at databasePath with the asset of the same name in 1024-byte chunks
        // and returns true only after the whole asset is written. Failures while opening, reading
        // or writing are logged and give false. Flushing or closing in finally can still throw,
        // which is the IOException callers must catch.
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "copyDataBase", ""),logId);
        boolean ret = false;
        //Open your local db as the input stream
        InputStream myInput = null;
        //Open the empty db as the output stream
        OutputStream myOutput = null;
        try {
            myInput = context.getResources().getAssets().open(DATABASE_NAME);

            //transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            String myPath = databasePath + DATABASE_NAME;
            // FileOutputStream truncates the existing file, so a shorter asset leaves no old bytes
            // behind.
            myOutput =new FileOutputStream(myPath);

            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            ret = true;
        }
        catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "copyDataBase", "Errore: " + ex.getMessage()), (short) 0);
        }
        finally {
            //Close the streams
            if (myOutput != null) {
                myOutput.flush();
                myOutput.close();
            }
            if (myInput != null)
                myInput.close();
        }
        return ret;
    }

    // exports the database to external storage
    public boolean exportDB() {
        // Copies the database file byte for byte to scribbles.db in the root of external storage,
        // replacing any file there, and returns false on any exception; the data directory is only
        // logged.
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "sd: " +  sd.getName()), logId);
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "data: " +  data.getName()), logId);
            String currentDBPath = databasePath + DATABASE_NAME;
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "currentDBPath: " + currentDBPath), logId);
            File currentDB = new File(currentDBPath);
            File newDB = new File(sd, DATABASE_NAME);
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "Prima di apertura File Stream"), logId);
            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(newDB).getChannel();
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "Dopo apertura File Stream"), logId);
            // src.size() is taken once, so the copy covers the file as it is at this moment.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            return true;

        } catch (Exception e) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","exportDB", "Errore: "  + e.getMessage()), (short) 0);
            return false;
        }
    }

	/**
	 * Runs when the helper opens a file whose header version is 0. Instead of creating tables in
	 * db, it copies the asset database over the file; a failed copy or an exception starts
	 * askReset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onCreate", ""), logId);
        try {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","onCreate", "Inizio Copia DB"), logId);
            if(copyDataBase())
                AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","onCreate", "Completato con Succcesso"), logId);
            else {
                AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","onCreate", "Completato con Errore"), logId);
                askReset();
            }
        }
        catch(Exception ex){
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler","onCreate", "Errore: " + ex.getMessage()), (short) 0);
            askReset();
        }
	}

    /**
     * Any downgrade is handled by a full reset from the asset, guarded by the ask_reset flag;
     * overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onDowngrade", ""), logId);
        try {
            askReset();
        }
        catch (Exception ex){
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onDowngrade", "Errore: " + ex.getMessage()), (short) 0);
            askReset();
        }

    }

    @Override
	public void onOpen(SQLiteDatabase db) {
        try {
            super.onOpen(db);
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onOpen", ""), logId);
            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                db.disableWriteAheadLogging();
        }
        catch (Exception ex){
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onOpen", "Errore: " + ex.getMessage()), (short) 0);
            askReset();
        }
    }

	/**
	 * Applies one asset script per version step: going from 1 to 3 it runs from_1_to_2.sql, then
	 * from_2_to_3.sql, since i = next++ moves i to next before next grows. A missing script starts
	 * askReset inside runSqlScript and the loop goes on; an SQL error ends the loop here and
	 * starts askReset.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onUpgrade", "Updating table from " + oldVersion + " to " + newVersion), logId);
        try {
            for(int i = oldVersion, next = oldVersion+1;
                i < newVersion;
                i = next++) {
                final String fileName = String.format("from_%d_to_%d.sql", i, next);
                AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onUpgrade", "Sto cercando lo Script " + fileName), logId);
                this.runSqlScript(db, context, fileName);
            }
        }
        catch (Exception ex) {
            AppLogger.log(context, AppLogger.formatMessage("DatabaseHandler", "onUpgrade", "Errore: " + ex.getMessage()), (short) 0);
            askReset();
        }
	}

}
