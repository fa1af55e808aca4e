/*
 * Drives the trial activation dialog and the license status dialog inside the workbench, entirely
 * on the display thread through syncExec. Dialogs that open modally while the test code is blocked
 * are read and closed by timerExec callbacks, which run inside their modal loop. Results go into
 * final arrays inside the runnables and are asserted after syncExec returns. Expected texts come
 * from message keys, so the assertions follow the message bundle rather than fixed wording. The
 * private finders walk SWT composites depth first and return the first match or null.
 */
package com.m7.wide.eclipse.license.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.swing.resources.ResourceKeys;
import com.m7.wide.eclipse.NitroxResourceUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class LicenseHostTest
{
  private static String message(String key)
  {
    // Looks the key up in the bundle named by ResourceKeys.baseName2(); all expected texts in this
    // class come from it.
    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), key);
  }

  @Test
  public void wrongTrialKeyIsRefused() throws Exception
  {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    // Arrays stand in for results because the anonymous Runnables can only capture final locals;
    // they are written on the display thread and read after syncExec.
    final String[] errorShown = new String[1];
    final boolean[] stillOpen = new boolean[1];
    final String[] fieldText = new String[2];
    display.syncExec(new Runnable() {
      public void run() {
        Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        ActivateTrialLicenseDialog dialog = new ActivateTrialLicenseDialog(parent, "request", false);
        // Without blocking, open returns at once and the test can fill in the key and press OK
        // itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
          Text key = findKeyField(dialog.getShell());
          // a key with characters no key holds is kept out of the field, with O152
          key.setText("not a key!");
          // The field is read back after setText; the assertion below expects it to be empty.
          fieldText[0] = key.getText();
          fieldText[1] = findText(dialog.getShell(), message("O152"));
          // a well-formed key is sent to activation, which refuses it
          key.setText("QUJDRA==");
          // The refused key opens a modal error shell inside okPressed. This timer fires 500 ms
          // later inside that shell's loop. It records the title and the first non-empty label,
          // then closes the shell so okPressed can return.
          display.timerExec(500, new Runnable() {
            public void run() {
              Shell error = display.getActiveShell();
              // findText with "" matches the first non-empty label or read-only text, because
              // every string contains "".
              errorShown[0] = error.getText() + ": " + findText(error, "");
              error.close();
            }
          });
          dialog.okPressed();
          // A refused key must leave the dialog open: its shell still exists and is not disposed.
          stillOpen[0] = dialog.getShell() != null && !dialog.getShell().isDisposed();
        }
        finally {
          // Closed in finally, so a failed step does not leave the dialog open for later tests.
          dialog.close();
        }
      }
    });
    assertEquals("", fieldText[0]);
    assertEquals(message("O152"), fieldText[1].trim());
    // The error's title is message O9 and its text is message O32 formatted with message l2,
    // joined as the timer joined them.
    assertEquals(message("O9") + ": " + NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O32",
        message("l2")), errorShown[0]);
    assertTrue("dialog closed after a refused key", stillOpen[0]);
  }

  /**
   * Licensed (the test switch), Help > License... opens the status dialog with the activated status.
   */
  @Test
  public void helpLicenseShowsTheActivatedStatus() throws Exception
  {
    final Display display = PlatformUI.getWorkbench().getDisplay();
    final String[] shown = new String[3];
    display.syncExec(new Runnable() {
      public void run() {
        Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // Finds Help in the menu bar and then License... in its menu; findMenuItem shows each menu
        // first, so its contributions are filled in.
        MenuItem license = findMenuItem(findMenuItem(window.getMenuBar(), "Help").getMenu(), "License...");
        // If the dialog opens modally inside notifyListeners, this timer runs inside its loop
        // after one second. It finds the shell whose data is a LicenseStatusDialog, records its
        // texts, and closes it.
        display.timerExec(1000, new Runnable() {
          public void run() {
            Shell[] shells = display.getShells();
            for (int i = 0; i < shells.length; i++) {
              if (shells[i].getData() instanceof LicenseStatusDialog) {
                shown[0] = shells[i].getText();
                shown[1] = findText(shells[i], message("O11").substring(3));
                shown[2] = findStyledText(shells[i]);
                shells[i].close();
              }
            }
          }
        });
        license.notifyListeners(SWT.Selection, new Event());
        // a dialog that did not open leaves the timer pending: let it run
        long end = System.currentTimeMillis() + 2000;
        // Pumps events for two seconds and sleeps when none are queued, so the one-second timer
        // fires even when no modal loop ran it.
        while (System.currentTimeMillis() < end)
          if (!display.readAndDispatch())
            display.sleep();
      }
    });
    assertEquals(message("O8"), shown[0]);
    assertTrue(shown[1], shown[1] != null && shown[1].endsWith(message("O11").substring(3)));
    assertTrue(shown[2], shown[2] != null && shown[2].startsWith("Activated on "));
  }

  /**
   * The item of the menu whose text, without mnemonic and accelerator, is the given one; the menu is
   * shown first, as the user's click does, so that its contributions are filled in.
   */
  private static MenuItem findMenuItem(Menu menu, String text)
  {
    // Returns the first item whose cleaned text equals the given one. For example
    // "&License...\tCtrl+L" becomes "License...". If none matches, an AssertionError names the
    // text.
    menu.notifyListeners(SWT.Show, new Event());
    MenuItem[] items = menu.getItems();
    for (int i = 0; i < items.length; i++) {
      String t = items[i].getText().replace("&", "");
      if (t.indexOf('\t') >= 0)
        t = t.substring(0, t.indexOf('\t'));
      if (t.equals(text))
        return items[i];
    }
    throw new AssertionError("no menu item " + text);
  }

  private static String findStyledText(Composite parent)
  {
    // Depth first: the first StyledText found anywhere under the parent gives the text, or null if
    // there is none.
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof StyledText)
        return ((StyledText) children[i]).getText();
      if (children[i] instanceof Composite) {
        String t = findStyledText((Composite) children[i]);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  private static Text findKeyField(Composite parent)
  {
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++) {
      // The key field is the first multi-line Text that is not read-only; single-line and
      // read-only texts are passed over.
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
