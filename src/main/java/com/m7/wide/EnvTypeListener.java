/*
 * Callback interface for Java type changes; each call names the type, gives its file-system
 * container, and passes a progress monitor.
 */
package com.m7.wide;

import java.io.File;
import java.util.EventListener;

/**
 * Told of Java types added, removed and modified in the host's projects.
 */
public interface EnvTypeListener extends EventListener {
    void typeAdded(String typeName, File fsContainer, ITaskProgress progress);
    void typeRemoved(String typeName, File fsContainer, ITaskProgress progress);
    void typeModified(String typeName, File fsContainer, ITaskProgress progress);
}
