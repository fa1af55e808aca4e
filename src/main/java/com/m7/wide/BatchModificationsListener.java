/*
 * A listener pair that brackets a host batch with a start call and an end call, each given a
 * progress monitor.
 */
package com.m7.wide;

import java.util.EventListener;

/**
 * Told when the host starts and ends a batch of modifications (a build).
 */
public interface BatchModificationsListener extends EventListener {
    void startBatchModifications(ITaskProgress progress);
    void endBacthModifications(ITaskProgress progress);
}
