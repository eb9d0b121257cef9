package belmeria.alishmas.mehdi.jahani;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 keeps four bytes per pixel, so alpha and full colour survive decoding.
     */
    @Override
    public final void a(GlideBuilder builder) {
        //  set default bitmap in format ARGB_8888
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
