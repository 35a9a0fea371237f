/*
 * A JLabel that copies the callout's text, colors and font onto itself and returns itself, so one
 * label serves every paint.
 */
package com.lorvelix;

import java.awt.Component;

import javax.swing.JLabel;

class DefaultCellRenderer extends JLabel implements CellRenderer {


	public DefaultCellRenderer(){

	}

	public Component getCellRendererComponent(JCallOut callOut) {
		setText( callOut.getText() );
		setBackground( callOut.getBackground() );
		setForeground( callOut.getForeground() );
		setFont( callOut.getFont() );
		return this;
	}

}
