/*
 * Gives the rest of the app static access to state kept on the Scribbles application object:
 * layers with their stacks, canvas size and zoom, bitmaps, the text tool, touch flags, preferences
 * and the rewarded video ad. Each method casts Scribbles.getAppContext() to Scribbles and forwards
 * one call. It catches any Exception, so a failed cast, a null context, a bad layer index or an
 * empty stack never reaches the caller. On failure a getter returns a fixed fallback (0, -1, true,
 * false, 1f or null, per method) and a setter has no effect.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import java.util.Hashtable;
import java.util.Stack;

public class ScribblesAccess {
	
	public static int getCanvasWidth(){
		// Returns 0 when the lookup fails, which a caller cannot tell apart from a real zero
		// width.
		int r = 0;
		try{
			Scribbles p = (Scribbles) Scribbles.getAppContext();
			r = p.getCanvasWidth();
		}catch(Exception e){}		
		return r;
	}

	/**
	 * Sets the current page (layer) index.
	 */
	public static void selectLayer(int p){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.setCurrentIndex(p);
		}catch(Exception e){}		
	}

	public static int getLayerMark(int i){
		// Falls back to -1, the value a Layer holds before setIndex, so a bad layer index and an
		// unmarked layer read alike.
		int r = -1;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getLayers().get(i).getIndex();
		}catch(Exception e){}		
		return r;
	}
	public static void setLayerMark(int l, int p){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// An out-of-range layer index throws inside the try, and the mark is then not written.
			s.getLayers().get(l).setIndex(p);
		}catch(Exception e){}		
	}

	public static void pushUndo(int l, DrawElement o){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Pushes through Scribbles.getUndoStack(l), while getUndoCount, getUndoStateAt and
			// getUndoStack here read the layer from getLayers() directly.
			s.getUndoStack(l).push(o);
		}catch(Exception e){}		
	}

	public static int getRedoCount(int l){
		int r = 0;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Returns 0 on any failure, including a missing layer.
			r = s.getLayers().get(l).getRedoStack().size();
		}catch(Exception e){}		
		return r;
	}
	
	/**
	 * Clears layer l's redo stack first, then removes "immagineREDO" from the "MyPref" preferences
	 * with a synchronous commit. If the layer lookup throws, the preference is left in place.
	 */
	public static void clearRedoHistory(Context ctx, int l){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			SharedPreferences appSharedPrefs = ctx.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			s.getLayers().get(l).getRedoStack().clear();
			prefsEditor.remove("immagineREDO").commit();
		}catch(Exception e){}		
	}
	
	public static DrawElement popUndo(int l){
		DrawElement e = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Popping an empty stack throws EmptyStackException, which is caught, so null means
			// either nothing to undo or a failed lookup.
			e = s.getUndoStack(l).pop();
		}catch(Exception ex){}		
		return e;
	}
	
	/**
	 * Reloads the selected tool (the TextElement) from the database.
	 */
	public static void resetTextElement(){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.resetTextElement();
		}catch(Exception e){}		
	}
	
	public static void setCanvas(Canvas c){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.setCanvas(c);
		}catch(Exception e){}
	}

	public static void setCache(Hashtable<String, Object> h){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.setCache(h);
		}catch(Exception e){}
	}
	
	public static Bitmap getBitmap(){
		// Reads the current bitmap, held apart from the one stored by setSnapshot.
		Bitmap bm = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			bm = s.getCurrentBitmap();
		}catch(Exception e){}
		return bm;
	}
	
	public static void setBitmap(Bitmap b){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.setCurrentBitmap(b);
		}catch(Exception e){}
	}

	public static DrawElement getUndoStateAt(int l, int i){
		DrawElement o = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Indexes the Stack as a Vector: i = 0 is the oldest pushed element and size() - 1 the
			// one pop would return next. An index outside that range yields null.
			o = s.getLayers().get(l).getUndoStack().get(i);
		}catch(Exception e){}
		return o;
	}
	
	public static DrawElement getRedoStateAt(int l, int i){
		DrawElement o = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Same indexing as getUndoStateAt, applied to the redo stack.
			o = s.getLayers().get(l).getRedoStack().get(i);
		}catch(Exception e){}		
		return o;
	}
	
	/**
	 * Releases the rewarded video ad.
	 */
	public static void releaseRewardedVideoAd(){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.releaseRewardedVideoAd();
		}catch(Exception e){}		
	}
	
	public static com.google.android.gms.ads.reward.RewardedVideoAd getAdInstance(){
		// Returns null if the lookup throws; initAds and releaseRewardedVideoAd forward to
		// Scribbles in the same way.
		com.google.android.gms.ads.reward.RewardedVideoAd r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getRewardedVideoAd();
		}catch(Exception e){}		
		return r;
	}

	public static int getUndoCount(int l){
		int r = 0;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Undo depth of layer l, or 0 when the layer is missing.
			r = s.getLayers().get(l).getUndoStack().size();
		}catch(Exception e){}		
		return r;
	}

	/**
	 * Returns the drawing flag (a stroke is in progress).
	 */
	public static boolean isDrawing(){
		// Falls back to false, so a failed lookup reads as no stroke in progress.
		boolean r = false;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.isDrawing();
		}catch(Exception e){}		
		return r;
	}
	
	public static SharedPreferences getPreferences(){
		SharedPreferences r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getPrefs();
		}catch(Exception e){}		
		return r;
	}
	
	public static SharedPreferences.Editor getPreferencesEditor(){
		// Comes from Scribbles.getPrefsEditor, a separate call from getDefaultPrefsEditor; null
		// also comes back if the lookup throws.
		SharedPreferences.Editor r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getPrefsEditor();
		}catch(Exception e){}		
		return r;
	}
	
	public static void pushRedo(int l, DrawElement o){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Goes through Scribbles.getRedoStack(l), like popRedo and isRedoEmpty, while
			// getRedoCount and getRedoStateAt read through getLayers().
			s.getRedoStack(l).push(o);
		}catch(Exception e){}		
	}
	
	public static DrawElement popRedo(int l){
		DrawElement o = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Returns null when the redo stack is empty or the lookup fails.
			o = s.getRedoStack(l).pop();
		}catch(Exception e){}		
		return o;
	}

	public static boolean isRedoEmpty(int l){
		// Defaults to true, so a failed lookup reports an empty stack rather than a redo being
		// available.
		boolean r = true;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getRedoStack(l).isEmpty();
		}catch(Exception e){}		
		return r;
	}

	public static boolean isUndoEmpty(int l){
		boolean r = true;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getUndoStack(l).isEmpty();
		}catch(Exception e){}		
		return r;
	}
	
	public static void setCanvasHeight(int h){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			s.setCanvasHeight(h);
		}catch(Exception e){}
	}
	
	public static int getLayerCount(){
		int r = 0;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Returns 0 if the layer list cannot be reached; after addLayer, the new layer sits at
			// getLayerCount() - 1.
			r = s.getLayers().size();
		}catch(Exception e){}		
		return r;
	}
	
	public static Stack<DrawElement> getUndoStack(int l){
		Stack<DrawElement> r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Returns the layer's own Stack, not a copy, so pushes and pops on it change that
			// layer's undo history.
			r = s.getLayers().get(l).getUndoStack();
		}catch(Exception e){}		
		return r;
	}
	
	public static Stack<Layer> getLayers(){
    	Stack<Layer> r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// The returned Stack is the live layer list, which addLayer and removeLayerAt change
			// in place.
			r = s.getLayers();
		}catch(Exception e){}	
        return r;
    }

	public static DatabaseHandler getDataStore(){
        DatabaseHandler r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getDataStore();
		}catch(Exception e){}	
        return r;
    }
	
	public static void removeLayerAt(int i){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Stack.remove(int) shifts every later layer down by one, so an index held for any of
			// those layers now points one past it; an out-of-range i changes nothing.
			s.getLayers().remove(i);
		}catch(Exception e){}		
	}
	
	/**
	 * Returns the current page (layer) index that selectLayer writes.
	 */
	public static int getCurrentIndex(){
		int r = 0;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getCurrentIndex();
		}catch(Exception e){}	
		return r;
	}
	
	public static void refreshPicture(){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.refreshPicture();
		}catch(Exception e){}	
    }
	
	public static void pushLayerInt(int l, int i){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Pushes onto the stack returned by Scribbles.getLayerIds(l); every int-stack helper
			// below goes through the same call.
			s.getLayerIds(l).push(i);
		}catch(Exception e){}		
	}

	public static void setTextElement(TextElement o){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Hands the object to Scribbles.setTextElement; getTextElement reads it back and
			// returns null if the lookup throws.
			s.setTextElement(o);
		}catch(Exception e){}	
	}
	
	public static TextElement getTextElement(){
		TextElement o = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			o = s.getTextElement();
		}catch(Exception e){}	
		return o;
	}
	
	public static RecordingPaint getBrushPaint(){
		RecordingPaint r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getBrushPaint();
		}catch(Exception e){}	
		return r;
	}
	
	public static RecordingPath getPath(){
	    RecordingPath r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getPath();
		}catch(Exception e){}	
		return r;
	}
	
	public static Picture getPicture(){
		Picture r = null;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getPicture();
		}catch(Exception e){}	
		return r;
	}
	
	/**
	 * Returns the pointer count of the current touch.
	 */
	public static int getPointerCount(){
		int r = 0;
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getPointerCount();
		}catch(Exception e){}	
		return r;
	}
	
	public static boolean isMultiTouch(){
		boolean r = false;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			// Returns false if the lookup throws, the same as single touch.
			r = s.isMultiTouch();
		}catch(Exception e){}	
		return r;
	}
	
	public static int putPreference(String key, Object v){
		int r = 0;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Returns whatever Scribbles.putValue reports, or 0 if the call throws.
	    	r = s.putValue(key, v);
		}catch(Exception e){}	
		return r;
	}
	
	public static Object getPreference(String key){
		Object r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Returns Scribbles.getValue's result, or null if the call throws.
	    	r = s.getValue(key);
		}catch(Exception e){}	
		return r;		
	}
	
	public static SharedPreferences.Editor getDefaultPrefsEditor(){
		SharedPreferences.Editor r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
			r = s.getDefaultPrefsEditor();
		}catch(Exception e){}	
		return r;
	}
	
	public static void setMultiTouch(boolean p){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.setMultiTouch(p);
		}catch(Exception e){}	
	}
	
	public static void initAds(){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.initAds();
		}catch(Exception e){}	
	}
	
	public static int getCanvasHeight(){
		int r = 0;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getCanvasHeight();
		}catch(Exception e){}	
		return r;
	}
	
	public static void setScale(float f){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Stores the factor through Scribbles.setZoom, the value that getZoom reads back.
	    	s.setZoom(f);
		}catch(Exception e){}	
	}
	
	public static float getZoom(){
		// Falls back to 1f, an unscaled factor, when the lookup fails.
		float r = 1f;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getZoom();
		}catch(Exception e){}	
		return r;
	}
	
	/**
	 * Returns the last screen orientation, -1 until one is saved.
	 */
	public static int getLastOrientation(){
		// If the lookup throws, 0 comes back here instead of a stored orientation.
		int r = 0;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getLastOrientation();
		}catch(Exception e){}	
		return r;
	}

	public static void setSnapshot(Bitmap p){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Stored with Scribbles.setSavedBitmap and read back by getSnapshot through
	    	// getSavedBitmap.
	    	s.setSavedBitmap(p);
		}catch(Exception e){}	
	}
	
	public static Bitmap getSnapshot(){
		Bitmap r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getSavedBitmap();
		}catch(Exception e){}	
		return r;
	}
	
	/**
	 * Sets the drawing flag.
	 */
	public static void setDrawing(boolean p){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.setDrawing(p);
		}catch(Exception e){}	
	}
	
	public static void addLayer(){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Appends a fresh Layer with empty stacks and index -1 to the top of the layer list.
	    	s.getLayers().add(new Layer());
		}catch(Exception e){}	
	}
	
	public static void setCanvasWidth(int w){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.setCanvasWidth(w);
		}catch(Exception e){}	
	}
	
	/**
	 * Sets the last screen orientation.
	 */
	public static void setLastOrientation(int p){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.setLastOrientation(p);
		}catch(Exception e){}	
	}
	
	public static int getIntStackSize(int l){
		int r = 0;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	// Returns 0 when the stack is empty or the lookup fails.
	    	r = s.getLayerIds(l).size();
		}catch(Exception e){}	
		return r;
	}
	
	public static boolean isIntStackEmpty(int l){
		boolean r = true;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getLayerIds(l).isEmpty();
		}catch(Exception e){}	
		return r;
	}
	
	public static int peekIntStack(int l){
		// An empty stack throws EmptyStackException, which is caught and gives -1, the same value
		// a stored -1 returns.
		int r = -1;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getLayerIds(l).peek();
		}catch(Exception e){}	
		return r;
	}
	
	public static void popIntStack(int l){
		try{
			Scribbles s = (Scribbles) Scribbles.getAppContext();
			// The popped value is discarded, and popping an empty stack is silently ignored.
			s.getLayerIds(l).pop();
		}catch(Exception e){}		
	}
	
	public static Canvas getCanvas(){
		Canvas r = null;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getCanvas();
		}catch(Exception e){}	
		return r;
	}
	
	public static int getIntAt(int l, int i){
		// Counts from the bottom of the stack; returns 0 when i is out of range.
		int r = 0;
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	r = s.getLayerIds(l).get(i);
		}catch(Exception e){}	
		return r;
	}
	
	/**
	 * Sets the pointer count of the current touch.
	 */
	public static void setPointerCount(int n){
		try{
	    	Scribbles s = (Scribbles) Scribbles.getAppContext();
	    	s.setPointerCount(n);
		}catch(Exception e){}	
	}
	
}
