package com.jalbevex.songs;

/**
 * A piece of work that another thread can ask to stop.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
