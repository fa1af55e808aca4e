/*
 * Presents one pane of a DocEditor, picked by index, as an editor part inside an owning multi-page
 * editor; titles, saving, dirty state and adapters are all forwarded to that owner. Calls are
 * expected in order: init stores the site and input, createPartControl builds the host composite
 * and its container, activate and deactivate show or hide the parent, and dispose releases and
 * clears everything. The container is either an AWT bridge panel, for a Swing root component, or
 * the host composite itself, for a native one. Property listeners and gotoMarker do nothing.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;

import java.awt.BorderLayout;
import java.awt.Panel;

import javax.swing.JComponent;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class PaneEditorPart implements IEditorPart
{
  private static final String JSP_DESIGN_HELP_ID= "com.m7.nitrox.JspDesignEditor";
  private DocEditor mDocEditor= null;
  private int mPaneIndex= -1;
  private DynamicMultiPageEditor mOwner= null;
  private IEditorSite mSite= null;
  private IEditorInput mInput= null;
  private EditorPane mPane= null;
  
  private Object mContainer= null;
  
  private Composite mParent= null;
  private Composite mParent2= null;
  private Composite mPaneComposite= null;
  
  public PaneEditorPart(DynamicMultiPageEditor owner, DocEditor docEditor, int indexPane)
  {
    mDocEditor= docEditor;
    mPaneIndex= indexPane;
    mOwner= owner;
  }


  public IEditorInput getEditorInput()
  {
    return mInput;
  }

  public IEditorSite getEditorSite()
  {
    return mSite;
  }

  public void gotoMarker(IMarker marker)
  {
  }

  public void init(IEditorSite site, IEditorInput input) throws PartInitException
  {
    mSite= site;
    mInput= input;
  }

  public void addPropertyListener(IPropertyListener listener)
  {
  }

  public void createPartControl(Composite parent)
  {
    // The parent stays hidden until activate makes it visible, and deactivate hides it again.
    parent.setVisible(false);
    
    mParent2= new Composite(parent, SWT.NO_BACKGROUND);
    
    // Registered with Plugin here; dispose removes this same composite.
    Plugin.addComposite(mParent2);

    mParent2.setLayout(new FillLayout());
    mDocEditor.getPane(mPaneIndex).setContainer(mParent2);
    
    mPane= mDocEditor.getPane(mPaneIndex);
    mParent= parent;
    
    // if the root component is already a composite, do not create another one,
    // otherwise we need to nest composites because of swing usage
    if (mPane.getRootComponent() instanceof JComponent)
    {
      // A Swing root is embedded through an AWT panel made on the host composite; mContainer keeps
      // the Panel, and activate and setFocus test for that type.
      Panel swingContainer= SwtAwtContainer.createPanel(mParent2, "paneEditorPart");
      swingContainer.setLayout(new BorderLayout());
      swingContainer.add((JComponent) mPane.getRootComponent(), BorderLayout.CENTER);
      mContainer= swingContainer;
      SwtUtils.preparContainerEclipse((JComponent) mPane.getRootComponent(), mParent2);
    }
    else
    {
      // A native root needs no bridge: the host composite is the container, and the root is kept
      // in mPaneComposite so dispose and setFocus can reach it.
      mContainer= mParent2;
      mPaneComposite= (Composite) mPane.getRootComponent();
    }

    parent.addHelpListener(new HelpListener()
    {
      public void helpRequested(HelpEvent event)
      {
        mPane.contextHelp();
      }
    });
    
    PlatformUI.getWorkbench().getHelpSystem().setHelp(mParent2, JSP_DESIGN_HELP_ID);
  }

  public void dispose()
  {
    // Detaches the document from the input, so the input holds no reference to it once this part
    // is closed.
    if (getEditorInput() instanceof WideDocEditorInput)
      ((WideDocEditorInput) getEditorInput()).setDocument(null);
    
    Plugin.removeComposite(mParent2);
    
    if (mPaneComposite != null)
    {
      mPaneComposite.dispose();
    }
    
    // In the native case mContainer is the host composite and is disposed; in the Swing case the
    // panel is only emptied.
    if (mContainer instanceof Composite)
    {
      ((Composite) mContainer).dispose();
    }
    else
    {
      ((Panel) mContainer).removeAll();
    }
    
    // With every field cleared, the forwarding methods and activate would dereference null, so
    // nothing may be called on this part after dispose.
    mContainer= null;
    mOwner= null;
    mInput= null;
    mSite= null;
    mPane= null;
    mPaneComposite= null;
    mParent= null;
    mParent2= null;
    mDocEditor= null;
  }

  public IWorkbenchPartSite getSite()
  {
    return mSite;
  }

  public String getTitle()
  {
    return mOwner.getTitle();
  }

  public Image getTitleImage()
  {
    return mOwner.getTitleImage();
  }

  public String getTitleToolTip()
  {
    return mOwner.getTitleToolTip();
  }

  public void removePropertyListener(IPropertyListener listener)
  {
  }

  public void deactivate()
  {
    mParent.setVisible(false);
  }

  public void activate(boolean byUser)
  {
    // The DocEditor is told first, then the root component is read again from the pane and
    // re-added, so what is shown is what the pane reports at this activation.
    mDocEditor.activePaneChanged(mPaneIndex, byUser);
    
    if (mContainer instanceof Panel)
    {
      JComponent newRootComponent= (JComponent) mDocEditor.getPane(mPaneIndex).getRootComponent();
      Panel swingContainer= (Panel) mContainer;
      swingContainer.removeAll();
      swingContainer.add(newRootComponent, BorderLayout.CENTER);
      swingContainer.invalidate();
      swingContainer.validate();
      mParent.setVisible(true);
    }
    else
    {
      Composite newRootComponent= (Composite) (mDocEditor.getPane(mPaneIndex).getRootComponent());
      
      // setParent moves the native root into the container, and layout(true) recomputes its size;
      // the result is checked only when assertions are enabled.
      boolean result= newRootComponent.setParent((Composite) mContainer);
      ((Composite) mContainer).layout(true);
      mParent.setVisible(true);
      
      assert(result);
    }
  }

  public void setFocus()
  {
    if (mContainer instanceof Panel)
    {
      // The pane's own component takes the focus: the bridge panel has no key proxy, and keys
      // typed into it went nowhere (Ctrl+Z right after a save from the Design page).
      mPane.requestFocus(false);
    }
    else
    {
      // mPaneComposite is set only for a native root, and focus goes to the root as the pane
      // reports it now.
      if (mPaneComposite != null)
      {
        ((Composite) mDocEditor.getPane(mPaneIndex).getRootComponent()).setFocus();
      }
    }
  }

  public void doSave(IProgressMonitor monitor)
  {
    mOwner.doSave(monitor);
  }

  public void doSaveAs()
  {
    mOwner.doSaveAs();
  }

  public boolean isDirty()
  {
    return mOwner.isDirty();
  }

  public boolean isSaveAsAllowed()
  {
    return mOwner.isSaveAsAllowed();
  }
  
  public boolean isSaveOnCloseNeeded()
  {
    return mOwner.isSaveOnCloseNeeded();
  }


  /**
   * Adapters are resolved by the owner's getInnerAdapter, not by its getAdapter.
   */
  public Object getAdapter(Class adapter)
  {
    return mOwner.getInnerAdapter(adapter);
  }
}
