/*
 * Configures Glide when it starts: decoded images prefer the 32-bit ARGB_8888 format, and the disk
 * cache factories are given a 10 MB limit.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class JSGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // 10 * 1024 * 1024 is 10,485,760 bytes, used by both cache factories below.
        int cacheSize = 10 * 1024 * 1024;   // 10MB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheSize));
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, cacheSize));
    }

    /**
     * Adds nothing to Glide's component registry.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
