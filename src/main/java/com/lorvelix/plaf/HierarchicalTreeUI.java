/*
 * Lays out and paints a Swing tree as a diagram of boxed cells joined by connector lines, not as
 * indented rows. Each node of the layout cache carries a RowState that three recursive passes fill
 * and read in order. prepareRowDimensionWithChildren measures each cell and its subtree box from
 * the bottom up. computeRowLocationWithChildren then places them from the top down, and
 * paintRowAndChildren draws the cells, expand icons and connectors from the stored bounds.
 * recomputeSizes ties the passes together and is reached from paint, getPreferredSize and
 * updateSize. Client properties on the tree switch annotations and antialiasing, or force
 * remeasuring, through a listener that installUI registers and uninstallUI removes.
 */
package com.lorvelix.plaf;

import com.lorvelix.HierarchicalTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

public class HierarchicalTreeUI extends BasicTreeUI implements TreeConstants {

    /**
     * Border for every cell when the installed renderer is not a HierarchicalTreeCellRenderer; its
     * insets are added to each cell's measured size, and the same border is painted around the
     * cell.
     */
    private static final Border DEFAULT_BORDER = new ShadowBorder();

    /**
     * Fallback padding between a cell's border and its renderer content, used when no hierarchical
     * renderer is installed or it returns null: top 2, left 4, bottom 2, right 8.
     */
    private static final Insets DEFAULT_MARGIN = new Insets(2, 4, 2, 8);

    /**
     * Client property key; only an explicit Boolean.FALSE turns painting off, and while it is off
     * updateSize leaves sizes marked invalid until the property changes again.
     */
    private static final String JTREE_PAINTING = "JTree.painting";

    /**
     * Painter for direction 0, which places children to the right of their parent and stacks them
     * vertically.
     */
    RowPainter horizontalHierachicalRowPainter = new HierachicalRowPainter(0);

    /**
     * Painter for direction 1, which places children below their parent and sets them side by
     * side.
     */
    RowPainter verticalHierachicalRowPainter = new HierachicalRowPainter(1);

    /**
     * Read only by getRowPainter; 0 gives the horizontal painter at every depth, and any other
     * value alternates painters by depth.
     */
    private int direction = 0;

    /**
     * Row count at the last full measurement; a different current count forces remeasuring even
     * when the cache reports its sizes as valid.
     */
    int lastRowCount = 0;

    /**
     * Outer padding of the whole diagram, and the amount by which the selection group highlight
     * grows past the subtree box.
     */
    int HIGHLIGHT_MARGIN = 4;

    /**
     * Added to the preferred size and used as the diagram's top-left origin, so the highlight
     * rectangle grown by HIGHLIGHT_MARGIN around the outermost group still fits inside the
     * component.
     */
    Insets margin =
        new Insets(HIGHLIGHT_MARGIN, HIGHLIGHT_MARGIN, HIGHLIGHT_MARGIN,
                   HIGHLIGHT_MARGIN);

    /**
     * Substitute for a null result from getInsets, so inset arithmetic never has to check for
     * null.
     */
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    /**
     * super.installUI must run first, because it creates treeState, which the decode methods
     * invalidate. The current client property values are read before the listener is added, so a
     * tree that already has them set starts in that mode.
     */
    public void installUI(JComponent c) {
        super.installUI(c);

        decodeAnnotation(c.getClientProperty(ANNOTATION_PROPERTY));
        decodeAntiAlias(c.getClientProperty(ANTI_ALIAS_PROPERTY));

        c.addPropertyChangeListener(customPropListener);
    }

    /**
     * The listener is removed before the superclass tears down the UI, so a property change during
     * uninstall no longer reaches decode methods that use treeState.
     */
    public void uninstallUI(JComponent c) {
        c.removePropertyChangeListener(customPropListener);
        super.uninstallUI(c);
    }

    /**
     * Defaults to on; a missing client property also means on, see decodeAntiAlias.
     */
    private boolean antiAlias = true;

    /**
     * Read by getAnnotationComponent, so turning it off drops the annotation from both measuring
     * and painting.
     */
    private boolean showAnnotation = true;

    private static final String ANNOTATION_PROPERTY = "JTree.annotation";

    private static final String ANTI_ALIAS_PROPERTY = "JTree.antialias";

    /**
     * Any change of this client property invalidates every cached cell size.
     */
    private static final String RENDERER_PROPERTY = "JTree.renderer";


    /**
     * Clears BasicTreeUI's drawingCache and brings the layout up to date before anything is drawn.
     * It shifts the origin by the tree insets because RowState bounds are kept relative to the
     * area inside them. Afterwards it restores both the antialias hint and the translation, so the
     * Graphics is handed back as it came.
     */
    public void paint(Graphics g, JComponent c) {


        Graphics2D g2 = (Graphics2D)g;

        drawingCache.clear();

        JTree tree = (JTree)c;


        // The painters below read RowState bounds only, so these must be measured and positioned
        // before drawing starts.
        recomputeSizes();

        Insets insets = getTreeInsets();


        // Connector lines and icon outlines are drawn in whatever color is current, so black is
        // set as the starting color.
        g.setColor(Color.BLACK);
        g.translate(insets.left, insets.top);

        CustomVariableHeightLayoutCache customTreeState =
            (CustomVariableHeightLayoutCache)treeState;

        CustomVariableHeightLayoutCache.TreeStateNode rootNode = customTreeState.getRootNode();


        TreePath rootPath = rootNode.getTreePath();
        int row = rootNode.getRow();
        // The painter for the root is chosen by its path depth, like every other node, so the
        // orientation of the root sets the pattern for the whole tree.
        RowPainter rowPainter = getRowPainter(rootPath, row);


        // The previous hint is saved so the Graphics can be restored after the subtree is painted.
        Object oldAntiAliasingHint =
                    g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            antiAlias ?
                            RenderingHints.VALUE_ANTIALIAS_ON :
                            RenderingHints.VALUE_ANTIALIAS_OFF);

        rowPainter.paintRowAndChildren(g, rootNode, tree);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    oldAntiAliasingHint);


        // Undoes the inset translation made before painting; CellRendererPane keeps the components
        // it painted as children, so they are cleared from the pane here.
        g.translate(-insets.left, -insets.top);
        // And we're done
        rendererPane.removeAll();

    }

    private void paintLog(String string) {
    }

    int nodesRecomputed = 0;

    /**
     * A staleness check in two stages. A changed row count, for example after an expand that adds
     * 3 rows, or sizes invalidated in the cache cause remeasuring and then repositioning. A change
     * only in the tree's width or height, as when a window is resized, causes repositioning alone.
     */
    void recomputeSizes() {


        CustomVariableHeightLayoutCache customTreeState =
            (CustomVariableHeightLayoutCache)treeState;

        // Either condition means cell sizes or the set of visible nodes may have changed since the
        // last measurement.
        boolean sizeChanged =
            !customTreeState.isSizeValid() || lastRowCount != customTreeState.getRowCount();

        if(sizeChanged) {
            // Counter that prepareRowDimension increments for every cell it actually measures.
            nodesRecomputed = 0;
            CustomVariableHeightLayoutCache.TreeStateNode rootNode = customTreeState.getRootNode();


            TreePath rootPath = rootNode.getTreePath();
            int row = rootNode.getRow();

            RowPainter rowPainter = getRowPainter(rootPath, row);
            // Measuring starts at the root with its own row number; a negative root row produces a
            // zero-sized cell in prepareRowDimension, so only the children take up space.
            rowPainter.prepareRowDimensionWithChildren(rootNode, row, tree);


            // Marked valid only after the full pass, so the next call skips measuring unless
            // something invalidates it again.
            customTreeState.setSizeValid(true);

            paintLog("Node recomputed = "+nodesRecomputed);

            lastRowCount = customTreeState.getRowCount();
        }

        // Positions depend on the viewport size because recomputePositions centers the diagram, so
        // a resize alone must also reposition.
        if(sizeChanged || (tree.getWidth() != lastDimension.width || tree.getHeight() != lastDimension.height)) {
            recomputePositions();

            lastDimension.width = tree.getWidth() ;
            lastDimension.height = tree.getHeight();
        }


    }

    /**
     * Computes where the root's subtree box starts, then lets the painters place every node from
     * there. It centers the diagram on the axis along which the root's children stack. For
     * example, with 500 px of visible height left after insets and margins and a root group 300 px
     * high, the horizontal layout starts at y = 100.
     */
    void recomputePositions() {
        long s1 = System.currentTimeMillis();

        CustomVariableHeightLayoutCache customTreeState =
            (CustomVariableHeightLayoutCache)treeState;
        CustomVariableHeightLayoutCache.TreeStateNode rootNode = customTreeState.getRootNode();


        TreePath rootPath = rootNode.getTreePath();
        int row = rootNode.getRow();
        RowPainter rowPainter = getRowPainter(rootPath, row);


        // The root's RowState comes from the measuring pass, so this method is only valid after
        // recomputeSizes has measured at least once.
        RowState rowState = rootNode.getRowState();

        Rectangle rootDim =
            rowState.getBoundsIncludeChildren();


        // Inside a JViewport the visible area is the viewport's size, not the tree's own size, so
        // centering follows what the user can see.
        Dimension visibleArea =
            getViewPortSize(tree);

        Insets insets = getTreeInsets();
        // Tree insets and the outer margin are removed from the available area before it is
        // compared with the diagram size.
        visibleArea.width -= insets.left + insets.right;
        visibleArea.height -= insets.top + insets.bottom;

        visibleArea.width -= margin.left + margin.right;
        visibleArea.height -= margin.top + margin.bottom;

        // Starts at the margin offset; on the centered axis the value below replaces the margin
        // instead of adding to it.
        Point treeTop = new Point(margin.left , margin.top );
        int direction = rowPainter.getDirection();
        // In direction 0 children stack vertically, so leftover height is split; in direction 1
        // leftover width is split.
        if(direction == 0) {
            if(visibleArea.height > rootDim.height) {
                treeTop.y = (visibleArea.height - rootDim.height)/2;
            }
        }
        else {
            if(visibleArea.width > rootDim.width) {
                treeTop.x = (visibleArea.width - rootDim.width)/2;
            }
        }


        // Every descendant position derives from this origin through the recursive placement.
        rowPainter.computeRowLocationWithChildren(rootNode,
                                                  treeTop.x ,
                                                  treeTop.y );

        long e1 = System.currentTimeMillis();

        paintLog("Loca compute time "+(e1-s1));
    }

    /*
        Picks the painter for a node; in vertical mode the orientation
        alternates with the depth of the path.
     */
    protected RowPainter getRowPainter(TreePath rootPath, int row) {
        int depth = rootPath.getPathCount();
        if(direction == 0) {
            return horizontalHierachicalRowPainter;
        }
        else {
            // The root path has count 1, which is odd and selects the vertical painter; its
            // children have count 2 and get the horizontal one, and so on by depth.
            if(depth%2== 0)
                return horizontalHierachicalRowPainter;
            return verticalHierachicalRowPainter;
        }
    }


    /**
     * Size of the enclosing viewport when the tree sits directly in a JViewport, otherwise the
     * tree's own size.
     */
    private Dimension getViewPortSize(JTree tree) {
        if(tree.getParent() instanceof JViewport) {
            return tree.getParent().getSize();
        }
        return tree.getSize();
    }


    /**
     * Orientation strategy. The three abstract methods are the measure, place and paint passes,
     * and each recurses into the children with the painter that getRowPainter picks for the child,
     * so orientations can mix within one tree. The helpers below gather leaf, expanded and
     * selected state the same way for each renderer call.
     */
    protected abstract class RowPainter {

        /**
         * Must run for a node before computeRowLocationWithChildren or paintRowAndChildren, which
         * read the RowState that it stores on the node.
         */
        protected abstract RowState prepareRowDimensionWithChildren(
            CustomVariableHeightLayoutCache.TreeStateNode nodeState,
            int row, JTree tree);


        /**
         * x and y are the top-left corner of the node's whole subtree box, not of its cell.
         */
        protected abstract void computeRowLocationWithChildren(
            CustomVariableHeightLayoutCache.TreeStateNode nodeState,
            int x,
            int y);

        protected abstract void paintRowAndChildren(Graphics g,
                                                    CustomVariableHeightLayoutCache.TreeStateNode nodeState,
                                                    JTree tree);

        /**
         * Asks a hierarchical renderer for the cell's border, and otherwise returns
         * DEFAULT_BORDER. Expanded state is queried only for non-leaf nodes. Callers use the
         * result's insets without a null check, so a hierarchical renderer is expected to return a
         * border.
         */
        protected Border getCellBorder(TreePath path,
            int row) {
            boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
            int leadIndex = -1;
            boolean isExpanded = false;
            if(!isLeaf)
                isExpanded = treeState.getExpandedState(path);
            if(currentCellRenderer instanceof HierarchicalTreeCellRenderer) {
                HierarchicalTreeCellRenderer hierarchicalTreeCellRenderer =
                    (HierarchicalTreeCellRenderer)currentCellRenderer;
                return hierarchicalTreeCellRenderer.getCellBorder(tree,
                        path.getLastPathComponent(),
                        tree.isRowSelected(row),
                        isExpanded,
                        isLeaf,
                        row,
                        leadIndex==row);

            }
            return DEFAULT_BORDER;
        }


        /**
         * Same delegation as getCellBorder, but a null margin from the renderer falls back to
         * DEFAULT_MARGIN, so callers always get insets.
         */
        protected Insets getCellMargin(TreePath path,
            int row) {
            boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
            int leadIndex = -1;
            boolean isExpanded = false;
            if(!isLeaf)
                isExpanded = treeState.getExpandedState(path);

            Insets margin = null;
            if(currentCellRenderer instanceof HierarchicalTreeCellRenderer) {
                HierarchicalTreeCellRenderer hierarchicalTreeCellRenderer =
                    (HierarchicalTreeCellRenderer)currentCellRenderer;
                margin = hierarchicalTreeCellRenderer.getCellMargin(tree,
                        path.getLastPathComponent(),
                        tree.isRowSelected(row),
                        isExpanded,
                        isLeaf,
                        row,
                        leadIndex==row);

            }
            if(margin == null)
                margin = DEFAULT_MARGIN;

            return margin;
        }


        /**
         * The same renderer call serves measuring, through the preferred size, and painting, so
         * both see the same selected and expanded state for a row.
         */
        protected Component getRendererComponent(TreePath path, int row) {
            boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
            int leadIndex = -1;
            boolean isExpanded = false;
            if(!isLeaf)
                isExpanded = treeState.getExpandedState(path);
            return currentCellRenderer.getTreeCellRendererComponent(tree,
                    path.getLastPathComponent(),
                    tree.isRowSelected(row),
                    isExpanded,
                    isLeaf,
                    row,
                    leadIndex==row);

        }

        /**
         * Returns null when annotations are off or the renderer is not hierarchical; callers treat
         * null as no annotation. The annotation is always rendered as unselected.
         */
        protected Component getAnnotationComponent(TreePath path, int row) {

            if(!showAnnotation)
                return null;
            if(currentCellRenderer instanceof HierarchicalTreeCellRenderer) {
                HierarchicalTreeCellRenderer hierarchicalTreeCellRenderer =
                    (HierarchicalTreeCellRenderer)currentCellRenderer;
                boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
                int leadIndex = -1;
                boolean isExpanded = false;
                if(!isLeaf)
                    isExpanded = treeState.getExpandedState(path);
                return hierarchicalTreeCellRenderer.getTreeCellAnnotationRendererComponent(tree,
                        path.getLastPathComponent(),
                        false,
                        isExpanded,
                        isLeaf,
                        row,
                        leadIndex==row);
            }
            return null;

        }

        /**
         * Draws a boxed minus sign when expanded and a plus sign otherwise, at the given top-left
         * corner. The box outline uses the current color and its interior is filled white. The
         * strokes stop 3 px short of each edge: for a box 9 wide, the horizontal stroke runs from
         * leftX + 3 to leftX + 6.
         */
        void paintExpandCollapseIcon(Graphics g , boolean expanded,int leftX, int leftY, Rectangle rowBounds) {


            int iconWidth = EXPAND_ICON_WIDTH;
            int iconHeight = EXPAND_ICON_HEIGHT;

            // drawRect covers width + 1 by height + 1 pixels, so filling from +1 with width - 1
            // paints exactly the interior and leaves the outline intact.
            g.drawRect(leftX, leftY , iconWidth, iconHeight);
            Color oldColor = g.getColor();
            g.setColor(Color.white);
            g.fillRect(leftX  + 1, leftY  + 1, iconWidth - 1, iconHeight - 1);
            g.setColor(oldColor);
            int startGap = 3;
            if(expanded) {
                g.drawLine(leftX + startGap,
                           leftY + iconHeight / 2,
                           leftX + iconWidth - startGap,
                           leftY + iconHeight / 2);
            }
            else {
                g.drawLine(leftX + iconWidth / 2,
                           leftY + startGap ,
                           leftX + iconWidth / 2,
                           leftY  + iconHeight - startGap);


                g.drawLine(leftX + startGap,
                           leftY + iconHeight / 2,
                           leftX + iconWidth - startGap,
                           leftY + iconHeight / 2);

            }
        }



        /**
         * 0 for the horizontal layout, 1 for the vertical; recomputePositions uses it to pick the
         * centering axis.
         */
        public abstract int getDirection();
    }


    /**
     * One implementation for both orientations; the direction fixed at construction selects the
     * axis along which children stack and where icons, connectors and annotations go.
     */
    protected class HierachicalRowPainter extends RowPainter {

        int direction;
        HierachicalRowPainter(int direction) {
            this.direction = direction;
        }

        boolean isHorizontalLayout() {
            return this.direction == 0;
        }

        private boolean isVerticalLayout() {
            return this.direction == 1;
        }

        /**
         * Post-order measurement. In the horizontal case, a parent whose full cell is 80x20, with
         * child subtrees of 100x30 and 60x40, gets a subtree width of 80 + 100 +
         * PARENT_CHILD_SPACING and a height of max(20, 30 + SIBLING_SPACING + 40). The vertical
         * case swaps the roles of width and height.
         */
        protected RowState prepareRowDimensionWithChildren(CustomVariableHeightLayoutCache.TreeStateNode nodeState,
                int row, JTree tree) {

            // count is the number of child node states in the layout cache and drives the
            // recursion; hasChild asks the model and only decides whether icon space is reserved.
            int count = nodeState.getChildCount();
            boolean hasChild = nodeState.getModelChildCount() > 0;
            boolean expanded = isPathExpanded(nodeState, hasChild,tree);
            RowState rowState = prepareRowDimension(hasChild,
                                                    expanded, nodeState,row);
            Rectangle fullBounds = rowState.getFullBounds();

            int withChildBoundsWidth = fullBounds.width;
            int withChildBoundsHeight = fullBounds.height;
            // Row numbers follow display order. If this parent is row 4 and its first child's
            // subtree has 2 descendant rows, that child is row 5, currentRow advances to 7, and
            // the next sibling becomes row 8.
            int currentRow = row;
            if(count > 0 && expanded)  {
                int childWidth = 0;
                int childHeight = 0;
                if(isHorizontalLayout()) {
                    for(int i =0; i < count; i++) {
                        CustomVariableHeightLayoutCache.TreeStateNode childNode =
                            (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                        TreePath childPath = childNode.getTreePath();
                        currentRow ++;
                        int childRow = currentRow;
                        RowPainter childPainter = getRowPainter(childPath, childRow);
                        RowState toAdd =
                            childPainter.prepareRowDimensionWithChildren(childNode, childRow, tree);
                        // Skips over the rows of the child's own descendants so the next sibling
                        // gets the correct row number.
                        currentRow += toAdd.getChildCount();
                        childWidth = Math.max(childWidth,toAdd.getBoundsIncludeChildren().width);
                        childHeight += toAdd.getBoundsIncludeChildren().height;
                        // Spacing goes only between siblings, never after the last one.
                        if(i != count -1)
                            childHeight += SIBLING_SPACING;
                    }
                    withChildBoundsWidth += childWidth;
                    withChildBoundsHeight = Math.max(withChildBoundsHeight,childHeight);
                    // The gap between parent and children is added only when the parent cell is
                    // drawn; a negative row has a zero-sized cell and no gap.
                    if(isValidRow(row)) {
                        withChildBoundsWidth += PARENT_CHILD_SPACING;
                    }
                }
                else { //VERTICAL

                    for(int i =0; i < count; i++) {
                        CustomVariableHeightLayoutCache.TreeStateNode childNode =
                            (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                        TreePath childPath = childNode.getTreePath();
                        currentRow ++;
                        int childRow = currentRow;


                        RowPainter childPainter = getRowPainter(childPath, childRow);
                        RowState toAdd =
                            childPainter.prepareRowDimensionWithChildren(childNode, childRow, tree);
                        currentRow += toAdd.getChildCount();
                        childWidth += toAdd.getBoundsIncludeChildren().width;
                        childHeight = Math.max(childHeight ,toAdd.getBoundsIncludeChildren().height);

                        if(i != count -1)
                            childWidth += SIBLING_SPACING;
                    }
                    withChildBoundsWidth = Math.max(withChildBoundsWidth, childWidth);
                    withChildBoundsHeight += childHeight;
                    if(isValidRow(row)) {
                        withChildBoundsHeight += PARENT_CHILD_SPACING;
                    }

                }
            }


            rowState.setDimensionIncludeChildren(withChildBoundsWidth,
                                                 withChildBoundsHeight);

            // The number of descendant rows under this node, 0 for a leaf or a collapsed node;
            // parents use it to advance their row counter.
            rowState.setChildCount(currentRow - row);


            nodeState.setRowState(rowState);

            return rowState;
        }

        private boolean isValidRow(int row) {
            return row>= 0;
        }

        /**
         * Reuses any RowState already on the node so its cached size survives, while row and
         * layout are refreshed each pass, because row numbers shift when other nodes expand or
         * collapse.
         */
        private RowState getOrCreateRowState(CustomVariableHeightLayoutCache.TreeStateNode nodeState,int nodeRow, int layout) {
            RowState rowState = nodeState.getRowState();
            if(rowState == null) {
                rowState = new RowState();
                nodeState.setRowState(rowState);
            }
            rowState.setRow(nodeRow);
            rowState.setLayout(layout);
            return rowState;
        }

        /**
         * Measures one cell. The box is the renderer's preferred size plus margin and border
         * insets; the full size adds room for the expand icon and annotation. With a preferred
         * size of 50x16 and DEFAULT_MARGIN, the box is 62x20 before border insets. A node whose
         * size is still valid returns its cached values with only row and layout updated.
         */
        private RowState prepareRowDimension(boolean hasChild, boolean expanded,
                 CustomVariableHeightLayoutCache.TreeStateNode nodeState, int row) {

            RowState rowState = getOrCreateRowState(nodeState,row, direction);

            if(nodeState.isNodeSizeValid()) {
                return rowState;
            }

            // A negative row gets a zero-sized cell, is not marked valid, and is never sent to the
            // renderer.
            if(row < 0) {
                rowState.setDimension(0, 0);
                rowState.setFullDimension(0, 0);
                return rowState;
            }

            nodesRecomputed++;
            // Marked valid before measuring; a later invalidation in the cache is what forces this
            // node to be measured again.
            nodeState.markSizeValid();

            TreePath path = nodeState.getTreePath();
            Component component = getRendererComponent(path, row);


            Dimension preferredDim = component.getPreferredSize();

            int width = preferredDim.width;
            int height = preferredDim.height;

            Insets margin = getCellMargin(path, row);

            width += margin.left + margin.right;
            height += margin.top + margin.bottom;


            Border border = getCellBorder(path, row);

            Insets insets = border.getBorderInsets(tree);

            width += insets.left + insets.right;
            height += insets.top + insets.bottom;


            int totalWidth = width;
            int totalHeight = height;

            // In the horizontal layout the icon straddles the cell's right edge (see
            // paintExpandCollapseIcon), so only half its width is added. In the vertical layout it
            // sits entirely below the cell, so its full height is added.
            if(hasChild) {
                if(isHorizontalLayout() )   {
                    totalWidth += EXPAND_ICON_WIDTH/2;
                }
                else {
                    totalHeight += EXPAND_ICON_HEIGHT;

                }
            }

            Component annComponent = getAnnotationComponent(path, row);

            if(annComponent != null) {
                Dimension annPreferredDim = annComponent.getPreferredSize();

                // The annotation is painted under the cell and aligned to its left edge, so it
                // widens the row only if it is wider than the cell.
                if(isHorizontalLayout()) {
                    totalWidth = Math.max(totalWidth, annPreferredDim.width);
                    totalHeight += annPreferredDim.height + ANN_V_SPACING;
                }

                // When expanded, paintRow starts the annotation right of the cell's center, so
                // only the part extending past width/2 adds width. With a cell 60 wide and an
                // annotation 50 wide: collapsed gives 50 - 60 < 0, no growth; expanded gives 50 -
                // 30 = 20 extra.
                if(isVerticalLayout()) {
                    int widthDiff;
                    if(expanded) {
                        widthDiff = annPreferredDim.width - width/2;
                    }
                    else
                        widthDiff = annPreferredDim.width - width;
                    if(widthDiff > 0)
                        totalWidth += widthDiff;
                    totalHeight += annPreferredDim.height + ANN_V_SPACING;
                }
            }

            // The dimension is the bordered box that paint and hit tests use; the full dimension
            // adds the icon and annotation and is what the parent lays out.
            rowState.setDimension(width, height);
            rowState.setFullDimension(totalWidth, totalHeight);

            return rowState;
        }

        /**
         * Pre-order placement. The cell is centered across the subtree box on the axis along which
         * the children stack. For example, in the horizontal layout with a subtree 100 high, a
         * full cell 20 high and y = 10, the cell goes to y = 50, while the subtree box itself
         * stays at x, y.
         */
        protected void computeRowLocationWithChildren(CustomVariableHeightLayoutCache.TreeStateNode nodeState,
                                                      int x, int y) {
            final RowState rowState = nodeState.getRowState();

            Rectangle boundsWithChild = rowState.getBoundsIncludeChildren();
            Rectangle rowFullBounds = rowState.getFullBounds();
            int xStr ;
            int yStr ;
            if(isHorizontalLayout()) {
                xStr = x;
                yStr = y + (int)((boundsWithChild.getHeight()- rowFullBounds.height)/2);
            }
            else {
                xStr = x + (int)((boundsWithChild.getWidth() - rowFullBounds.width)/2);
                yStr = y;
            }

            rowState.setLocation(xStr, yStr);

            rowState.setLocationWithChild(x, y);

            // Read again after setLocation; only its width and height are used below.
            rowFullBounds = rowState.getFullBounds();

            int count = nodeState.getChildCount();

            boolean hasChild = nodeState.getModelChildCount() > 0;
            boolean expanded = isPathExpanded(nodeState, hasChild,tree);
            if(hasChild)  {
                if(isHorizontalLayout())
                {
                    if(expanded) {

                        // Children start to the right of the parent's full width plus the spacing,
                        // or at the parent's own x when the parent cell is not drawn.
                        int startX = x;
                        if(isValidRow(rowState.getRow()))
                            startX += (int) rowFullBounds.getWidth() + PARENT_CHILD_SPACING;
                        int childHeight = 0;
                        for(int i =0; i < count; i++) {
                            CustomVariableHeightLayoutCache.TreeStateNode childNode =
                                (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                            TreePath childPath = childNode.getTreePath();


                            // Each child's subtree size comes from the measuring pass, which must
                            // already have run for it.
                            RowState childRowState = childNode.getRowState();

                            int childRow = childRowState.getRow();
                            Rectangle childWithChildDim = childRowState.getBoundsIncludeChildren();

                            RowPainter childPainter = getRowPainter(childPath, childRow);

                            childPainter.computeRowLocationWithChildren(childNode,
                                            startX, y+ childHeight);

                            // The next sibling starts below this child's whole subtree, not just
                            // below its cell.
                            childHeight += childWithChildDim.height;
                            if(i != count -1)
                                childHeight += SIBLING_SPACING;
                        }

                    }
                }
                else {
                    // Two passes over the children: the first sums their subtree widths, without
                    // sibling spacing, so that a group narrower than the parent's bordered box can
                    // be centered under it. With a box 200 wide and children totalling 120, the
                    // first child starts at x + 40.
                    if(expanded) {
                        int childWidth = 0;
                        int totalChildWidth = 0;

                        for(int i =0; i < count; i++) {
                            CustomVariableHeightLayoutCache.TreeStateNode childNode =
                                (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                            RowState childRowState = childNode.getRowState();
                            Rectangle childWithChildDim = childRowState.getBoundsIncludeChildren();
                            totalChildWidth += childWithChildDim.width;

                        }
                        Rectangle rowRectBounds = rowState.getBounds();
                        int firstChildStartX = x;
                        if(totalChildWidth < rowRectBounds.getWidth()) {
                            firstChildStartX += (rowRectBounds.getWidth()- totalChildWidth)/2.0;
                        }

                        // Children start below the parent's full height, including icon and
                        // annotation, plus the spacing.
                        int startY = y;
                        if(isValidRow(rowState.getRow()))
                            startY += (int) (rowFullBounds.getHeight() + PARENT_CHILD_SPACING);

                        for(int i =0; i < count; i++) {
                            CustomVariableHeightLayoutCache.TreeStateNode childNode =
                                (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                            TreePath childPath = childNode.getTreePath();

                            RowState childRowState = childNode.getRowState();

                            int childRow = childRowState.getRow();
                            Rectangle childWithChildDim = childRowState.getBoundsIncludeChildren();

                            RowPainter childPainter = getRowPainter(childPath, childRow);

                            childPainter.computeRowLocationWithChildren(childNode,
                                            firstChildStartX + childWidth,
                                            startY);

                            childWidth += childWithChildDim.width;
                            if(i != count -1)
                                childWidth += SIBLING_SPACING;
                        }

                    }
                }
            }
        }

        /**
         * Output rectangle that paintRow overwrites before it is read; it is kept in a field and
         * reused across calls.
         */
        private Rectangle rowBorderRectTemp = new Rectangle();
        /**
         * Draws a subtree, returning immediately when the clip does not touch the subtree box, so
         * no descendant of an off-screen group is visited. Otherwise it paints, in order, the
         * optional selection group highlight, the cell, the expand icon, then each child followed
         * by its connector lines.
         */
        protected void paintRowAndChildren(Graphics g,
                                           CustomVariableHeightLayoutCache.TreeStateNode nodeState,
                                           JTree tree) {

            RowState rowState = nodeState.getRowState();
            int row = rowState.getRow();

            Rectangle boundsWithChilderen = rowState.getBoundsIncludeChildren();

            boolean shouldPaint = g.getClipBounds().intersects(boundsWithChilderen);

            if(!shouldPaint)
                return;

            int count = nodeState.getChildCount();
            // Unlike the measuring pass, this also counts a node the cache reports as non-leaf,
            // even when the model gives it no children, when deciding on the expand icon.
            boolean hasChild = nodeState.getModelChildCount() > 0 || !nodeState.isLeaf();

            boolean expanded = isPathExpanded(nodeState, hasChild,tree);


            boolean selected = tree.isRowSelected(row);
            // Only a selected node with expanded children gets the group highlight. The fill
            // covers its whole subtree box grown by HIGHLIGHT_MARGIN and is painted before the
            // cells, so the cells draw over it.
            if(selected && highlightSelectionGroup &&
               count > 0 && expanded) {

               Rectangle selBounds;
               if(expanded) {
                   selBounds = new Rectangle(boundsWithChilderen);
               }
               else {
                   selBounds = new Rectangle(rowState.getFullBounds());
               }
               selBounds.grow(HIGHLIGHT_MARGIN, HIGHLIGHT_MARGIN);
               g.setColor(Color.LIGHT_GRAY);

               g.drawRect(selBounds.x, selBounds.y, selBounds.width, selBounds.height);
               g.setColor(SEL_HIGHLIGHT_COLOR);
               g.fillRect(selBounds.x + 1, selBounds.y + 1, selBounds.width -1, selBounds.height - 1);
               g.setColor(Color.BLACK);
           }


            Rectangle rowFullBounds = rowState.getFullBounds();


            // Also writes into rowBorderRectTemp the outline rectangle that the connectors and the
            // icon are anchored to.
            paintRow(g, nodeState, hasChild, expanded, rowFullBounds, rowBorderRectTemp);

            Rectangle rowBorderRect = rowBorderRectTemp;


            if(hasChild)  {
                if(isHorizontalLayout()) {
                    // Horizontal connectors: a stub runs from the cell outline's right edge to a
                    // split point just past the full bounds. A stub runs from the split point to
                    // each child's left edge, and a vertical spine at the split point joins them.
                    int xRectEndStr = rowBorderRect.x + (int) rowBorderRect.getWidth();
                    int xEndStr = rowFullBounds.x + (int) rowFullBounds.getWidth();
                    int ycenter = rowBorderRect.y + (int)rowBorderRect.getHeight()/2;
                    if(isValidRow(row)) {
                        // The stub from the parent to the split point is drawn only when there are
                        // child nodes to connect.
                        if(expanded && count > 0)
                            g.drawLine(xRectEndStr,
                                   ycenter, xEndStr + PARENT_CHILD_SPLIT_SPACING, ycenter);



                        paintExpandCollapseIcon(g,  expanded, rowBorderRect);


                    }
                    if(expanded) {
                        int firstChildCenterY = 0;
                        int lastChildCenterY = 0;
                        for(int i =0; i < count; i++) {
                            CustomVariableHeightLayoutCache.TreeStateNode childNode =
                                (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                            TreePath childPath = childNode.getTreePath();

                            RowState childRowState = childNode.getRowState();

                            int childRow = childRowState.getRow();

                            RowPainter childPainter = getRowPainter(childPath, childRow);

                            childPainter.paintRowAndChildren(g, childNode, tree);

                            Rectangle childBounds = childRowState.getBounds();
                            int childCenterY = childBounds.y + childBounds.height/2;
                            // With a single child whose center is within 2 px of the parent's, the
                            // child stub snaps to the parent's center. For example, a parent at 50
                            // and a child at 52 give one straight line at y = 50.
                            if(count  == 1 && ycenter < childCenterY + 3 && ycenter > childCenterY - 3 ) {
                                childCenterY = ycenter;
                            }

                            if(isValidRow(row)) {
                                //center to right
                                g.drawLine(xEndStr + PARENT_CHILD_SPLIT_SPACING,
                                        childCenterY, childBounds.x, childCenterY);
                            }
                            if(i == 0)
                                firstChildCenterY = childCenterY;
                            if(i == count -1)
                                lastChildCenterY = childCenterY;
                        }
                        // The spine is stretched to include the parent's center, so it still meets
                        // the parent's stub when all children lie above or below it.
                        firstChildCenterY= Math.min(firstChildCenterY, ycenter);
                        lastChildCenterY = Math.max(lastChildCenterY, ycenter);

                        //center vertical line
                        if(isValidRow(row) && count > 0)
                            g.drawLine(xEndStr + PARENT_CHILD_SPLIT_SPACING,
                                   firstChildCenterY , xEndStr + PARENT_CHILD_SPLIT_SPACING,  lastChildCenterY);
                    }

                }
                else { // VERTICAL


                    // Vertical connectors mirror the horizontal ones: a line goes down from the
                    // cell outline to a split height, and the horizontal bar and child drops are
                    // drawn at that height.
                    int yRectEndStr = rowBorderRect.y + (int)rowBorderRect.getHeight();
                    int yEndStr = rowFullBounds.y + (int)rowFullBounds.getHeight();
                    int xcenter = rowBorderRect.x + (int)rowBorderRect.getWidth()/2;
                    if(isValidRow(row)) {

                        //line from the row down to the connector

                        if(expanded) {
                            g.drawLine( xcenter,
                                       yRectEndStr, xcenter, yEndStr + PARENT_CHILD_SPLIT_SPACING);


                        }
                        paintExpandCollapseIcon(g,  expanded, rowBorderRect);
                    }
                    if(expanded) {
                        int firstChildCenterX = 0;
                        int lastChildCenterX = 0;
                        for(int i =0; i < count; i++) {
                            CustomVariableHeightLayoutCache.TreeStateNode childNode =
                                (CustomVariableHeightLayoutCache.TreeStateNode)nodeState.getChildAt(i);
                            TreePath childPath = childNode.getTreePath();

                            RowState childRowState = childNode.getRowState();

                            int childRow = childRowState.getRow();

                            RowPainter childPainter = getRowPainter(childPath, childRow);

                            childPainter.paintRowAndChildren(g, childNode, tree);
                            Rectangle childBounds = childRowState.getBounds();
                            int childCenterX = childBounds.x + childBounds.width/2;
                            // The same 2 px snapping as the horizontal case, here for x, so a lone
                            // child right under its parent gets one straight vertical line.
                            if(count  == 1 && xcenter < childCenterX + 3 && xcenter > childCenterX - 3 ) {
                                childCenterX = xcenter;
                            }
                            if(isValidRow(row)) {
                                //center to bottom
                                g.drawLine(
                                    childCenterX, yEndStr + PARENT_CHILD_SPLIT_SPACING,
                                    childCenterX, childBounds.y);

                            }
                            if(i == 0)
                                firstChildCenterX = childCenterX;
                            if(i == count -1)
                                lastChildCenterX = childCenterX;
                        }

                        // The bar is widened to include the parent's center column so it meets the
                        // line coming down from the parent.
                        firstChildCenterX = Math.min(firstChildCenterX, xcenter);
                        lastChildCenterX = Math.max(lastChildCenterX, xcenter);


                        //center horizontal line towards bottom
                        if(isValidRow(row)) {
                            g.drawLine(firstChildCenterX,
                                   yEndStr + PARENT_CHILD_SPLIT_SPACING, lastChildCenterX,
                                   yEndStr + PARENT_CHILD_SPLIT_SPACING);
                        }
                    }

                }

            }

        }

        public int getDirection() {
            return direction;
        }

        /**
         * A node without children always counts as collapsed, whatever the cache says.
         */
        private boolean isPathExpanded(CustomVariableHeightLayoutCache.TreeStateNode nodeState, boolean hasChild, JTree tree) {
            if(hasChild) {
                return nodeState.isExpanded();
            }
            return false;
        }



        /**
         * Positions the icon relative to the cell outline. Horizontally it straddles the right
         * edge and is vertically centered; vertically it is centered under the bottom edge. This
         * matches the space prepareRowDimension reserved.
         */
        void paintExpandCollapseIcon(Graphics g , boolean expanded,
                                     Rectangle rowBounds) {


            int iconWidth = EXPAND_ICON_WIDTH;
            int iconHeight = EXPAND_ICON_HEIGHT;
            int leftX;
            int leftY;
            if(isHorizontalLayout()) {
                leftX = rowBounds.x + rowBounds.width - iconWidth/2;
                leftY = rowBounds.y + (rowBounds.height - iconHeight)/2;
            }
            else {
                leftX = rowBounds.x +  (rowBounds.width - iconWidth)/2;
                leftY = rowBounds.y + rowBounds.height;
            }

            super.paintExpandCollapseIcon(g, expanded, leftX, leftY, rowBounds);
        }


        /**
         * Paints one cell. It fills the bordered box with the tree background, or with the
         * UIManager selection color for a selected row. It paints the renderer inside border and
         * margin, unless an editor is open on this row, then the border in the tree's foreground
         * color. It also stores in borderRect the area inside the border grown by 1 px on each
         * side. For a negative row nothing is drawn and borderRect just gets the bounds.
         */
        private void paintRow(Graphics g,
                              CustomVariableHeightLayoutCache.TreeStateNode nodeState,
                              boolean hasChild, boolean expanded,
                              Rectangle rowFullBounds, Rectangle borderRect) {
            RowState rowState = nodeState.getRowState();
            int row = rowState.getRow();
            TreePath path = nodeState.getTreePath();
            if(row < 0) {
                borderRect.setBounds(rowState.getBounds());
                return;
            }


            // While the editor component sits over this row the renderer is not painted, so the
            // two do not draw on top of each other.
            boolean editorActive = (editingComponent != null && editingRow == row);
            Component component = getRendererComponent(path, row);
            Color oldColor = g.getColor();
            Rectangle bounds = rowState.getBounds();
            Border border = getCellBorder(path, row);
            Insets margin = getCellMargin(path, row);
            Insets borderInsets = border.getBorderInsets(tree);


            Color backColor = tree.getBackground();
            if(tree.isRowSelected(row)) {
                backColor = UIManager.getColor("Tree.selectionBackground");
            }
            g.setColor(backColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            if(!editorActive) {
                // The content rectangle is the bordered box minus border insets and margin on
                // every side; the final true asks CellRendererPane to validate the component
                // before painting it.
                rendererPane.paintComponent(g,
                            component,
                            tree,
                            bounds.x + borderInsets.left + margin.left,
                            bounds.y + borderInsets.top + margin.top,
                            bounds.width - margin.left - margin.right -
                            borderInsets.left - borderInsets.right,
                            bounds.height - margin.top - margin.bottom -
                            borderInsets.top - borderInsets.bottom,
                            true);
            }
            g.setColor(tree.getForeground());

            border.paintBorder(tree, g, bounds.x,
                               bounds.y, bounds.width, bounds.height);
            g.setColor(oldColor);
            // This outline, 1 px outside the area within the border, is where connectors start and
            // where the expand icon is placed.
            borderRect.setBounds(bounds.x  +borderInsets.left -1,
                                 bounds.y +borderInsets.top -1,
                                 bounds.width -
                                 borderInsets.left - borderInsets.right + 2,
                                   bounds.height - borderInsets.top - borderInsets.bottom + 2
                                 );

            // The annotation is painted at its preferred size, ANN_V_SPACING below the cell. In
            // the vertical layout an expanded node shifts it right of center by width/2 + 8, clear
            // of the line down to its children.
            Component annComponent = getAnnotationComponent(path, row);

            if(annComponent!= null) {

                Dimension annPreferredDim = annComponent.getPreferredSize();
                int xStart;
                int yStart;
                if(isHorizontalLayout()) {
                    xStart = bounds.x;

                    yStart = bounds.y + bounds.height + ANN_V_SPACING;
                }
                else {
                    xStart = bounds.x;
                    if(expanded)
                        xStart += bounds.width/2+8;
                    yStart = bounds.y + bounds.height + ANN_V_SPACING;
                }

                rendererPane.paintComponent(g,
                            annComponent,
                            tree,
                            xStart,
                            yStart,
                            (int)annPreferredDim.getWidth(),
                            (int)annPreferredDim.getHeight(),
                            true);
            }
        }
    }




    /**
     * The preferred size is the root's subtree box plus tree insets and the outer margin. It
     * forces a recomputation first so the result reflects the current expansion and sizes.
     */
    public Dimension getPreferredSize(JComponent c) {
        JTree tree = (JTree)c;

        Insets insets = tree.getInsets();


        recomputeSizes();

        CustomVariableHeightLayoutCache customTreeState =
            (CustomVariableHeightLayoutCache)treeState;

        CustomVariableHeightLayoutCache.TreeStateNode rootNode = customTreeState.getRootNode();

        RowState rowState = rootNode.getRowState();
        Rectangle boundsIncludeChildren = rowState.getBoundsIncludeChildren();

        Dimension dimensionIncludeChildren =
            new Dimension(boundsIncludeChildren.width, boundsIncludeChildren.height);
        dimensionIncludeChildren.width +=insets.left + insets.right ;
        dimensionIncludeChildren.height += insets.top + insets.bottom;

        dimensionIncludeChildren.width += margin.left + margin.right;
        dimensionIncludeChildren.height += margin.top + margin.bottom;

        return dimensionIncludeChildren;
    }


    /**
     * Maximum and minimum both report the preferred size, so the component asks for neither more
     * nor less room than the diagram needs.
     */
    public Dimension getMaximumSize(JComponent c) {
        return getPreferredSize(c);
    }

    public Dimension getMinimumSize(JComponent c) {
        return getPreferredSize(c);
    }

    protected boolean isLargeModel() {
        return true;
    }

    /**
     * Leaves and null paths never hit. Otherwise the mouse point is moved into the inset-free
     * coordinates that RowState bounds use, and the row's RowState decides.
     */
    protected boolean isLocationInExpandControl(TreePath path, int mouseX,
                                                int mouseY) {
        if(path != null && !treeModel.isLeaf(path.getLastPathComponent())) {
            Insets insets = getTreeInsets();
            int row = getRowForPath(tree, path);
            mouseX -= insets.left;
            mouseY -= insets.top;
            return isLocationInExpandControl(row, mouseX, mouseY);
        }
        return false;

    }

    private Insets getTreeInsets() {
        Insets insets = tree.getInsets();
        if(insets == null)
            insets = EMPTY_INSETS;
        return insets;
    }

    /**
     * An out-of-range row or a node with no RowState yet never counts as a hit.
     */
    private boolean isLocationInExpandControl(int row, int mouseX, int mouseY) {
        CustomVariableHeightLayoutCache customTreeState =
            (CustomVariableHeightLayoutCache) treeState;
        if(row < customTreeState.getRowCount() && row >=0) {
            CustomVariableHeightLayoutCache.TreeStateNode node =
                customTreeState.getNode(row);
            RowState rowState = node.getRowState();
            if(rowState != null) {
                return rowState.isLocationInExpandControl(mouseX, mouseY);
            }
        }
        return false;
    }

    /**
     * A missing property or TRUE means enabled; only an explicit FALSE disables painting.
     */
    public boolean isPaintingEnabled() {
        Boolean b = (Boolean) tree.getClientProperty(JTREE_PAINTING);
        return !Boolean.FALSE.equals(b);
    }


    /**
     * True while an updateSize call was cut short by disabled painting; repaintIfRequired finishes
     * it later.
     */
    private boolean sizeInvalid;

    /**
     * Flags the size as stale first, so that an early return leaves a record of the pending work.
     * It recomputes the diagram layout, then lets BasicTreeUI propagate the size change to the
     * tree. The recomputation is skipped while no layout cache exists.
     */
    protected void updateSize() {
        sizeInvalid = true;
        if (!isPaintingEnabled())
            return;
        if(treeState != null)
            recomputeSizes();
        super.updateSize();
        sizeInvalid = false;
    }

    /**
     * Called when painting is turned back on, to finish an update that was deferred while it was
     * off.
     */
    void repaintIfRequired() {
        if(sizeInvalid) {
            updateSize();
        }
    }

    /**
     * An expand or collapse can move the row far away in this layout, so the toggled row is
     * scrolled back into view.
     */
    protected void toggleExpandState(TreePath path) {
        super.toggleExpandState(path);
        int row = getRowForPath(tree, path);
        ensureRowsAreVisible(row, row);

    }

    protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
        return  new CustomNodeDimensionsHandler(this);
    }


   /**
    * Supplies node bounds to the layout cache from the diagram's RowState values instead of from
    * renderer sizes, so cache queries such as getPathBounds report the positions the diagram uses.
    */
   public static class CustomNodeDimensionsHandler extends AbstractLayoutCache.NodeDimensions {

       private final HierarchicalTreeUI treeUI;

       public CustomNodeDimensionsHandler(HierarchicalTreeUI treeUI) {
           this.treeUI = treeUI;
       }


       public Rectangle getNodeDimensions(Object value, int row,
                                                     int depth, boolean expanded,
                                                     Rectangle size) {
            // For the editing row, return the row bounds shrunk by 4 on each side.
            if (treeUI.editingComponent != null && treeUI.editingRow == row) {
                Dimension prefSize =
                    treeUI.editingComponent.getPreferredSize();
                int      rh = treeUI.getRowHeight();

                if (rh > 0 && rh != prefSize.height) {
                    prefSize.height = rh;
                }
                if (size != null) {
                    size.x = treeUI.totalChildIndent;
                    size.y = 2;
                    size.width = prefSize.width;
                    size.height = prefSize.height;
                }
                else {
                    size = new Rectangle(treeUI.totalChildIndent, 2,
                                         prefSize.width, prefSize.height);
                }
                // The row's bounds shrunk by 4 on every side: a 100x30 cell at (10, 10) gives
                // 92x22 at (14, 14).
                Rectangle rowBounds = new Rectangle(getRowBounds(row));
                rowBounds.grow(-4,-4);
                return rowBounds;
            }
            return getRowBounds(row);
        }

        /**
         * Returns the node's bordered box from its RowState, or null when the row is out of range
         * or has not been measured.
         */
        Rectangle getRowBounds(int row) {
            CustomVariableHeightLayoutCache customTreeState =
                (CustomVariableHeightLayoutCache) treeUI.treeState;
            if(row < customTreeState.getRowCount() && row >=0) {
                CustomVariableHeightLayoutCache.TreeStateNode node =
                    customTreeState.getNode(row);
                RowState rowState = node.getRowState();
                if(rowState != null) {
                    return rowState.getBounds();
                }
            }
            return null;
        }

   }
    /**
     * The anonymous cache returns null for a tree with no visible rows instead of delegating, so
     * callers get no path rather than a search over zero rows.
     */
    protected AbstractLayoutCache createLayoutCache() {
        return new CustomVariableHeightLayoutCache() {
            public TreePath getPathClosestTo(int x, int y) {
                if(getRowCount() == 0)
                    return null;
                return super.getPathClosestTo(x, y);
            }
        };
    }

    protected TreeSelectionListener createTreeSelectionListener() {
        return new CustomTreeSelectionHandler(this);
    }

    /**
     * The qualified treeUI.super() call binds the inherited inner handler to the given UI
     * instance, whose tree is then repainted on each change.
     */
    public static class CustomTreeSelectionHandler
        extends BasicTreeUI.TreeSelectionHandler {

        private final HierarchicalTreeUI treeUI;

        public CustomTreeSelectionHandler(HierarchicalTreeUI treeUI) {
            treeUI.super();
            this.treeUI = treeUI;
        }

       /**
        * Repaints the whole tree whenever the selection changes.
        */
       public void valueChanged(TreeSelectionEvent e) {
           super.valueChanged(e);
           // Selection can add or remove a group highlight that covers a whole subtree, and it
           // changes cell backgrounds, so repainting only the affected rows would not be enough.
           treeUI.tree.repaint();
       }
   }

   /**
    * null or TRUE shows annotations and anything else hides them. It acts only on an actual
    * change, and then invalidates every size because annotations add to each cell's full size.
    */
   private void decodeAnnotation(Object newValue) {
       boolean newShowAnnotation = newValue == null || newValue.equals(Boolean.TRUE);
       if(newShowAnnotation != showAnnotation) {
           showAnnotation = newShowAnnotation;
           treeState.invalidateSizes();
           updateSize();
       }
   }
   /**
    * Same rule for the value as decodeAnnotation. On a change it runs the same
    * invalidate-and-update sequence, although the flag itself is only read when setting the paint
    * hint.
    */
   private void decodeAntiAlias(Object newValue) {
       boolean newAntiAlias = newValue == null || newValue.equals(Boolean.TRUE);
       if(newAntiAlias != antiAlias) {
           antiAlias = newAntiAlias;
           treeState.invalidateSizes();
           updateSize();
       }
   }

   /**
    * Renderer output decides every cell size, so all sizes are invalidated and recomputed.
    */
   private void rendererChanged() {

       treeState.invalidateSizes();
       updateSize();
   }

   /**
    * Follows BasicTreeUI's editing sequence but sets the editor inside the cell's border and
    * margin. It returns false when a running edit cannot be stopped, or when the path or event is
    * not editable; true means the editor is added, placed and focused.
    */
   protected boolean startEditing(final TreePath path,
                                  final MouseEvent event) {

        if(isEditing(tree) && tree.getInvokesStopCellEditing() &&
               !stopEditing(tree)) {
            return false;
        }
        completeEditing();

        if(cellEditor != null && tree.isPathEditable(path)) {
            final int row = getRowForPath(tree, path);
            if(cellEditor.isCellEditable(event)) {
                editingComponent = cellEditor.getTreeCellEditorComponent
                    (tree, path.getLastPathComponent(), tree.isPathSelected
                     (path), tree.isExpanded(path), treeModel.isLeaf
                     (path.getLastPathComponent()), row);
                Rectangle nodeBounds = getPathBounds(tree, path);
                editingRow = row;

                Dimension editorSize = editingComponent.getPreferredSize();
                // An editor whose preferred size differs from the node's bounds makes the path's
                // cached bounds stale, so they are invalidated and the layout updated.
                if(editorSize.width == nodeBounds.width &&
                   editorSize.height == nodeBounds.height)
                    editorHasDifferentSize = false;
                else {
                    editorHasDifferentSize = true;
                    treeState.invalidatePathBounds(path);
                    updateSize();
                }

                tree.add(editingComponent);

                RowPainter rowPainter = getRowPainter(path,row);
                Border border = rowPainter.getCellBorder(path, row);


                Insets margin = rowPainter.getCellMargin(path, row);
                Insets borderInsets = border.getBorderInsets(tree);

                // The same inset arithmetic paintRow uses for the renderer, so the editor covers
                // exactly the renderer's area. A 100x30 node at (10, 10) with 1 px border insets
                // and DEFAULT_MARGIN gives an editor of 86x24 at (15, 13).
                editingComponent.setBounds(nodeBounds.x + borderInsets.left +
                                           margin.left,
                                           nodeBounds.y + borderInsets.top +
                                           margin.top,
                                           nodeBounds.width - margin.left -
                                           margin.right -  borderInsets.left -
                                           borderInsets.right,
                                           nodeBounds.height - margin.top -
                                           margin.bottom -
                                           borderInsets.top - borderInsets.bottom);

                editingPath = path;
                editingComponent.validate();

                Rectangle visRect = tree.getVisibleRect();

                // Repaints from the node to the right edge of the visible area, at the taller of
                // editor and node, grown by 2 px, so the area around the new editor is redrawn at
                // once.
                Rectangle updateRectangle = new Rectangle(
                    nodeBounds.x, nodeBounds.y,
                    visRect.width + visRect.x - nodeBounds.x,
                    Math.max(editorSize.height, nodeBounds.height));

                updateRectangle.grow(2, 2);
               tree.paintImmediately(updateRectangle.x, updateRectangle.y,
                      updateRectangle.width,
                      updateRectangle.height);

                if(cellEditor.shouldSelectCell(event)) {
                    // Switched off around the selection change so that selecting the row does not
                    // complete the edit that was just started, then switched back on.
                    stopEditingInCompleteEditing = false;
                    try {
                        tree.setSelectionRow(row);
                    }
                    catch (Exception ivae) {
                        System.err.println("Editing exception: " + ivae);
                    }
                    stopEditingInCompleteEditing = true;
                }
                editingComponent.requestFocus();
                // The direct request goes to the editor itself; compositeRequestFocus then tries
                // to move focus to a focusable component inside it.
                compositeRequestFocus(editingComponent);
                if(event != null && event instanceof MouseEvent) {
                    Point componentPoint;
                    componentPoint = SwingUtilities.convertPoint
                        (tree, new Point(event.getX(),
                                         event.getY()),
                         editingComponent);
                    final Component activeComponent =
                        SwingUtilities.getDeepestComponentAt(
                            editingComponent, componentPoint.x, componentPoint.y);
                   // Only a mouse event that lands on a component inside the editor is forwarded.
                   if(activeComponent != null) {
                       // Constructing the handler is what forwards the click to the component
                       // under the mouse.
                       new MouseInputHandler(tree,
                             activeComponent, event);
                    }    
                }
                return true;
            }
            // Reached when the editor refuses the event; it clears the component so no editing
            // state is left behind.
            editingComponent = null;
        }
        return false;
    }

    /**
     * Tries three targets in order: the default component of a container that is a focus cycle
     * root; the component after the container in its ancestor's cycle, but only if it lies inside
     * the container; and the component itself, if focusable. Returns whether any focus request was
     * made.
     */
    static boolean compositeRequestFocus(Component component) {
        if (component instanceof Container) {
            Container container = (Container)component;
            if (container.isFocusCycleRoot()) {
                FocusTraversalPolicy policy = container.getFocusTraversalPolicy();
                Component comp = policy.getDefaultComponent(container);
                if (comp != null) {
                    comp.requestFocus();
                    return true;
                }
            }
            Container rootAncestor = container.getFocusCycleRootAncestor();
            if (rootAncestor != null) {
                FocusTraversalPolicy policy = rootAncestor.getFocusTraversalPolicy();
                Component comp = policy.getComponentAfter(rootAncestor, container);

                if (comp != null && SwingUtilities.isDescendingFrom(comp, container)) {
                    comp.requestFocus();
                    return true;
                }
            }
        }
        if (component.isFocusable()) {
            component.requestFocus();
            return true;
        }
        return false;
    }


   /**
    * One instance per UI, so the same listener object added in installUI is the one removed in
    * uninstallUI.
    */
   TreeCustomPropListener customPropListener = new TreeCustomPropListener();


   /**
    * Sends each watched client property to its handler; property names not listed here are
    * ignored.
    */
   class TreeCustomPropListener implements PropertyChangeListener {
       /**
        * This method gets called when a bound property is changed
        * @param e A PropertyChangeEvent object describing the event source
        * 	and the property that has changed.
        */
       public void propertyChange(PropertyChangeEvent e) {
           String name = e.getPropertyName();

          if(name.equals(ANNOTATION_PROPERTY)) {
              decodeAnnotation(e.getNewValue());
          }
          else if(name.equals(ANTI_ALIAS_PROPERTY)) {
              decodeAntiAlias(e.getNewValue());
          }
           else if(name.equals(RENDERER_PROPERTY)) {
              rendererChanged();
          }
          else if (name.equals(JTREE_PAINTING) && isPaintingEnabled()) {
               repaintIfRequired();
           }
       }
   }

    /**
     * Starts at 0x0, so the first recomputeSizes with a non-empty tree size always computes
     * positions.
     */
    Dimension lastDimension = new Dimension();


    /**
     * Fill of the selection group highlight, drawn inside a light gray outline.
     */
    private static final Color SEL_HIGHLIGHT_COLOR = new Color(255, 255, 204);

    /**
     * Turns on the group highlight that paintRowAndChildren draws behind a selected, expanded
     * subtree.
     */
    private boolean highlightSelectionGroup = true;
}
