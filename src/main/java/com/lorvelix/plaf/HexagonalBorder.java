package com.lorvelix.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;

public class HexagonalBorder extends AbstractShapeBorder
{
	/** The number of pixels to "lop off" the X corners  */
	int X_BEND = 6;
	int Y_BEND = 6;
	
	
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
		
		int innerWidth = width-SHADOW_WIDTH-1;
		int innerHeight = height-SHADOW_HEIGHT-1;
		

		// Eight vertices, clockwise from the top-left. Each corner is cut diagonally, X_BEND
		// across and Y_BEND down. With width 40, the top edge runs from x+6 to x+34.
		int[] xPoints = new int[]
			{ 
				x+X_BEND,          x+width-X_BEND,    x+width,           x+width,
          x+width-X_BEND,    x+X_BEND,          x,         x,
			}; 
		int[] yPoints = new int[]
			{ 
				y,            y,            y+Y_BEND,     y+height-Y_BEND, 
				y+height,     y+height,     y+height-Y_BEND, y+Y_BEND,
			};

		// construct a polygon
		Polygon hexagon = new Polygon(xPoints, yPoints, xPoints.length); 
		
		// draw the outline
		g2.draw(hexagon);
		// Color and stroke are restored because the Graphics is shared with later painting.
		g2.setColor(oldColor);
		g2.setStroke(oldStroke);
	}
	

}
