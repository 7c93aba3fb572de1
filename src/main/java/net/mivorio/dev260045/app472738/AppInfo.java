package net.mivorio.dev260045.app472738;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of resId; without a resource (0, or the -1 of callers not set yet) the app's label. */
    public static String getAppName(Context context, int resId)
    {
        if (resId > 0)
        {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
