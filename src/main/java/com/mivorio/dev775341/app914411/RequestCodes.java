/*
 * The first call returns 1, and incrementAndGet keeps the codes distinct even when several threads
 * call at once.
 */
package com.mivorio.dev775341.app914411;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one for each call in this process.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
