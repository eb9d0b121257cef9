/*
 * Configures Glide through its GlideModule hooks: applyOptions makes decoders prefer ARGB_8888
 * bitmaps, and registerComponents adds no components.
 */
package belmeria.alishmas.mehdi.jahani;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        //  set default bitmap in format ARGB_8888
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no loaders or decoders are registered here.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
