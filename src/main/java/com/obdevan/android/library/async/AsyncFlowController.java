/*
 * Starts every given task on the shared thread pool and passes this controller as the task's
 * argument, so the task can report back. Reports are collected per task under a lock. Once as many
 * distinct tasks as were started have reported, the callback is posted to the main thread with the
 * overall outcome and the map of results.
 */
package com.obdevan.android.library.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a group of tasks at once, each handed this controller, and calls back when every task has
 * reported success or failure.
 */
public class AsyncFlowController {

    private final IAsyncFlowControllerCallback callback;
    private final Map<AsyncTask, Boolean> results = new HashMap<>();
    private int taskCount;

    public AsyncFlowController(IAsyncFlowControllerCallback callback) {
        this.callback = callback;
    }

    public void start(List<? extends AsyncTask<AsyncFlowController, ?, ?>> tasks) {
        taskCount = tasks.size();
        // An empty list finishes at once on the calling thread with an empty map, which counts as
        // all successful.
        if (taskCount == 0) {
            finish();
        }
        for (AsyncTask<AsyncFlowController, ?, ?> task : tasks) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    public void reportSuccess(AsyncTask task) {
        report(task, true);
    }

    public void reportFailure(AsyncTask task) {
        report(task, false);
    }

    private synchronized void report(AsyncTask task, boolean success) {
        // Keyed by task, so a second report from the same task overwrites its first and does not
        // count twice.
        results.put(task, success);
        if (results.size() == taskCount) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    private void finish() {
        AsyncFlowControlResult result = !results.containsValue(false) ? AsyncFlowControlResult.ALL_SUCCESSFUL
                : results.containsValue(true) ? AsyncFlowControlResult.SOME_FAILED
                : AsyncFlowControlResult.ALL_FAILED;
        callback.onAllTasksCompleted(result, results);
    }
}
