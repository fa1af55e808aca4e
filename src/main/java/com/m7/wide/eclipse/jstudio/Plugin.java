package com.m7.wide.eclipse.jstudio;

import com.bea.workshop.common.ui.util.SwingUtil;
import com.m7.util.DebugUtil;
import com.m7.util.OSUtil;
import com.m7.util.ObjectUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.Eclipse3WideEnv;
import com.m7.wide.eclipse.license.ui.LicenseUIManager;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.storage.StorageFactory;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * The main plugin class to be used in the desktop.
 */
public class Plugin extends AbstractUIPlugin implements IPageListener,IPartListener,DragSourceListener
{
    //The shared instance.
    private static Plugin sPlugin;
    /**
     * Resource bundle.
     */
    private ResourceBundle	mResourceBundle;
    private File mPluginLocation;
    
    private static final String JSP_MARKER_ID = "jspMarker";
    
    /**
     * Plugin ID
     */
    public static final String PLUGIN_ID = "com.m7.nitrox";
    /**
     * Names of the marker attributes that hold an external offset and length.
     */
    public static final String EXTERNAL_OFFSET_ATTR = "nitroX.xoffset"; 
    public static final String EXTERNAL_LEN_ATTR = "nitroX.xlen"; 
    public static final String DECORATOR_ID = "com.m7.wide.eclipse.jstudio.WebDecorator"; 
    public static final String ICON_PATH = "icons/";
    public static final String J2EE_CP = "com.bea.wstudio.j2ee.container";
    public static final String OBSOLETE_J2EE_CP = "J2ee.runtime.m7";

    //Workbench preference key for auto build.
    private static String AUTO_BUILD = "AUTO_BUILD";
    private static int INACTIVE = 0;
    private static int STARTING = 1;
    private static int ACTIVE = 2;
    private static int SHUTDOWN = 3;
    private static int ACTIVATION_THREAD_DELAY = 200;

    /**
     * Time the license dialog was shown; 0 means it has not been shown.
     */
    private long mActivatedTime = 0;
    
    /**
     * Defaults of 1.4.2 stay in effect for any field that cannot be parsed from java.version.
     */
    private int mJavaMajorVersion = 1;
    private int mJavaMinorVersion = 4;
    private int mJavaMicroVersion = 2;
    
    public Plugin()
    {
        super();
	checkJavaVersion();
    }
    
    //check java version, doesn't require any dependencies on m7ide all can be 
    //done with regular java
    private void checkJavaVersion()
    {
	String version = System.getProperty("java.version");
	if (version != null) {
	    try {
		// "1.4.2_05" gives 1, 4, 2. A short string such as "9" sets only the major number, and the
		// minor and micro numbers keep their defaults.
		StringTokenizer st = new StringTokenizer(version, "._");
		mJavaMajorVersion = Integer.parseInt(st.nextToken());
		mJavaMinorVersion = Integer.parseInt(st.nextToken());
		mJavaMicroVersion = Integer.parseInt(st.nextToken());
	    } catch (Throwable t) {
		//catch all, just return
	    }
	}
    }

    private WideEnv newWideEnv(URL url) throws Exception
    { 
	return new Eclipse3WideEnv(url);
    }

    /**
     * Sets up the environment, the resource bundle and the event bridge.
     * @throws IOException if setup fails or the plugin was not started by the m7 launcher
     */
    private void activate() throws IOException
    {
    	try {
    		// Set first because the rest of activation, including the EventBridgeThread
    		// constructor and getResourceString, reads getDefault().
    		sPlugin = this;
    		SwingUtil.initializeSwingEnvironment();
    		URL locPlugin = getBundle().getEntry("/");
    	    // Resolves to a local file URL so that getPath() yields a filesystem path.
    	    locPlugin = Platform.resolve(locPlugin);
    	    File locPluginFile = new File(locPlugin.getPath());
    		mPluginLocation = locPluginFile;
    		newWideEnv(locPluginFile.toURL());
    	} catch ( Exception ex ) {
			// Every setup failure becomes an IOException, which start() turns into a
			// CoreException.
			throw new IOException(ex.getMessage());
		}
    
		try {
	    mResourceBundle = ResourceBundle.getBundle(ResourceKeys.baseName());
		} catch (MissingResourceException x) {
	    // A missing bundle leaves the field null.
	    mResourceBundle = null;
		}

		// WideApplication.run sets this property to "true" before the workbench starts; any other
		// launcher fails here.
		String m7Launcher = System.getProperty("m7.launcher");
		if (!ObjectUtil.equalObjects(m7Launcher, "true"))
		{
			/*
			 *Cannot run unless 'm7.launcher' is set.
			 */
			final String warning = getResourceString("plugin.warning");
			final String title = getResourceString("plugin.launcher.title");
			final String message = getResourceString("plugin.launcher.message");
			final IOException e = new IOException(message);
			/*
			 *Show the warning asynchronously on the display thread, then fail activation.
			 */
			getStandardDisplay().asyncExec(new Runnable()
			{
				public void run ()
				{
					Shell parentShell =
						Plugin.this.getWorkbench().getActiveWorkbenchWindow().getShell();
					/*
					 *The dialog is built directly so that its parent shell can be given.
					 */
					IStatus status = new Status(
						IStatus.WARNING,
						Plugin.this.getBundle().getSymbolicName(),
						-1,
						e.getMessage(),
						e);
					ErrorDialog dlg = new ErrorDialog(
						parentShell,
						warning,
						title,
						status,
						IStatus.WARNING);
					dlg.open();
				}
			});
			throw e;
		}

		// The constructor reads the Java version fields through getDefault(), so sPlugin must
		// already be set.
		EventQueue systemEventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		new EventBridgeThread(systemEventQueue).start();
		
		WideEnv.getEnv().startup();
		
		// There may be no active window yet; in that case no page listener is added.
		IWorkbenchWindow wnd = getWorkbench().getActiveWorkbenchWindow();
		if (wnd != null)
		{
			wnd.addPageListener(this);
		}
		if(!DebugUtil.isDebugBuild()){
			/* Log the maximum heap size in MB. */
			long maxMem = Runtime.getRuntime().maxMemory()/(1024*1024);
			LogMgr.getInfoLogger().info("max mem: "+maxMem);
		}
    }
    
    /**
     * Returns the current display, or the default display if there is none.
     */
    public static Display getStandardDisplay()
    {
		Display display = Display.getCurrent();
		if (display == null)
		{
			display = Display.getDefault();
		}
		return display;

    }
    
    /**
     * check if M7 License status dialog should be skipped
     */
    public boolean skipLicenseStatusDialog(){
    	if(mActivatedTime > 0){
    		
    		long diff = System.currentTimeMillis() - mActivatedTime;
    		// True only within 2000 ms after the license dialog was shown. A non-positive
    		// difference (the clock moved back) also gives false.
    		return (0 < diff) && (diff < 2000);
    	}
    	else
    		return false;
    }
    
    
    public String getJspMarkerID(){
    	// Gives the bundle's unique id followed by ".jspMarker".
    	return getBundle().getSymbolicName() + "." + JSP_MARKER_ID;
    }

	public void shutdown() throws CoreException
	{
		super.shutdown();
		// The flag is set only at the end of start(), so cleanup is skipped after a command-line
		// upgrade start or a failed activation.
		if (!isPluginActivated)
		{
			return;
		}
		WideEnv.getEnv().cleanUp();
		StorageFactory.cleanUp();
	}

	/**
	 * The framework no longer calls shutdown(), so stop() runs its cleanup.
	 */
	public void stop(BundleContext context) throws Exception
	{
		shutdown();
		super.stop(context);
	}

	private boolean isPluginActivated = false;
	public void start(BundleContext context) throws Exception
	{
		super.start(context);

		/*
		 * Skip activation when started for a command line upgrade.
		 */
		String cmdLineUpgrade = System.getProperty("cmdLineUpgrade");
		if ((cmdLineUpgrade != null) && (cmdLineUpgrade.equals("true"))) {
			// Returns before activate(), so sPlugin stays unset and shutdown() skips cleanup.
			return;
		}
		try
		{
			activate();
		} catch (IOException e)
		{
			throw new CoreException(
				new Status(
					IStatus.ERROR,
					getBundle().getSymbolicName(),
					-1,
					e.getMessage(),
					e));
		}
		catch(Throwable t)
		{
			// Errors and runtime exceptions are also reported as an ERROR status, the same as
			// IOException.
			throw new CoreException(
				new Status(
					IStatus.ERROR,
					getBundle().getSymbolicName(),
					-1,
					t.getMessage(),
					t));
		}
	
		/*
		* If auto build is off, toggle the preference off and on again.
		  This is done in the Swing thread as it may cause the build dialog event to occur.
		*/
		IWorkspaceDescription description =  ResourcesPlugin.getWorkspace().getDescription();
		boolean autoBuildSetting = description.isAutoBuilding();
		if (!autoBuildSetting)
		{
			// Runs later on the Swing thread. The preference ends up true, while the workspace
			// description itself is not changed here.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					Plugin.this.getWorkbench().getPreferenceStore().setValue(AUTO_BUILD,false);
					Plugin.this.getWorkbench().getPreferenceStore().setValue(AUTO_BUILD,true);					
				}
			});
		}
		
		/**
		 * Conversion is done after plugin startup
		 * and prior to checking for a valid license.
		 */
		LicenseUIManager.convertTrialStatus();
		new PluginConfigurator().configure();	
		//Handle display of license dialog once no modal shell is open.
		Timer timer = new Timer(1000, new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
				boolean isModal = false;
				final Display disp = Display.getCurrent();
				if (disp != null)
				{
					try
					{
						// SWT no longer has getModalShell(): a visible modal shell is looked for
						// among the display's shells. If that fails, the error is logged, isModal
						// stays false, and the license check goes ahead.
						Shell[] shells = disp.getShells();
						for (int i = 0; i < shells.length; i++)
							isModal |= shells[i].isVisible() && (shells[i].getStyle() & (SWT.APPLICATION_MODAL
								| SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL)) != 0;
					}catch(Exception e1)
					{
						LogMgr.getUnhandledExceptionLogger().error("Plugin.startup",e1);
					}
				} 
				// While a modal shell is open the timer keeps polling every second. With no
				// current display, it proceeds on the first tick.
				if (!isModal)
				{
					Timer myTimer = (Timer)e.getSource();
					myTimer.stop();
					boolean licenseShown = LicenseUIManager.verifyLicense();
					if (licenseShown)
					{
						// Starts the 2000 ms window checked by skipLicenseStatusDialog.
						mActivatedTime = System.currentTimeMillis();
					}
				}
		    }
		}
		);
		timer.start();
	
	
	        // Reached only when every step above completed without throwing.
	        isPluginActivated = true;
	}

	/**
	 * Returns the shared instance.
	 */
    public static Plugin getDefault()
    {
		// Null until activate() runs, and it stays null when start() skipped activation.
		return sPlugin;
    }

    public File getPluginLocation()
    {
        return mPluginLocation;
    }

    /**
     * Returns the workspace instance.
     */
    public static IWorkspace getWorkspace()
    {
		return ResourcesPlugin.getWorkspace();
    }

    /**
     * Returns the string from the plugin's resource bundle, 
     * or 'key' if not found.
     */
    public static String getResourceString(String key)
    {
        ResourceBundle bundle = getDefault().getResourceBundle();
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
	
    /**
     * Returns the plugin's message resource bundle.
     */
    public ResourceBundle getResourceBundle()
    {
        return mResourceBundle;
    }

	protected void initializeDefaultPreferences(IPreferenceStore store)
	{
	}
    
    public static ImageDescriptor getImageDescriptor (String name)
    {
		try
		{
			URL installURL = getDefault().getBundle().getEntry("/");
			// Resolved relative to the install URL, for example "icons/" + "web.gif".
			URL url = new URL(installURL,ICON_PATH + name);
			return ImageDescriptor.createFromURL(url);
		}
		catch (MalformedURLException e)
		{
			// Returns the placeholder descriptor instead of null.
			return ImageDescriptor.getMissingImageDescriptor();
		}
    }

    /**
     * Blocks the Swing event bridge.
     */
    public void enterModal(){
    	EventBridgeThread.enterModal();
    }
    
    /**
     * Resumes the Swing event bridge.
     */
    public void exitModal(){
    	EventBridgeThread.exitModal();
    }
    
    /**
     * Bridges the AWT event queue into the SWT display thread.
     */
    private static class EventBridgeThread extends Thread 
    {
	Display display;
	EventQueue queue;
	private final Runnable mFlushRunnable;
	private int eventCount = 0;
	private boolean isOldVersion;
	/**
	 * Static, so the modal state is shared by every bridge instance.
	 */
	private static boolean mModal = false;
	private static Object mModalLock = new Object();

	public EventBridgeThread(final EventQueue queue) {
	    setName("Event-Bridge");
	    // Old means below 1.4.2: 1.4.1 and 0.x are old, while 1.4.2 and 1.5.0 are not.
	    isOldVersion = Plugin.getDefault().mJavaMajorVersion < 1;
	    if (Plugin.getDefault().mJavaMajorVersion == 1) {
		//JVMs older than 1.4.2 count as old versions
		isOldVersion = Plugin.getDefault().mJavaMinorVersion < 4;
		if (Plugin.getDefault().mJavaMinorVersion == 4) {
		    isOldVersion = Plugin.getDefault().mJavaMicroVersion < 2;
		}
	    }
	    this.queue = queue;
	    mFlushRunnable = new Runnable() {
		    public void run() {
			flushQueue(queue);
		    }
		};
	    // The display is captured only when constructed on the dispatch thread; otherwise run()
	    // obtains it through initDisplay().
	    if (EventQueue.isDispatchThread()) {
		display = Display.getCurrent();
	    }
	}
        /**
         * Leaves the modal state and wakes the bridge thread.
         */
        public static void exitModal() {
            synchronized (mModalLock) {
                mModal = false;
                // Wakes the bridge thread blocked in the modal wait in run().
                mModalLock.notify();
            }
        }
        /**
         * Enters the modal state; the bridge thread waits until exitModal is called.
         */
        public static void enterModal() {
            synchronized (mModalLock) {
                // No notify here; the bridge blocks the next time its loop reaches the modal wait.
                mModal = true;
            }
        }
	
	public void run()
	{
	    //What we want is a post event queue but since one does not exist AppContext stores the same
	    //queue as the post event queue.
	    AppContext appContext = AppContext.getAppContext();
	    // The fallback to the event queue is used when AppContext holds no "PostEventQueue" entry.
	    // Locks are nested postEventQueue first, then queue.
	    Object postEventQueue = appContext.get("PostEventQueue");
	    assert postEventQueue != null;
	    if (postEventQueue == null) postEventQueue = queue;
	    while(true)
	    {
		try
		{
		    AWTEvent lastEvent;
		    long lastTime;
		    synchronized(postEventQueue)
		    {
			synchronized(queue)
			{
			    // Moves events posted through SunToolkit into the EventQueue before the head is
			    // sampled.
			    SunToolkit.flushPendingEvents();
			    if (display == null 
				|| display.isDisposed()) {
				display = initDisplay();
			    }
			    // The head event and time taken here are compared below to see whether flushQueue
			    // consumed anything in the meantime.
			    lastEvent = queue.peekEvent();
			    if (display != null && !display.isDisposed()) {
				display.asyncExec(mFlushRunnable);
			    }
			    lastTime = EventQueue.getMostRecentEventTime();
			}
		    }
		    synchronized(queue)
		    {
			AWTEvent e;
			// The thread waits only if nothing changed since the snapshot and no posts are
			// pending. flushQueue's notifyAll ends the wait.
			if(((e = queue.peekEvent()) == lastEvent)
			   && (lastTime == EventQueue.getMostRecentEventTime()))
			{
			    // Posted events are moved into the queue first; the wait ends at the latest after
			    // 100 ms, since the queue no longer notifies its monitor when an event is posted.
			    SunToolkit.flushPendingEvents();
			    if(queue.peekEvent() == lastEvent)
			    {
				queue.wait(100);
			    }
			}
		    }
            /**
             * Wait here while the bridge is in modal state.
             */
            synchronized (mModalLock)
            {
                // The loop rechecks the flag after every wakeup.
                while (mModal)
                {
                    mModalLock.wait();
                }
            }
		}
		catch(Throwable x)
		{
		    // Every Throwable is logged and the loop continues, so the thread never ends.
		    LogMgr.getUnhandledExceptionLogger().error("",x);
		}
	    }
	}
	
	/**
	 * Returns null until the workbench has a window with a shell; run() retries on every pass.
	 */
	private Display initDisplay() {
	    final Plugin plugin = Plugin.getDefault();
	    if (plugin != null) {
		final IWorkbench workbench = plugin.getWorkbench();
		if (workbench != null) {
		    IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
		    if (workbenchWindows != null && workbenchWindows.length > 0) {
			final Shell shell = workbenchWindows[0].getShell();
			if (shell != null) {
			    return shell.getDisplay();
			}
		    }
		}
	    }
	    return null;
	}

	boolean flushQueue(EventQueue queue)
	{
	    if(!EventQueue.isDispatchThread())
	    {
		LogMgr.getUnhandledExceptionLogger().error("AWTWatchDog: Must be dispatch thread.");
		return false;
	    }
	    boolean result = false;
	    // Drains the whole queue and returns true if at least one event was taken.
	    while(queue.peekEvent() != null)
	    {
		result = true;
		try
		{
		    AWTEvent e = queue.getNextEvent();
		    Object src = e.getSource();
		    // The continue also skips the notifyAll at the end of the loop for that event.
		    if (e instanceof KeyEvent && isOldVersion && (((KeyEvent)e).getKeyCode() == KeyEvent.VK_ALT)) {
			//skip ALT keys on old JVMs
			continue;
		    } else if(e instanceof ActiveEvent)
		    {
			((ActiveEvent)e).dispatch();
		    }
		    else if(src instanceof Component)
		    {
			fixLinuxPropertySheetBug(e, (Component)src);
			((Component)src).dispatchEvent(e);
		    }
		    else if(src instanceof MenuComponent)
		    {
			((MenuComponent)src).dispatchEvent(e);
		    }
		    else
		    {
			LogMgr.getUnhandledExceptionLogger().error("Unable to dispatch event");

			// The Error leaves the drain loop; the remaining events wait for the next scheduled
			// flush.
			throw new Error("Unable to dispatch event: " + e);
		    }
		}
		catch(InterruptedException ex)
		{
		    LogMgr.getUnhandledExceptionLogger().error(ex);
		}
		synchronized(queue)
		{
		    // Wakes the bridge thread waiting in run().
		    queue.notifyAll();
		}
	    }
	    return result;
	}
    } // EventBridgeThread

    /**
     * On Linux, a mouse press in the property sheet view activates
     * the PropertySheet part so that it gets the focus.
     */
    private static void fixLinuxPropertySheetBug(AWTEvent e, Component src)
    {
        if (OSUtil.isLinux())
        {
            // Acts only on a Linux mouse press whose Swing root is named "propertySheetView".
            if (e instanceof MouseEvent && src != null && e.getID() == MouseEvent.MOUSE_PRESSED) {
            /* Check for a PropertySheetView. */
            Component root = SwingUtilities.getRoot(src);
            if (root != null)
            {
                if ("propertySheetView".equals(root.getName()))
                {
                    /* Set focus to PropertySheetView. */
                    IWorkbenchWindow wnd = Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
                    if (wnd != null) {
                        IWorkbenchPage page = wnd.getActivePage();
                        IViewReference[] refs = page.getViewReferences();
                        for (int i = 0; i < refs.length; i++) {
                            if ("org.eclipse.ui.views.PropertySheet".equals(refs[i].getId())) {
                                // getView(false) does not create the view; only an already
                                // instantiated Properties view is activated.
                                IViewPart part = refs[i].getView(false);
                                if (part != null) {
                                    page.activate(part);
                                }
                            }
                        }
                    }
                }
            }
            }
        }
    }
    
    public void pageActivated(IWorkbenchPage page)
    {
	IViewReference[] refs = page.getViewReferences();
	for(int i=0;i<refs.length;i++)
	{
	    IWorkbenchPart part = refs[i].getPart(false);    
	    if(part != null)
	    {
		checkDragNDrop(part);
	    }
	}
	// The part listener is removed again in pageClosed.
	page.addPartListener(this);
    }
    public void pageClosed(IWorkbenchPage page)
    {
	page.removePartListener(this);
    }
    public void pageOpened(IWorkbenchPage page)
    {
	
    }
    public void partActivated(IWorkbenchPart part)
    {
    }
    public void partBroughtToTop(IWorkbenchPart part)
    {
    }
    public void partClosed(IWorkbenchPart part)
    {
    }
    public void partDeactivated(IWorkbenchPart part)
    {
    }
    public void partOpened(IWorkbenchPart part)
    {
	checkDragNDrop(part);
    }
    private void checkDragNDrop(IWorkbenchPart part)
    {
	
    }
    private void listenForDragForAllKids(Control parent)
    {
	// Recursively registers this plugin as drag listener on every control that carries a
	// "DragSource" data value.
	if(parent.getData("DragSource") != null)
	{
	    DragSource ds = (DragSource)parent.getData("DragSource"); 
	    
	    ds.addDragListener(this);
	}
	if(parent instanceof Composite)
	{
	    Composite cp = (Composite)parent;
	    Control kids[] = cp.getChildren();
	    if(kids != null)
	    {
		for(int i=0;i<kids.length;i++)
		{
		    listenForDragForAllKids(kids[i]);
		}
	    }
	}
    }
    public void dragStart(DragSourceEvent event)
    {
	// Registered composites are disabled for the duration of an SWT drag and re-enabled in
	// dragFinished.
	enableSwing(false);
    }

    public void dragSetData(DragSourceEvent event)
    {
    }
    
    public void dragFinished(DragSourceEvent event)
    {
	enableSwing(true);
    }
    
    private void enableSwing(boolean enable)
    {
	Iterator iter = compSet.iterator();
	while(iter.hasNext())
	{
	    Control c = (Control)iter.next();
	    if(!c.isDisposed())
	    {
		c.setEnabled(enable);
	    }
	}
    }
    /**
     * The asserts below fail under -ea when a composite is added twice or removed without having
     * been added.
     */
    static HashSet compSet = new HashSet();
    public static void addComposite(Composite container)
    {
	boolean added = compSet.add(container);
	assert added;
    }
    
    public static void removeComposite(Composite container)
    {
	boolean result = compSet.remove(container);
	assert result;
    }
    /**
     * Keys are weak, so components can be garbage collected. Each value holds the enterSwingModal
     * keys that disabled that component.
     */
    private static WeakHashMap mComponents = new WeakHashMap();

    public static void addComponent(Component component)
    {
	// Re-adding a component replaces its set, so pending keys no longer re-enable it.
	mComponents.put(component, new HashSet());
    }

    /**
     * Disables all registered components that are enabled and returns a key
     * to pass to exitSwingModal() to enable them again.
     * @return the key for this modal pair
     */
    
    public static Object enterSwingModal()
    {
	// Each call returns a key with a new identity.
	Object key = new Object();
	if(mComponents.size() > 0)
	{
	    Iterator iter = mComponents.entrySet().iterator();
	    while(iter.hasNext())
	    {
		Map.Entry entry = (Map.Entry)iter.next();
		Component component = (Component)entry.getKey();
		// Already disabled components are not tagged. In nested calls the inner key leaves enabled
		// only those the outer call did not disable.
		if(component.isEnabled())
		{
		    component.setEnabled(false);
		    Set set = (Set)entry.getValue();
		    set.add(key);
		}
	    }
	}
	return key;
    }
    /**
     * This method should be called only with a key returned by enterSwingModal
     * @param key this must be a key returned from enterSwingModal().  Calling this method with a foreign object will likely result
     * in NO components being enabled at all.
     */
    
    public static void exitSwingModal(Object key)
    {
	if(mComponents.size() > 0)
	{
	    Iterator iter = mComponents.entrySet().iterator();
	    while(iter.hasNext())
	    {
		Map.Entry entry = (Map.Entry)iter.next();
		Set set = (Set)entry.getValue();
		// A component is re-enabled only if this exact key disabled it.
		if(set.remove(key))
		{
		    Component component = (Component)entry.getKey();
		    component.setEnabled(true);
		}
	    }
	}
    }
}
