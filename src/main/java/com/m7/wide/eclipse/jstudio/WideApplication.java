/*
 * Starts the workbench for this application on the Swing event thread. run sets the m7.launcher
 * system property, without which Plugin activation fails. It then hands runWorkbench to
 * SwingUtilities.invokeAndWait through WideApplicationRunnable and returns the value that call
 * produced. runWorkbench creates the display and the workbench with WideWorkbenchAdvisor, and maps
 * a restart return code to EXIT_RESTART and any other code to EXIT_OK.
 */
package com.m7.wide.eclipse.jstudio;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * This class controls all aspects of the application's execution
 */
public class WideApplication implements IApplication
{
    /**
     * This method will open just the workbench
     */
    public Object runWorkbench(Object args)
    {
        WorkbenchAdvisor workbenchAdvisor = new WideWorkbenchAdvisor();
        Display display = PlatformUI.createDisplay();
        int returnCode = PlatformUI.createAndRunWorkbench(display, workbenchAdvisor);
        if (returnCode == PlatformUI.RETURN_RESTART)
        {
            return IApplication.EXIT_RESTART;
        }
        return IApplication.EXIT_OK;
    }

    private class WideApplicationRunnable implements Runnable
    {
        Object returnValue;

        Object arg;

        public WideApplicationRunnable(Object arg)
        {
            this.arg = arg;
        }

        public void run()
        {
            returnValue = runWorkbench(arg);
        }
    }

    public Object start(IApplicationContext context)
    {
        return run(context);
    }

    public void stop()
    {
    }

    public Object run(Object arg)
    {
        try
        {
            System.getProperties().setProperty("m7.launcher", "true");
            WideApplicationRunnable runnable = new WideApplicationRunnable(arg);
            // invokeAndWait blocks until the workbench loop ends, so returnValue is already set
            // when it is read on the next line.
            SwingUtilities.invokeAndWait(runnable);
            return runnable.returnValue;
        }
        catch (InvocationTargetException ite)
        {
            // If runWorkbench throws or the wait is interrupted, null is returned in place of an
            // exit code.
            return null;
        }
        catch (InterruptedException ie)
        {
            return null;
        }
    }
}
