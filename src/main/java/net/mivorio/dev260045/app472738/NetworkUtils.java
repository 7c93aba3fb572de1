package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity for code that has no Context at hand. MivorioActivity stores the application
 * context when a screen is created.
 */
public final class NetworkUtils
{
    private static Context appContext;

    private NetworkUtils()
    {
    }

    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /** True unless the stored context reports no connected network; true before any is stored. */
    public static boolean isConnected()
    {
        if (appContext == null)
        {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
