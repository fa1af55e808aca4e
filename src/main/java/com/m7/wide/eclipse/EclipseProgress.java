package com.m7.wide.eclipse;

import com.m7.wide.ITaskProgress;
import com.m7.wide.RunnableWithProgress;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Basic delegating class for IProgressMonitor received by the plug-in framework.
 */
public class EclipseProgress implements ITaskProgress
{
	/**
	 * Primary Constructor. This class delegates to the IProgressMonitor passed.
   * @param	monitor		an IProgressMonitor to which this module will delegate calls.
   */
	public EclipseProgress( IProgressMonitor monitor )
	{
		mMonitor = monitor;
	}

	/**
	 * Start the task. This will call beginTask on the monitor.
   * @param	message			the description of the task.
   * @param	workCount		the expected work.
   */
	public void	start( String message, int workCount )
	{
		// -1 means unknown work and maps to IProgressMonitor.UNKNOWN.
		if( workCount == -1 )
			workCount = IProgressMonitor.UNKNOWN;
		mMonitor.beginTask( message, workCount );
		updateProgress();
	}

	/**
	 * Finish the monitor task.
   */
	public void finish()
	{
		mMonitor.done();
		updateProgress();
	}

	/**
	 * Called when a number of tasks complete.
   * @param	countTask		the number of tasks completed.
   */
	public void tasksCompleted( int countTask )
	{
		mMonitor.worked( countTask );
		updateProgress();
	}

	/**
	 * Set the message for the progress monitor
   * @param message     message to be set in the progress monitor.
   */
	public void setMessage( String message )
	{
		mMonitor.subTask( message );
		updateProgress();
	}

	/**
	 * Run the given task monitoring its progress. This is passed through to the RunnableWithProgress.
   * @param	runnable		the RunnableWithProgress to execute.
   */
	public void doTask( RunnableWithProgress runnable )
	{
		// Runs synchronously on the calling thread with this object as its progress.
		runnable.run( this );
	}

	/**
	 * Returns true if the monitor cancel is requested; false otherwise
	 * @return true if the monitor cancel is requested.
   */
	public boolean isCanceled()
	{
		return mMonitor.isCanceled();
	}

	private void	updateProgress()
	{
		// Repaints only when the monitor is itself an SWT Control and the call is on the Swing
		// event dispatch thread. Otherwise this does nothing.
		if( mMonitor instanceof org.eclipse.swt.widgets.Control &&
			javax.swing.SwingUtilities.isEventDispatchThread() )
		{
			org.eclipse.swt.widgets.Control		control = (org.eclipse.swt.widgets.Control) mMonitor;
			control.update();
		}
	}

	IProgressMonitor mMonitor;
}
