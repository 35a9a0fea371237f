package com.lorvelix.plaf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.border.Border;

public abstract class AbstractShapeBorder implements Border
{
	/**
	 * Room kept for the shadow at the right and bottom edges, in pixels.
	 */
	static final int SHADOW_WIDTH = 2;
	static final int SHADOW_HEIGHT = 2;

	/**
	 * Margins of this border
	 */
	Insets insets = new Insets(1,1,1,1);

	Stroke defaultStroke = new BasicStroke(1f);

	/**
	 * Draws a dotted line. Use as constructor parameter
	 */
	public static final Stroke dottedStroke = new BasicStroke(1f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,10f,new float[] {2f,2f},2f);

	/**
	 * Stroke to use when drawing this border
	 */
	Stroke stroke = defaultStroke;


	public AbstractShapeBorder()
	{
	}

	/**
	 * Create this border with given stroke
	 * @param stroke
	 */
	public AbstractShapeBorder(Stroke stroke)
	{
		this.stroke = stroke;
	}


	@Override
	public Insets getBorderInsets(Component c)
	{
		// The same Insets instance is returned on every call, so a caller that changes it changes
		// this border's margins.
		return insets;
	}


}
