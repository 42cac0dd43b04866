package com.music.akhilsongs;

import com.bumptech.glide.f_2;

/**
 * Makes Glide decode images as ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
