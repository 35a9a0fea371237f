package com.lorvelix.plaf;

/**
 * Constants for Tree Component
 * 
 *
 */
public interface TreeConstants
{
	/** Vertical space between "sibling" elements */
	int SIBLING_SPACING = 12;
	
	/** Horizontal space between child elements and parent elements (default)*/
	int PARENT_CHILD_SPACING = 35;
	
	/** Spacing as parent */
	int PARENT_CHILD_SPLIT_SPACING = 20;
	
	
	/** A border for a row */
	int X_PADDING = 1;
	int Y_PADDING = 1;
	
	
	/** Size of expand Icon */
	int EXPAND_ICON_WIDTH = 10;
	/**
	 * The expand icon is square. RowState uses these sizes for its expand hit area.
	 */
	int EXPAND_ICON_HEIGHT = EXPAND_ICON_WIDTH;
	
	
	/**
	 * Height in pixels between the 2 rows of text in annotation
	 */
	int ANN_V_SPACING = 2;

}
