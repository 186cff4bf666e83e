/*
 * Loads images into ImageViews with Glide, center-cropping them and rounding the corners when the
 * radius is positive, with one drawable used as both placeholder and error image. bindImage wraps
 * loadImage in a ValueBinding so each URL value given to it is loaded into the view; loadImage is
 * loadImageWithListener with no listener.
 */
package com.draratro.android.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.gallavik.pin.R;

public class ImageLoaders {

  public static ValueBinding<ImageView, String> bindImage(ImageView imageView, int radius) {
    return new ValueBinding<>(imageView, new ValueBinding.ValueConsumer<ImageView, String>() {
      @Override
      public void consume(ImageView imageView, String url) {
        applyImage(imageView, url);
      }

      public void applyImage(ImageView view, String url) {
        // Loads into the imageView captured by bindImage, with the radius fixed when the binding
        // was made.
        ImageLoaders.loadImage(imageView, url, radius);
      }
    });
  }

  public static void loadImageWithListener(ImageView imageView, String url, int radius,RequestListener<Drawable> listener) {
    BaseRequestOptions<?> options;
    // A radius of zero or less means square corners, so only the crop is applied.
    if (radius > 0) {
      // The crop comes before rounding so the corners are cut on the final shape.
      options = new RequestOptions()
          .transform(new CenterCrop(), new RoundedCorners(radius));
    } else {
      options = new RequestOptions()
          .transform(new CenterCrop());
    }
    // Glide.with(imageView) ties the request to the view's lifecycle, and into replaces any
    // earlier request on that view.
    Glide.with(imageView)
        .load(url)
        .apply(options.error(R.drawable.place_holder_cover).placeholder(R.drawable.place_holder_cover))
        .listener(listener)
        .into(imageView);
  }

  public static void loadImage(ImageView imageView, String url, int radius) {
    loadImageWithListener(imageView,url,radius,null);
  }
}
