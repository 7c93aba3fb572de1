/*
 * Glide module that makes decoded images prefer the full-color ARGB_8888 bitmap format and adds no
 * components of its own.
 */
package net.mivorio.dev260045.app472738;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder)
    {
        builder
                .setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);

    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide)
    {
    }
}
