package com.lorvelix.plaf;

import java.awt.Rectangle;

/**
 * This is a "value object" that contains information about the layout 
 * of content in a Row.
 * <p>
 * The row consist of the following parts:
 * <ul>
 * <li>Content information, typically icon and text</li>
 * <li>Expand/Collapse icon</li>
 * </ul>
 * 
 * 
 */
public class RowState
{
	/**
	 * 0 means the expand control sits on the right edge; see isLocationInExpandControl.
	 */
	private int layout = 0;
	
	/**
	 * Row number, first row has number 0 
	 */
	int row;
	
	int childCount;
	
	
	/**
	 * Layout for row content
	 */
	public int getLayout()
	{
		return layout;
	}
	
	
	
	/**
	 * Set layout for row content
	 */
	public void setLayout(int layout)
	{
		this.layout = layout;
	}

	
	/**
	 * Set width and height
	 */
	public void setDimension(int width, int height)
	{
		// Only the size changes; location and the other rectangles stay as they are.
		rowRect.width = width;
		rowRect.height = height;
	}
	
	
	/**
	 * Set width and height. This includes sub controls
	 * such as expand/collapse control.
	 */
	public void setFullDimension(int width, int height)
	{
		rowWithInfoRect.width = width;
		rowWithInfoRect.height = height;
	}
	
	/**
	 * Get bounds of this row include children.
	 * <p>
	 * The original rectangle is returned, so changing its 
	 * contents will change the state of this instance.
	 * 
	 * 
	 * @return Returns the bounds that includes all child
	 *         elements of this row.
	 */
	Rectangle getBoundsIncludeChildren()
	{
		return rowWithChildRect;
	}
	
	public void setDimensionIncludeChildren(int width, int height)
	{
		rowWithChildRect.width = width;
		rowWithChildRect.height = height;
	}

	
	/**
	 * Get bounds of this row including all information icons
	 * <p>
	 * The original rectangle is returned, so changing its 
	 * contents will change the state of this instance.
	 * 
	 * @return Returns the row with information rectangle
	 */
	public Rectangle getFullBounds()
	{
		return rowWithInfoRect;
	}
	
	
	/**
	 * Getbounds
	 * <p>
	 * The original rectangle is returned, so changing its 
	 * contents will change the state of this instance.
	 */
	public Rectangle getBounds()
	{
		return rowRect;
	}
	
	
	/**
	 * Set bounds of this row instance
	 * 
	 * @param rowBounds
	 */
	public void setBounds(Rectangle rowBounds)
	{
		// The given rectangle is kept, not copied. The info bounds take its location but keep
		// their own size.
		rowRect = rowBounds;
		rowWithInfoRect.x = rowRect.x;
		rowWithInfoRect.y = rowRect.y;
	}

	
	/**
	 * Set row location
	 * 
	 * @param x
	 * @param y
	 */
	public void setLocation(int x, int y)
	{
		rowRect.x = x;
		rowRect.y = y;

		// The info bounds always share the content bounds' origin.
		rowWithInfoRect.x = rowRect.x;
		rowWithInfoRect.y = rowRect.y;
	}
	
	
	/**
	 * Set location of the bounds that include children
	 */
	public void setLocationWithChild(int x, int y)
	{
		rowWithChildRect.x = x;
		rowWithChildRect.y = y;
	}
	
	
	/**
	 * Check if specified mouse location is in the expand/collapse control of this row
	 */
	public boolean isLocationInExpandControl(int mouseX, int mouseY)
	{
		// Layout 0 puts the control on the right edge. Any other value puts it below the row. For
		// a row at (100,50) of size 80x20, layout 0 gives x 175, y 55, and other layouts give x
		// 135, y 70. The hit area is 10x10.
		if(layout == 0)
		{
			// Y-centered control
			Rectangle expandBounds = new Rectangle(rowRect.x+rowRect.width-TreeConstants.EXPAND_ICON_WIDTH/2, rowRect.y+(rowRect.height-TreeConstants.EXPAND_ICON_HEIGHT)/2, TreeConstants.EXPAND_ICON_WIDTH, TreeConstants.EXPAND_ICON_HEIGHT);
			return expandBounds.contains(mouseX, mouseY);
		}
		else
		{
			// X-centered control
			Rectangle expandBounds = new Rectangle(rowRect.x+(rowRect.width-TreeConstants.EXPAND_ICON_WIDTH)/2, rowRect.y+rowRect.height, TreeConstants.EXPAND_ICON_WIDTH, TreeConstants.EXPAND_ICON_HEIGHT);
			return expandBounds.contains(mouseX, mouseY);
		}
	}
	
	
	int getRow()
	{
		return row;
	}
	
	
	/**
	 * Set the row number of this instance
	 * 
	 * @param row The row to set.
	 */
	public void setRow(int row)
	{
		this.row = row;
	}
	
	
	/**
	 * Set number of direct children of this row
	 */
	public void setChildCount(int childCount)
	{
		this.childCount = childCount;
	}
	
	/**
	 * Direct children of this row
	 */
	public int getChildCount()
	{
		return childCount;
	}
	
	/**
	 * Bounds of the row including its children
	 */
	Rectangle rowWithChildRect = new Rectangle();
	
	
	/**
	 * Row width and height for content 
	 */
	Rectangle rowRect = new Rectangle();
	
	/**
	 * Row bounds including information icons
	 */
	Rectangle rowWithInfoRect = new Rectangle();
	

}
