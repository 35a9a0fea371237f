/*
 * Checks JCallOut in a real window: where show places it on screen with an invoker offset or with
 * no invoker, how a TreeNodeLocationProvider pins it to a tree row as rows move and scroll, its
 * close box and its preferred size. Each test builds a frame with a label above a scrolled JTree
 * at a fixed screen position, and closes the callout and frame afterwards. Screen positions are
 * read on the event thread, and moves are checked with waitFor, since the callout may reach its
 * new place only after the call that changed the tree returns.
 */
package com.lorvelix;

import static com.lorvelix.SwingTests.click;
import static com.lorvelix.SwingTests.edt;
import static com.lorvelix.SwingTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JCallOutTest {

    private JFrame frame;
    private JLabel label;
    private JTree tree;
    private JScrollPane scrollPane;
    private JCallOut callOut;

    @BeforeEach
    void showWindow() throws Exception {
        edt(() -> {
            frame = new JFrame();
            label = new JLabel("invoker");
            tree = new JTree();
            scrollPane = new JScrollPane(tree);
            frame.getContentPane().add(label, "North");
            frame.getContentPane().add(scrollPane);
            frame.setLocation(30, 20);
            frame.setSize(500, 400);
            frame.setVisible(true);
            callOut = new JCallOut();
            callOut.setText("<html><b>Name:</b> sports</html>");
        });
        // getLocationOnScreen throws unless the component is showing, so setup waits for it.
        waitFor(() -> tree.isShowing());
    }

    @AfterEach
    void dispose() throws Exception {
        edt(() -> {
            callOut.close();
            frame.dispose();
        });
    }

    private Point screenOf(java.awt.Component c, int x, int y) throws Exception {
        return edt(() -> {
            Point origin = c.getLocationOnScreen();
            return new Point(origin.x + x, origin.y + y);
        });
    }

    private Point callOutOnScreen() throws Exception {
        return edt(() -> showingAt());
    }

    /** Where the callout shows on screen, or null; called on the event thread. */
    private Point showingAt() {
        return callOut.isShowing() ? callOut.getLocationOnScreen() : null;
    }

    /** The right edge of the path's row, halfway down, on screen: where the pointer's tip goes. */
    private Point rowTip(TreePath path) throws Exception {
        Rectangle row = edt(() -> tree.getPathBounds(path));
        return screenOf(tree, row.x + row.width, row.y + row.height / 2);
    }

    private TreePath sports() {
        // With the root shown and its children collapsed, rows run root 0, colors 1, sports 2.
        return tree.getPathForRow(2);
    }

    @Test
    void showsAtInvokerOriginPlusOffset() throws Exception {
        edt(() -> callOut.show(label, 50, 40));
        assertEquals(screenOf(label, 50, 40), callOutOnScreen());
    }

    @Test
    void showsAtScreenPointWithoutInvoker() throws Exception {
        edt(() -> callOut.show(null, 400, 300));
        assertEquals(new Point(400, 300), callOutOnScreen());
    }

    @Test
    void followsTreeNodeAndHidesOutsideViewport() throws Exception {
        TreePath sports = sports();
        edt(() -> callOut.show(tree, new TreeNodeLocationProvider(tree, sports)));
        // The callout's origin is expected at the row's right edge, halfway down.
        assertEquals(rowTip(sports), callOutOnScreen());

        // Expanding colors pushes sports down by colors' children.
        edt(() -> tree.expandRow(1));
        Point moved = rowTip(sports);
        assertTrue(waitFor(() -> moved.equals(showingAt())));

        // Shrinking the viewport above the row hides the callout; scrolling to the row shows it.
        edt(() -> {
            // A 100-pixel-high frame leaves no room in the viewport for row 2.
            frame.setSize(500, 100);
            frame.validate();
        });
        assertTrue(waitFor(() -> !callOut.isShowing()));
        // Scrolls so that the row sits 10 pixels below the viewport's top.
        edt(() -> scrollPane.getViewport().setViewPosition(new Point(0, tree.getPathBounds(sports).y - 10)));
        assertTrue(waitFor(() -> callOut.isShowing()));
        assertEquals(rowTip(sports), callOutOnScreen());
    }

    @Test
    void closeBoxClosesAndStopsFollowing() throws Exception {
        int listeners = tree.getTreeExpansionListeners().length;
        edt(() -> callOut.show(tree, new TreeNodeLocationProvider(tree, sports())));
        // Following a tree node adds one expansion listener, which closing must remove again.
        assertEquals(listeners + 1, tree.getTreeExpansionListeners().length);

        // 10 pixels in from the top right corner, where the close box is.
        click(callOut, callOut.getWidth() - 10, 10, 1);
        assertFalse(callOut.isShowing());
        assertEquals(listeners, tree.getTreeExpansionListeners().length);
        edt(() -> tree.expandRow(1));
        // Gives any late move a chance to show the callout again before checking that it stays
        // hidden.
        Thread.sleep(100);
        assertFalse(edt(() -> callOut.isShowing()));
    }

    @Test
    void preferredSizeAddsPointerAndCloseBoxRoom() throws Exception {
        Dimension text = edt(() -> {
            // The text is measured by a plain JLabel with the callout's HTML and font; the pointer
            // and close box are expected to add 100 pixels across and 10 down.
            JLabel renderer = new JLabel(callOut.getText());
            renderer.setFont(callOut.getFont());
            return renderer.getPreferredSize();
        });
        assertEquals(new Dimension(text.width + 100, text.height + 10), edt(() -> callOut.getPreferredSize()));
    }
}
