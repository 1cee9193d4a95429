/*
 * A process-wide counter from 1000; AtomicInteger gives concurrent callers distinct codes, and it
 * restarts at 1000 with the process.
 */
package net.mivorio.dev528355.app520497;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents that differ only
 * in their extras do not replace one another.
 */
public class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
