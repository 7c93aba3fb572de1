package net.mivorio.dev260045.app472738;

/**
 * Cache settings. The app has no settings screen, so these are the defaults.
 */
public final class CachePreferences
{
    private CachePreferences()
    {
    }

    /** Cached files are kept and used. */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /** Downloads left queued are not restarted on their own; the user starts them again. */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
