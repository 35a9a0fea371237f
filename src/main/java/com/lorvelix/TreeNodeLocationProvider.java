/*
 * Tracks the point at the right edge and vertical middle of one tree path's row. The tree is the
 * watched component. Tree expansion and collapse events are added to the inherited move and resize
 * events.
 */
package com.lorvelix;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

public class TreeNodeLocationProvider extends AbstractLocationProvider implements
        LocationProvider {



    private JTree tree;
    private TreePath path;

    public TreeNodeLocationProvider( JTree tree, TreePath path ){
        super( tree );
        this.tree = tree;
        this.path = path;
    }


    /**
     * Example: row bounds x 20, y 36, width 80, height 18 give (100, 45). A path with no visible
     * row gives (-1, -1).
     */
    public Point getLocation() {
        int row = tree.getRowForPath( path );
        if ( row != -1 ) {
            Rectangle rowBounds = tree.getRowBounds( row );
            return new Point( rowBounds.x+rowBounds.width, rowBounds.y+rowBounds.height / 2);
        }
        return new Point(-1, -1);

    }


    TreeExpansionListener tel = new TreeExpansionListener(){
        public void treeCollapsed(TreeExpansionEvent event) {
            fireLocationChanged( event );
        }

        public void treeExpanded(TreeExpansionEvent event) {
            fireLocationChanged( event );
        }
    };


    /**
     * The expansion listener is added and removed along with the inherited ones, so it exists only
     * while a location listener is registered.
     */
    protected void hookListeners() {
        super.hookListeners();
        tree.addTreeExpansionListener( tel );
    }

    protected void unhookListeners() {
        super.unhookListeners();
        tree.removeTreeExpansionListener( tel );
    }


}
