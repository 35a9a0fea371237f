/*
 * Paints the callout as a pale yellow rounded box with a pointer on its left, and puts a close
 * button at its right. The text is drawn by stamping the renderer's component through a
 * CellRendererPane. paint and getPreferredSize both ask the same renderer, so the box is sized
 * from the renderer plus fixed padding. The close button and clicks in the top-right corner both
 * call JCallOut.close.
 */
package com.lorvelix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class CallOutUI extends ComponentUI {


	JCallOut callOut;
	private CellRendererPane rendererPane;
	private CellRenderer renderer;

	public CallOutUI(){
		renderer = new DefaultCellRenderer();
	}

	public void installUI( JComponent c ){
		callOut = (JCallOut)c;

		callOut.setDoubleBuffered(false);

		callOut.setLayout( new BorderLayout() );

		// paint stamps through this pane, so it must exist before the first paint.
		if ((rendererPane = createCellRendererPane()) != null)
			callOut.add( rendererPane );
		addCloseButton();
        callOut.addMouseListener( new MouseAdapter(){
            public void mouseClicked( MouseEvent e){
                int x = e.getX();
                int y = e.getY();
                int width = callOut.getWidth();
                // The hit area is y 4 to 24 and the last 24 pixels of the width. For a 250 pixel
                // wide callout, x 226 to 249 closes it.
                if (y>3 && y < 25 && x > width-25 && x < width ) {
                    // hit close button
                    close();
                }
            }
        });
	}

	private CellRendererPane createCellRendererPane(){
		return new CellRendererPane();
	}


	public void uninstallUI( JComponent c ){

	}

	/**
	 * Geometry comes from the preferred size, not the actual bounds. The body starts at x 16 to
	 * leave room for the pointer. The text sits at (21, 2), dim.width - 90 wide, which leaves room
	 * for the button. The pointer is a triangle running from near the origin back to the body
	 * between y 12 and 21.
	 */
	public void paint( Graphics g, JComponent c ){
		g.setColor( new Color( 255, 255, 225) );

		Dimension dim = getPreferredSize( c );
		int rectX = 16;
		g.fillRoundRect( rectX,0, dim.width - rectX-1, dim.height-1, 10, 10);

		g.setColor( Color.black );
		g.drawRoundRect( rectX,0, dim.width - rectX-1, dim.height-1, 10, 10);

        Component component = renderer.getCellRendererComponent( callOut );

        rendererPane.paintComponent( g, component, callOut, rectX+5, 2, dim.width - 90, dim.height-5, true );

		int yCenter = dim.height / 2;


		int xPoint[] = { rectX+1, 1, rectX+1};
		int yPoint[] = { 12, 0, 21};

		g.setColor( new Color( 255, 255, 225) );
		g.fillPolygon( xPoint, yPoint,xPoint.length );

		g.setColor( Color.black );
		g.drawLine( rectX, 12,0,0 );
		g.drawLine( rectX, 21,0,0 );
	}

	public void update( Graphics g, JComponent c){
		if ( c.isOpaque()){
			g.setColor( c.getBackground() );
			g.fillRect( 0,0,c.getWidth(),c.getHeight());
		}
		paint( g, c );
	}

	/**
	 * Example: a label preferring 150 by 14 gives 250 by 24, so the body is 233 wide and the text
	 * area 160.
	 */
	public Dimension getPreferredSize(JComponent c) {

		Component component = renderer.getCellRendererComponent( callOut );

		Dimension preferredSize = component.getPreferredSize();

		preferredSize.width += 100;
		preferredSize.height += 10;

		return preferredSize;
	}

	public boolean contains( JComponent c, int x, int y){
		return c.inside(x,y);
	}

	void addCloseButton(){
		// These images must be present at the classpath root.
		ImageIcon upicon = new ImageIcon( getClass().getResource("/images/butflat.gif"));
		ImageIcon downicon = new ImageIcon( getClass().getResource("/images/butdown.gif"));
       	ImageIcon overicon = new ImageIcon( getClass().getResource("/images/but.gif"));

        Action closeAction = new AbstractAction("Close", upicon){
            public void actionPerformed( ActionEvent e){
                close();
            }
        };

        JButton btn = new JButton( closeAction );
		btn.setPressedIcon( downicon );

        callOut.add( btn, BorderLayout.EAST );
    }

    final void close(){
        callOut.close();
    }
}
