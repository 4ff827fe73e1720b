package com.jalbevex.songs;

/**
 * The plain CancelableTask: a flag that one thread sets and another reads.
 */
public class CancellationFlag implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
