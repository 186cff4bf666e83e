package com.draratro.android.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.load.resource.bitmap.q;
import com.bumptech.glide.request.RequestListener;
import com.gallavik.pin.R;

public class ImageLoaders {

  public static ValueBinding<ImageView, String> bindImage(ImageView imageView, int radius) {
    return new ValueBinding<>(imageView, new ValueBinding.ValueConsumer<ImageView, String>() {
      @Override
      public void consume(ImageView imageView, String url) {
        applyImage(imageView, url);
      }

      public void applyImage(ImageView view, String url) {
        ImageLoaders.loadImage(imageView, url, radius);
      }
    });
  }

  public static void loadImageWithListener(ImageView imageView, String url, int radius,RequestListener<Drawable> listener) {
    com.bumptech.glide.request.a options;
    if (radius > 0) {
      options = new com.bumptech.glide.request.d()
          .a(new com.bumptech.glide.load.resource.bitmap.g(), new q(radius));
    } else {
      options = new com.bumptech.glide.request.d()
          .a(new com.bumptech.glide.load.resource.bitmap.g());
    }
    com.bumptech.glide.e.a(imageView)
        .a(url)
        .a(options.b(R.drawable.place_holder_cover).a(R.drawable.place_holder_cover))
        .a(listener)
        .a(imageView);
  }

  public static void loadImage(ImageView imageView, String url, int radius) {
    loadImageWithListener(imageView,url,radius,null);
  }
}
