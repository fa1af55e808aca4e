package com.m7.wide.eclipse.dialog;

import com.m7.util.OSUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.WideDialog;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.LayoutFocusTraversalPolicy;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/*
* An Eclipse Dialog that wraps a WideDialog defined in Swing.
*/
class EclipseDialog extends Dialog
  {
  Object result;
  
  WideDialog mSwingDialog;
  Panel mSwingContainer;
	
  /**
  * Construct a new instance
  */
  public EclipseDialog(Shell parent, WideDialog dialog)
    {
	  // The close box is always removed from the shell style. Resizing is allowed only when the
	  // Swing dialog is resizable.
	  super(parent);
	
	  mSwingDialog = dialog;

		int mask = SWT.CLOSE;
		setShellStyle(getShellStyle() & ~mask);
		
    if (dialog.isResizable())
		  setShellStyle(getShellStyle() | SWT.RESIZE);
		else 
		  {
  	  mask = SWT.RESIZE;
		  setShellStyle(getShellStyle() & ~mask);
		  }
	  }
  
  
  public class DialogFocusTraversalPolicy extends LayoutFocusTraversalPolicy
    {
    public Component getDefaultComponent()
      {
      return mSwingDialog.getFocusTraversalPolicy().getDefaultComponent(mSwingDialog.getContentPane());
      }
    }
	
  /**
  * Overrides method from Dialog
  */
  protected Control createDialogArea(Composite parent)
    {
    // The default button is read before the root pane is moved into the AWT panel and set again
    // afterwards, because the move changes it.
    JButton defaultButton = mSwingDialog.getRootPane().getDefaultButton();
    
	  // Create a composite with standard margins and spacing
	Composite composite = (Composite)super.createDialogArea(parent);
    
	composite.setLayout(new FillLayout());
		
    mSwingContainer = SwtAwtContainer.createPanel(composite, "eclipseDialog:"+mSwingDialog.getTitle());
    mSwingContainer.setLayout(new BorderLayout());
    mSwingContainer.add(mSwingDialog.getRootPane(), BorderLayout.CENTER);
    
    getShell().setText(mSwingDialog.getTitle());
	       
    mSwingContainer.addFocusListener(new myFocusL());
    
    // it seems when you add the components of the panel to another root pane, 
    // the button is changed
    mSwingDialog.getRootPane().setDefaultButton(defaultButton);
    // workaround to force a valid cycle container
    mSwingDialog.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
  	  
    return composite;
    }

	
	/**
	 * There is no SWT button bar; the Swing content supplies its own buttons.
	 */
	protected Control createButtonBar(Composite parent)
	  {
		return null;
	  }
	
  protected Point getInitialSize()
    {
    // The initial size starts from the Swing layout's preferred size, and computeSize adds the
    // shell trim to it.
    Dimension dim = mSwingContainer.getLayout().preferredLayoutSize(mSwingContainer);

    return getShell().computeSize(dim.width, dim.height);
	  }
	
	protected ShellListener getShellListener()
	  {
    return new ShellAdapter()
      {
		  public void shellClosed(ShellEvent event)
		    {
			  // Clearing doit stops SWT from closing the shell itself. Closing happens only
			  // through handleShellCloseEvent, and only when it is allowed.
			  event.doit = false;
			  if (EclipseDialog.this.canHandleShellCloseEvent())
			    {
				  EclipseDialog.this.handleShellCloseEvent();
			    }
		    }
		
			public void shellActivated(ShellEvent e)
			  {       
        if (OSUtil.isLinux())
          // workaround for SWT java.awt.Panel focus problem, on LINUX only
          {
          // forward focus to appropriate awt component to avoid focus lost
          // unless the component has good focus already
          KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
          Window focusedWindow = focusManager.getFocusedWindow();
          Component focusOwner = focusManager.getFocusOwner();

          // The focus cycle is moved down only when the Swing dialog is not the focused window or
          // nothing owns focus, so a good existing focus is kept.
          if (focusedWindow != EclipseDialog.this.mSwingDialog || focusOwner == null)
            {
            focusManager.downFocusCycle(focusedWindow);
            }
          }
        else
          {
  				// workaround for focus bug:
  				// to include this shell in wide, we need to forward focus onto swing widget upon activation
  				Display.getDefault().asyncExec(new Runnable()
  				  {
  					public void run()
  					  {
  						EclipseDialog.this.mSwingContainer.requestFocus();
              // Don't know why it's required to make 2 requests for focus to work ...
              EclipseDialog.this.mSwingContainer.requestFocus();
  					  }
  					});
          }
			  }
		  };
	  }

  /**
   * Moves focus to the Swing dialog's default component on the first focus gain only. Later gains
   * keep whatever component the user focused.
   */
  class myFocusL implements FocusListener
    {
    boolean mIsInitialFocus = true;

    public void focusGained(FocusEvent e)
      {
      // request focus only once ..
      if (mIsInitialFocus)
        {
        FocusTraversalPolicy f = mSwingDialog.getFocusTraversalPolicy();
        Component comp = f.getDefaultComponent(mSwingDialog.getContentPane().getFocusCycleRootAncestor());

        if (comp != null)
          {
          comp.requestFocusInWindow();
          }
        }
      mIsInitialFocus = false;
      }
    
    public void focusLost(FocusEvent e){}
     
    }

  /**
   * The AWT panel is emptied after the shell closes. On Linux, the active editor is reactivated
   * only when the workbench window's shell is the one the dialog manager reports as active.
   */
  public boolean close()
    {
    boolean returnValue = super.close();
    
    mSwingContainer.removeAll();
      
    if (OSUtil.isLinux())
      {
      // Workaround for a focus clash between SWT and AWT after a dialog is closed.
  		// If there was no active editor in main window to focus on, then at least
      // we flag the active editor as focused to trigger another focus event which
      // actually will make us being able to regain focus
      IWorkbenchWindow wnd = Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
      if (wnd != null)
        {
        Shell shell = wnd.getShell();
        Shell oldShell = ((EclipseDialogManager)WideEnv.getEnv().getDialogManager()).getActiveShell();
        if (shell == oldShell)
          {
          IWorkbenchPage page = wnd.getActivePage();
          if (page != null)
            {
            IWorkbenchPart editor = page.getActiveEditor();
            if (editor != null)
              {
              page.activate(editor);            
              }
            }
          }
        }
      }
    
    return returnValue;
    }
  
  }
