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
		// across and Y_BEND down, inside the shadow room. With width 40, the top edge runs from
		// x+6 to x+31 and the right edge lies at x+37.
		int[] xPoints = new int[]
			{ 
				x+X_BEND,          x+innerWidth-X_BEND,    x+innerWidth,           x+innerWidth,
          x+innerWidth-X_BEND,    x+X_BEND,          x,         x,
			}; 
		int[] yPoints = new int[]
			{ 
				y,            y,            y+Y_BEND,     y+innerHeight-Y_BEND, 
				y+innerHeight,     y+innerHeight,     y+innerHeight-Y_BEND, y+Y_BEND,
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
