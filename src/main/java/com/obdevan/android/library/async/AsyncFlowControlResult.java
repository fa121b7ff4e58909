package com.obdevan.android.library.async;

/**
 * How a group of tasks ended.
 */
public enum AsyncFlowControlResult {
    /**
     * finish() gives ALL_SUCCESSFUL whenever no task failed, which includes an empty group.
     */
    ALL_SUCCESSFUL,
    SOME_FAILED,
    ALL_FAILED
}
