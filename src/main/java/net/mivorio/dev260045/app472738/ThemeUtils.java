package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme overlay (such as the toolbar theme) for the player controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The theme resource an attribute of the context's theme points to, or 0 when it is not set. */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the theme, white when the theme has none. */
    public static int getTextColor(Context themedContext)
    {
        TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /** The tint for the controls: the colour given, which the themed context leaves as it is. */
    public static int getTintColor(Context themedContext, int color)
    {
        return color;
    }
}
