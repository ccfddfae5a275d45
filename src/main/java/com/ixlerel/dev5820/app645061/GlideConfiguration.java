package com.ixlerel.dev5820.app645061;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Images are decoded as ARGB_8888 rather than the smaller default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
