package net.mivorio.dev260045.app472738;

import android.content.Context;

/**
 * Player settings. The app has no settings screen: tracks are streamed.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
