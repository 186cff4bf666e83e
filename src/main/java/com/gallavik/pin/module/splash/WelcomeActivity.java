/*
 * Shows the first-launch welcome screen: two horizontal galleries that scroll without end, an
 * agreement line whose two links open web pages, and an open button. The button records a click
 * stat, sets key_activate and starts the main screen. Scrolling comes from one Runnable that
 * reposts itself on a main-looper Handler every mDuration milliseconds, from startAutoScroll until
 * onDestroy removes it. Each GalleryAdapter claims Integer.MAX_VALUE items and maps every position
 * back onto its five drawables, so the scroll never reaches an end in practice.
 */
package com.gallavik.pin.module.splash;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.util.ArrayList;
import java.util.List;

@PageName(value = "home_welcome")
public class WelcomeActivity extends WeltezoBaseActivity {
  private RecyclerView mRecyclerView1;
  private RecyclerView mRecyclerView2;
  private TextView mTvOpen;
  private TextView mTvProtocol;
  /**
   * Milliseconds between scroll steps; at 10 px per step this is about 333 px per second for each
   * gallery.
   */
  private int mDuration = 30;
  private int mPixelsToMove = 8;
  private int mPixelsToMoveFaster = 10;
  /**
   * False only before the first step, the one step that moves by the initial 8 px.
   */
  private boolean isRepeat;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final Runnable SCROLLING_RUNNABLE = new Runnable() {
    @Override
    public void run() {
      // The Runnable reposts itself before switching speed, so the first step moves 8 px and every
      // step after it moves 10 px, 30 ms apart.
      mRecyclerView1.smoothScrollBy(mPixelsToMove, 0);
      mRecyclerView2.smoothScrollBy(mPixelsToMove, 0);
      mHandler.postDelayed(this, mDuration);
      if (!isRepeat) {
        isRepeat = true;
        mPixelsToMove = mPixelsToMoveFaster;
      }
    }
  };

  @Override
  protected int getLayoutResID() {
    return R.layout.activity_welcome;
  }

  @Override
  protected boolean showDefaultHeaderView() {
    return false;
  }

  /**
   * Five image ids per gallery; GalleryAdapter repeats each list in order, so each gallery cycles
   * through its own set.
   */
  static final List<Integer> sGallery1 = new ArrayList<Integer>() {
    {
      add(R.drawable.welcome_1);
      add(R.drawable.welcome_2);
      add(R.drawable.welcome_3);
      add(R.drawable.welcome_4);
      add(R.drawable.welcome_5);
    }
  };

  static final List<Integer> sGallery2 = new ArrayList<Integer>() {
    {
      add(R.drawable.welcome_6);
      add(R.drawable.welcome_7);
      add(R.drawable.welcome_8);
      add(R.drawable.welcome_9);
      add(R.drawable.welcome_10);
    }
  };

  static {
    ParallaxBackHelper.getInstance().register(WelcomeActivity.class);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mTvOpen = findViewById(R.id.tv_open_main);
    DrawableUtils.roundCorners(mTvOpen, DensityUtil.dpToPx(24));
    // key_is_first_open_app is left alone here, because SplashActivity writes it before it opens
    // this screen.
    mTvOpen.setOnClickListener(v -> {
      StatUtil.click(pageName(), "app_start").report();
      finish();
      SpUtils.putBoolean(AppContext.getContext(), "key_activate", true);
      ActivityNavigator.startMainActivity(this);
    });

    mRecyclerView1 = findViewById(R.id.gallery_1);
    mRecyclerView2 = findViewById(R.id.gallery_2);

    mRecyclerView1.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    mRecyclerView2.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

    // The mask has only the right side, so every item gets the extra 12 dp gap on its right.
    SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_RIGHT, (side, position, index) -> {
      if (side == SpaceItemDecoration.SIDE_RIGHT) {
        return DensityUtil.dpToPx(12);
      }
      return 0;
    });

    // The same decoration instance is added to both lists, so the two galleries get identical
    // spacing.
    mRecyclerView1.addItemDecoration(itemDecoration);
    GalleryAdapter galleryAdapter = new GalleryAdapter(sGallery1);
    mRecyclerView1.setAdapter(galleryAdapter);
    mRecyclerView2.addItemDecoration(itemDecoration);
    galleryAdapter = new GalleryAdapter(sGallery2);
    mRecyclerView2.setAdapter(galleryAdapter);

    mTvProtocol = findViewById(R.id.tv_protocol);
    initProtocolTextView();

    startAutoScroll();
  }

  private void initProtocolTextView() {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    sb.append("点击按钮即代表您同意");
    String userAgreementText = getString(R.string.setting_user_agreement);
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps each link on its own text, so " 和 " and any text appended
    // after a link do not become part of it.
    sb.append(" ").append(userAgreementText,
        getLinkSpannable(userAgreementText, "https://www.app-legal.example/userSLA"),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    sb.append(" 和 ");
    String privacyPolicyText = getString(R.string.setting_privacy_policy);
    sb.append(privacyPolicyText,
        getLinkSpannable(privacyPolicyText, "https://www.app-legal.example/privacy"),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // LinkMovementMethod routes touches to the ClickableSpans, and the transparent highlight hides
    // the background otherwise drawn behind a pressed link.
    mTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
    mTvProtocol.setHighlightColor(Color.TRANSPARENT);
    mTvProtocol.setText(sb);
  }

  private ClickableSpan getLinkSpannable(String title, String url) {
    return new ClickableSpan() {
      @Override
      public void onClick(View view) {
        // 跳转协议页
        WebViewActivity.openWebViewActivity(WelcomeActivity.this,
            title, url);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
        // super applies the link color and underline to the paint; only the color is then replaced
        // with default_text3, and the underline stays.
        super.updateDrawState(ds);
        ds.setColor(ContextCompat.getColor(AppContext.getContext(), R.color.default_text3));
      }
    };
  }

  private void startAutoScroll() {
    mHandler.post(SCROLLING_RUNNABLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mHandler.removeCallbacks(SCROLLING_RUNNABLE);
  }

  class GalleryAdapter extends RecyclerView.Adapter<WelcomeHolder> {
    private List<Integer> mData;

    public GalleryAdapter(List<Integer> data) {
      mData = data;
    }

    @androidx.annotation.NonNull
    @Override
    public WelcomeHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_welcome, parent, false);
      return new WelcomeHolder(view);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull WelcomeHolder holder, int position) {
      // The modulo maps the huge position range onto the list, e.g. position 7 in the first
      // gallery gives index 2, which is welcome_3. mData must not be empty, since a size of 0
      // makes the modulo throw.
      Glide.with(holder.mIvImage).load(mData.get(position % mData.size())).into(holder.mIvImage);
    }

    @Override
    public int getItemCount() {
      return Integer.MAX_VALUE;
    }
  }

  class WelcomeHolder extends RecyclerView.ViewHolder {
    public ImageView mIvImage;

    public WelcomeHolder(@androidx.annotation.NonNull View itemView) {
      super(itemView);
      mIvImage = itemView.findViewById(R.id.image);
    }
  }
}
