package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * A task that can be started and stopped.
 */

@PublicAPI
public interface IRalnevanTask {
    
    /**
     * Runs the task.
     */
    public void runTask();
    
    /**
     * Stops the task.
     */
    public void stopTask();
}
