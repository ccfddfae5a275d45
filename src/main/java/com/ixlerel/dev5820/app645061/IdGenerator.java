package com.ixlerel.dev5820.app645061;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ from each other, such as PendingIntent request codes; they start from the clock
 * so that a new process does not repeat those of the last one.
 */
final class IdGenerator {

    /**
     * The cast keeps the clock's low 32 bits, so the start may be negative. Ids wrap around past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
