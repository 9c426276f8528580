/*
 * Static helpers that start Glide image loads into an ImageView, each building one request chain
 * from a Context and ending with into(target). Two overloads swap in a fixed default image for
 * both the loading and failure states and turn off the fade animation. The others pass
 * caller-chosen disk caching, memory-cache skipping or load priority straight to the request. The
 * GIF loader builds a resource URI from the app's package name, and clearMemory empties Glide's
 * in-memory cache.
 */
package com.draroren.nongfutong.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.draroren.nongfutong.R;

/**
 * Glide 加载图片工具
 */

public class GlideUtils {


    /**
     * Uses the same default icon while loading and on failure, so a missing or bad url still shows
     * an image.
     */
    public static void loadUserPhoto(Context context, String url, ImageView target) {
        Glide.with(context)
                .load(url)
                .placeholder(R.mipmap.icon_default)
                .error(R.mipmap.icon_default)
                .dontAnimate()
                .into(target);
    }


    /**
     * Same chain as the user photo loader, but the fallback is the list placeholder image.
     */
    public static void loadImage(Context context, String url, ImageView target) {
        Glide.with(context)
                .load(url)
                .placeholder(R.mipmap.list_img_default)
                .error(R.mipmap.list_img_default)
                .dontAnimate()
                .into(target);
    }

    /**
     * Prefix and separator joined with the package name and a resource id to form a URI Glide can
     * read from the app's own resources.
     */
    private static String RESOURCE = "android.resource://";
    private static String SLASH = "/";

    public static void loadGif(Context context,int resId,ImageView target){

        Uri uri = Uri.parse(RESOURCE + context.getPackageName() + SLASH + resId);
        // asGif makes the load decode as an animated GIF, and the SOURCE strategy caches the raw
        // resource data on disk rather than resized frames.
        Glide.with(context).load(uri).asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(target);

    }

    /**
     * 加载图片
     *
     * @param url
     * @param context
     * @param target
     * @param diskCacheStrategy
     */
    public static void loadImage(String url, Context context, ImageView
            target, DiskCacheStrategy diskCacheStrategy) {
        // The strategy is passed straight through and the memory cache keeps Glide's default
        // behaviour.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(diskCacheStrategy)
                .into(target);
    }

    /**
     * 加载图片
     *
     * @param url             url
     * @param skipMemoryCache 是否跳过内存缓存
     * @param context
     * @param target
     */
    public static void loadImage(String url, Context context, ImageView
            target, boolean skipMemoryCache) {
        // Passing true makes the load bypass the in-memory cache, while disk caching stays at
        // Glide's default.
        Glide.with(context)
                .load(url)
                .skipMemoryCache(skipMemoryCache)
                .into(target);
    }

    /**
     * 加载图片
     *
     * @param url               url
     * @param context
     * @param target
     * @param diskCacheStrategy
     * @param skipMemoryCache   是否跳过内存缓存
     */
    public static void loadImage(String url, Context context, ImageView
            target, DiskCacheStrategy diskCacheStrategy, boolean skipMemoryCache) {
        // Combines both controls, so a caller can turn off memory and disk caching for an image
        // that changes often.
        Glide.with(context)
                .load(url)
                .skipMemoryCache(skipMemoryCache)
                .diskCacheStrategy(diskCacheStrategy)
                .into(target);
    }

    public static void clearMemory(Context context) {
        // Clears only the in-memory cache, and Glide requires this call on the main thread.
        Glide.get(context).clearMemory();
    }

    /**
     * 加载图片
     *
     * @param url     url
     * @param target
     * @param context
     * @param p       优先加载
     */
    public static void loadImageWithPriority(String url, Context context, ImageView
            target, Priority p) {
        // The priority only changes Glide's order among queued requests; it does not cancel or
        // delay others.
        Glide.with(context)
                .load(url)
                .priority(p)
                .into(target);
    }

}
