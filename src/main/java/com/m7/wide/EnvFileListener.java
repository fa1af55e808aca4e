/*
 * Callback interface for file changes; each call gets a FileEvent, and a move carries its
 * destination in getMovedToLocation.
 */
package com.m7.wide;

import java.util.EventListener;

/**
 * Told of files added, removed, changed and moved in the host's projects.
 */
public interface EnvFileListener extends EventListener {
    void fileAdded(FileEvent event);
    void fileRemoved(FileEvent event);
    void fileChanged(FileEvent event);
    void fileMoved(FileEvent event);
}
