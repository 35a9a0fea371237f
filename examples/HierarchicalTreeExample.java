/*
 * Opens a window that shows JTree's default model drawn by HierarchicalTreeUI inside a scroll
 * pane, building everything on the event dispatch thread.
 */
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import com.lorvelix.plaf.HierarchicalTreeUI;

/**
 * Shows JTree's default model as a chart: a JTree with HierarchicalTreeUI in a scroll pane.
 */
public class HierarchicalTreeExample {
    public static void main(String[] args) {
        // Swing components are created and shown on the event dispatch thread rather than on the
        // main thread.
        SwingUtilities.invokeLater(() -> {
            JTree tree = new JTree();
            tree.setUI(new HierarchicalTreeUI());
            JFrame frame = new JFrame("HierarchicalTreeUI");
            frame.getContentPane().add(new JScrollPane(tree));
            frame.setSize(700, 500);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
        });
    }
}
