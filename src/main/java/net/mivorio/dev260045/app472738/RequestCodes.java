package net.mivorio.dev260045.app472738;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent made with flags 0 reuses an earlier one with
 * an equal Intent and the same code, old extras and all, so every call gives a new code. The
 * counter starts from the clock so codes of an earlier run of the process are not given again.
 */
public final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger((int)System.currentTimeMillis());

    private RequestCodes()
    {
    }

    public static int next()
    {
        return counter.incrementAndGet();
    }
}
