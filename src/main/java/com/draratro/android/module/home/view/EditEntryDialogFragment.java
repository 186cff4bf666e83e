/*
 * Bottom dialog that offers edit entries. newInstance puts an optional hashtag and an anonymous
 * flag into the arguments. onViewCreated reads the hashtag, wires the write-story, poster and
 * close clicks, and starts the entry animation; onStart pins the window to the bottom, full width
 * and 208dp tall. setSupportBizType must be called before onViewCreated, because that is where the
 * list is read, while the listener, page name and stat arguments are read at click time.
 */
package com.draratro.android.module.home.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditEntryDialogFragment extends WeltezoBaseDialogFragment {
   public static final String EXTRA_TAG_INFO = "extra_tag_info";
   public static final String EXTRA_SUPPORT_ANONYMOUS = "extra_support_anonymous";
   public OnEditEntryListener mOnEditEntryListener;
   private TextView mTvWriteStory;
   private TextView mTvCreatePoster;
   private ImageView mIvClose;
   private View mRootView;
   private String mCurrentPageName;
   private Map<String, String> mStatArgMap;

   /**
    * Default supported types are filled by the instance initializer of an anonymous ArrayList
    * subclass; the only check made is whether 7 is present, and it decides whether the write-story
    * entry shows.
    */
   private List<Integer> mSupportBizTypeList = new ArrayList<Integer>() {{
      add(7);
      add(13);
      add(11);
   }};

   public static EditEntryDialogFragment newInstance() {
      EditEntryDialogFragment fragment = new EditEntryDialogFragment();
      return fragment;
   }

   public static EditEntryDialogFragment newInstance(HashTagInfo tagInfo, boolean isSupportAnonymous) {
      EditEntryDialogFragment fragment = new EditEntryDialogFragment();
      Bundle args = new Bundle();
      // A null hashtag is left out of the bundle, so onViewCreated reads null and the editor opens
      // without a tag.
      if (tagInfo != null) {
         args.putParcelable(EXTRA_TAG_INFO, tagInfo);
      }
      args.putBoolean(EXTRA_SUPPORT_ANONYMOUS, isSupportAnonymous);
      fragment.setArguments(args);
      return fragment;
   }

   public void setOnEditEntryListener(OnEditEntryListener listener) {
      mOnEditEntryListener = listener;
   }

   @Override
   protected int getLayoutResId() {
      return R.layout.fragment_edit_entry_dialog;
   }

   @Override
   public int getTheme() {
      return R.style.CommentDialogStyle;
   }

   @Override
   public boolean isShowing() {
      // No dialog exists before creation or after teardown, and both cases count as not showing.
      if (getDialog() == null) {
         return false;
      }
      return getDialog().isShowing();
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      mRootView = view.findViewById(R.id.root_view);
      // set round background for root view.
      DrawableUtils.applyCornerRadii(
            mRootView,
            new float[]{
                  DensityUtil.dpToPx(12f),
                  DensityUtil.dpToPx(12f),
                  0,
                  0
            }
      );

      mTvWriteStory = view.findViewById(R.id.write_story);
      mTvCreatePoster = view.findViewById(R.id.create_poster);
      mIvClose = view.findViewById(R.id.iv_close);
      HashTagInfo tag = getArgumentsSafe().getParcelable(EXTRA_TAG_INFO);
      getArgumentsSafe().getBoolean(EXTRA_SUPPORT_ANONYMOUS);
      // Order of steps: report the click, open the editor, call the listener with 0 (WRITE_STORY),
      // then dismiss.
      ViewUtils.setThrottledClickListener(mTvWriteStory, v -> {
         sendEditEntryClickStatEvent("post_edit");
         ActivityNavigator.startMomentEdit(getContext(), tag);
         if (mOnEditEntryListener != null) {
            mOnEditEntryListener.onEntryClick(0);
         }
         dismiss();
      });
      // The poster entry only closes the dialog; it makes no listener call and sends no stat
      // event.
      ViewUtils.setThrottledClickListener(mTvCreatePoster, v -> {
         dismiss();
      });
      // Unlike the poster entry, close calls the listener's onCancel before it dismisses.
      ViewUtils.setThrottledClickListener(mIvClose, v -> {
         if (mOnEditEntryListener != null) {
            mOnEditEntryListener.onCancel();
         }
         dismiss();
      });
      // Visibility follows the list as it is at this moment; a later setSupportBizType call does
      // not change it.
      setItemShowOrHide(mTvWriteStory, mSupportBizTypeList.contains(7));
      if (getDialog() != null) {
         getDialog().setCanceledOnTouchOutside(true);
      }
      // Runs after all three views are found, because the animation moves each of them.
      startShowAnimation();
   }

   private void startShowAnimation() {
      // The root view slides in from the anim resource while the animators below run alongside it.
      Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.edit_entry_slide_in_up);
      mRootView.startAnimation(animation);

      // Window dim rises from 0 to 0.2 over 150 ms; each update checks the dialog and the window
      // again because either can be gone partway through.
      ValueAnimator dimAnimator = ValueAnimator.ofFloat(0, 0.2f);
      dimAnimator.setDuration(150);
      dimAnimator.setInterpolator(EaseInterpolators.dimInterpolator);
      dimAnimator.addUpdateListener(va -> {
         if (getDialog() == null) {
            return;
         }

         Window win = getDialog().getWindow();
         if (win == null) {
            return;
         }
         win.setDimAmount((float) va.getAnimatedValue());
      });

      // tab1
      int offsetY = DensityUtil.dpToPx(170f);
      // Moving the view down before start keeps it at the offset during its start delay, so it
      // does not first show in its final place.
      mTvWriteStory.setTranslationY(offsetY);
      ObjectAnimator anim1 = ObjectAnimator.ofFloat(mTvWriteStory, View.TRANSLATION_Y, offsetY, 0);
      anim1.setDuration(300);
      anim1.setInterpolator(EaseInterpolators.slideInterpolator);
      anim1.setStartDelay(100);

      // tab2
      mTvCreatePoster.setTranslationY(offsetY);
      ObjectAnimator anim2 = ObjectAnimator.ofFloat(mTvCreatePoster, View.TRANSLATION_Y, offsetY, 0);
      anim2.setDuration(300);
      anim2.setInterpolator(EaseInterpolators.slideInterpolator);
      // Timing is staggered: write story runs from 100 to 400 ms, poster from 340 to 640 ms and
      // the close icon from 300 to 600 ms, so the whole entry ends 640 ms after start.
      anim2.setStartDelay(340);

      // close
      mIvClose.setRotation(-90f);
      // The close icon is turned to -90 degrees beforehand for the same reason, then rotates back
      // to 0.
      ObjectAnimator anim3 = ObjectAnimator.ofFloat(mIvClose, View.ROTATION, -90f, 0f);
      anim3.setDuration(300);
      anim3.setStartDelay(300);

      // play.
      AnimatorSet set = new AnimatorSet();
      set.playTogether(dimAnimator, anim1, anim2, anim3);
      set.start();
   }

   public void setCurrentPageName(String pageName) {
      mCurrentPageName = pageName;
   }

   public void setStatArgs(Map<String, String> argMap) {
      mStatArgMap = argMap;
   }

   private void sendEditEntryClickStatEvent(String eventName) {
      // Without a page name no event is sent, so setCurrentPageName has to be called before the
      // user clicks for reporting to happen.
      if (TextUtils.isEmpty(mCurrentPageName) || TextUtils.isEmpty(eventName)) {
         return;
      }

      StatUtil.StatEventBuilder builder = StatUtil.createEventBuilder(mCurrentPageName, eventName);
      // Every stat argument is copied onto the event before it is sent.
      if (mStatArgMap != null && !mStatArgMap.isEmpty()) {
         for (Map.Entry<String, String> entry : mStatArgMap.entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
         }
      }
      builder.send();
   }

   private void setItemShowOrHide(View view, boolean isShow) {
      if (isShow) {
         view.setVisibility(View.VISIBLE);
      } else {
         // GONE takes the entry out of the layout instead of leaving an empty gap.
         view.setVisibility(View.GONE);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      // The window is sized in onStart because the dialog window exists by then; the transparent
      // background lets the rounded corners of the root view show.
      Window window = getDialog().getWindow();
      if (window != null) {
         window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
         WindowManager.LayoutParams params = window.getAttributes();
         params.width = ViewGroup.LayoutParams.MATCH_PARENT;
         params.height = DensityUtil.dpToPx(208f);
         params.gravity = Gravity.BOTTOM;
         window.setAttributes(params);
         window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
   }

   public void setSupportBizType(List<Integer> supportBizTypeList) {
      // A list that CollectionUtil reports as empty is ignored, and the previous list stays.
      if (CollectionUtil.isEmpty(supportBizTypeList)) {
         return;
      }
      mSupportBizTypeList = supportBizTypeList;
   }

   /**
    * Codes passed to onEntryClick; this class only ever sends WRITE_STORY.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface EntryType {
      int WRITE_STORY = 0;
      int TELL_ARTICLE = 1;
      int VOTE = 3;
   }

   public interface OnEditEntryListener {
      void onEntryClick(int type);

      void onCancel();
   }
}
