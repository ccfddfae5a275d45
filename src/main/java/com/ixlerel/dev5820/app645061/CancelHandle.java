package com.ixlerel.dev5820.app645061;

/**
 * Lets one thread stop what another is doing, at its next step.
 */
public interface CancelHandle {
    /**
     * Only asks. The working thread checks isCancelled() and stops itself at its next step.
     */
    void cancel();

    boolean isCancelled();
}
