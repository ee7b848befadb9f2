/*
 * Codes start at 1 and rise without repeats across threads, until the int overflows and wraps
 * negative.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code on every call. */
public class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.incrementAndGet();
    }
}
