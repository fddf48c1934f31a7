package com.mivorio.dev677982.app721848;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 so they keep full color and alpha, at twice the memory of
        // RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
