package com.mivorio.dev396765.app377067;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for pending intents.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
