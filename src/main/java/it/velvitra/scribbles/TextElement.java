/*
 * Holds one text style entry: size with its minimum and maximum, color, font index, an id, a
 * selection flag and a string-resource name; id and fontIndex start at -1 until set.
 */
package it.velvitra.scribbles;

public class TextElement {

	private int size, color, minSize, maxSize;
	private int id = -1;
	private String resourceName = null;
	private int fontIndex = -1;
	private boolean selected = false;
	
	public TextElement() {
		super();
	}
	
	public int getId(){
		return id;
	}
	
	public void setResourceName(String s){
		resourceName = s;
	}
	
	public void setSelected(boolean s){
		selected = s;
	}
	
	public void setId(int i){
		id = i;
	}
	
	public String getResourceName(){
		return resourceName;
	}
	
	public void setSize(int f){
		size = f;
	}
	
	public int getSize(){
		return size;
	}
	
	public void setColor(int f){
		color = f;
	}
	
	public int getColor(){
		return color;
	}	
	
	public void setMinSize(int f){
		minSize = f;
	}
	
	public int getMinSize(){
		return minSize;
	}
	
	public void setMaxSize(int f){
		maxSize = f;
	}
	
	public int getMaxSize(){
		return maxSize;
	}
	
	public void setFontIndex(int f){
		fontIndex = f;
	}
	
	public int getFontIndex(){
		return fontIndex;
	}
	
	@Override
	public String toString() {
		// getIdentifier returns 0 when no string has this name, and getString(0) then throws
		// Resources.NotFoundException, so resourceName must name an existing string.
		int stringId = MainActivity.getInstance().getResources().getIdentifier(resourceName, "string", 
		    	MainActivity.getInstance().getPackageName());
		return MainActivity.getInstance().getString(stringId);
	}
	
}
