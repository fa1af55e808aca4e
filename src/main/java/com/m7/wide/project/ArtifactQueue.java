/*
 * Runs ArtifactTask objects one at a time, in the order they were added, on one daemon background
 * thread. addTask appends under the list's monitor and wakes the worker. The worker takes tasks
 * with removeTask and runs each one. When the list is empty, the worker clears the Swing status
 * message and waits on the same monitor. Queued tasks run only after startBackgroundProcessing has
 * been called. stopBackgroundProcessing waits for the list to empty and then sets the flag the
 * worker loop checks.
 */
package com.m7.wide.project;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Artifact tasks queue
 * 
 */
public class ArtifactQueue
{
    /**
     * Pending tasks, oldest first; also the monitor that addTask, removeTask and
     * removeProjectTasks lock and that the worker waits on.
     */
    private final List<ArtifactTask> mList;
    /**
     * Checked by the worker loop before each task; set by stopBackgroundProcessing and cleared by
     * startBackgroundProcessing.
     */
    private boolean mShouldStop = false;
    /**
     * Current worker, or null before start and after stop; waitTillFinish returns at once when it
     * is null.
     */
    private Thread mProcessingThread;

    /**
     * Worker that drains the queue; as a daemon thread it does not keep the JVM alive.
     */
    private class ProcessingThread extends Thread
    {
        protected ProcessingThread()
        {
            super("ArtifactQueueProcessingThread");
            setPriority(Thread.NORM_PRIORITY);
            setDaemon(true);
        }

        private void processTask(ArtifactTask task)
        {
            try
            {
                task.process();
            }
            catch (Throwable th)
            {
                // Any Throwable, errors included, is logged and swallowed so that one failing task
                // does not end the worker loop.
                LogMgr.getUnhandledExceptionLogger().error(
                        "process task failed:", th);
            }
        }

        public void run()
        {
            while (!mShouldStop)
            {
                ArtifactTask task = removeTask();
                if (task != null)
                    processTask(task);
                else
                {
                    // The queue is empty here, so the status message is cleared; this runs on the
                    // Swing event thread because Swing components are updated there.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            WideEnv.getEnv().setStatusMessage("");
                        }
                    });

                    try
                    {
                        synchronized (mList)
                        {
                            // Size is checked again under the lock because a task may have been
                            // added after removeTask returned null; without this check the worker
                            // could start waiting after that task's notifyAll and leave the task
                            // unprocessed.
                            if (mList.size() == 0)
                                mList.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        LogMgr
                                .getUnhandledExceptionLogger()
                                .error(
                                        "interrupted while waiting for more tasks:",
                                        e);
                        // An interrupt ends this worker; a later startBackgroundProcessing creates
                        // a new one because this one is no longer alive.
                        return;
                    }
                }
            }
        }
    }

    public ArtifactQueue()
    {
        mList = new LinkedList<ArtifactTask>();
        mProcessingThread = null;
    }

    /**
     * Adds a new task to the queue.
     * 
     * @param task new task to add.
     */
    public void addTask(ArtifactTask task)
    {
        synchronized (mList)
        {
            mList.add(task);
            // Wakes the worker if it is waiting on the empty list.
            mList.notifyAll();
        }
    }

    /**
     * Removes a task from the top of the queue.
     * 
     * Non-blocking.
     * 
     * @return the removed task, or null if the queue is empty.
     */
    public ArtifactTask removeTask()
    {
        ArtifactTask task = null;
        synchronized (mList)
        {
            if (mList.size() == 0)
                return null;

            // Takes the head, so tasks run in insertion order.
            task = mList.remove(0);
        }
        return task;
    }
    
    /**
     * Drops every pending task whose project is the same instance as proj (reference comparison);
     * a task the worker has already taken still runs.
     */
    public void removeProjectTasks(WebProject proj)
    {
    	synchronized (mList)
    	{
    		for (Iterator<ArtifactTask> iter = mList.iterator(); iter.hasNext();)
    		{
    			ArtifactTask task = iter.next();
    			if (task.getProject() == proj)
    			{
    				iter.remove();
    			}
    		}
    	}
    }

    /**
     * Returns number of pending tasks.
     * 
     * @return number of pending tasks.
     */
    public int getPendingTasks()
    {
        return mList.size();
    }

    /**
     * Blocking call. Does not return until the queue is empty or the
     * processing thread stopped.
     * 
     * @throws InterruptedException
     */
    public void waitTillFinish() throws InterruptedException
    {
        if (mProcessingThread == null)
            return;
        // Polls every 100 ms and stops when the list is empty or the worker has died; an empty
        // list only means the last task was taken, so that task may still be running when this
        // returns.
        while (getPendingTasks() > 0 && mProcessingThread.isAlive())
            Thread.sleep(100);
    }

    /**
     * Starts background processing on the new thread.
     */
    public synchronized void startBackgroundProcessing()
    {
        // A call made while the current worker is alive does nothing.
        if (mProcessingThread != null && mProcessingThread.isAlive())
            return;
        // Reset before the thread is created so that a queue stopped earlier can run again.
        mShouldStop = false;
        mProcessingThread = new ProcessingThread();
        mProcessingThread.start();
    }

    /**
     * Stops background proccessing. Blocking.
     */
    public void stopBackgroundProcessing()
    {
        try
        {
            // An interrupt during the wait is logged and the stop goes ahead anyway.
            waitTillFinish();
        }
        catch (InterruptedException e)
        {
            LogMgr.getUnhandledExceptionLogger().error("interrupted while stopping background processing:", e);
            e.printStackTrace();
        }
        mProcessingThread = null;
        // The flag is set only after the wait, so tasks already queued are taken before the worker
        // is told to stop.
        mShouldStop = true;
    }
}
