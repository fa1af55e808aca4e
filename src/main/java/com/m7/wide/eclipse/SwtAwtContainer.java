/*
 * Embeds an AWT Panel inside an SWT Composite so Swing content can live in an Eclipse view, with
 * one path for Linux and another for every other OS. On Windows the embedded frame is created at
 * once from the parent's native handle. On Linux creation is deferred until the parent is visible
 * and is retried from several SWT events and an async call, but runs once. Both paths forward SWT
 * activation, move, resize and dispose to the AWT frame or its panel. Static state filled only by
 * initializeSwing lets deactivation handlers close open Swing menus.
 */
package com.m7.wide.eclipse;

import com.m7.util.OSUtil;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SwtAwtContainer {

	static boolean loaded;
	/**
	 * Set once by initializeSwing so its setup runs at most once per JVM.
	 */
	static boolean swingInitialized;
	/**
	 * Both stay null if initializeSwing has not run or failed before finding them, and every
	 * deactivation handler checks both before invoking.
	 */
	static Object menuSelectionManager;
	static Method clearSelectionPath;
	
	// Check if we have 1.4.x or 1.5 (or higher)
	static final boolean JDK1_4 = "1.4".equals(System.getProperty("java.specification.version"));

	/**
	 * Any OS other than Linux, macOS included, takes the Windows path.
	 */
	public static Panel createPanel (Composite parent, String name) {
		if (OSUtil.isLinux()) {
			return createPanelLinux (parent, name);
		} else {
			return createPanelWindows (parent, name);
		}
	}
	
	public static Panel createPanelWindows (final Composite parent, String name) {

		final long handle = parent.handle;
		Constructor constructor = null;
		// The int constructor is tried first, then the long one. If both fail, SWT.error throws an
		// SWTError, so the code below never sees a null constructor.
		try {
			Class wembeddedFrameClass = Class.forName("sun.awt.windows.WEmbeddedFrame");
			constructor = wembeddedFrameClass.getConstructor(new Class [] {Integer.TYPE});
		} catch (Exception e) {
			try {
				Class wembeddedFrameClass = Class.forName("sun.awt.windows.WEmbeddedFrame");
				constructor = wembeddedFrameClass.getConstructor(new Class [] {Long.TYPE});
			} catch (Exception e2) {
				SWT.error(SWT.ERROR_NOT_IMPLEMENTED, e2);
			}
		}

		Frame value = null;
		try {
			// The handle is boxed to match the parameter type that was found. With the int
			// constructor, the long handle is cast down to int.
			value = (Frame) constructor
					.newInstance(new Object[] { constructor.getParameterTypes()[0] == Integer.TYPE ? (Object) Integer.valueOf((int) handle) : (Object) Long.valueOf(handle)});
		} catch (Exception e) {
			SWT.error(SWT.ERROR_NOT_IMPLEMENTED, e);
		}

		final Frame frame = value;
		final Panel panel = new Panel ();
		frame.add (panel);
		// SWT activation becomes synthetic AWT window activation plus focus gain. Under JDK 1.4 a
		// FocusEvent takes the place of WINDOW_GAINED_FOCUS.
		parent.addListener(SWT.Activate, new Listener () {
			public void handleEvent (Event e) {
				if(JDK1_4) {
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED));
					frame.dispatchEvent (new FocusEvent(frame, FocusEvent.FOCUS_GAINED));
				}
				else {
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED));
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_GAINED_FOCUS));
				}
			}
		});
		// On deactivation the order is the reverse of activation: focus loss, then deactivation.
		// Outside 1.4 it also clears MenuSelectionManager's selected path, which closes any Swing
		// menu still open.
		parent.addListener(SWT.Deactivate, new Listener () {
			public void handleEvent (Event e) {
				if(JDK1_4) {
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_DEACTIVATED));
					frame.dispatchEvent (new FocusEvent(frame, FocusEvent.FOCUS_LOST));
				}
				else {
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_LOST_FOCUS));
					frame.dispatchEvent (new WindowEvent(frame, WindowEvent.WINDOW_DEACTIVATED));
				    if (menuSelectionManager != null && clearSelectionPath != null) {
				        try {
				            clearSelectionPath.invoke(menuSelectionManager);
				        }
				        catch (Throwable t) {
				        }
				    }
				}
			}
		});
		// This listener is kept in a variable so the dispose handler can remove it from the shell,
		// which outlives this composite.
		final Listener shellListener = new Listener () {
			public void handleEvent (Event e) {
				// Dispatch on the AWT event queue thread.
				EventQueue.invokeLater (new Runnable () {
					public void run () {
						frame.dispatchEvent (new ComponentEvent(frame, ComponentEvent.COMPONENT_MOVED));
					}
				});
				return;
			}
		};
		parent.getShell().addListener (SWT.Move, shellListener);
		// The client area is read on the SWT thread and applied to the frame on the AWT thread,
		// where the frame is then revalidated.
		parent.addListener (SWT.Resize, new Listener () {
			public void handleEvent (final Event e) {
				final Rectangle rect = parent.getClientArea ();
				EventQueue.invokeLater (new Runnable () {
					public void run () {
						frame.setSize (rect.width, rect.height);
						frame.validate ();
					}
				});
			}
		});
		// Dispose unhooks the shell listener, empties the panel, hides the composite and disposes
		// the embedded frame.
		parent.addListener (SWT.Dispose, new Listener () {
			public void handleEvent (Event event) {
				parent.getShell().removeListener (SWT.Move, shellListener);
				panel.removeAll ();
				parent.setVisible (false);
				frame.dispose ();
			}
		});
		
		// Windows only: give the frame's peer the frame's graphics configuration,
		// which affects the integration of Swing components into SWT
		try {
            Class clazz = Class.forName("sun.awt.windows.WComponentPeer");
		    Field gc = clazz.getDeclaredField("winGraphicsConfig");
		    gc.setAccessible(true);
		    gc.set(sun.awt.AWTAccessor.getComponentAccessor().getPeer(frame), frame.getGraphicsConfiguration());
		}
		catch (Throwable t) {
		    //do nothings, windows only hack fail
		}
		
		return panel;
	}

	@SuppressWarnings("unused")
	private void enableLogging() {
		Logger focusLogger = Logger.getLogger("java.awt.focus.DefaultKeyboardFocusManager");
		Logger focusLogger2 = Logger.getLogger("sun.awt.X11.focus");
		focusLogger.setLevel(Level.ALL);
		focusLogger2.setLevel(Level.ALL);
		
		Logger xembedLogger = Logger.getLogger("sun.awt.X11.xembed");
		xembedLogger.setLevel(Level.FINE);
		
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.ALL);
		
		focusLogger.addHandler(consoleHandler);
		focusLogger2.addHandler(consoleHandler);
		xembedLogger.addHandler(consoleHandler);
	}

	public static Panel createPanelLinux (final Composite parent, final String name) {
		final Panel panel	 	= new Panel();
		
		// One-element arrays let the anonymous listeners share the frame and composite created
		// later. awtFrame[0] stays null until the runnable finishes, and each listener below uses
		// that null to decide whether to retry.
		final Frame[] awtFrame = new Frame [1];
		final Composite[] embedded = new Composite[1];
		
		final CompositeFactory compositeFactory = Factory.newCompositeFactory();
		
		// Deferred initialization, done once the parent is visible
		final Runnable runnable = new Runnable () {
			
			// mDone is set before any widget is created, so a call to run made during creation
			// returns at once. A disposed or invisible parent leaves mDone false so a later event
			// can retry.
			private boolean mDone;

			public void run () {
				if (mDone) {
					return;
				}
				
				if(parent.isDisposed()) {
				    return;
				}
				
				if (!parent.isVisible())
					return;
				
				mDone = true;
				
				// Create an "AWT aware composite" that can host the embedded AWT frame
				embedded [0] = compositeFactory.newEmbeddedComposite (parent, SWT.NONE);
				final long handle = compositeFactory.embeddedHandle (embedded[0], OSUtil.isLinux());

			    // Only while the frame is showing, SWT traversal is handed to AWT: Tab goes down
			    // the focus cycle, Shift+Tab goes up, and arrow traversal moves to the next or
			    // previous component. Other traversal kinds stay with SWT.
			    embedded[0].addListener(SWT.Traverse, new Listener()  {
			        public void handleEvent(Event e) {
			            
			            if (e.widget.isDisposed ())
			                return;

			            if (e.doit == false)
			                return;
			            // Hand the traversal over to the AWT focus manager and cancel the SWT traversal.
			            if (awtFrame[0] != null && awtFrame[0].isShowing ()) {
			            	KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			            	switch (e.detail) {
			                    case SWT.TRAVERSE_TAB_PREVIOUS: {
			    	            	  manager.upFocusCycle(awtFrame[0]);
			                        	  e.doit = false;
			                        	  break;
			                    		}
			                    case SWT.TRAVERSE_TAB_NEXT: {
			                        	  manager.downFocusCycle(awtFrame[0]);
			                        	  e.doit = false;
			                        	  break;
			                        }
			                    case SWT.TRAVERSE_ARROW_PREVIOUS: {
			                              manager.focusPreviousComponent(awtFrame[0]);
			                              e.doit = false;
			                              break;
			                        }
			                    case SWT.TRAVERSE_ARROW_NEXT: {
			                              manager.focusNextComponent(awtFrame[0]);
			                              e.doit = false;
			                              break;
			                        }
			               }
			            }
			        }
			    });
			    
				// Use reflection to create an instance of XEmbeddedFrame.
				Class clazz = null;
				try {
					String className = "sun.awt.X11.XEmbeddedFrame";
					
					clazz = Class.forName(className);
				} catch (Throwable e) {
					SWT.error(SWT.ERROR_NOT_IMPLEMENTED, e);
				}
				// Ensure Swing is primed before AWT is established
				initializeSwing();
				
				// As on Windows, the int and long constructors are both tried, with the handle
				// boxed to match each; the long one is asked for the XEmbed protocol, by which a
				// click in the frame gives the SWT composite the focus and activates the editor.
				Object value = null;
				Constructor constructor = null;
				try {
					constructor  = clazz.getConstructor(new Class [] {Integer.TYPE});
					value = constructor.newInstance(new Object[] {new Integer ((int) handle)});
				} catch (Throwable t) {
				    try {
				        constructor = clazz.getConstructor(new Class [] {Long.TYPE, Boolean.TYPE});
				        value = constructor.newInstance(new Object[] {new Long (handle), Boolean.TRUE});
				    } catch (Throwable t2) {
				        SWT.error(SWT.ERROR_NOT_IMPLEMENTED, t2);
				    }
				}
				
				// Failing both constructors has already thrown through SWT.error, so value is a
				// constructed frame here.
				Frame frame = (Frame) value;
				
		        try {
		            
		            // Whether this JDK's class has registerListeners or not, and any failure to
		            // invoke it, the setup continues.
		            Method xembed = clazz.getMethod("registerListeners", new Class[] {});
		            if (xembed != null) {
		                xembed.invoke(value, new Object[] {});
		            }
		        } catch (Throwable t3) {
		            //don't care
		        }

				// Set some internal values needed by XEmbeddedFrame implementation
				Rectangle r = parent.getBounds ();
				// The frame is first sized to the parent's outer bounds and then corrected to the
				// client area on the AWT thread below.
				frame.setName(name);
				frame.setVisible (true);
				frame.setSize (r.width, r.height);
				frame.setLayout (new BorderLayout ());
				frame.add (panel, BorderLayout.CENTER);
				
				//remember to following policy, as the AWT part of the composite can have focus.
				frame.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
				
				// Finally set the reference variable to the AWT frame. The "embedded"
				// reference is already set up.
				awtFrame [0] = frame;
				Plugin.addComponent (frame);
				
				// Runs on the AWT thread and is skipped if the parent was disposed in the
				// meantime.
				EventQueue.invokeLater (new Runnable () {
					public void run () {
	                    if(!parent.isDisposed()) {
	                        Rectangle clientArea = parent.getClientArea();
	                        frame.setSize (clientArea.width, clientArea.height);
	                        frame.validate ();
	                        parent.layout ();
	                    }
					}
				});
			}
		};
		
		// Try the deferred initialization on any of these events until the frame exists
		parent.addListener(SWT.Show, new Listener () {
			public void handleEvent (Event e) {
				// Each retry listener below runs the initialization until the frame exists, then
				// removes itself on the next event it sees.
				if (awtFrame[0] == null)
					runnable.run();
				else
					parent.removeListener (SWT.Show, this);
			}
		});
		
		parent.addListener (SWT.Activate, new Listener () {
			public void handleEvent (Event e) {
				if (awtFrame[0] == null)
					runnable.run();
				else
					parent.removeListener (SWT.Activate, this);
			}
		});
		
		parent.addListener (SWT.Deactivate, new Listener () {
			public void handleEvent (Event e) {
			    // Closes open Swing menus only after the frame exists and initializeSwing has
			    // found the menu manager.
			    if (awtFrame[0] != null && menuSelectionManager != null && clearSelectionPath != null) {
			        try {
			            clearSelectionPath.invoke(menuSelectionManager);
			        }
			        catch (Throwable t) {
			        }
			    }
			}
		});
		
		final Listener shellListener = new Listener () {
			public void handleEvent (Event e) {
				if (awtFrame[0] == null)
					runnable.run();
				else
					if(!parent.isDisposed())
						parent.removeListener (SWT.Move, this);
			}
		};
		
		parent.getShell().addListener (SWT.Move, shellListener);
		
		parent.addListener (SWT.Resize, new Listener () {
			public void handleEvent (final Event e) {
				if (awtFrame[0] == null) {
					runnable.run();
					return;
				}
				else {
					if(!parent.isDisposed())
						parent.removeListener (SWT.Resize, this);
					else
						return;
				}
			}
		});
		
		// The frame is disposed only if the deferred initialization got far enough to create it.
		parent.addListener (SWT.Dispose, new Listener () {
			public void handleEvent (Event event) {
				parent.setVisible(false);
				parent.getShell().removeListener (SWT.Move, shellListener);
				panel.removeAll ();
				parent.setVisible(false);
				if (awtFrame[0] != null) {
					awtFrame[0].dispose ();
				}
			}
		});

		// Painting means the parent is on screen, so this is another point at which to try the
		// deferred creation.
		parent.addPaintListener (new PaintListener () {
			public void paintControl (PaintEvent e) {
	            if(awtFrame[0] == null) {
	                runnable.run ();
	            }
	            else {
	                parent.removePaintListener (this);
	            }
			}
		});
		
		// Also tries once from the display's async queue. If the parent is not yet visible then,
		// the listeners above keep retrying.
		parent.getDisplay().asyncExec(runnable);
	    
	    return panel;
	}

	// call into a Swing method that will bring up the init stuff.
	static synchronized void initializeSwing () {
	    // The flag is set before any work under the class lock. A setup that throws part-way is
	    // therefore not repeated, and the rest of the setup stays undone.
	    if (swingInitialized) {
	        return;
	    }
	    
	    swingInitialized = true;
	    // A press in an embedded frame that the event queue does not see focused asks the host for
	    // the focus again. The toolkit asked already at the press, but another frame whose focus
	    // gain the queue handled only after the press may have asked since, and the host gives the
	    // focus (and the active part) to the last asker.
	    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
	        public void eventDispatched(AWTEvent e) {
	            // Only MOUSE_PRESSED events are examined, and their source is taken to be a
	            // Component.
	            Window w = e.getID() == MouseEvent.MOUSE_PRESSED ? SwingUtilities.getWindowAncestor((Component) e.getSource()) : null;
	            if (w instanceof sun.awt.EmbeddedFrame && !w.isFocused()) {
	                try {
	                    Object peer = sun.awt.AWTAccessor.getComponentAccessor().getPeer(w);
	                    // The peer's requestWindowFocus is called through reflection, and any
	                    // failure is ignored.
	                    peer.getClass().getMethod("requestWindowFocus", Long.TYPE, Boolean.TYPE).invoke(peer, 0L, false);
	                } catch (Throwable t) {
	                }
	            }
	        }
	    }, AWTEvent.MOUSE_EVENT_MASK);
	    try {
    	    Class[] empty = new Class[] {};
    	    Object[] emptyArgs = new Object[] {};
    	    // Fetching UIManager's defaults loads Swing's UI defaults before the first embedded
    	    // frame is built.
    	    Class clazz = Class.forName("javax.swing.UIManager");
    	    Method method = clazz.getMethod("getDefaults", empty);
    	    if (method != null) {
    	        method.invoke(clazz, emptyArgs);
    	    }
    	    
    	    // The default MenuSelectionManager and its clearSelectedPath method are cached for the
    	    // deactivation handlers in both paths.
    	    clazz = Class.forName("javax.swing.MenuSelectionManager");
    	    method = clazz.getMethod("defaultManager", empty);
    	    if (method == null) {
    	        return;
    	    }
    	    menuSelectionManager = method.invoke(clazz, emptyArgs);
    	    
    	    if (menuSelectionManager == null) {
    	    	return;
    	    }
    	    
    	    clearSelectionPath = menuSelectionManager.getClass().getMethod("clearSelectedPath", empty);
    	    
            // Set the default focus traversal policy on the current focus manager
            KeyboardFocusManager.getCurrentKeyboardFocusManager ().setDefaultFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
	    }
	    catch (Throwable t) {
	        //do nothing
	    }
	}

}
