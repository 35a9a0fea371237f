/*
 * Keeps a mirror tree of TreeStateNode objects for a TreeModel and turns it into row numbers,
 * expansion answers and bounds for the tree UI. Nodes are made lazily: the root when the model is
 * set, and a node's children the first time it is expanded, so lookups through parts never opened
 * return null or -1. Every change to expansion, root visibility or structure goes through
 * changed(), which rebuilds visibleNodes from scratch and clears sizeValid. Model events reach the
 * cache only when a caller forwards them. Per-node nodeSizeValid flags tell the UI which cells to
 * measure again.
 */
package com.lorvelix.plaf;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Layout cache for HierarchicalTreeUI. It keeps one TreeStateNode per model node reached and
 * numbers the visible ones depth-first over the expanded nodes, as JTree does. Geometry is left to
 * the UI: each node carries the RowState the UI lays out, and getBounds answers from the node
 * dimensions. Anything that changes what the chart shows clears isSizeValid until the UI's next
 * size pass sets it again.
 */
public class CustomVariableHeightLayoutCache extends AbstractLayoutCache {

    /**
     * Null while there is no model or the model has no root; replaced wholesale by setModel.
     */
    private TreeStateNode rootNode;

    /**
     * The visible nodes in row order. A hidden root is not among them.
     */
    private final List<TreeStateNode> visibleNodes = new ArrayList<TreeStateNode>();

    /**
     * Set true through setSizeValid after a size pass and false by every change here, so a caller
     * that sees true can reuse the last layout.
     */
    private boolean sizeValid;

    public TreeStateNode getRootNode() {
        return rootNode;
    }

    /**
     * Unlike getPathForRow this does no range check, so a row outside 0 to getRowCount() - 1
     * throws IndexOutOfBoundsException.
     */
    public TreeStateNode getNode(int row) {
        return visibleNodes.get(row);
    }

    public boolean isSizeValid() {
        return sizeValid;
    }

    public void setSizeValid(boolean sizeValid) {
        this.sizeValid = sizeValid;
    }

    /**
     * The new root starts collapsed with no children made, so with a hidden root the row count is
     * 0 until the root is expanded. All earlier nodes, their expansion and their RowStates are
     * dropped.
     */
    public void setModel(TreeModel newModel) {
        super.setModel(newModel);
        rootNode = null;
        if(newModel != null && newModel.getRoot() != null)
            rootNode = new TreeStateNode(new TreePath(newModel.getRoot()));
        changed();
    }

    /**
     * Only the row numbers change; the nodes and their expansion are kept.
     */
    public void setRootVisible(boolean rootVisible) {
        super.setRootVisible(rootVisible);
        changed();
    }

    public int getRowCount() {
        return visibleNodes.size();
    }

    public TreePath getPathForRow(int row) {
        if(row < 0 || row >= visibleNodes.size())
            return null;
        return visibleNodes.get(row).getTreePath();
    }

    /**
     * Returns -1 both for a path with no node and for a node without a row, such as a hidden root
     * or one under a collapsed ancestor.
     */
    public int getRowForPath(TreePath path) {
        TreeStateNode node = getNodeForPath(path);
        return node == null ? -1 : node.getRow();
    }

    /**
     * A copy of the node dimensions, so callers may shift it without moving the laid out row.
     */
    public Rectangle getBounds(TreePath path, Rectangle placeIn) {
        // The row check means hidden and collapsed-away nodes give null even though they may still
        // hold a RowState.
        TreeStateNode node = getNodeForPath(path);
        if(node == null || node.getRow() < 0)
            return null;
        return getBounds(node, placeIn);
    }

    /**
     * Reuses placeIn when one is given, which lets getPathClosestTo loop without a new Rectangle
     * per row. A null from getNodeDimensions is passed on as null.
     */
    private Rectangle getBounds(TreeStateNode node, Rectangle placeIn) {
        Rectangle bounds = getNodeDimensions(node.getUserObject(), node.getRow(),
                                             node.getLevel(), node.isExpanded(), placeIn);
        if(bounds == null)
            return null;
        if(placeIn == null)
            return new Rectangle(bounds);
        placeIn.setBounds(bounds);
        return placeIn;
    }

    /**
     * The chart is two-dimensional, so the distance counts on both axes: a row whose bounds hold
     * the point has distance 0. Rows not laid out yet are passed over.
     */
    public TreePath getPathClosestTo(int x, int y) {
        TreePath closest = null;
        long closestDistance = Long.MAX_VALUE;
        Rectangle bounds = new Rectangle();
        for(TreeStateNode node : visibleNodes) {
            if(getBounds(node, bounds) == null)
                continue;
            // For bounds at x 10 with width 20 the row covers x 10 to 29. A point at x 35 gives dx
            // = max(0, max(-25, 6)) = 6, and one at x 15 gives dx = 0. Working in long keeps the
            // squares from overflowing int for far-off points.
            long dx = Math.max(0, Math.max(bounds.x - x, x - (bounds.x + bounds.width - 1)));
            long dy = Math.max(0, Math.max(bounds.y - y, y - (bounds.y + bounds.height - 1)));
            long distance = dx * dx + dy * dy;
            // The strict comparison keeps the earliest row on a tie; with no laid out rows the
            // result stays null.
            if(distance < closestDistance) {
                closestDistance = distance;
                closest = node.getTreePath();
            }
        }
        return closest;
    }

    public Enumeration<TreePath> getVisiblePathsFrom(TreePath path) {
        int row = getRowForPath(path);
        if(row < 0)
            return null;
        // Snapshot of that row and every later one, so later changes to visibleNodes do not reach
        // the enumeration.
        List<TreePath> paths = new ArrayList<TreePath>();
        for(int i = row; i < visibleNodes.size(); i++)
            paths.add(visibleNodes.get(i).getTreePath());
        return Collections.enumeration(paths);
    }

    public int getVisibleChildCount(TreePath path) {
        TreeStateNode node = getNodeForPath(path);
        if(node == null || !isShown(node))
            return 0;
        // Counts every visible descendant, not only direct children: sports expanded over four
        // leaves gives 4, and each of those leaves would add its own shown children if it had any.
        return countVisibleDescendants(node);
    }

    /**
     * A collapsed child still counts 1, but its own children do not.
     */
    private int countVisibleDescendants(TreeStateNode node) {
        int count = 0;
        if(node.isExpanded()) {
            for(int i = 0; i < node.getChildCount(); i++)
                count += 1 + countVisibleDescendants((TreeStateNode)node.getChildAt(i));
        }
        return count;
    }

    /**
     * Expanding a path expands its ancestors too. Collapsing keeps the node's children.
     */
    public void setExpandedState(TreePath path, boolean isExpanded) {
        if(isExpanded) {
            expand(path);
        }
        else {
            TreeStateNode node = getNodeForPath(path);
            // Collapsing a path with no node, for example one never loaded, changes no flag,
            // though the rows are still renumbered below.
            if(node != null)
                node.setExpanded(false);
        }
        // Runs even when nothing changed, so sizeValid is always cleared.
        changed();
    }

    /**
     * Recurses up to the root first so each ancestor loads its children before the next lookup:
     * getNodeForPath needs a parent with childrenLoaded, so expanding the child first would find
     * nothing. Stops and returns null when a path component is not found in the model.
     */
    private TreeStateNode expand(TreePath path) {
        TreePath parentPath = path.getParentPath();
        if(parentPath != null && expand(parentPath) == null)
            return null;
        TreeStateNode node = getNodeForPath(path);
        if(node != null)
            node.setExpanded(true);
        return node;
    }

    /**
     * Reports the flag alone, so a node under a collapsed ancestor can still answer true;
     * getExpandedState also requires it to be shown.
     */
    public boolean isExpanded(TreePath path) {
        TreeStateNode node = getNodeForPath(path);
        return node != null && node.isExpanded();
    }

    /**
     * Expanded and shown.
     */
    public boolean getExpandedState(TreePath path) {
        TreeStateNode node = getNodeForPath(path);
        return node != null && node.isExpanded() && isShown(node);
    }

    /**
     * A node is shown when it has a row; a hidden root counts as shown.
     */
    private boolean isShown(TreeStateNode node) {
        return node.getRow() >= 0 || node == rootNode;
    }

    /**
     * Walks every node made so far, including those under collapsed parents, so they are measured
     * again when next shown.
     */
    public void invalidateSizes() {
        if(rootNode != null) {
            Enumeration<TreeNode> nodes = rootNode.preorderEnumeration();
            while(nodes.hasMoreElements())
                ((TreeStateNode)nodes.nextElement()).nodeSizeValid = false;
        }
        sizeValid = false;
    }

    /**
     * Only the one node is marked; its ancestors and children keep their flags.
     */
    public void invalidatePathBounds(TreePath path) {
        TreeStateNode node = getNodeForPath(path);
        if(node != null)
            node.nodeSizeValid = false;
        sizeValid = false;
    }

    /**
     * Without child indices the node of the event's path itself changed, as the root does.
     */
    public void treeNodesChanged(TreeModelEvent e) {
        // Sizes change but no rows move, so this clears sizeValid without renumbering. Children of
        // a node whose children were never made have no nodes to mark.
        TreeStateNode node = getNodeForPath(e.getTreePath());
        int[] indices = e.getChildIndices();
        if(node != null) {
            if(indices == null || indices.length == 0)
                node.nodeSizeValid = false;
            else if(node.childrenLoaded) {
                for(int index : indices)
                    ((TreeStateNode)node.getChildAt(index)).nodeSizeValid = false;
            }
        }
        sizeValid = false;
    }

    /**
     * The parent's size is invalidated too, since a leaf that gets children gets an expand icon.
     * The indices come in ascending order, so each insert lands at its final index.
     */
    public void treeNodesInserted(TreeModelEvent e) {
        TreeStateNode node = getNodeForPath(e.getTreePath());
        if(node != null) {
            node.nodeSizeValid = false;
            // Children never made are left alone: they are read from the model, new ones included,
            // on first expansion.
            if(node.childrenLoaded) {
                // For indices {1, 3} the child for 1 goes in first, so the later insert at 3
                // already counts it.
                for(int index : e.getChildIndices())
                    node.insert(node.createChild(index), index);
            }
        }
        changed();
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        TreeStateNode node = getNodeForPath(e.getTreePath());
        if(node != null) {
            node.nodeSizeValid = false;
            if(node.childrenLoaded) {
                int[] indices = e.getChildIndices();
                // Removing from the highest index down keeps the lower indices valid: for {0, 2}
                // the node at 2 goes before the one at 0, which would otherwise shift it to index
                // 1.
                for(int i = indices.length - 1; i >= 0; i--)
                    node.remove(indices[i]);
            }
        }
        changed();
    }

    /**
     * A path of length one may name a new root: all is made again, and the root is expanded unless
     * it is a leaf, as JTree marks it. Otherwise the node's children are made again from the model.
     */
    public void treeStructureChanged(TreeModelEvent e) {
        TreePath path = e.getTreePath();
        if(path == null || path.getParentPath() == null) {
            // setModel drops every node and its expansion and already renumbers; the root is
            // expanded afterwards and changed() below numbers its new children.
            setModel(treeModel);
            if(rootNode != null && !rootNode.isLeaf())
                rootNode.setExpanded(true);
        }
        else {
            TreeStateNode node = getNodeForPath(path);
            if(node != null) {
                // The subtree's old nodes, and any expansion below this node, are dropped. The
                // node keeps its own expanded flag and makes its children again at once only when
                // expanded.
                node.removeAllChildren();
                node.childrenLoaded = false;
                node.nodeSizeValid = false;
                if(node.isExpanded())
                    node.loadChildren();
            }
        }
        changed();
    }

    /**
     * Finds the node through the model's child indices. Returns null for a path that leaves the
     * model or passes a node whose children were never made.
     */
    private TreeStateNode getNodeForPath(TreePath path) {
        if(path == null || rootNode == null)
            return null;
        TreePath parentPath = path.getParentPath();
        // The root is matched with equals against its user object; deeper levels go by the model's
        // index of the child, one recursion per path component.
        if(parentPath == null)
            return rootNode.getUserObject().equals(path.getLastPathComponent()) ? rootNode : null;
        TreeStateNode parent = getNodeForPath(parentPath);
        if(parent == null || !parent.childrenLoaded)
            return null;
        int index = treeModel.getIndexOfChild(parent.getUserObject(), path.getLastPathComponent());
        // A model index past the children made so far has no node yet, so it gives null rather
        // than an exception.
        if(index < 0 || index >= parent.getChildCount())
            return null;
        return (TreeStateNode)parent.getChildAt(index);
    }

    /**
     * Every change costs one walk over all nodes made so far, collapsed subtrees included.
     */
    private void changed() {
        visibleNodes.clear();
        if(rootNode != null)
            updateRows(rootNode, true);
        sizeValid = false;
    }

    /**
     * Numbers the nodes depth-first. Nodes under a collapsed ancestor get row -1, and so does a
     * hidden root, whose first child gets row 0.
     */
    private void updateRows(TreeStateNode node, boolean shown) {
        // Reset first, because a node that drops out of view would otherwise keep its old row;
        // that is also why the loop below walks collapsed children.
        node.row = -1;
        if(shown && (node != rootNode || isRootVisible())) {
            node.row = visibleNodes.size();
            visibleNodes.add(node);
        }
        // shown passes on only through expanded nodes, so a hidden but expanded root still hands
        // it to its children.
        for(int i = 0; i < node.getChildCount(); i++)
            updateRows((TreeStateNode)node.getChildAt(i), shown && node.isExpanded());
    }

    /**
     * The cached state of one model node. Its children are the nodes of the model's children,
     * made when it is first expanded and kept when it collapses.
     */
    public class TreeStateNode extends DefaultMutableTreeNode {

        /**
         * Fixed at creation; the user object is the model node at its end.
         */
        private final TreePath path;

        private boolean expanded;

        /**
         * True once the children were made from the model; cleared by treeStructureChanged before
         * they are made again.
         */
        private boolean childrenLoaded;

        /**
         * -1 when not shown; written only by updateRows.
         */
        private int row = -1;

        /**
         * The cache only stores it and drops it along with the node.
         */
        private RowState rowState;

        /**
         * Cleared here by every change that can alter the cell's size and set again through
         * markSizeValid.
         */
        private boolean nodeSizeValid;

        TreeStateNode(TreePath path) {
            super(path.getLastPathComponent());
            this.path = path;
        }

        public TreePath getTreePath() {
            return path;
        }

        public int getRow() {
            return row;
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * Asks the model rather than counting made children, so a node never expanded is still
         * told apart from a leaf.
         */
        public boolean isLeaf() {
            return treeModel.isLeaf(getUserObject());
        }

        public int getModelChildCount() {
            return treeModel.getChildCount(getUserObject());
        }

        public RowState getRowState() {
            return rowState;
        }

        public void setRowState(RowState rowState) {
            this.rowState = rowState;
        }

        public boolean isNodeSizeValid() {
            return nodeSizeValid;
        }

        public void markSizeValid() {
            nodeSizeValid = true;
        }

        /**
         * A change invalidates the node's size, since a vertical annotation's room depends on it.
         */
        void setExpanded(boolean expanded) {
            // Loading comes first so that whenever expanded is true, childrenLoaded is too.
            if(expanded && !childrenLoaded)
                loadChildren();
            if(this.expanded != expanded)
                nodeSizeValid = false;
            this.expanded = expanded;
        }

        void loadChildren() {
            // Appends after any existing children, so it is only called while the node has none:
            // at first expansion and after removeAllChildren.
            for(int i = 0; i < getModelChildCount(); i++)
                add(createChild(i));
            childrenLoaded = true;
        }

        TreeStateNode createChild(int index) {
            return new TreeStateNode(path.pathByAddingChild(treeModel.getChild(getUserObject(), index)));
        }
    }
}
