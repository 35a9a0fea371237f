/*
 * Supplies a component set up to paint one callout's contents.
 */
package com.lorvelix;

import java.awt.Component;

interface CellRenderer {

	public abstract Component getCellRendererComponent( JCallOut callOut);

}
