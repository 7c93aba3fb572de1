/*
 * Robolectric tests check four behaviours: a scrolling text view that still reports focus after
 * focus is cleared, a recycler view that drops its adapter when taken out of the window, a frame
 * layout that paints a coloured scrim over its insets, and the Glide module declared in the
 * manifest. Each test builds its own activity, so the tests share no state.
 */
package net.mivorio.dev260045.app472738;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    @Test
    public void scrollingTextViewKeepsReportingFocusAfterFocusLeaves()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView text = new ScrollingTextView(activity);
        text.setFocusable(true);
        activity.setContentView(text);
        text.requestFocus();
        text.clearFocus();
        // The window losing focus comes after clearFocus, and the assertion expects isFocused to
        // stay true through both.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                // ViewHolder is abstract, so an empty anonymous subclass wraps a plain view.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        // The root is the activity's content view, so adding the list attaches it to the window
        // and removing it detaches it.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * Native graphics mode makes the canvas draw real pixels, so getPixel can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsets()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // A top inset of 10 gives a band of rows 0 to 9 in the 40 by 40 layout: pixel (20, 5) lies
        // inside it and must take the red insetForeground colour, while (20, 20) lies below and
        // must not.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        layout.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(20, 5));
        assertFalse(bitmap.getPixel(20, 20) == Color.RED);
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndPrefersArgb8888() throws Exception
    {
        // ManifestParser reads the GlideModule entries from the application manifest, and exactly
        // one must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is a private field of GlideBuilder, read by reflection after setAccessible
        // lifts the access check.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
