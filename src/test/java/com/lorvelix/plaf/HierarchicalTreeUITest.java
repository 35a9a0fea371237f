/*
 * Drives a JTree with HierarchicalTreeUI in a real window through the event thread and checks what
 * a user would see and do: where cells, connectors, shadows and expand icons are drawn, expanding
 * by the icon, selection and subtree highlight, arrow keys, editing, annotations from a caller's
 * renderer, model changes, a hidden root, closest-path hit testing and bounds under a tree border.
 * Each test paints into an image before reading bounds or pixels, since painting lays out the
 * chart. Clicks and key presses go straight to the tree with dispatchEvent, so no focus or real
 * mouse is needed.
 */
package com.lorvelix.plaf;

import static com.lorvelix.SwingTests.click;
import static com.lorvelix.SwingTests.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorvelix.HierarchicalTreeCellRenderer;

/**
 * JTree's default model drawn by HierarchicalTreeUI in a scroll pane in a window, as a user sees it.
 */
class HierarchicalTreeUITest {

    /**
     * The pale yellow expected behind the selected node's expanded subtree.
     */
    private static final int HIGHLIGHT = new Color(255, 255, 204).getRGB();

    private JFrame frame;
    private JTree tree;
    private DefaultTreeModel model;
    private DefaultMutableTreeNode root;

    @BeforeEach
    void showTree() throws Exception {
        edt(() -> {
            tree = new JTree();
            tree.setUI(new HierarchicalTreeUI());
            model = (DefaultTreeModel)tree.getModel();
            root = (DefaultMutableTreeNode)model.getRoot();
            frame = new JFrame();
            frame.getContentPane().add(new JScrollPane(tree));
            frame.setSize(700, 500);
            frame.setVisible(true);
        });
        // Painting once before each test lays out the chart, so bounds read in the test are ready.
        paint();
    }

    @AfterEach
    void dispose() throws Exception {
        edt(() -> frame.dispose());
    }

    /** Paints the tree as the window would, which also brings the layout up to date. */
    private BufferedImage paint() throws Exception {
        return edt(() -> {
            // Sized to the tree, not the window, so image coordinates equal the tree coordinates
            // getPathBounds reports.
            BufferedImage image = new BufferedImage(tree.getWidth(), tree.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            tree.paint(g);
            g.dispose();
            return image;
        });
    }

    /**
     * Names are matched against user objects one level at a time; a name that matches nothing
     * leaves the path where it is, so a misspelt name gives a shorter path rather than an error.
     */
    private TreePath path(String... names) {
        TreePath path = new TreePath(root);
        for (String name : names) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)path.getLastPathComponent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
                if (name.equals(child.getUserObject()))
                    path = path.pathByAddingChild(child);
            }
        }
        return path;
    }

    private Rectangle bounds(TreePath path) throws Exception {
        return edt(() -> tree.getPathBounds(path));
    }

    private static int centerY(Rectangle r) {
        return r.y + r.height / 2;
    }

    private void clickExpandIcon(TreePath path) throws Exception {
        Rectangle b = bounds(path);
        // The expand icon straddles the cell's right edge, so a click on that edge at mid-height
        // hits it; painting afterwards lays out the changed rows.
        click(tree, b.x + b.width, centerY(b), 1);
        paint();
    }

    @Test
    void drawsDefaultModelAsCentredChart() throws Exception {
        BufferedImage image = paint();
        Rectangle rootBounds = bounds(path());
        Rectangle colors = bounds(path("colors"));
        Rectangle sports = bounds(path("sports"));
        Rectangle food = bounds(path("food"));

        // The children stand in one column to the right of their parent, top to bottom.
        assertTrue(colors.x > rootBounds.x + rootBounds.width);
        assertEquals(colors.x, sports.x);
        assertEquals(colors.x, food.x);
        assertTrue(colors.y + colors.height < sports.y && sports.y + sports.height < food.y);
        // sports, the middle of three children, is centred level with its parent.
        assertEquals(centerY(sports), centerY(rootBounds));

        // The viewport's height, the area the chart is centred in.
        int height = tree.getParent().getHeight();
        int topGap = colors.y;
        int bottomGap = height - (food.y + food.height);
        // The chart margin, 4 + 4 pixels, is taken from the area before it is halved.
        assertTrue(Math.abs(topGap - bottomGap) <= 9, topGap + " above, " + bottomGap + " below");

        // The root and its three children all have children, so each shows the shadow and an
        // expand icon.
        for (Rectangle parent : new Rectangle[] { rootBounds, colors, sports, food }) {
            // The shadow border's shadow runs down the cell's right side.
            assertEquals(Color.lightGray.getRGB(), image.getRGB(parent.x + parent.width - 1, parent.y + 6));
            // The expand icon, 10 pixels square, is centred on the border's inner right edge,
            // one pixel in from the shadow; its cross is drawn from 3 pixels inside the box.
            int iconX = parent.x + parent.width - 7;
            int iconY = parent.y + (parent.height - 12) / 2;
            assertEquals(Color.BLACK.getRGB(), image.getRGB(iconX, iconY + 2));
            assertEquals(Color.BLACK.getRGB(), image.getRGB(iconX + 4, iconY + 5));
        }
        // A connector line is expected 5 pixels left of each child, at its vertical centre.
        for (Rectangle child : new Rectangle[] { colors, sports, food })
            assertEquals(Color.BLACK.getRGB(), image.getRGB(child.x - 5, centerY(child)), "connector into " + child);
    }

    @Test
    void expandIconClickExpandsAndCollapsesParent() throws Exception {
        TreePath colors = path("colors");
        clickExpandIcon(colors);
        assertTrue(tree.isExpanded(colors));
        // Root, colors, its four children, sports and food.
        assertEquals(8, tree.getRowCount());
        Rectangle parent = bounds(colors);
        Rectangle blue = bounds(path("colors", "blue"));
        // The children open a new column to the right of their parent.
        assertTrue(blue.x > parent.x + parent.width);

        clickExpandIcon(colors);
        assertFalse(tree.isExpanded(colors));
        // Back to the root and its three children.
        assertEquals(4, tree.getRowCount());
    }

    @Test
    void clickSelectsCellAndHighlightsExpandedSubtree() throws Exception {
        TreePath colors = path("colors");
        edt(() -> tree.expandPath(colors));
        paint();
        Rectangle cell = bounds(colors);
        // The middle of the cell is away from the expand icon, so the click selects rather than
        // toggles.
        click(tree, cell.x + cell.width / 2, centerY(cell), 1);
        assertEquals(colors, tree.getSelectionPath());

        BufferedImage image = paint();
        Rectangle blue = bounds(path("colors", "blue"));
        Rectangle sports = bounds(path("sports"));
        // A point at colors' left edge, level with blue, lies inside colors' expanded subtree and
        // is highlighted; the gap just above sports lies outside it and is not.
        assertEquals(HIGHLIGHT, image.getRGB(cell.x + 2, blue.y + 2));
        assertNotEquals(HIGHLIGHT, image.getRGB(sports.x + 2, sports.y - 2));
    }

    @Test
    void arrowKeysMoveSelectionByRows() throws Exception {
        // Row 1 is colors; the arrow keys step through the cache's row order.
        edt(() -> tree.setSelectionRow(1));
        pressKey(KeyEvent.VK_DOWN);
        assertEquals(2, tree.getMinSelectionRow());
        pressKey(KeyEvent.VK_UP);
        // Two presses up from row 2 land on row 0, the root.
        pressKey(KeyEvent.VK_UP);
        assertEquals(0, tree.getMinSelectionRow());
    }

    private void pressKey(int keyCode) throws Exception {
        // Dispatched directly to the tree, so the result does not depend on keyboard focus.
        edt(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                                  keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void tripleClickEditsInsideBorderAndMargin() throws Exception {
        edt(() -> {
            tree.setEditable(true);
            tree.expandPath(path("colors"));
        });
        paint();
        TreePath blue = path("colors", "blue");
        Rectangle cell = bounds(blue);
        // Three clicks start editing with the default editor; the point is 12 pixels in from the
        // cell's right edge.
        click(tree, cell.x + cell.width - 12, centerY(cell), 3);
        assertTrue(tree.isEditing());

        // ShadowBorder insets (1, 1, 3, 3) and the default cell margin (2, 4, 2, 8).
        Component editor = tree.getComponent(tree.getComponentCount() - 1);
        // The editor is the tree's last child component while editing. From the insets: x + 1 + 4
        // = x + 5, y + 1 + 2 = y + 3, width less 1 + 3 + 4 + 8 = 16, height less 1 + 3 + 2 + 2 =
        // 8.
        assertEquals(new Rectangle(cell.x + 5, cell.y + 3, cell.width - 16, cell.height - 8), editor.getBounds());

        edt(() -> {
            // Finds the text field inside the editor near its top right corner.
            JTextField field = (JTextField)SwingUtilities.getDeepestComponentAt(editor, editor.getWidth() - 2, 2);
            field.setText("a much longer blue");
            // postActionEvent fires the field's action, which commits the edit into the model.
            field.postActionEvent();
        });
        paint();
        assertFalse(tree.isEditing());
        assertEquals("a much longer blue", ((DefaultMutableTreeNode)blue.getLastPathComponent()).getUserObject());
        // The committed, longer text widens the cell once it is laid out again.
        assertTrue(bounds(blue).width > cell.width);
    }

    /** A caller's renderer: one annotation line under each cell, defaults for margin and border. */
    static class AnnotatingRenderer extends DefaultTreeCellRenderer implements HierarchicalTreeCellRenderer {
        /**
         * One label is reused for every annotation; only its text changes per node.
         */
        final JLabel annotation = new JLabel();
        /**
         * Counts calls so a test can tell whether the UI asked for annotations at all.
         */
        int annotationsAsked;

        public Component getTreeCellAnnotationRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            annotationsAsked++;
            annotation.setText("about " + value);
            return annotation;
        }

        public Insets getCellMargin(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean leadIndex) {
            return null;
        }

        public Border getCellBorder(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean leadIndex) {
            // A new border on every call.
            return new ShadowBorder();
        }
    }

    @Test
    void annotationPropertyRemovesAndRestoresAnnotations() throws Exception {
        AnnotatingRenderer renderer = new AnnotatingRenderer();
        edt(() -> tree.setCellRenderer(renderer));
        paint();
        // The height with one annotation line under each cell.
        Dimension withAnnotations = edt(() -> tree.getPreferredSize());
        assertTrue(renderer.annotationsAsked > 0);

        // Turning the client property off should stop the UI asking the renderer and remove the
        // annotation room.
        edt(() -> tree.putClientProperty("JTree.annotation", Boolean.FALSE));
        renderer.annotationsAsked = 0;
        paint();
        Dimension without = edt(() -> tree.getPreferredSize());
        assertEquals(0, renderer.annotationsAsked);
        assertTrue(without.height < withAnnotations.height);

        edt(() -> tree.putClientProperty("JTree.annotation", Boolean.TRUE));
        paint();
        assertTrue(renderer.annotationsAsked > 0);
        // Turning it back on restores exactly the first size.
        assertEquals(withAnnotations, edt(() -> tree.getPreferredSize()));
    }

    @Test
    void replacedUiStopsHearingClientProperties() throws Exception {
        // Has no assertions: it passes when the property change and the painting under BasicTreeUI
        // throw nothing, since edt fails on anything thrown on the event thread.
        edt(() -> {
            tree.setUI(new BasicTreeUI());
            tree.putClientProperty("JTree.annotation", Boolean.FALSE);
        });
        paint();
    }

    @Test
    void modelInsertsAndRemovalsShowInChart() throws Exception {
        DefaultMutableTreeNode games = new DefaultMutableTreeNode("games");
        // Index 1 puts games between colors and sports, so it takes row 2.
        edt(() -> model.insertNodeInto(games, root, 1));
        paint();
        TreePath gamesPath = path("games");
        assertEquals(2, tree.getRowForPath(gamesPath));
        Rectangle gamesBounds = bounds(gamesPath);
        assertTrue(gamesBounds.y > bounds(path("colors")).y && gamesBounds.y < bounds(path("sports")).y);

        edt(() -> model.removeNodeFromParent(games));
        paint();
        assertEquals(-1, tree.getRowForPath(gamesPath));
        // A removed node has no cache node, so its bounds are null.
        assertNull(bounds(gamesPath));
        assertEquals(4, tree.getRowCount());
    }

    @Test
    void hiddenRootNumbersItsChildrenFromZero() throws Exception {
        edt(() -> {
            // With the root hidden its children are numbered from 0: colors 0, its children 1 to
            // 4, sports 5.
            tree.setRootVisible(false);
            tree.expandPath(path("colors"));
        });
        paint();
        assertEquals(-1, tree.getRowForPath(path()));
        assertEquals(path("colors"), tree.getPathForRow(0));
        assertEquals(path("colors", "yellow"), tree.getPathForRow(4));
        assertEquals(5, tree.getRowForPath(path("sports")));
        // The root's children still share one column though the root is not drawn.
        assertEquals(bounds(path("colors")).x, bounds(path("food")).x);
    }

    @Test
    void closestPathCountsBothDimensions() throws Exception {
        Rectangle rootBounds = bounds(path());
        Rectangle food = bounds(path("food"));
        // Level with food but far to its left, under the root cell: the root is nearer.
        assertEquals(path(), tree.getClosestPathForLocation(rootBounds.x + 5, centerY(food)));
        // Just right of food, on its row, though the wider sports cell reaches further right.
        assertEquals(path("food"), tree.getClosestPathForLocation(food.x + food.width + 5, centerY(food)));
        // A point inside the sports cell has distance 0 to it.
        assertEquals(path("sports"), tree.getClosestPathForLocation(bounds(path("sports")).x + 3, centerY(bounds(path("sports")))));
    }

    @Test
    void pathBoundsAreCopiesShiftedByTreeInsets() throws Exception {
        TreePath sports = path("sports");
        Rectangle first = bounds(sports);
        // Moving the returned rectangle must not move the row, since bounds come back as copies.
        first.translate(40, 40);
        assertEquals(bounds(sports), bounds(sports));
        assertNotEquals(first, bounds(sports));

        Rectangle plain = bounds(sports);
        // A left border inset of 30 moves every cell right by 30.
        edt(() -> tree.setBorder(new EmptyBorder(10, 30, 0, 0)));
        paint();
        Rectangle shifted = bounds(sports);
        assertEquals(plain.x + 30, shifted.x);
        assertEquals(shifted, bounds(sports));
        // Hit testing uses the same shifted coordinates.
        assertEquals(path("sports"), tree.getClosestPathForLocation(shifted.x + 1, shifted.y + 1));
    }
}
