package com.lorvelix;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * One label is reused for every call, taking its text, colours and font from the callout.
 */
class DefaultCellRenderer extends JLabel implements CellRenderer {


	public DefaultCellRenderer(){

	}

	public Component getCellRendererComponent(JCallOut tree) {
		setText( tree.getText() );
		setBackground( tree.getBackground() );
		setForeground( tree.getForeground() );
		setFont( tree.getFont() );
		return this;
	}

}
