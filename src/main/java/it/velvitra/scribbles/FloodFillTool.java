/*
 * Fills a connected region of one exact color with a scanline flood fill and records each filled
 * horizontal run as a moveTo/lineTo segment in a RecordingPath, which is what the caller gets
 * back. floodFill copies the source into a working ARGB_8888 bitmap and paints runs on that copy
 * to mark them as visited. It queues one seed for each run of matching pixels found in the rows
 * above and below. The task field must be set before the call, because the loops check whether it
 * was cancelled, and a cancelled fill returns an emptied path.
 */
package it.velvitra.scribbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFillTool {
	
	private int[] tolerance = { 0, 0, 0, 0 }; // TOLERANCIA	
	private int[] targetColorParts = { 0, 0, 0, 0 };
	private int fillColor = 0;
	private Context context;
	private RecordingPath path;
	private short eventId = 9;
    private int cachedPixels[] = null;
    
	/**
	 * Must be assigned before floodFill runs, since the fill loop and the seed loop read
	 * task.isCancelled() without a null check.
	 */
	public AsyncTask<Void, Void, RecordingPath> task;
	
	public FloodFillTool(Context ctx){
		super();
		context = ctx;
		path = new RecordingPath();
		eventId = AppLogger.getLogLevel(context, "FloodFill");
		AppLogger.log(ctx, AppLogger.formatMessage("FloodFill", "FloodFill", ""), eventId);
	}

	public RecordingPath floodFill(Bitmap bitmap, Point point, int targetColor, int newColor) {
				
		// The fill marks visited pixels with setPixel, so it works on this copy and leaves the
		// caller's bitmap untouched; the copy is dropped and only the path is returned.
		Bitmap workingBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas wCanvas = new Canvas(workingBitmap);
		wCanvas.drawBitmap(bitmap, 0f, 0f, null);
		// The same path instance is returned on every call, so resetting it here also wipes
		// whatever an earlier call handed out.
		path.reset();
		
		int width = workingBitmap.getWidth();
	    int height = workingBitmap.getHeight();
	    setColorComponents(targetColor); // estraiamo i componenti RGBA corrispondenti al target
	    setFillColor(newColor); // settiamo il colore di riempimento
	    // With equal colors, filled pixels would still match the target and would be queued again
	    // and again, so an empty path is returned instead.
	    if (targetColor == fillColor){
	    	AppLogger.log(context, AppLogger.formatMessage("FloodFill", "floodFill", "pixel identici"), eventId);
	    	path.reset();
	    }else{
		    Queue<Point> queue = new LinkedList<Point>(); // lista
		    do {
		        // The seed pixel itself is not tested; x walks left while the neighbour matches.
		        // Example: targets at x = 3..7 on row 5 with seed x = 5 give a start of x = 3.
		        int x = point.x;
		        int y = point.y;
		        // Move to the left as necessary.
		        while (x > 0 && workingBitmap.getPixel(x - 1, y) == targetColor) {
		        	x--;
		        }
		        
	        	path.moveTo(x, y);
	        	AppLogger.log(context, AppLogger.formatMessage("FloodFill", "floodFill", "moveTo: (," + x + "," + y + ")"), eventId);
		        // Each flag stays true across a run of matching pixels in the neighbour row, so
		        // only one seed is queued per run. Example: above-row pattern target, target,
		        // other, target queues two seeds.
		        boolean spanAbove = false, spanBelow = false;
		        // Fill it and continue up and down as necessary.
		        while (x < width && workingBitmap.getPixel(x, y) == targetColor && !task.isCancelled()) {	
		        	
		            workingBitmap.setPixel(x, y, fillColor);
		            if (!spanAbove && y > 0 && workingBitmap.getPixel(x, y - 1) == targetColor) {
		                queue.add(new Point(x, y - 1));
		                spanAbove = true; // Have at least 1.
		            } else if (spanAbove && y > 0 && workingBitmap.getPixel(x, y - 1) != targetColor) {
		                spanAbove = false; // Missed.
		            }
		            if (!spanBelow && y < height - 1 && workingBitmap.getPixel(x, y + 1) == targetColor) {
		                queue.add(new Point(x, y + 1));
		                spanBelow = true; // Have at least 1.    
		            } else if (spanBelow && y < height - 1 && workingBitmap.getPixel(x, y + 1) != targetColor) {
		                spanBelow = false; // Missed.
		            }
			        x++;
		        }
		        
		        AppLogger.log(context, AppLogger.formatMessage("FloodFill", "floodFill", "lineTo: (," + x + "," + y + ")"), eventId);
        		// x has stepped one past the last filled pixel, so the row-5 example records
        		// moveTo(3,5) then lineTo(8,5).
        		path.lineTo(x, y);

		        // poll returns null once the queue is empty, which ends the loop.
		        point = queue.poll();
		    } while (point != null && !task.isCancelled());
	    }
	    if(task.isCancelled()){
	    	AppLogger.log(context, AppLogger.formatMessage("FloodFill", "floodFill", "timeout request"), eventId);
	    	path.reset();
	    }else{
	    	AppLogger.log(context, AppLogger.formatMessage("FloodFill", "floodFill", "request complete"), eventId);
	    }
	    return path;
    }
	
	public void setColorComponents(int color){
		targetColorParts[0] = Color.red(color);
		targetColorParts[1] = Color.green(color);
		targetColorParts[2] = Color.blue(color);
		targetColorParts[3] = Color.alpha(color);
	}
	
	public void setFillColor(int color){
		fillColor = color;
	}
	
	public void setTolerance(int t){
		tolerance = new int[]{t,t,t,t};
	}	
	
}
