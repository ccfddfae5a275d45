package com.ixlerel.dev5820.app645061;

/**
 * A {@link CancelHandle} that any thread may set.
 */
public final class CancelSignal implements CancelHandle {

    /**
     * Volatile, so a cancel set on one thread is seen by the thread that polls.
     */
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
