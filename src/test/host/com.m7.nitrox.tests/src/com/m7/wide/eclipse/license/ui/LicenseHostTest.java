package com.m7.wide.eclipse.license.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.eclipse.NitroxResourceUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class LicenseHostTest
{
  private static String message(String key)
  {
    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), key);
  }

  @Test
  public void wrongTrialKeyIsRefused() throws Exception
  {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    final String[] errorShown = new String[1];
    final boolean[] stillOpen = new boolean[1];
    final String[] fieldText = new String[2];
    display.syncExec(new Runnable() {
      public void run() {
        Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        ActivateTrialLicenseDialog dialog = new ActivateTrialLicenseDialog(parent, "request", false);
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
          Text key = findKeyField(dialog.getShell());
          // a key with characters no key holds is kept out of the field, with O152
          key.setText("not a key!");
          fieldText[0] = key.getText();
          fieldText[1] = findText(dialog.getShell(), message("O152"));
          // a well-formed key is sent to activation, which refuses it
          key.setText("QUJDRA==");
          display.timerExec(500, new Runnable() {
            public void run() {
              Shell error = display.getActiveShell();
              errorShown[0] = error.getText() + ": " + findText(error, "");
              error.close();
            }
          });
          dialog.okPressed();
          stillOpen[0] = dialog.getShell() != null && !dialog.getShell().isDisposed();
        }
        finally {
          dialog.close();
        }
      }
    });
    assertEquals("", fieldText[0]);
    assertEquals(message("O152"), fieldText[1].trim());
    assertEquals(message("O9") + ": " + NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O32",
        message("l2")), errorShown[0]);
    assertTrue("dialog closed after a refused key", stillOpen[0]);
  }

  private static Text findKeyField(Composite parent)
  {
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof Text && (children[i].getStyle() & SWT.MULTI) != 0
          && (children[i].getStyle() & SWT.READ_ONLY) == 0)
        return (Text) children[i];
      if (children[i] instanceof Composite) {
        Text t = findKeyField((Composite) children[i]);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  /**
   * The first label or text that contains the given text (any message label for "").
   */
  private static String findText(Composite parent, String part)
  {
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++) {
      String s = null;
      if (children[i] instanceof Label)
        s = ((Label) children[i]).getText();
      else if (children[i] instanceof Text && (children[i].getStyle() & SWT.READ_ONLY) != 0)
        s = ((Text) children[i]).getText();
      if (s != null && s.length() > 0 && s.indexOf(part) >= 0)
        return s;
      if (children[i] instanceof Composite) {
        String t = findText((Composite) children[i], part);
        if (t != null)
          return t;
      }
    }
    return null;
  }
}
