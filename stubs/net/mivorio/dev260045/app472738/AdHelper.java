package net.mivorio.dev260045.app472738;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here. It shows no ad: the ad container stays
 * empty and the screens that call it run as they would without ads.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Would load an ad into container (which may be null); shows none. */
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    /** Would reload the ads when a screen restarts; there are none. */
    public static void reset()
    {
    }
}
