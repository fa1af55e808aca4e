/*
 * Glue between Swing content and the SWT workbench that hosts it. delayedAttach polls until an
 * editor can attach views, and preparContainerEclipse gives every component an AwtSwtKeyProxy
 * bound to the SWT container. checkFireMenuAccelerator turns an AWT key into an SWT accelerator.
 * On the SWT display thread it then runs the matching item of the shell's menu bar, found through
 * findItem, or else the workbench command bound to that key through runKeyBinding. convertToAWT
 * and setSwingPanelSize stand alone.
 */
package com.m7.wide.eclipse;

import com.m7.wide.doceditor.DocEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;

/**
 * Helpers for Swing content embedded in SWT composites.
 */
public class SwtUtils
{
	/**
	 * Calls the listener once the editor is ready to attach views, checking every 100 ms on the
	 * Swing thread.
	 */
	public static void delayedAttach(final DocEditor editor, final ActionListener listener)
	{
		// The timer repeats, so it keeps firing until the check succeeds and the handler stops it
		// through the event source.
		Timer timer = new Timer(100, null);
		timer.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (editor.readyToAttachViews())
				{
					((Timer) e.getSource()).stop();
					// The listener gets the editor as the source and "attach" as the command.
					listener.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "attach"));
				}
			}
		});
		timer.start();
	}

	/**
	 * Prepares Swing content for its SWT container: the keys typed in it and in its components
	 * reach the menu accelerators of the container's shell. A component prepared again keeps its one
	 * proxy, which then serves the new container, so that a key runs its command once.
	 */
	public static void preparContainerEclipse(Component component, Composite swtContainer)
	{
		KeyListener[] listeners = component.getKeyListeners();
		int at = 0;
		// Scans the existing key listeners for a proxy, leaving at equal to the length when there
		// is none.
		while (at < listeners.length && !(listeners[at] instanceof AwtSwtKeyProxy))
			at++;
		if (at < listeners.length)
			((AwtSwtKeyProxy) listeners[at]).mParent = swtContainer;
		else
			component.addKeyListener(new AwtSwtKeyProxy(swtContainer));
		if (component instanceof Container)
		{
			Component[] children = ((Container) component).getComponents();
			// Recurses into the children present now; components added to a container later get no
			// proxy until it is prepared again.
			for (int i = 0; i < children.length; i++)
				preparContainerEclipse(children[i], swtContainer);
		}
	}

	/**
	 * Gives the Swing panel the size of the SWT container's client area.
	 */
	public static void setSwingPanelSize(Panel swingContainer, Composite swtContainer)
	{
		Rectangle area = swtContainer.getClientArea();
		swingContainer.setSize(area.width, area.height);
	}

	/**
	 * Runs the enabled menu item of the parent's shell whose accelerator is the key, when it is an
	 * action key or is typed with Ctrl or Alt.
	 */
	public static void checkFireMenuAccelerator(KeyEvent e, final Composite parent)
	{
		if (!e.isActionKey() && !e.isControlDown() && !e.isAltDown())
			return;
		int key;
		// F1 to F12 map by offset from SWT.F1, so VK_F5 gives SWT.F1 + 4. Every other action key,
		// such as an arrow, is ignored.
		if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12)
			key = SWT.F1 + e.getKeyCode() - KeyEvent.VK_F1;
		else if (e.isActionKey())
			return;
		else
		{
			char c = e.getKeyChar();
			// With Ctrl held, AWT reports letters as control characters 1 to 31, and adding 'a' -
			// 1 restores the letter: Ctrl+C's char 3 becomes 'c'.
			if (c > 0 && c < 32)
				c = (char) (c + 'a' - 1);
			// The character is lower-cased because Shift travels as the SWT.SHIFT bit, not in the
			// character.
			key = Character.toLowerCase(c);
		}
		// For example, Ctrl+Shift+S gives 's' | SWT.CTRL | SWT.SHIFT.
		final int accelerator = key | (e.isControlDown() ? SWT.CTRL : 0)
			| (e.isAltDown() ? SWT.ALT : 0) | (e.isShiftDown() ? SWT.SHIFT : 0);
		Display display = parent.getDisplay();
		// The key event arrives on the AWT thread, and SWT widgets may be touched only on the
		// display thread, hence asyncExec.
		display.asyncExec(new Runnable()
		{
			public void run()
			{
				// The container may have been disposed before the runnable gets its turn.
				if (parent.isDisposed())
					return;
				// Menu bar items win, and the workbench key bindings are the fallback.
				MenuItem item = findItem(parent.getShell().getMenuBar(), accelerator);
				if (item != null)
					item.notifyListeners(SWT.Selection, new Event());
				else
					runKeyBinding(accelerator);
			}
		});
	}

	/**
	 * Runs the command that the workbench binds to the key: menu items of the 4.x workbench carry
	 * no accelerators of their own.
	 */
	private static void runKeyBinding(int accelerator)
	{
		IWorkbench workbench = PlatformUI.getWorkbench();
		// the bindings name letters in upper case
		KeyStroke stroke = SWTKeySupport.convertAcceleratorToKeyStroke(accelerator);
		// The lookup is for an exact one-stroke sequence, and a binding that starts a longer
		// sequence is no perfect match.
		Binding binding = workbench.getService(IBindingService.class).getPerfectMatch(KeySequence.getInstance(
			KeyStroke.getInstance(stroke.getModifierKeys(), Character.toUpperCase(stroke.getNaturalKey()))));
		if (binding == null || binding.getParameterizedCommand() == null)
			return;
		try
		{
			workbench.getService(IHandlerService.class).executeCommand(binding.getParameterizedCommand(), null);
		}
		catch (Exception e)
		{
			// no handler is active or enabled for it here: the key does nothing
		}
	}

	private static MenuItem findItem(Menu menu, int accelerator)
	{
		// A shell without a menu bar, or an item without a submenu, ends the search here.
		if (menu == null)
			return null;
		MenuItem[] items = menu.getItems();
		for (int i = 0; i < items.length; i++)
		{
			// The search is depth-first in menu order, and the first enabled match wins. A
			// disabled match is passed over while its submenu is still searched.
			if (items[i].getAccelerator() == accelerator && items[i].isEnabled())
				return items[i];
			MenuItem found = findItem(items[i].getMenu(), accelerator);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Converts SWT image data (direct or indexed palette, with its transparent pixel or alpha) to
	 * an AWT image.
	 */
	public static BufferedImage convertToAWT(ImageData data)
	{
		// The result is always ARGB, whatever the SWT depth, so every pixel carries its own alpha.
		BufferedImage image = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_ARGB);
		PaletteData palette = data.palette;
		for (int y = 0; y < data.height; y++)
		{
			for (int x = 0; x < data.width; x++)
			{
				int pixel = data.getPixel(x, y);
				RGB rgb = palette.getRGB(pixel);
				// Alpha data or a global alpha goes through getAlpha. Otherwise the transparent
				// pixel value becomes fully transparent and every other pixel opaque.
				int alpha = data.alphaData != null || data.alpha != -1 ? data.getAlpha(x, y)
					: (data.transparentPixel == pixel ? 0 : 255);
				// Packs 0xAARRGGBB, so opaque pure red gives 0xFFFF0000.
				image.setRGB(x, y, (alpha << 24) | (rgb.red << 16) | (rgb.green << 8) | rgb.blue);
			}
		}
		return image;
	}
}
