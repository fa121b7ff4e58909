package com.obdevan.android.library.async;

import java.util.Map;

/**
 * The map's keys are the tasks and its values are Booleans.
 */
public interface IAsyncFlowControllerCallback {

    /**
     * Called on the main thread once every task has reported, with each task's success.
     */
    void onAllTasksCompleted(AsyncFlowControlResult result, Map tasks);
}
