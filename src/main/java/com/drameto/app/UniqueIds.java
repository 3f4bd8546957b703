package com.drameto.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so that PendingIntents made for different tracks
 * do not replace one another.
 */
public class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
