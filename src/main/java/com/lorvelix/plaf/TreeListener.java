package com.lorvelix.plaf;

import java.awt.Rectangle;

/**
 * An internal listener-interface used to notify the tree component
 * that an area needs to be repainted.
 * 
 *
 */
interface TreeListener
{
	/**
	 * Request repaint of this area in the tree
	 * 
	 * @param rc
	 */
	void repaintRequested(Rectangle rc);

}
