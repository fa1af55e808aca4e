package com.m7.wide;

/**
 * Defines an interface for code that reports its progress during its execution.
 */
public interface RunnableWithProgress {
    /**
     * Run this instance's code while invoking progress methods on the
     * supplied tracker to indicate what is going on... 
     */
    void run(ITaskProgress taskProgress);
}
