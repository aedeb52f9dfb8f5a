/*
 * Holds one layer's undo and redo stacks of DrawElement, an Integer stack and an index that stays
 * -1 until setIndex is called; the getters hand out the stacks themselves, so callers push and pop
 * on them directly.
 */
package it.velvitra.scribbles;

import java.util.Stack;

public class Layer {
	
	private Stack<DrawElement> redoStack = new Stack<DrawElement>();
	private Stack<DrawElement> undoStack = new Stack<DrawElement>();
	private Stack<Integer> intStack = new Stack<Integer>();
	private int index = -1;
	
	public Stack<DrawElement> getRedoStack(){
		return redoStack;
	}
	
	public void setIndex(int i){
		index = i;
	}

	public Stack<DrawElement> getUndoStack(){
		return undoStack;
	}
	
	public Stack<Integer> getIntStack(){
		return intStack;
	}
	
	public int getIndex(){
		return index;
	}
}
