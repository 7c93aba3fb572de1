/*
 * Text view that always reports itself focused and ignores focus loss, so marquee scrolling keeps
 * running after another view or window takes focus.
 */
package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // Always report focus so a marquee keeps scrolling
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView; a loss is dropped so the marquee is not stopped.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Window focus loss is dropped for the same reason, keeping the marquee running.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
