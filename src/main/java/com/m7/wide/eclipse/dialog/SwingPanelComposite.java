package com.m7.wide.eclipse.dialog;

import com.m7.util.OSUtil;
import com.m7.wide.eclipse.SwtAwtContainer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;

import javax.swing.JPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * SwingPanelComposite - In order to insert a Swing JPanel into
 * another SWT container, we can use this Composite. The JPanel must
 * have a preferred size set, otherwise it will be resized to a tiny size.
 */
public class SwingPanelComposite extends Composite {
    private Panel  mSwingContainer;

    public SwingPanelComposite(JPanel swingPanel, Composite parent) {
    	super(parent,SWT.NULL);
		// FillLayout makes the embedded AWT panel fill the whole composite.
		setLayout(new FillLayout());
		setFont(parent.getFont());
		
		mSwingContainer =
		    SwtAwtContainer.createPanel(this, "SwingPanelComposite");

		// Now we can add the swingPanel to the swing container.
		mSwingContainer.setLayout(new BorderLayout());
		mSwingContainer.add(swingPanel, BorderLayout.CENTER);
		
		// Only on Linux is the panel forced opaque. Elsewhere its own setting is kept.
		if (OSUtil.isLinux())
		    swingPanel.setOpaque(true);
    }

    /**
     * The width and height hints and the changed flag are ignored, so a parent cannot resize this
     * composite through hints.
     */
    @Override public Point computeSize(int wHint, int hHint, boolean changed) {
        // The size comes from the Swing container's preferred size, so the
        // wrapped panel should have a preferred size set.
        Dimension dim = mSwingContainer.getPreferredSize();
        return new Point(dim.width, dim.height);
    }
}
