/*
 * Shows a user's nickname next to a small gender icon, both inflated from one layout into this
 * horizontal, vertically centred row. initView reads sizes, colours and flags from styled
 * attributes once and applies them to the two child views. The flags it keeps (icon background,
 * always-show, show-gender) and the ignore-colour flag shape later updates. setNicknameAndGender
 * is the full update: it sets the text, picks a text colour by kind of user, calls
 * updateGenderIcon, then overrides the icon's visibility with the show flags. updateNickname and
 * updateGender each set one part alone, without that visibility override.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.res.Styleable;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.utils.ContentFormatUtils;
import com.draratro.android.utils.ResourceUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NicknameGenderView extends LinearLayout {
  /**
   * Pixel values, computed once when the class loads.
   */
  private static final int DEFAULT_TEXT_SIZE = DensityUtil.dp2px(12F);
  private static final int DEFAULT_ICON_SIZE = DensityUtil.dp2px(12F);
  private static final int DEFAULT_ICON_PADDING = 0;
  private static final int DEFAULT_ICON_MARGIN_TEXT = DensityUtil.dp2px(2F);
  /**
   * Resolved once at class load from AppContext's context, so that context must be available
   * before this class is first used.
   */
  private static final int DEFAULT_TEXT_COLOR =
      ContextCompat.getColor(AppContext.getContext(), R.color.default_text1);
  private static final boolean DEFAULT_SHOW_GENDER = true;
  /**
   * -1 means no limit, because initView only calls setMaxEms for values of 0 or more.
   */
  private static final int DEFAULT_TEXT_MAX_LENGTH = -1;

  private static final int DEFAULT_TEXT_STYLE = 0;

  private static final boolean DEFAULT_ALWAYS_SHOW_GENDER = false;

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({TextStyle.NORMAL, TextStyle.BOLD})
  public @interface TextStyle {
    int NORMAL = 0;
    int BOLD = 1;
  }

  private TextView mTvNickname;
  private ImageView mIvGender;

  private int mTextSize;

  private int mIconSize;

  private int mIconPadding;

  @ColorInt private int mTextColor;

  private int mIconMarginText;

  /**
   * When true, gender icons are tinted white on a solid, rounded background of the gender colour,
   * instead of being tinted in that colour.
   */
  private boolean mShowIconBg;

  private int mTextStyle;

  private int mTextMaxLength;

  /**
   * Read only by setNicknameAndGender, so changing it does not touch the icon currently shown.
   */
  private boolean isShowGender;

  /**
   * Lets identity users keep the gender icon, which setNicknameAndGender otherwise hides for them.
   */
  private boolean isAlwaysShowGender;
  /**
   * When true, the red nickname colour for identity users and for the idSecondary user is not
   * applied.
   */
  private boolean ignoreVUserNickNameColor = false;

  public NicknameGenderView(Context context) {
    this(context, null);
  }

  public NicknameGenderView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NicknameGenderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(attrs, defStyleAttr);
  }

  private void initView(AttributeSet attr, int defStyle) {
    LayoutInflater.from(getContext()).inflate(R.layout.view_nickname_gender, this, true);
    mTvNickname = findViewById(R.id.nickname);
    mIvGender = findViewById(R.id.gender);
    // Each attribute below is read by its index in Styleable.NicknameGenderView, and the array is
    // recycled only after the last read.
    TypedArray array =
        getContext().obtainStyledAttributes(attr, Styleable.NicknameGenderView, defStyle, 0);
    mTextSize =
        array.getDimensionPixelSize(
            8, DEFAULT_TEXT_SIZE);
    mIconSize =
        array.getDimensionPixelSize(3, DEFAULT_ICON_SIZE);
    mIconPadding =
        array.getDimensionPixelSize(2, DEFAULT_ICON_PADDING);
    // Falls back to false when the attribute is absent.
    mShowIconBg =
        array.getBoolean(5, DEFAULT_ALWAYS_SHOW_GENDER);
    mTextColor =
        array.getColor(6, DEFAULT_TEXT_COLOR);
    mTextMaxLength = array.getInt(7, DEFAULT_TEXT_MAX_LENGTH);
    mIconMarginText =
        array.getDimensionPixelOffset(
            1, DEFAULT_ICON_MARGIN_TEXT);
    mTextStyle = array.getInt(9, DEFAULT_TEXT_STYLE);
    isAlwaysShowGender =
        array.getBoolean(0, DEFAULT_ALWAYS_SHOW_GENDER);
    isShowGender = array.getBoolean(4, DEFAULT_SHOW_GENDER);
    array.recycle();

    mTvNickname.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    mTvNickname.setTextColor(mTextColor);
    if (mTextMaxLength >= 0) {
      mTvNickname.setMaxEms(mTextMaxLength);
    }
    if (mTextStyle == TextStyle.BOLD) {
      mTvNickname.setTypeface(Typeface.DEFAULT_BOLD);
    }

    // The cast needs the gender icon's layout params to be LinearLayout params. The icon is made
    // square at mIconSize and set apart from the text by mIconMarginText.
    LayoutParams layoutParams = (LayoutParams) mIvGender.getLayoutParams();
    layoutParams.height = layoutParams.width = mIconSize;
    layoutParams.leftMargin = mIconMarginText;
    mIvGender.setLayoutParams(layoutParams);
    mIvGender.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
  }

  /**
   * Changes the typeface only, and mTextStyle keeps the value read from attributes. BOLD gives
   * DEFAULT_BOLD and any other value gives DEFAULT.
   */
  public void setTextStyle(@TextStyle int textStyle) {
    mTvNickname.setTypeface(textStyle == TextStyle.BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
  }

  /**
   * Takes effect only on the next setNicknameAndGender call; updateGender ignores it.
   */
  public void setShowGender(boolean showGender) {
    isShowGender = showGender;
  }

  public ImageView getGenderView() {
    return mIvGender;
  }

  public void updateNickname(String nickname) {
    setHtmlNickName(nickname);
  }

  /**
   * Shows the icon for 1 or 2 and hides it otherwise, whatever isShowGender and isAlwaysShowGender
   * hold.
   */
  public void updateGender(int gender) {
    updateGenderIcon(gender);
  }

  private void setHtmlNickName(String htmlNickName) {
    ViewUtils.setHtmlText(mTvNickname, htmlNickName);
  }

  public void setIgnoreVUserNickNameColor(boolean ignore) {
    this.ignoreVUserNickNameColor = ignore;
  }

  /**
   * A null user clears the text and the icon image but leaves their visibility and the text colour
   * as they were.
   */
  public void setNicknameAndGender(User userInfo) {
    if (userInfo == null) {
      mTvNickname.setText("");
      mIvGender.setImageDrawable(null);
    } else {
      setHtmlNickName(userInfo.nickName);
      // Identity users get red text unless the colour is ignored. The idSecondary check below runs
      // only for users who are not identity users.
      if (AvatarUtils.isIdentityUser(userInfo)) {
        if (!ignoreVUserNickNameColor) {
          mTvNickname.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
        }
        if (!isAlwaysShowGender) {
          mIvGender.setVisibility(GONE);
        }
      } else if (userInfo.userId == ContentFormatUtils.idSecondary && !ignoreVUserNickNameColor) {
        mTvNickname.setTextColor(ContextCompat.getColor(getContext(), R.color.themecolor_red));
      } else {
        // Restoring mTextColor matters when the view is reused after showing a red nickname.
        mTvNickname.setTextColor(mTextColor);
      }
      updateGenderIcon(userInfo.gender);
      // This runs after updateGenderIcon, so isShowGender decides the final visibility, except that
      // identity users stay hidden unless isAlwaysShowGender is set. An unknown gender with the
      // flag on leaves a visible, empty icon.
      if (isShowGender && (isAlwaysShowGender || !AvatarUtils.isIdentityUser(userInfo))) {
        mIvGender.setVisibility(VISIBLE);
      } else {
        mIvGender.setVisibility(GONE);
      }
    }
  }

  /**
   * Gender 1 uses ic_male_small with secondary1, and 2 uses ic_female_small with primarytheme1.
   * Any other value clears the image and hides the icon. For example, gender 2 with mShowIconBg
   * set gives a white icon on a rounded primarytheme1 background.
   */
  private void updateGenderIcon(int gender) {
    switch (gender) {
      case 1: // male
        mIvGender.setVisibility(VISIBLE);
        mIvGender.setImageResource(R.drawable.ic_male_small);
        if (mShowIconBg) {
          mIvGender.setImageTintList(ColorStateList.valueOf(Color.WHITE));
          mIvGender.setBackgroundColor(ResourceUtils.getColor(R.color.secondary1));
          DrawableUtils.roundCorners(mIvGender);
        } else {
          mIvGender.setImageTintList(
              ColorStateList.valueOf(ResourceUtils.getColor(R.color.secondary1)));
        }
        break;
      case 2: // female
        mIvGender.setVisibility(VISIBLE);
        mIvGender.setImageResource(R.drawable.ic_female_small);
        if (mShowIconBg) {
          mIvGender.setImageTintList(ColorStateList.valueOf(Color.WHITE));
          mIvGender.setBackgroundColor(ResourceUtils.getColor(R.color.primarytheme1));
          DrawableUtils.roundCorners(mIvGender);
        } else {
          mIvGender.setImageTintList(
              ColorStateList.valueOf(ResourceUtils.getColor(R.color.primarytheme1)));
        }
        break;
      default:
        mIvGender.setImageDrawable(null);
        mIvGender.setVisibility(GONE);
        break;
    }
  }

  /**
   * The new colour is also the one setNicknameAndGender restores for ordinary users.
   */
  public void updateTextColor(@ColorInt int color) {
    mTextColor = color;
    mTvNickname.setTextColor(color);
  }
}
