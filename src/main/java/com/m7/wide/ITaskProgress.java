package com.m7.wide;

/**
 * This will be used to pass to use a progress monitor so that reporting about 
 * certain task execution can be notified speicifc progress indicator   
 */
public interface ITaskProgress {
    /**
     * Predetermined value and can be used as a total task count
     * passed to the start method.  This value 
     * will indicate that the progress of the tasks
     * can't be determined.
     */
    public final static int UNKNOWN_COUNT = -1;
    
    /**
     * This will be called by the users of this interface at 
     * the start of the task they want to perform
     * @param name The name of the task
     * @param totalTasks The expctec total tasks to run in these methods. 
     * This allows the UI to show
     * an the fraction completed of the start/tasksCompleted/setMessage statements.
     * If this value is unknown {@link #UNKNOWN_COUNT} should be passed instead
     */
    public void start(String name, int totalTasks);
    
    /**
     * This must be called by the user of this interface on the end of its task
     * so that is owner can perform some last clean up steps and completions.
     */
    public void finish();
    
    /**
     * This will report on the progressed taks count
     * @param tasksCompleted The progressed or completed tasks count
     */
    public void tasksCompleted(int tasksCompleted);
    
    /**
     * This will change the current message of the progress instance to this
     * specified newMessage
     * @param taskMessage The new message to install for the progress 
     */
    public void setMessage(String taskMessage);
    
    /**
     * This should return true if the task that monitored 
     * trough this monitor is canceled for certain reason
     */
    public boolean isCanceled();
}
