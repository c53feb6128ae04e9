package com.ixlerel.dev380605.app968673;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, above the fixed codes the screens use (1 to 3, 50).
 */
public final class RequestCodes {
    /**
     * Starts at 100 to stay clear of the fixed screen codes.
     */
    private static final AtomicInteger next = new AtomicInteger(100);

    public static int next() {
        return next.getAndIncrement();
    }
}
