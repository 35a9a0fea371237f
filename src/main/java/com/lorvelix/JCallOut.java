/*
 * Shows a callout inside a Swing Popup placed relative to an invoker, and follows the point a
 * LocationProvider reports. Each update converts the point to screen coordinates and checks it
 * against the invoker's visible viewport area. showHidePopup then creates the popup lazily and
 * shows it only while the component is visible and the point is on screen. A Popup cannot be
 * moved, so each new location replaces the popup. close hides it and unregisters from the
 * provider.
 */
package com.lorvelix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.PopupFactory;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JCallOut extends JComponent {
    String text = "";
    private Component invoker;
    private int desiredLocationX;
    private int desiredLocationY;
    PopupExt popup;
    private LocationProvider locationProvider;
    static int ID;
    /**
     * Each instance takes the next value of the shared counter: the first gets 1, the second 2.
     */
    private int id = ++ID;
    /**
     * Set by the visibility check. While false, the popup stays hidden even if the component is
     * visible.
     */
    boolean onScreen = false;

    public JCallOut(){
		setUI( new CallOutUI() );
		setOpaque( false );
		setFont( new Font("Verdana", Font.PLAIN, 10 ));
        setLayout(new BorderLayout());
        setBackground( new Color( 255, 255, 225) );
	}

    public boolean isOptimizedDrawingEnabled() {
    	return false;
    }

    public void setText( String str ){
		text = str;
	}

	public String getText(){
		return text;
	}


	/**
	 * Kept in a field so the same instance is passed to both add and remove.
	 */
	LocationChangedListener locationChangedListener = new LocationChangedListener(){
        public void locationChanged(ActionEvent e) {
            JCallOut.this.locationChanged();
        }
    };

	/**
	 * invoker must be a JComponent that is showing, and the provider's point is in its
	 * coordinates. setVisible is not called here, so showing depends on the current visible flag.
	 */
	public void show( Component invoker, LocationProvider locationProvider){
		this.locationProvider = locationProvider;
        ((JComponent)invoker).setDoubleBuffered(false);
        this.invoker = invoker;
        Point location = locationProvider.getLocation();

        updateScreenLocation( invoker, location.x, location.y);

        locationProvider.addLocationChangedListener(locationChangedListener);
    }

    /**
     * translatePoint returns its argument unchanged.
     */
    public void locationChanged(){
        // re-read the location from the provider and update the screen position

        Point location = locationProvider.getLocation();

        location = translatePoint( location );

        updateScreenLocation( invoker, location.x, location.y);

    }

    private Point translatePoint(Point location) {
        return location;
    }

    /**
     * With a null invoker, x and y are screen coordinates and always count as on screen. If the
     * component is already visible, setVisible does nothing and the earlier showHidePopup call
     * decides.
     */
    public void show( Component invoker, int x, int y) {
        this.invoker = invoker;
        if ( invoker != null) {
            updateScreenLocation(invoker, x, y);
        }
        else {
            onScreen = true;
            setLocation( x, y);
        }
        setVisible( true );
    }

    /**
     * Example: an invoker at (100, 50) on screen with point (120, 40) places the popup at (220,
     * 90).
     */
    private void updateScreenLocation(Component invoker, int x, int y) {
        Point invokerOrigin = invoker.getLocationOnScreen();
        onScreen = isPointVisible( invoker, x, y );
        setLocation( invokerOrigin.x+x, invokerOrigin.y+y );
        showHidePopup();
    }

    /**
     * Inside a viewport the point is in view coordinates, so it is tested against the view
     * position and the viewport size. For view position (0, 100) and size 300 by 200, y 350 fails,
     * and so does a tree provider's (-1, -1). Without a viewport parent, every point passes.
     */
    private boolean isPointVisible( Component invoker, int x, int y) {
        Component cmp = invoker.getParent();
        if ( cmp instanceof JViewport) {
            JViewport viewPort = (JViewport)cmp;
            Point visibleTop = viewPort.getViewPosition();
            Rectangle visibleRect = new Rectangle( visibleTop, viewPort.getSize());
            if ( visibleRect.contains(x,y)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    public Component getInvoker() {
        return invoker;
    }

    /**
     * Does not move the component itself; the point is kept for the popup. An existing popup is
     * rebuilt at the new point, but none is created here while it is null.
     */
    public void setLocation( int x, int y) {
        desiredLocationX = x;
        desiredLocationY = y;
        if (popup != null) {
            popup = createPopup();
        }
        showHidePopup();
    }
    Point adjustPopupLocationToFitScreen(int xposition, int yposition) {
        return new Point( xposition, yposition );
    }


    private PopupExt createPopup() {
        PopupExt oldPopup = popup;
        if ( oldPopup != null )
            oldPopup.hide();
        Point p =  adjustPopupLocationToFitScreen( desiredLocationX, desiredLocationY );
        desiredLocationX = p.x;
        desiredLocationY = p.y;
        // The factory may put this component in a lightweight container. Making that container
        // non-opaque lets what lies beneath show around the rounded corners and the pointer.
        PopupExt popup = new PopupExt( PopupFactory.getSharedInstance().getPopup( invoker, this, desiredLocationX, desiredLocationY ));
        Container parent = getParent();
        if (parent instanceof JComponent) {
            final JComponent px = (JComponent)parent;
            px.setOpaque( false );
            px.setDoubleBuffered(false);
            System.out.println( "Light popup " + px );
        }
        return popup;
    }



	public void setVisible( boolean b ){
        boolean oldVisible = isVisible();
        if (b != oldVisible) {
            super.setVisible(b);
            showHidePopup();
        }
    }

    private void showHidePopup() {
        if (isVisible() && onScreen) {
            if ( popup == null) {
                popup = createPopup();
            }
            showPopup0(true);
        }
        else {
            showPopup0(false);
        }
    }

    void showPopup0( boolean b ) {
        if ( !b ) {
            if ( popup != null )
                popup.hide();
        }
        else if ( popup != null ) {
            popup.show();
        }
    }

    /**
     * locationProvider stays null after showing by coordinates, so there is nothing to unregister.
     */
    public void close() {
        setVisible( false );
        if ( locationProvider != null )
            locationProvider.removeLocationChangedListener( locationChangedListener );
    }



	/**
	 * Demo: pressing the mouse with Alt held in the tree shows a callout for the selected node,
	 * named "Hello world" when nothing is selected.
	 */
	public static void main( String args[]){
		final JFrame frame = new JFrame();
		frame.setSize( 500,400);
		final JTree tree = new JTree();
		frame.getContentPane().add( new JScrollPane(tree));
		tree.addMouseListener( new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				if (e.isAltDown() ) {
					TreePath selPath = tree.getSelectionPath();
					String name = "Hello world";
					if ( selPath != null) {
						TreeNode treeNode = (TreeNode)selPath.getLastPathComponent();
						name = treeNode.toString();
					}

					String text = "<html><b>Name:</b> "+name+"<br>"+
						          "Set up a <i>home</i> network</html>";

					JCallOut callOut = new JCallOut();
					callOut.setText( text );
					callOut.show( (Component)e.getSource(), new TreeNodeLocationProvider(tree,selPath ));
				}
			}
		});
		frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		frame.setVisible(true);
	}
}
