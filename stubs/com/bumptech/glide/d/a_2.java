package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

/**
 * Adapter under the obfuscated name that the sources use for Glide's module interface: a module
 * sets its options on f_2 in a(f_2), and applyOptions hands them on to the real Glide 3.7.0
 * GlideBuilder. Glide's ManifestParser finds a module by its manifest meta-data
 * (name = the class, value = "GlideModule").
 */
public interface a_2 extends GlideModule {

    /** GlideModule.applyOptions(context, builder), on the options holder. */
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null)
            builder.setDecodeFormat(options.g);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
