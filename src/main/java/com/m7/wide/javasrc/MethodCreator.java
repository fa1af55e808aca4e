package com.m7.wide.javasrc;

import com.m7.util.MethodInfo;

/**
 * Stateful: the body given to setMethodBody is the one used for the method currently being
 * created; null means none has been set.
 */
public interface MethodCreator
{
    /**
     * Set the method body text for the method being added.
     * 
     * @param body Java source code of the method body
     */
    void setMethodBody(String body);

    /**
     * Return the method body that will be used in the currently created method
     * or null if none.
     */
    String getMethodBody();

    /**
     * Create a new method within the Java class or throw
     * an exception if the method could not be created.
     */
    void createMethod(String defaultAccessorName, MethodInfo methodInfo)
        throws Exception;
}
