package com.m7.wide.eclipse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.eclipse.swt.widgets.Composite;

/**
 * Forwards keystrokes from an AWT component to the SWT menu accelerators
 * of the parent composite.
 */
public class AwtSwtKeyProxy implements KeyListener
{
  Composite mParent;

  public AwtSwtKeyProxy(Composite parent)
  {
    mParent = parent;
  }

  public void keyPressed(KeyEvent e)
  {
  }

  public void keyReleased(KeyEvent e)
  {
    // Action keys such as function or arrow keys produce no keyTyped event, so they are checked on
    // release; other keys are checked once, when typed.
    if (e.isActionKey())
    {
      com.m7.wide.eclipse.SwtUtils.checkFireMenuAccelerator(e, mParent);
    }
  }

  public void keyTyped(KeyEvent e)
  {
    com.m7.wide.eclipse.SwtUtils.checkFireMenuAccelerator(e, mParent);
  }
}
