/*
 * Hosts two editor panes in an SWT sash stacked vertically, top over bottom, each inside its own
 * filling composite. setPanes must run first: it records the panes and, for a pane whose root is a
 * Swing component, embeds an AWT panel in that half's composite. installPanes then places each
 * root component, either by adding a Swing component to its panel or by reparenting an SWT
 * composite. Focus, maximizing one half and disposal all act on the two composites, which go to
 * Plugin.addComposite on creation and to Plugin.removeComposite on dispose.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.wide.doceditor.CompoundPane;
import com.m7.wide.doceditor.CompoundSplitPanel;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.awt.BorderLayout;
import java.awt.Panel;

import javax.swing.JComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EclipseSplitPanel extends SashForm implements CompoundSplitPanel {
  public EclipseSplitPanel(CompoundPane compoundPane, Object parent) {
    // The parent arrives as Object and is cast, so it must be an SWT Composite or a
    // ClassCastException is thrown.
    super((Composite) parent, SWT.NO_BACKGROUND);
    mCompoundPane = compoundPane;
    setOrientation(SWT.VERTICAL);

    mTopComposite = new Composite(this, SWT.NO_BACKGROUND);
    // FillLayout makes the one child of each half fill it, whether that child is an embedded AWT
    // panel or a reparented SWT pane.
    mTopComposite.setLayout(new FillLayout());
    Plugin.addComposite(mTopComposite);

    mBottomComposite = new Composite(this, SWT.NO_BACKGROUND);
    mBottomComposite.setLayout(new FillLayout());
    Plugin.addComposite(mBottomComposite);
  }

  public void setPanes(EditorPane topPane, EditorPane bottomPane) {
    Control[] children = mTopComposite.getChildren();
    // Each half holds at most one child: the embedded panel or a reparented pane.
    assert children == null || children.length <= 1;

    mTopPane = topPane;
    setTopPanel(topPane);

    mBottomPane = bottomPane;
    setBottomPanel(bottomPane);

    // Splits the height equally; setWeights needs one weight per sash child, and here there are
    // exactly the two composites.
    setWeights(new int[] {50, 50});
    mTopComposite.setVisible(true);
    mBottomComposite.setVisible(true);

    this.layout(true);
  }

  /**
   * Switching the panes is not supported.
   */
  public void switchPanes() {
    assert false;
  }

  /**
   * Only prepares the container, and installPanes adds the Swing component later. A root that is
   * neither a JComponent nor an SWT Composite trips the assertion when assertions are enabled and
   * gets no container.
   */
  private void setTopPanel(EditorPane topPane) {
    if (topPane.getRootComponent() instanceof JComponent) {
      mTopSwingContainer = SwtAwtContainer.createPanel(mTopComposite,
          "eclipseSplitPanelTopPane");
      mTopSwingContainer.setLayout(new BorderLayout());
    }
    else {
      if (!(topPane.getRootComponent() instanceof Composite)) {
        assert false;
      }
    }
  }

  private void setBottomPanel(EditorPane bottomPane) {
    if (bottomPane.getRootComponent() instanceof JComponent) {
      mBottomSwingContainer = SwtAwtContainer.createPanel(mBottomComposite,
          "eclipseSplitPanelBottomPane");
      mBottomSwingContainer.setLayout(new BorderLayout());
    }
    else {
      if (!(bottomPane.getRootComponent() instanceof Composite)) {
        assert false;
      }
    }
  }

  public Object getTopContainer() {
    return mTopComposite;
  }

  public Object getBottomContainer() {
    return mBottomComposite;
  }

  /**
   * Does nothing when no AWT panel was created for that half. Invalidating and then validating
   * makes the panel lay out the component that was just added.
   */
  private void checkSwing(Panel swingContainer, JComponent component, Composite swtContainer) {
    if (swingContainer == null) {
      return;
    }

    SwtUtils.preparContainerEclipse(component, swtContainer);
    swingContainer.invalidate();
    swingContainer.validate();
  }

  public void installPanes() {
    if (mTopPane.getRootComponent() instanceof JComponent) {
      // The count check keeps a repeated installPanes call from adding the same component a second
      // time.
      if (mTopSwingContainer.getComponentCount() == 0) {
        mTopSwingContainer.add((JComponent)mTopPane.getRootComponent(), BorderLayout.CENTER);
        checkSwing(mTopSwingContainer, (JComponent)mTopPane.getRootComponent(),
            mTopComposite);
      }
    }
    else {
      Composite pane = (Composite)mTopPane.getRootComponent();
      // setParent moves the existing SWT pane under this half; it returns false where the platform
      // cannot reparent, and the assertion checks for that.
      boolean success = pane.setParent(mTopComposite);
      assert success;
      mTopComposite.layout(true);
    }

    if (mBottomPane.getRootComponent() instanceof JComponent) {
      if (mBottomSwingContainer.getComponentCount() == 0) {
        mBottomSwingContainer.add((JComponent)mBottomPane.getRootComponent(), BorderLayout.CENTER);
        checkSwing(mBottomSwingContainer, (JComponent)mBottomPane.getRootComponent(),
            mBottomComposite);
      }
    }
    else {
      Composite pane = (Composite)mBottomPane.getRootComponent();
      boolean success = pane.setParent(mBottomComposite);
      assert success;
      mBottomComposite.layout(true);
    }
  }

  public boolean setFocus() {
    // A hidden panel declines focus and reports false.
    if (!isVisible()) {
      return false;
    }

    // The half that the user clicked into keeps the focus; else the half last focused takes it
    // from SWT. An AWT focus request made here would be answered by the design half's frame only
    // later, and would then make this editor the active part again after another editor was
    // brought to the front.
    for (Control c = getDisplay().getFocusControl(); c != null; c = c.getParent()) {
      if (c == this) {
        return true;
      }
    }
    // Focus goes to the bottom half only when the compound pane reports the bottom pane as
    // focused; any other answer, null included, picks the top half.
    return (mCompoundPane.getFocusedPane() == mBottomPane ? mBottomComposite : mTopComposite).setFocus();
  }

  public void dispose() {
    Plugin.removeComposite(mTopComposite);
    Plugin.removeComposite(mBottomComposite);

    // The AWT panels are emptied before their host composites are disposed, so the panes' Swing
    // components are detached from them first.
    if (mTopSwingContainer != null) {
      mTopSwingContainer.removeAll();
    }
    if (mBottomSwingContainer != null) {
      mBottomSwingContainer.removeAll();
    }

    mTopComposite.dispose();
    mBottomComposite.dispose();

    // Nulling drops the references to the disposed widgets; nothing in the class creates them
    // again.
    mTopComposite = null;
    mBottomComposite = null;
    mTopSwingContainer = null;
    mBottomSwingContainer = null;
    super.dispose();
  }

  /**
   * SHOW_TOP_ONLY maximizes the top composite and SHOW_BOTTOM_ONLY the bottom one. Any other value shows both again.
   */
  public void setShowContainer(int container) {
    switch (container) {
      case SHOW_TOP_ONLY :
        setMaximizedControl(mTopComposite);
        break;
      case SHOW_BOTTOM_ONLY :
        setMaximizedControl(mBottomComposite);
        break;
      default :
        setMaximizedControl(null);
        break;
    }
  }

  private Composite mTopComposite;
  private Composite mBottomComposite;
  private EditorPane mTopPane;
  private EditorPane mBottomPane;
  /**
   * Null unless the top pane's root is a JComponent; the bottom field follows the same rule.
   */
  private Panel mTopSwingContainer;
  private Panel mBottomSwingContainer;
  private CompoundPane mCompoundPane;
}
