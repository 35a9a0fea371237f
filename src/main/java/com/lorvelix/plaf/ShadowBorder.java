/*
 * Draws a rectangular outline in the component's foreground color, plus a light gray shadow on the
 * right and bottom edges, and widens its insets to make room for that shadow.
 */
package com.lorvelix.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

/**
 * A rectangular border with a shadow on the right and bottom sides
 */
public class ShadowBorder extends AbstractShapeBorder 
{
	public ShadowBorder()
	{
		init();
	}
	
	public ShadowBorder(Stroke stroke)
	{
		super(stroke);
		init();
	}
	
	void init()
	{
		// Insets order is top, left, bottom, right, so only the bottom and right get the extra
		// shadow room.
		insets = new Insets(1,1,1+SHADOW_HEIGHT,1+SHADOW_WIDTH);
	}
	
	@Override
	public boolean isBorderOpaque() 
	{
		return false;
	}


	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		Graphics2D g2 = (Graphics2D)g;
		final Color oldColor = g.getColor(); 
		final Stroke oldStroke = g2.getStroke();

		g2.setColor(c.getForeground());
		g2.setStroke(stroke);
		// Shrinks the outline so the shadow fits: with width 40, the outline spans x to x+37 and
		// the shadow fills x+38 and x+39.
		width = width-SHADOW_WIDTH-1;
		height = height-SHADOW_HEIGHT-1;
		g2.drawRect(x, y, width, height);
			
		// Draw the shadow
		g2.setColor(Color.lightGray);
		g2.fillRect(x+width+1, y+SHADOW_HEIGHT+1, SHADOW_WIDTH, height);
		g2.fillRect(x+SHADOW_WIDTH+1, y+height+1, width, SHADOW_HEIGHT);
		
		// Restores the caller's color and stroke so later painting on the shared Graphics is
		// unaffected.
		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
	}
}
