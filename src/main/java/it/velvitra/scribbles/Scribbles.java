package it.velvitra.scribbles;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Application object holding state shared by all screens: the settings cache backed by
 * DatabaseHandler, layers, bitmaps, preferences and the rewarded video ad.
 */
public class Scribbles extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context appContext;
    private RecordingPaint brushPaint;
    private RecordingPath path;
    private SharedPreferences prefs;
    private SharedPreferences defaultPrefs;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences.Editor defaultPrefsEditor;
    private Hashtable<String, Object> cache;
    private DatabaseHandler dataStore;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;
    private TextElement textElement;
    public float zoom = 1;
    private Stack<Layer> layers = new Stack<Layer>();
    private int canvasWidth, canvasHeight, lastOrientation = -1, currentIndex = 0, pointerCount = 0;
    private boolean multiTouch = false, drawing = false, showGrid = false;
    private Bitmap currentBitmap,savedBitmap;
    private Picture picture;
    private Canvas canvas;

    /**
     * <p>Method 'getAppContext'.</p>
     *
     * @return a <code>Context</code>.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * <p>Method 'putValue'.</p>
     *
     * @param key   a <code>String</code>.
     * @param value a <code>Object</code>.
     * @return a <code>int</code>.
     */
    public int putValue(String key, Object value) {
        int retValue = 0;
        try {
            // The cache is loaded once from the database on first use. setCache(null) forces a
            // reload.
            if (cache == null) {
                if (dataStore == null)
                    dataStore = new DatabaseHandler(this.getApplicationContext());
                if (dataStore != null)
                    cache = dataStore.getSettings();
            }
            if (cache != null) {
                cache.put(key, value);
                retValue = dataStore.setSetting(key, value);
            }
        } catch (Exception ex) {

        }
        return retValue;
    }

    /**
     * <p>Method 'getValue'.</p>
     *
     * @param key a <code>String</code>.
     * @return a <code>Object</code>.
     */
    public Object getValue(String key) {
        Object retValue = null;
        try {
            if (this.cache == null) {
                if (dataStore == null)
                    dataStore = new DatabaseHandler(this.getApplicationContext());
                if (dataStore != null)
                    this.cache = dataStore.getSettings();
            }
            if (this.cache != null)
                retValue = this.cache.get(key);
        } catch (Exception ex) {

        }
        return retValue;
    }

    /**
     * <p>Method 'getUndoStack'.</p>
     *
     * @param curLayer a <code>int</code>.
     * @return a <code>Stack<DrawElement></code>.
     */
    public Stack<DrawElement> getUndoStack(int curLayer) {
        return layers.get(curLayer).getUndoStack();
    }

    /**
     * <p>Method 'setZoom'.</p>
     *
     * @param newZoom a <code>float</code>.
     */
    public void setZoom(float newZoom) {
        this.zoom = newZoom;
    }

    /**
     * <p>Method 'setCurrentBitmap'.</p>
     *
     * @param newBitmap a <code>Bitmap</code>.
     */
    public void setCurrentBitmap(Bitmap newBitmap) {
        this.currentBitmap = newBitmap;
    }

    /**
     * <p>Method 'setCanvas'.</p>
     *
     * @param newCanvas a <code>Canvas</code>.
     */
    public void setCanvas(Canvas newCanvas) {
        this.canvas = newCanvas;
    }

    /**
     * <p>Method 'setTextElement'.</p>
     *
     * @param newTextElement a <code>TextElement</code>.
     */
    public void setTextElement(TextElement newTextElement) {
        if (dataStore == null)
            dataStore = new DatabaseHandler(this.getApplicationContext());
        if (dataStore != null)
            textElement = dataStore.setOperation(newTextElement);
    }

    /**
     * <p>Method 'setCache'.</p>
     *
     * @param newCache a <code>Hashtable<String,Object></code>.
     */
    public void setCache(Hashtable<String, Object> newCache) {
        this.cache = newCache;
    }

    /**
     * <p>Method 'setMultiTouch'.</p>
     *
     * @param newValue a <code>boolean</code>.
     */
    public void setMultiTouch(boolean newValue) {
        this.multiTouch = newValue;
    }

    /**
     * <p>Method 'getRewardedVideoAd'.</p>
     *
     * @return a <code>com.google.android.gms.ads.reward.RewardedVideoAd</code>.
     */
    public com.google.android.gms.ads.reward.RewardedVideoAd getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    /**
     * <p>Method 'getRedoStack'.</p>
     *
     * @param curLayer a <code>int</code>.
     * @return a <code>Stack<DrawElement></code>.
     */
    public Stack<DrawElement> getRedoStack(int curLayer) {
        return layers.get(curLayer).getRedoStack();
    }

    /**
     * <p>Method 'setSavedBitmap'.</p>
     *
     * @param newBitmap a <code>Bitmap</code>.
     */
    public void setSavedBitmap(Bitmap newBitmap) {
        this.savedBitmap = newBitmap;
    }

    /**
     * <p>Method 'setDrawing'.</p>
     *
     * @param newValue a <code>boolean</code>.
     */
    public void setDrawing(boolean newValue) {
        this.drawing = newValue;
    }

    /**
     * <p>Method 'getLayerIds'.</p>
     *
     * @param curLayer a <code>int</code>.
     * @return a <code>Stack<Integer></code>.
     */
    public Stack<Integer> getLayerIds(int curLayer) {
        // curLayer must be a valid index into layers, or the Stack throws.
        return layers.get(curLayer).getIntStack();
    }

    /**
     * <p>Method 'initAds'.</p>
     */
    public void initAds() {
        // Creates an ad only when none is held. After releaseRewardedVideoAd the next call creates a
        // fresh one.
        if (rewardedVideoAd == null)
            rewardedVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this.getApplicationContext());
    }

    /**
     * <p>Method 'releaseRewardedVideoAd'.</p>
     */
    public void releaseRewardedVideoAd() {
        this.rewardedVideoAd = null;
    }

    /**
     * <p>Method 'setCanvasWidth'.</p>
     *
     * @param newValue a <code>int</code>.
     */
    public void setCanvasWidth(int newValue) {
        this.canvasWidth = newValue;
    }

    /**
     * <p>Method 'getLayers'.</p>
     *
     * @return a <code>Stack<Layer></code>.
     */
    public Stack<Layer> getLayers() {
        return layers;
    }

    /**
     * <p>Method 'setCanvasHeight'.</p>
     *
     * @param newValue a <code>int</code>.
     */
    public void setCanvasHeight(int newValue) {
        this.canvasHeight = newValue;
    }

    /**
     * <p>Method 'getCurrentBitmap'.</p>
     *
     * @return a <code>Bitmap</code>.
     */
    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    /**
     * <p>Method 'setLastOrientation'.</p>
     *
     * @param newValue a <code>int</code>.
     */
    public void setLastOrientation(int newValue) {
        this.lastOrientation = newValue;
    }

    /**
     * <p>Method 'getSavedBitmap'.</p>
     *
     * @return a <code>Bitmap</code>.
     */
    public Bitmap getSavedBitmap() {
        return savedBitmap;
    }

    /**
     * <p>Method 'setCurrentIndex'.</p>
     *
     * @param newValue a <code>int</code>.
     */
    public void setCurrentIndex(int newValue) {
        this.currentIndex = newValue;
    }

    /**
     * <p>Method 'getCanvasWidth'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getCanvasWidth() {
        return canvasWidth;
    }

    /**
     * <p>Method 'setPointerCount'.</p>
     *
     * @param newValue a <code>int</code>.
     */
    public void setPointerCount(int newValue) {
        this.pointerCount = newValue;
    }

    /**
     * <p>Method 'getCanvasHeight'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * <p>Method 'getLastOrientation'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getLastOrientation() {
        return lastOrientation;
    }

    /**
     * <p>Method 'getCurrentIndex'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * <p>Method 'getPrefs'.</p>
     *
     * @return a <code>SharedPreferences</code>.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        return prefs;
    }

    /**
     * <p>Method 'getPrefsEditor'.</p>
     *
     * @return a <code>SharedPreferences.Editor</code>.
     */
    public SharedPreferences.Editor getPrefsEditor() {
        // One editor is created and reused, so pending edits from different callers share it until
        // one of them commits or applies.
        if (prefs == null)
            prefs = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        if (prefsEditor == null)
            prefsEditor = prefs.edit();
        return prefsEditor;
    }

    /**
     * <p>Method 'getDefaultPrefsEditor'.</p>
     *
     * @return a <code>SharedPreferences.Editor</code>.
     */
    public SharedPreferences.Editor getDefaultPrefsEditor() {
        if (defaultPrefs == null)
            defaultPrefs = this.getSharedPreferences(this.getPackageName() + "_preferences",
                    MODE_PRIVATE);
        if (defaultPrefsEditor == null)
            defaultPrefsEditor = defaultPrefs.edit();
        return defaultPrefsEditor;
    }

    /**
     * <p>Method 'getDataStore'.</p>
     *
     * @return a <code>DatabaseHandler</code>.
     */
    public DatabaseHandler getDataStore() {
        if (dataStore == null)
            dataStore = new DatabaseHandler(this.getApplicationContext());
        return dataStore;
    }

    /**
     * <p>Method 'onCreate'.</p>
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Set first, so the helpers called below can reach the application context.
            appContext = this.getApplicationContext();
            if (dataStore == null) {
                dataStore = new DatabaseHandler(this.getApplicationContext());
                // Runs only when this call created the DatabaseHandler.
                ScribblesHelper.checkDataBase();
            }
            com.google.android.gms.ads.MobileAds.initialize(this.getApplicationContext());
            if (rewardedVideoAd == null)
                rewardedVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this.getApplicationContext());
        } catch (Exception e) {

        }
    }

    /**
     * <p>Method 'onLowMemory'.</p>
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * @param level a <code>int</code>.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN and all higher levels mean the UI is no longer visible, which is
        // what the background flag marks.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            try {
                ScribblesHelper.setBackgroundFlag(true);
            } catch (Exception e) {

            }
        }
    }

    /**
     * <p>Method 'getBrushPaint'.</p>
     *
     * @return a <code>RecordingPaint</code>.
     */
    public RecordingPaint getBrushPaint() {
        // Built once. The same instance is always returned, so settings that callers change stay
        // in effect.
        if (brushPaint == null) {
            brushPaint = new RecordingPaint();
            brushPaint.setFilterBitmap(true);
            brushPaint.setAntiAlias(true);
            brushPaint.setDither(true);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        return brushPaint;
    }

    /**
     * @return a <code>TextElement</code>.
     */
    public TextElement getTextElement() {
        try {
            if (textElement == null) {
                if (dataStore == null)
                    dataStore = new DatabaseHandler(this.getApplicationContext());
                if (dataStore != null)
                    textElement = dataStore.getOperation();
            }
        } catch (Exception ex) {

        }
        return textElement;
    }

    /**
     * <p>Method 'resetTextElement'.</p>
     */
    public void resetTextElement() {
        try {
            // Cleared first, so the call below reloads from the database.
            textElement = null;
            this.getTextElement();
        } catch (Exception ex) {

        }
    }

    /**
     * <p>Method 'getPath'.</p>
     *
     * @return a <code>RecordingPath</code>.
     */
    public RecordingPath getPath() {
        if (path == null)
            path = new RecordingPath();
        return path;
    }

    /**
     * <p>Method 'getCanvas'.</p>
     *
     * @return a <code>Canvas</code>.
     */
    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * <p>Method 'getPointerCount'.</p>
     *
     * @return a <code>int</code>.
     */
    public int getPointerCount() {
        return pointerCount;
    }

    /**
     * <p>Method 'isMultiTouch'.</p>
     *
     * @return a <code>boolean</code>.
     */
    public boolean isMultiTouch() {
        return multiTouch;
    }

    /**
     * <p>Method 'isDrawing'.</p>
     *
     * @return a <code>boolean</code>.
     */
    public boolean isDrawing() {
        return drawing;
    }

    /**
     * <p>Method 'getZoom'.</p>
     *
     * @return a <code>float</code>.
     */
    public float getZoom() {
        return zoom;
    }

    /**
     * <p>Method 'getPicture'.</p>
     *
     * @return a <code>Picture</code>.
     */
    public Picture getPicture() {
        // Null until refreshPicture has run.
        return picture;
    }

    /**
     * <p>Method 'refreshPicture'.</p>
     */
    public void refreshPicture() {
        picture = ScribblesHelper.buildFramePicture();
    }
}
