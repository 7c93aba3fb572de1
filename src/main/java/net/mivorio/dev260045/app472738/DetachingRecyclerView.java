/*
 * Detaches its adapter whenever the view leaves the window, by swapping in no adapter, so a list
 * that is off screen no longer holds the adapter or its item views.
 */
package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // This runs after the superclass detach, and passing true removes and recycles the current
        // item views as the adapter is cleared.
        swapAdapter(null, true);
    }

}
