package com.m7.util;

import com.m7.swing.ActionLabel;
import com.m7.swing.EmbeddedTextPane;
import com.m7.wide.LogMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Static helpers for building and adjusting Swing components. Most of them change live components,
 * so Swing's rule applies: call them on the event dispatch thread.
 */
public class SwingUtil {
    /**
     * @return true if current LAF is GTK
     */
    public static boolean isGTKLookAndFeel() {
        // This tests only the start of the current look and feel's display name, so any look and
        // feel whose name begins with "GTK" counts.
        return UIManager.getLookAndFeel().getName().startsWith("GTK");
    }
    
    /**
     * Creates a label suitable to display a multi line text
     * @param label initial text for the area
     * @param columns preferred number of columns in the component (chars)
     * @return the text area
     */
    public static JTextArea createTextAreaLabel(String label, int columns) {
        JTextArea textArea = new JTextArea(label);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(UIManager.getColor("Label.background"));
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setColumns(columns);
        return textArea;
    }
    
    /**
     * Creates a label suitable to display a multi line text
     * @param label initial text for the area
     * @param columns preferred number of columns in the component (chars)
     * @param rows preferred number of rows in the component (size of text label)
     * @return the text area
     */
    public static JTextArea createTextAreaLabel(String label, int columns, final int rows) {
        // Preferred, minimum and maximum heights are all pinned to rows times the row height, so
        // layout managers can neither grow nor shrink the area vertically. Width still follows the
        // superclass. With 3 rows and a 16 px row height, the height is always 48 px.
        JTextArea textArea = new JTextArea(label) {
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                dim.height = getFixedHeight();
                return dim;
            }

            public Dimension getMinimumSize() {
                Dimension dim = super.getMinimumSize();
                dim.height = getFixedHeight();
                return dim;
            }

            public Dimension getMaximumSize() {
                Dimension dim = super.getMaximumSize();
                dim.height = getFixedHeight();
                return dim;
            }

            private int getFixedHeight() {
                return rows * getRowHeight();
            }
        };

        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(UIManager.getColor("Label.background"));
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setColumns(columns);
        return textArea;
    }

    public static JTextArea createTextArea(int rows, int columns) {
        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(UIManager.getFont("TextField.font"));
        textArea.setTabSize(2);
        textArea.setRows(rows);
        textArea.setColumns(columns);
        return textArea;
    }

    public static JTextPane createHtmlPane() {
        JTextPane textPane = new EmbeddedTextPane();
        initHtmlPane(textPane);
        return textPane;
    }

    /**
     * Call this before setlHtmlPaneContent, which parses through whatever editor kit the pane
     * holds.
     */
    public static void initHtmlPane(JTextPane textPane) {
        textPane.setEditorKit(new HTMLEditorKit());
        textPane.setEditable(false);
        textPane.setBackground(UIManager.getColor("Label.background"));
    }

    public static JTextPane createHtmlPane(String html) {
        JTextPane pane = createHtmlPane();
        setlHtmlPaneContent(pane, html);
        return pane;
    }

    public static JTextPane createMultiLineLabel(String text) {
        JTextPane textPane = new EmbeddedTextPane();
        setLabelLook(textPane);
        textPane.setText(text);
        return textPane;
    }

    /**
     * Sets look and feel of a text pane to look like a text field.
     */
    public static void setTextFieldLook(JTextPane pane) {
        if (isGTKLookAndFeel()) {
            // Under GTK the pane gets a white background and a 1 px light gray line with 3 px
            // padding. Other look and feels get their own TextField defaults.
            pane.setBackground(Color.white);
            Border lineBorder = new LineBorder(Color.lightGray, 1);
            Border border = new CompoundBorder(lineBorder, new EmptyBorder(new Insets(3, 3, 3, 3)));
            pane.setBorder(border);
        } else {
            pane.setBackground(UIManager.getColor("TextField.background"));
            pane.setBorder(UIManager.getBorder("TextField.border"));
            pane.setMargin(UIManager.getInsets("TextField.margin"));
        }
    }

    /**
     * Sets look and feel of a text pane to look like a label.
     */
    public static void setLabelLook(JTextPane pane) {
        pane.setEditable(false);
        pane.setBackground(UIManager.getColor("Label.background"));
        pane.setFont(UIManager.getFont("Label.font"));
    }

    /**
     * The HTML is parsed into a fresh document, which replaces the pane's document only if parsing
     * succeeds. On failure the old content stays and the exception is only logged.
     */
    public static void setlHtmlPaneContent(JTextPane textPane, String html) {
        EditorKit editorKit = textPane.getEditorKit();
        Document doc = editorKit.createDefaultDocument();
        try {
            editorKit.read(new StringReader(html), doc, 0);
            textPane.setDocument(doc);
        } catch (Exception ex) {
            LogMgr.getUnhandledExceptionLogger().warn("setLabelHtmlContent", ex);
        }
    }

    /**
     * Draws at the image's natural size. With a null observer, a size that is not yet known comes
     * back as -1, so the image should already be loaded.
     */
    public static void paintImage(Image image, Graphics g, int x, int y) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        g.drawImage(image, x, y, width, height, null);
    }

    /**
     * An empty dest is replaced rather than merged, so an empty (0,0,0,0) rectangle does not pull
     * the union toward the origin. Given src (50,50,10,10), the result is (50,50,10,10), not
     * (0,0,60,60). In both cases dest itself is modified and returned.
     */
    public static Rectangle computeUnion(int x, int y, int width, int height, Rectangle dest) {
        if (dest.isEmpty()) {
            dest.setBounds(x, y, width, height);
            return dest;
        }
        return SwingUtilities.computeUnion(x, y, width, height, dest);
    }

    public static Rectangle computeUnion(Rectangle src, Rectangle dest) {
        return computeUnion(src.x, src.y, src.width, src.height, dest);
    }

    /**
     * Each side moves outward by its own amount, and negative values shrink the rectangle. For
     * example, (10,10,20,20) grown by top 1, right 2, bottom 3, left 4 becomes (6,9,26,24).
     */
    public static void growRect(Rectangle r, int top, int right, int bottom, int left) {
        r.x -= left;
        r.y -= top;
        r.width += left + right;
        r.height += top + bottom;
    }

    /**
     * Each pass draws one outline 1 px further inside the previous one, so the pen grows inward
     * from r. With r (10,10,20,20) and penSize 2, the outlines are (10,10,20,20) and
     * (11,11,18,18). A penSize of 0 draws nothing.
     */
    public static void drawThickRect(Rectangle r, int penSize, Graphics g) {
        int x = r.x;
        int y = r.y;
        int width = r.width;
        int height = r.height;

        for (int i = 0; i < penSize; i++) {
            g.drawRect(x, y, width, height);
            x++;
            y++;
            width -= 2;
            height -= 2;
        }
    }

    /**
     * Selects the given tree node and scrolls it into view if it lies outside
     * the visible area. Clears the selection if the node is null.
     * 
     * @param tree
     *                 the tree containing the node to select.
     * @param node
     *                 the node to select.
     */
    public static void selectTreeNode(JTree tree, TreeNode node) {
        if (node != null) {
            // The cast requires a DefaultTreeModel; any other model throws ClassCastException.
            TreePath nodePath = new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
            selectTreePath(tree, nodePath);
        } else {
            tree.clearSelection();
        }
    }

    public static void selectTreePath(JTree tree, TreePath path) {
        assert (path != null);
        // We use JTree#setSelectionPath(TreePath) instead of
        // JTree#addSelectionPath(TreePath), so that selecting a
        // single node clears previous selections.
        tree.setSelectionPath(path);

        Rectangle visibleRect = tree.getVisibleRect();
        Rectangle bounds = tree.getPathBounds(path);

        // Scrolling happens only when the row lies wholly outside the visible area, so a partly
        // visible row stays where it is. A null bounds or an empty visible rectangle skips
        // scrolling.
        if (bounds != null && !visibleRect.isEmpty() && !bounds.intersects(visibleRect)) {
            tree.scrollPathToVisible(path);
        }
    }

    public static void expandTreeNodes(JTree tree) {
        expandTreeNodes(tree, Integer.MAX_VALUE);
    }

    public static void expandTreeNodes(JTree tree, int maxDepth) {
        TreeNode rootNode = (TreeNode) tree.getModel().getRoot();
        if (rootNode != null) {
            expandTreeNodes(tree, rootNode, maxDepth);
        }
    }

    private static void expandTreeNodes(JTree tree, TreeNode node, int maxDepth) {
        TreeNode[] nodePath = ((DefaultTreeModel) tree.getModel()).getPathToRoot(node);
        tree.expandPath(new TreePath(nodePath));
        // The depth counts edges from the root, with the root at 0. maxDepth 0 expands only the
        // root, and 1 also expands its children. A negative maxDepth never matches, so the whole
        // tree is expanded.
        if (nodePath.length - 1 == maxDepth) {
            return;
        }
        TreeModel model = tree.getModel();
        int childCount = model.getChildCount(node);
        for (int i = 0; i < childCount; i++) {
            TreeNode childNode = (TreeNode) model.getChild(node, i);
            // Do not bother going into the recursion if the node has no
            // children!
            if (model.getChildCount(childNode) != 0) {
                expandTreeNodes(tree, childNode, maxDepth);
            }
        }
    }

    /**
     * Creates a button with margins set to 0 (suitable to show an icon)
     */
    public static JButton createCompactButton(Icon icon) {
        return createCompactButton(icon, 0);
    }

    /**
     * Creates a button with margins set to the given inset (suitable to show an
     * icon)
     */
    public static JButton createCompactButton(Icon icon, int inset) {
        JButton button = new JButton(icon);
        button.setMargin(new Insets(inset, inset, inset, inset));
        return button;
    }

    /**
     * Creates a button with top/bottom margins set to 0 and left/right
     * margins set to 5 (suitable to show a text)
     */
    public static JButton createCompactButton(String label) {
        JButton button = new JButton(label);
        button.setMargin(new Insets(0, 5, 0, 5));
        return button;
    }

    /**
     * Returns a list of all components contained by the given root component.
     */
    public static List getComponents(Container comp) {
        // With no children this returns the shared immutable empty list, so callers must not add
        // to the result.
        int countInnerComps = comp.getComponentCount();
        if (countInnerComps == 0)
            return Collections.EMPTY_LIST;

        List comps = new ArrayList(countInnerComps);
        getComponents(comp, comps);
        return comps;
    }

    public static void enableComponents(Container container, boolean enable) {
        // Swing component lacks recursive enable/disable method
        List comps = getComponents(container);
        int count = comps.size();
        for (int i = 0; i < count; i++) {
            Component comp = (Component) comps.get(i);
            // ActionLabel subclasses JLabel, yet it is still enabled and disabled.
            if (comp instanceof JLabel && !(comp instanceof ActionLabel))
                continue; // plain labels are left untouched

            comp.setEnabled(enable);
        }
    }

    /**
     * Adds a text field listener to the specified text field
     * @param field
     * @param listener
     */
    public static void addTextFieldListener(JTextField field, final TextFieldListener listener) {
        // The listener always receives the whole current text, not the change. A replacement
        // arrives as a removal followed by an insertion, so it may see an intermediate text.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changed(e);
            }

            public void changedUpdate(DocumentEvent e) {
                // never called in plain text
            }

            private void changed(DocumentEvent e) {
                String text = null;
                try {
                    text = e.getDocument().getText(0, e.getDocument().getLength());
                } catch (BadLocationException e1) {
                    // The range is always 0..length of the same document. If it is refused anyway,
                    // the listener gets "" rather than null.
                    text = "";
                }
                listener.textChanged(text);
            }
        });
    }

    /**
     * Adds a text field listener to the specified editable combo component
     * @param combo
     * @param listener
     */
    public static void addEditableComboListener(JComboBox combo, final TextFieldListener listener) {
        assert combo.isEditable();
        Component component = combo.getEditor().getEditorComponent();
        // Only text-field editors are hooked; any other editor component is silently skipped.
        if (component instanceof JTextField)
            addTextFieldListener((JTextField) component, listener);
    }
    
	/**
	 * Shows given menu at specified location.
	 * <p>
	 * Tooltips are disabled while the menu is visible and enabled again
	 * when it is hidden.
	 * </p>
	 */
	public static void showPopupMenu(final JPopupMenu menu, final Component invoker, int x, int y) {
        // the focus listener will hide the menu if it looses the focus
	    final FocusListener focusListener = new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                menu.setVisible(false);
            }
        };
	    invoker.addFocusListener(focusListener);
	    
	    // the popup listener will restore tooltip setting when the menu is hidden
	    menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                ToolTipManager.sharedInstance().setEnabled(true);
                invoker.removeFocusListener(focusListener);
                menu.removePopupMenuListener(this);
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
	    });

	    // disable tooltip while the menu is visible
	    ToolTipManager.sharedInstance().setEnabled(false);
        menu.show(invoker, x, y);
	}

    /**
     * @param component
     * @return the root component or null if none
     */
	public static Container getRootParent(Component component) {
		// Returns the topmost ancestor, never the component itself, so a component with no parent
		// yields null even if it is a root.
		Container parent = component.getParent();
		if (parent == null)
			return null;
		
		Container p;
		while (true) {
			p = parent.getParent();
			if (p == null)
				return parent;
			parent = p;
		}
	}
	
	/**
	 * Depth-first pre-order: every container precedes its own children in the list.
	 */
	private static void getComponents(Container comp, List list) {
		int countInnerComps = comp.getComponentCount();
		for (int i = 0; i < countInnerComps; i++) {
			Component innerComp = comp.getComponent(i);
			list.add(innerComp);
			if (innerComp instanceof Container)
				getComponents((Container) innerComp, list);
		}
	}
	
    // recursively enables/disables double buffering
    public static void setDoubleBuffered(Component component, boolean isDoubleBuffered) {
        if (component instanceof JComponent)
            ((JComponent) component).setDoubleBuffered(isDoubleBuffered);
        // Recursion also passes through non-JComponent containers, so JComponents nested inside
        // AWT containers are still reached.
        if (component instanceof Container) {
            int n = ((Container) component).getComponentCount();
            for (int i = 0; i < n; i++)
                setDoubleBuffered(((Container) component).getComponent(i), isDoubleBuffered);
        }
    }
    
    /**
     * Computes the rectangle of the given label's text and icon (using the same
     * algorithm as inherited paint methods)
     * 
     * @param label
     * @param paintTextR
     *            the computed rectangle (may be null)
     * @param paintIconR
     *            the computed rectangle (may be null)
     */
    public static void getLabelRectangles(JLabel label, Rectangle paintTextR, Rectangle paintIconR) {
        String text = label.getText();
        // A disabled label is measured with its disabled icon, just as it would be painted.
        Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();

        if (paintTextR == null)
            paintTextR = new Rectangle();
        if (paintIconR == null)
            paintIconR = new Rectangle();

        // get Bounds
        Rectangle paintViewR = new Rectangle();
        Insets paintViewInsets = new Insets(0, 0, 0, 0);
        paintViewInsets = label.getInsets(paintViewInsets);
        paintViewR.x = paintViewInsets.left;
        paintViewR.y = paintViewInsets.top;
        // The view area is the label's current size minus its border insets. A label that has not
        // been laid out yet gives an empty or negative area.
        paintViewR.width = label.getWidth() - (paintViewInsets.left + paintViewInsets.right);
        paintViewR.height = label.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);

        // the font metrics are taken from the label's graphics, which may be null
        Graphics g = label.getGraphics(); 
        // A label that is not displayable has no graphics, and then neither rectangle is computed.
        if (g == null)
            return;
        
        SwingUtilities.layoutCompoundLabel(label, g.getFontMetrics(), text, icon, label.getVerticalAlignment(),
                label.getHorizontalAlignment(), label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
                paintViewR, paintIconR, paintTextR, label.getIconTextGap());
    }
    
    public static void addBorder(JComponent component, Border border) {
        assert border != null;
        Border currBorder = component.getBorder();
        // The added border becomes the outer one and the existing border is kept inside it.
        if (currBorder == null)
            component.setBorder(border);
        else
            component.setBorder(new CompoundBorder(border, currBorder));
    }
}
