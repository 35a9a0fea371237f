/*
 * Checks the layout cache alone, with no tree UI: rows, expansion, model events and size flags
 * over JTree's default model, whose root holds colors, sports and food with four children each.
 */
package com.lorvelix.plaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The row numbering and size validity that HierarchicalTreeUI's passes rest on, over JTree's
 * default model with a hidden root.
 */
class CustomVariableHeightLayoutCacheTest {

    private CustomVariableHeightLayoutCache cache;
    private DefaultTreeModel model;
    private DefaultMutableTreeNode root;

    @BeforeEach
    void hiddenRootExpanded() {
        model = (DefaultTreeModel)new JTree().getModel();
        root = (DefaultMutableTreeNode)model.getRoot();
        cache = new CustomVariableHeightLayoutCache();
        // Root visibility is set while there is no model, so setModel numbers rows with the root
        // hidden from the start.
        cache.setRootVisible(false);
        cache.setModel(model);
        // Expanding the hidden root makes its three children rows 0 to 2. The cache does not
        // listen to the model itself; the listener added next is its only source of model events.
        cache.setExpandedState(path(), true);
        // Forwarded as BasicTreeUI forwards them.
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                cache.treeNodesChanged(e);
            }
            public void treeNodesInserted(TreeModelEvent e) {
                cache.treeNodesInserted(e);
            }
            public void treeNodesRemoved(TreeModelEvent e) {
                cache.treeNodesRemoved(e);
            }
            public void treeStructureChanged(TreeModelEvent e) {
                cache.treeStructureChanged(e);
            }
        });
    }

    /**
     * Builds a path by model child indices from the root: path(1, 0) is sports' first child.
     */
    private TreePath path(int... indices) {
        TreePath path = new TreePath(root);
        for (int index : indices)
            path = path.pathByAddingChild(model.getChild(path.getLastPathComponent(), index));
        return path;
    }

    @Test
    void rowsRunDepthFirstOverExpandedNodesFromHiddenRoot() {
        assertEquals(-1, cache.getRootNode().getRow());
        assertEquals(3, cache.getRowCount());
        assertEquals(path(0), cache.getPathForRow(0));

        // Expanding sports expands nothing above it and numbers its children after it.
        cache.setExpandedState(path(1), true);
        // The 7 rows are colors, sports, sports' four children, then food at row 6.
        assertEquals(7, cache.getRowCount());
        assertEquals(path(1, 0), cache.getPathForRow(2));
        assertEquals(6, cache.getRowForPath(path(2)));
        assertEquals(4, cache.getVisibleChildCount(path(1)));
        // Starting at sports' last child, only it and food remain.
        assertEquals(Collections.list(cache.getVisiblePathsFrom(path(1, 3))), List.of(path(1, 3), path(2)));

        // Collapsing keeps the children, which lose their rows.
        cache.setExpandedState(path(1), false);
        // sports is row 1 again once its children are hidden.
        CustomVariableHeightLayoutCache.TreeStateNode sports = cache.getNode(1);
        assertEquals(4, sports.getChildCount());
        assertEquals(-1, ((CustomVariableHeightLayoutCache.TreeStateNode)sports.getChildAt(0)).getRow());
        assertEquals(-1, cache.getRowForPath(path(1, 0)));
        // The hidden root is expanded and still counts as shown, though it has no row.
        assertTrue(cache.isExpanded(path()) && cache.getExpandedState(path()));
        assertFalse(cache.getExpandedState(path(1)));
    }

    @Test
    void expandingDeepPathExpandsItsAncestors() {
        // Collapsing the hidden root leaves no rows at all.
        cache.setExpandedState(path(), false);
        assertEquals(0, cache.getRowCount());
        // food is rows down from the root, so its row needs the root expanded first; its children
        // then take rows 3 to 6 after colors, sports and food.
        cache.setExpandedState(path(2), true);
        assertTrue(cache.getExpandedState(path()));
        assertEquals(7, cache.getRowCount());
        assertEquals(3, cache.getRowForPath(path(2, 0)));
    }

    @Test
    void sizesTurnInvalidOnExpansionAndModelEvents() {
        // The changes run in order and some undo earlier ones: games is inserted at 0 and then
        // removed as child 0, leaving the model as it began.
        Runnable[] changes = {
            () -> cache.setExpandedState(path(0), true),
            () -> cache.setExpandedState(path(0), false),
            () -> model.insertNodeInto(new DefaultMutableTreeNode("games"), root, 0),
            () -> model.removeNodeFromParent((DefaultMutableTreeNode)root.getChildAt(0)),
            () -> model.nodeChanged(root.getChildAt(0)),
            () -> model.nodeStructureChanged(root.getChildAt(0)),
            () -> cache.setRootVisible(true),
        };
        for (int i = 0; i < changes.length; i++) {
            // Marked valid before each change, so only that change can clear it.
            cache.setSizeValid(true);
            changes[i].run();
            assertFalse(cache.isSizeValid(), "change " + i);
        }
    }

    @Test
    void modelEventsKeepNodesInModelOrder() {
        // Rows: colors 0, blue 1, violet 2, red 3, yellow 4, sports 5, food 6.
        cache.setExpandedState(path(0), true);
        DefaultMutableTreeNode colors = (DefaultMutableTreeNode)root.getChildAt(0);
        // green at index 1 lands at row 2 and pushes violet to row 3, making 8 rows.
        model.insertNodeInto(new DefaultMutableTreeNode("green"), colors, 1);
        assertEquals(path(0, 1), cache.getPathForRow(2));
        assertEquals(path(0, 2), cache.getPathForRow(3));
        assertEquals(8, cache.getRowCount());

        // Removing blue makes green child 0 at row 1, and sports returns to row 5.
        model.removeNodeFromParent((DefaultMutableTreeNode)colors.getChildAt(0));
        assertEquals(path(0, 0), cache.getPathForRow(1));
        assertEquals(path(1), cache.getPathForRow(5));

        // A structure change makes the children again; the expanded node stays expanded.
        colors.removeAllChildren();
        colors.add(new DefaultMutableTreeNode("black"));
        // colors now holds black only, so the rows are colors, black, sports, food.
        model.nodeStructureChanged(colors);
        assertEquals(4, cache.getRowCount());
        assertEquals(path(0, 0), cache.getPathForRow(1));
        assertEquals(1, cache.getNode(0).getChildCount());

        // A new root is expanded unless it is a leaf, as JTree marks it, whatever the old one was.
        cache.setExpandedState(path(), false);
        // The old root was just collapsed, so the new root's expansion can only come from the
        // structure change.
        DefaultMutableTreeNode other = new DefaultMutableTreeNode("other");
        other.add(new DefaultMutableTreeNode("only"));
        model.setRoot(other);
        // The new root is hidden, so its one child is the only row.
        assertEquals(1, cache.getRowCount());
        assertEquals(new TreePath(new Object[] { other, other.getChildAt(0) }), cache.getPathForRow(0));
    }

    @Test
    void onlyInvalidatedNodesLoseTheirSize() {
        cache.setExpandedState(path(0), true);
        for (int row = 0; row < cache.getRowCount(); row++)
            cache.getNode(row).markSizeValid();
        // path(0, 1) is violet at row 2; blue and red at rows 1 and 3 keep their flags.
        cache.invalidatePathBounds(path(0, 1));
        assertFalse(cache.getNode(2).isNodeSizeValid());
        assertTrue(cache.getNode(1).isNodeSizeValid() && cache.getNode(3).isNodeSizeValid());

        // Clears every node made so far, including ones that have no row.
        cache.invalidateSizes();
        for (int row = 0; row < cache.getRowCount(); row++)
            assertFalse(cache.getNode(row).isNodeSizeValid());
    }
}
