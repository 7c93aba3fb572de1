/*
 * Frame layout that paints a scrim drawable over the system-window insets it receives, framing its
 * children on all four sides. The drawable is the first attribute of the ScrimInsetsFrameLayout
 * styleable. Scrim drawing starts only once fitSystemWindows has stored a copy of the insets and a
 * drawable exists. draw then lays top and bottom bands across the full width, with left and right
 * bands between them. The drawable is registered as a callback only while the view is attached.
 */
package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;

    private Rect insets;

    /**
     * Reused for each of the four bands, so drawing allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;

        scrimDrawable = a.getDrawable(0);

        a.recycle();
        // Marks the view as not drawing until insets arrive; fitSystemWindows turns drawing on
        // when a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the bands stay on the visible edges rather than
            // scrolling with the content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate so later drawing is not shifted.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect cannot change the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets an animated or changing drawable invalidate this view; it is cleared
        // on detach.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Simple interface to changes in the insets
     */
    public interface OnInsetsCallback {
    }

}
