/*
 * Callback interface for project open and close, each call receiving a ProjectEvent.
 */
package com.m7.wide;

import java.util.EventListener;

/**
 * Told of projects opened and closed in the host.
 */
public interface EnvProjectListener extends EventListener {
    void projectOpened(ProjectEvent event);
    void projectClosed(ProjectEvent event);
}
