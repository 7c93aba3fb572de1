package net.mivorio.dev260045.app472738;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while blinking, so the Runnable may
 * change views.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable blink)
    {
        this.blink = blink;
    }

    /** Begins blinking; a second start does not blink twice as fast. */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
