package com.lorvelix;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

/**
 * A hierarchical tree cell render. This cell renderer can render annotations associated with
 * a node, and draw a path between the nodes
 */
public interface HierarchicalTreeCellRenderer extends TreeCellRenderer {

	/**
	 * Returns a component for an associated secondary annotation to the node. A
	 * good example would be the comment column in a bibliographical thesuarus or Windows Explorer file info.
	 */
	public Component getTreeCellAnnotationRendererComponent( JTree tree, Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf, int row,
                                                boolean hasFocus);



	/**
	 * Returns the margin for the specific JTree cell instance. This margin is
	 * entirely separate from the margin between levels. When looking at the toplevel nodes in a Jtree, the margin 
	 * is the padding between each node. The &quot;between level margin&quot; is the padding between different levels.
	 */
	public Insets getCellMargin( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean leadIndex );

	/**
	 * Returns the border drawn around the node for decoration etc.
	 */
	public Border getCellBorder( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean leadIndex );
}
