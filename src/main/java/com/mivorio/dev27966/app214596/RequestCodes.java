package com.mivorio.dev27966.app214596;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code; the first code is 1.
        return NEXT.getAndIncrement();
    }
}
