package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Adapter under the obfuscated name that the sources use for GlideBuilder: it holds the options a
 * module sets, which com.bumptech.glide.d.a_2 hands on to the real Glide 3.7.0 GlideBuilder.
 */
public final class f_2 {

    /** GlideBuilder.setDecodeFormat(...); null leaves Glide's default. */
    public DecodeFormat g;
}
