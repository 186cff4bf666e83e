/*
 * Supplies cross-fade transitions for Drawable loads. Each entry point funnels into a
 * DrawableCrossFadeFactory handed to the base TransitionOptions.transition, and every method
 * returns the options object so calls can be chained.
 */
package com.draratro.android.download.glide;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

public class DrawableTransitionOptions extends TransitionOptions<DrawableTransitionOptions, Drawable> {

    @NonNull
    public static DrawableTransitionOptions withCrossFade(int duration) {
        // Static shortcut that creates a fresh options instance with a cross-fade of the given
        // duration in milliseconds.
        return new DrawableTransitionOptions().crossFade(duration);
    }

    @NonNull
    public DrawableTransitionOptions crossFade(int duration) {
        return transitionWithBuilder(new DrawableCrossFadeFactory.Builder(duration).setCrossFadeEnabled(
                /*crossFadeEnabled=*/ true));
    }

    @NonNull
    public DrawableTransitionOptions transitionWith(
            @NonNull DrawableCrossFadeFactory factory) {
        return transition(factory);
    }

    @NonNull
    public DrawableTransitionOptions transitionWithBuilder(
            @NonNull DrawableCrossFadeFactory.Builder drawableCrossFadeFactory) {
        return transitionWith(drawableCrossFadeFactory.build());
    }
}
