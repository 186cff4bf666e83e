/*
 * Static helpers that wire article feed cards to the value-binding library in two phases. Methods
 * taking an ItemViewBinding register ValueBindings and view events once per item view, keyed by a
 * view id or a string key. Methods taking an ItemDataBinding then push each item's values into
 * those same keys through setData, so each pair must agree on key and value type. Clicks are
 * routed to a ListItemViewEventHandler or the ContentListViewModel under string event keys. The
 * tag list builds its own nested RecyclerViewBinding, whose clicks reach the view model together
 * with the parent item stored as that binding's extra.
 */
package com.draratro.android.module.article;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.weltezo.android.valuebinding.level.UserLevelBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.app.AppContext;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.manager.VibratorManager;
import com.draratro.android.module.home.item.ContentItemBindings;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.IContentBg;
import com.draratro.android.utils.ContentFormatUtils;
import com.draratro.android.utils.ResourceUtils;
import com.draratro.android.widget.ExpandableEditText;
import com.draratro.android.widget.NicknameGenderView;
import com.draratro.android.widget.PictureViewV2;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shared view and data bindings for article feed items.
 */
public class ArticleBindings {

    /**
     * Corner radius in pixels shared by the user-section and content backgrounds, computed once
     * from 10 dp when the class loads.
     */
    private static final int cornerRadius = DensityUtil.dp(10);


    /**
     * Registers "key_content_bg" with no target view (null); the lambda instead paints two layouts
     * with rounded solid fills and shows or hides the banner, so one IContentBg value drives three
     * views.
     */
    public static void bindContentBackground(RecyclerViewBinding.ItemViewBinding ivb) {
        ivb.bind(
                "key_content_bg",
                new ValueBinding<>(
                        null,
                        (Void aVoid, @NonNull IContentBg bg) -> {
                            // A missing or unparsable banner color falls back to gray, and a body
                            // color to white, rather than throwing.
                            int bgColor = parseColorOr(bg.bannerColor(), Color.GRAY);
                            ivb.getView(R.id.layout_section_user_v2)
                                    .setBackground(DrawableUtils.createSolidDrawable(bgColor, cornerRadius));

                            int contentBgColor = parseColorOr(bg.bodyColor(), Color.WHITE);
                            ivb.getView(R.id.layout_content)
                                    .setBackground(DrawableUtils.createSolidDrawable(contentBgColor, cornerRadius));

                            // A banner URL that is null or empty hides the image instead of
                            // loading it, so a recycled row does not leave an earlier banner
                            // showing.
                            ImageView ivBanner = ivb.getView(R.id.iv_banner);
                            if (TextUtils.isEmpty(bg.bannerImgURL())) {
                                ivBanner.setVisibility(GONE);
                            } else {
                                ivBanner.setVisibility(VISIBLE);
                                // Glide scopes the request to the ImageView, and a later into() on
                                // the same recycled view replaces this request.
                                Glide.with(ivBanner)
                                        .load(bg.bannerImgURL())
                                        .into(ivBanner);
                            }
                        }));
    }

    /**
     * Data-phase partner of bindContentBackground: it hands the background to "key_content_bg",
     * and positionInData is not used.
     */
    public static void setContentBackground(RecyclerViewBinding.ItemDataBinding idb, IContentBg iContentBg, int positionInData) {
        idb.setData("key_content_bg", iContentBg);
    }

    /**
     * View-phase setup for the header's user block; bindHeaderByType later passes the User to the
     * avatar, nickname and level bindings and the whole item to the description line.
     */
    public static void bindUserSection(RecyclerViewBinding.ItemViewBinding ivb, ListItemViewEventHandler eventHandler) {
        ivb.bind(
                R.id.iv_avatar,
                new AvatarImageBinding((IdentityImageView) ivb.getView(R.id.iv_avatar))
        );

        // 昵称
        ivb.bind(
                R.id.tv_nickname,
                new ValueBinding<>(
                        ivb.getView(R.id.tv_nickname),
                        (NicknameGenderView view, User userInfo) -> {
                            view.setNicknameAndGender(userInfo);
                        }
                )
        );

        ivb.bind(
                R.id.iv_user_score_level,
                new UserLevelBinding(
                        (ImageView) ivb.getView(R.id.iv_user_score_level)
                )
        );

        // The description line is fed the whole ContentItem, not the User, because
        // ContentFormatUtils builds its text from the item.
        ivb.bind(
                R.id.tv_user_desc,
                new ValueBinding<TextView, ContentItem>(
                        ivb.getView(R.id.tv_user_desc),
                        (TextView v, ContentItem contentItem) -> {
                            v.setText(ContentFormatUtils.formatTimeAndUserItem(contentItem));
                        }
                )
        );


        // Avatar taps reach eventHandler under "view_event_avatar_click".
        ivb.bindViewEvent(
                R.id.iv_avatar,
                "view_event_avatar_click",
                ViewEvents.CLICK,
                eventHandler
        );

        // The anonymous badge is visible only when isAnonymous equals 1; null info or any other
        // value hides it. In this class only the date-header branch of bindHeaderByType feeds this
        // key.
        ivb.bind(
                R.id.layout_anonymous,
                new ValueBinding<>(
                        ivb.getView(R.id.layout_anonymous),
                        (View view, @Nullable ArticleContentItem.ArticleInfo articleInfo) -> {
                            if (articleInfo != null && articleInfo.isAnonymous == 1) {
                                view.setVisibility(VISIBLE);
                            } else {
                                view.setVisibility(GONE);
                            }
                        }
                )
        );
        ivb.bind(R.id.iv_private,
                new ValueBinding<View, ArticleContentItem>(
                        ivb.getView(R.id.iv_private),
                        (View lockImage, @Nullable ArticleContentItem articleContentItem) -> {
                            // A null item returns early and leaves the lock icon as it was.
                            if (articleContentItem == null) {
                                return;
                            }
                            // The lock icon follows the article's private flag only when there is
                            // no publish info or its state is 6; any other state hides it.
                            if (articleContentItem.publishInfo == null || articleContentItem.publishInfo.state == 6) {
                                // articleInfo is dereferenced without a null check, so this path
                                // requires it to be present.
                                boolean isPrivate = articleContentItem.articleInfo.isPrivate();
                                if (isPrivate) {
                                    lockImage.setVisibility(VISIBLE);
                                } else {
                                    lockImage.setVisibility(GONE);
                                }
                                return;
                            }
                            lockImage.setVisibility(GONE);
                        }
                )
        );
    }

    /**
     * Switches the card between the date-header and user-header containers and fills whichever is
     * shown; both branches then feed the lock icon and hide the uploading layout.
     */
    public static void bindHeaderByType(RecyclerViewBinding.ItemDataBinding idb, @NonNull ArticleContentItem item, int position, int type) {
        // type 2 shows the date header instead of the user header
        if (2 == type) {
            idb.getView(R.id.layout_user_page_container).setVisibility(VISIBLE);
            idb.getView(R.id.layout_normal_page_container).setVisibility(GONE);

            // Calendar.getInstance uses the device's default time zone, so the day shown is the
            // local calendar day of createTime, read as milliseconds.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(item.articleInfo.createTime);
            idb.setData(R.id.tv_date, String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            // Calendar months start at 0, so a March timestamp yields MONTH 2, which is shown as
            // 3. The result is the year and month on one line, then the weekday name from the
            // "EEEE" pattern below it.
            idb.setData(R.id.tv_day_of_week, String.format(Locale.CHINA, "%d年%d月\n%s",
                    c.get(Calendar.YEAR),
                    (c.get(Calendar.MONTH) + 1),
                    TimeUtils.formatTime(item.articleInfo.createTime, "EEEE")));

            idb.setData(R.id.layout_anonymous, item.articleInfo);
        } else {
            idb.getView(R.id.layout_user_page_container).setVisibility(GONE);
            idb.getView(R.id.layout_normal_page_container).setVisibility(VISIBLE);

            // The same User object goes to three bindings, and each renders a different part:
            // avatar, nickname with gender, and score level.
            idb.setData(R.id.iv_avatar, item.userInfo);
            idb.setData(R.id.tv_nickname, item.userInfo);
            idb.setData(R.id.iv_user_score_level, item.userInfo);
            idb.setData(R.id.tv_user_desc, item);
        }


        idb.setData(R.id.iv_private, item);

        // The uploading strip is hidden for every item here. ArticleUploadingBinder sets it
        // visible in its own data phase for items with publish info.
        idb.getView(R.id.layout_uploading).setVisibility(View.GONE);
    }

    /**
     * View-phase setup for the picture grid and the article text: a custom picture style, click
     * forwarding for both, and the bindings that bindPictureAndContent feeds.
     */
    public static void bindPictures(RecyclerViewBinding.ItemViewBinding ivb, ListItemViewEventHandler eventHandler) {
        PictureViewV2 pictureView = ivb.getView(R.id.picture_view);
        // 配置图片样式
        PictureViewV2.DefaultPicStyle picStyle = new PictureViewV2.DefaultPicStyle() {
            @Override
            public int width(int pictureCount, int pictureIndex) {
                // A lone picture gets its own width. For example, with screenWidth 1080 px and
                // dp(40) = 120 px, only the 40 dp term is divided by 3 before the subtraction:
                // (1080 − 40) / 3 × 1.5 ≈ 520 px.
                if (pictureIndex == 0 && pictureCount == 1) {
                    return (int) ((DensityUtil.screenWidth() - DensityUtil.dp(10 * 2 * 2) / 3) / 3 * 1.5f);
                }
                return super.width(pictureCount, pictureIndex);
            }

            @Override
            public int rowCount(int pictureCount) {
                // Exactly four pictures are laid out in 2 rows; every other count uses the default
                // row count.
                if (pictureCount == 4) {
                    return 2;
                }
                return super.rowCount(pictureCount);
            }
        };

        // 图片点击事件
        ivb.bindViewEvent(
                R.id.picture_view,
                "view_event_click_pic",
                (String eventKey, Object boundView, BatchViewEventHandler handler) ->
                        pictureView.setOnItemClickListener(
                                (PictureViewV2 pictureViewV2, ImageView imageView, int index) -> {
                                    // The tapped picture's index is passed as the event data, with
                                    // the bound view as the view.
                                    handler.onViewEvent(
                                            eventKey,
                                            index,
                                            boundView);
                                }),
                eventHandler);

        // 图片绑定
        ivb.bind(
                R.id.picture_view,
                new PictureViewV2.PicListBinding(
                        pictureView,
                        picStyle));

        // The expand label text and its color are set once when the view is created, not on each
        // data bind.
        ExpandableEditText tvContent = ivb.getView(R.id.tv_article_content);
        tvContent.setExpandDesc("全文");
        tvContent.setClickSpanColor(ResourceUtils.getColor(R.color.secondary1));

        // A tap on the expand label or on the text body sends "view_event_click_item" with null
        // data and the bound view. The expand listener returns true after forwarding.
        ivb.bindViewEvent(
                R.id.tv_article_content,
                "view_event_click_item",
                (String eventKey, Object boundView, BatchViewEventHandler handler) -> {
                    tvContent.setExpandClickListener((ExpandableEditText view) -> {
                        handler.onViewEvent(eventKey, null, boundView);
                        return true;
                    });
                    tvContent.setOnClickListener((View view) -> {
                        handler.onViewEvent(eventKey, null, boundView);
                    });
                },
                eventHandler);

        // Applies a fixed 24 dp line height once at view setup.
        ContentItemBindings.applyLineHeight(tvContent, DensityUtil.dp(24));

        // 内容绑定
        ivb.bind(R.id.tv_article_content, new ValueBinding<>(
                tvContent,
                (TextView textView, ArticleContentItem.ArticleInfo articleInfo) -> {
                    // The text comes from previewContent, and resetState is called on the recycled
                    // view before any limit or text for the new item is applied.
                    String content = articleInfo.previewContent;
                    tvContent.resetState();
                    if (!TextUtils.isEmpty(content)) {
                        // With text present, the limit is 5 lines when the article has images and
                        // 8 when it has none. hasMoreContent == 1 asks the view to always show the
                        // expand label, even if the trimmed preview fits.
                        if (articleInfo.hasImageUrls()) {
                            tvContent.setMaxLines(5);
                        } else {
                            tvContent.setMaxLines(8);
                        }
                        tvContent.setVisibility(VISIBLE);
                        String ellipse = StringUtils.trim(content);
                        tvContent.setAlwaysShowExpand(articleInfo.hasMoreContent == 1);
                        tvContent.setOriginalText(ellipse);
                    } else {
                        // With empty text, a card with images hides the text view. A text-only
                        // card keeps it visible and sets an empty string, which clears any earlier
                        // item's text.
                        if (articleInfo.hasImageUrls()) {
                            tvContent.setVisibility(GONE);
                        } else {
                            tvContent.setVisibility(VISIBLE);
                            tvContent.setOriginalText("");
                        }
                    }
                }
        ));
    }

    /**
     * Data-phase partner of bindPictures: it sends the cover URL list to the grid and the whole
     * ArticleInfo to the text binding, so articleInfo must be non-null.
     */
    public static void bindPictureAndContent(RecyclerViewBinding.ItemDataBinding idb, ArticleContentItem item, int positionInData) {
        idb.setData(R.id.picture_view, item.articleInfo.coverURLList);
        idb.setData(R.id.tv_article_content, item.articleInfo);
    }

    /**
     * Builds a nested RecyclerViewBinding of hashtag chips inside the card and binds it to
     * R.id.rv_tag, which bindTags then feeds per item.
     */
    public static void bindTagList(RecyclerViewBinding.ItemViewBinding ivb, ContentListViewModel viewModel) {
        RecyclerView rvTag = ivb.getView(R.id.rv_tag);
        int firstSpacing = DensityUtil.dp(8);
        // The spacing callback ignores side, position and index and always returns the 8 dp value.
        SpaceItemDecoration spaceDecoration =
                new SpaceItemDecoration(0,
                        12,
                        (int side, int position, int index) -> {
                            return firstSpacing;
                        });

        // Touch slop is the largest finger movement, in pixels, at which a down/up pair still
        // counts as a tap rather than a drag.
        final int touchSlop = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
        // A tap on the tag list (not a drag) is forwarded as a click on the card
        rvTag.setOnTouchListener(new View.OnTouchListener() {
            // These fields keep the last ACTION_DOWN coordinates so ACTION_UP can measure how far
            // the finger moved.
            float mDownX;
            float mDownY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownX = motionEvent.getX();
                    mDownY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on a view with a non-zero id, staying within the slop on both axes,
                    // calls performClick on the RecyclerView's grandparent and consumes the event.
                    // Any other event returns false, so the RecyclerView handles it normally,
                    // including scrolling.
                    if (view.getId() != 0 && Math.abs(mDownX - motionEvent.getX()) <= touchSlop &&
                            Math.abs(mDownY - motionEvent.getY()) <= touchSlop) {
                        ((View) view.getParent().getParent()).performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        // ROW direction with WRAP places chips left to right and starts a new line when the width
        // runs out; FLEX_START packs each line toward its start.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(rvTag.getContext(), FlexDirection.ROW, FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);

        RecyclerViewBinding tagRvb = new RecyclerViewBinding.Builder()
                .setRecyclerView(rvTag)
                .setItemDecoration(spaceDecoration)
                .setLayoutManager(flexboxLayoutManager)
                .addItemTypeSimple(
                        R.layout.item_content_article_tag_v2,
                        new RecyclerViewBinding.ItemViewBinder() {
                            @Override
                            public void onBindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding ivb) {
                                // Each chip view gets a rounded white80 background with a 16 dp
                                // radius, set once per chip view.
                                ivb.getItemView().setBackground(DrawableUtils.createSolidDrawable(
                                        ResourceUtils.getColor(R.color.constant_white80),
                                        DensityUtil.dp(16)));
                            }
                        },
                        new RecyclerViewBinding.ItemDataBinder<HashTagInfo>() {
                            @Override
                            public void onBindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding idb,
                                    HashTagInfo tag, int positionInData) {
                                bindTagText(rv, idb, tag, positionInData);
                            }

                            public void bindTagText(RecyclerView rv, RecyclerViewBinding.ItemDataBinding idb,
                                    HashTagInfo tag, int positionInData) {
                                // Chip text is the tag name with a "#" prefix; for example, a name
                                // of "food" gives "#food".
                                idb.setData(R.id.tv_tag, String.format(Locale.CHINA, "#%s", tag.name));
                            }
                        }
                )
                .setClickHandler(
                        "view_event_tag_click",
                        new ListItemViewEventHandler<HashTagInfo>() {
                            @Override
                            public void onListItemViewEvent(
                                    String eventKey,
                                    int positionInView,
                                    HashTagInfo tagData,
                                    Object extra1,
                                    Object extra2) {
                                // Here ivb is the outer card binding captured from bindTagList.
                                // The parent ContentItem comes from the rv_tag binding's extra,
                                // set by bindTags, so clickTag receives both the card and the
                                // tapped tag.
                                viewModel.clickTag((ContentItem) ivb.forBinding(R.id.rv_tag).getExtra(), tagData);
                            }
                        })
                .build();

        ivb.bind(
                R.id.rv_tag,
                new ValueBinding<RecyclerViewBinding, List<HashTagInfo>>(
                        tagRvb,
                        (RecyclerViewBinding recyclerViewBinding, List<HashTagInfo> hashTagInfos) -> {
                            // A null or empty list hides the tag RecyclerView and skips setValue,
                            // so the previous items stay in it while it is hidden.
                            if (hashTagInfos == null || hashTagInfos.isEmpty()) {
                                recyclerViewBinding.getObserver().setVisibility(GONE);
                                return;
                            }
                            recyclerViewBinding.getObserver().setVisibility(VISIBLE);
                            recyclerViewBinding.setValue(hashTagInfos);
                        }
                )
        );
    }

    /**
     * Feeds the tag list and stores the item as the rv_tag binding's extra. The tag click handler
     * reads that extra and passes it to clickTag, so both must be set for each item.
     */
    public static <T extends ContentItem> void bindTags(RecyclerViewBinding.ItemDataBinding viewBinding, T item, int positionInData) {
        viewBinding.setData(R.id.rv_tag, item.tagList);
        viewBinding.forBinding(R.id.rv_tag).setExtra(item);
    }

    /**
     * View-phase setup for the like, comment, share and optional menu controls. Each action's icon
     * and count view share one event key, and all clicks go to the view model.
     */
    public static void bindActionBar(RecyclerViewBinding.ItemViewBinding ivb, ContentListViewModel viewModel, boolean showMenu) {
        LottieAnimationView lottieAnimationView = ivb.getView(R.id.lottie_like);
        View lottieLayout = ivb.getView(R.id.lottie_like_container);
        ivb.bind(
                "key_like_count",
                TextBindings.of(
                        ivb.getView(R.id.tv_like_count)));

        // Non-animated like icon, fed by bindCounts. The unliked branch also hides the Lottie
        // overlay, cancels it and rewinds it to frame 1, so a recycled row does not keep an
        // animation from a previous item.
        ivb.bind(
                "key_like_status",
                new ValueBinding<>(
                        ivb.getView(R.id.iv_like),
                        (ImageView view, Integer isLike) -> {
                            // isLike is unboxed, so it must be non-null; any value above 0 counts
                            // as liked.
                            if (isLike > 0) {
                                view.setImageResource(R.drawable.ic_liked_v2);
                            } else {
                                view.setImageResource(R.drawable.ic_like_v2);
                                lottieLayout.setVisibility(GONE);
                                lottieAnimationView.cancelAnimation();
                                lottieAnimationView.setFrame(1);
                            }
                        }));

        // Animated variant on a separate key. Liking pulses the icon, vibrates and plays the
        // Lottie overlay; unliking clears the icon animation and resets the overlay. This class
        // never calls setData for this key.
        ivb.bind(
                "key_change_like_status",
                new ValueBinding<>(
                        ivb.getView(R.id.iv_like),
                        (ImageView image, Integer isLike) -> {
                            if (isLike > 0) {
                                image.setImageResource(R.drawable.ic_liked_v2);
                                ViewUtils.startScaleAnimation(image,
                                        1, 1.2f, 1, 1.2f, 100L,
                                        1, 2);
                                VibratorManager.getInstance()
                                        .vibrate(50L, 30);
                                lottieLayout.setVisibility(VISIBLE);
                                lottieAnimationView.playAnimation();
                            } else {
                                image.setImageResource(R.drawable.ic_like_v2);
                                image.clearAnimation();
                                lottieLayout.setVisibility(GONE);
                                lottieAnimationView.cancelAnimation();
                                lottieAnimationView.setFrame(1);
                            }
                        }));

        ivb.bindViewEvent(
                R.id.iv_share,
                "view_event_share_click",
                ViewEvents.CLICK,
                viewModel);
        ivb.bindViewEvent(
                R.id.tv_share_count,
                "view_event_share_click",
                ViewEvents.CLICK,
                viewModel);
        ivb.bindViewEvent(
                R.id.iv_comment,
                "view_event_comment_click",
                ViewEvents.CLICK,
                viewModel);
        ivb.bindViewEvent(
                R.id.tv_comment_count,
                "view_event_comment_click",
                ViewEvents.CLICK,
                viewModel);
        ivb.bindViewEvent(
                R.id.iv_like,
                "view_event_like_click",
                ViewEvents.CLICK,
                viewModel);
        ivb.bindViewEvent(
                R.id.tv_like_count,
                "view_event_like_click",
                ViewEvents.CLICK,
                viewModel);

        // When showMenu is false, the menu icon is hidden and no click event is bound to it.
        if (showMenu) {
            ivb.getView(R.id.iv_menu).setVisibility(VISIBLE);
            ivb.bindViewEvent(R.id.iv_menu,
                    "view_event_menu_click",
                    ViewEvents.CLICK,
                    viewModel);
        } else {
            ivb.getView(R.id.iv_menu).setVisibility(GONE);
        }
    }

    /**
     * Counts are converted with String.valueOf, so zero shows as "0". The like status goes to the
     * non-animated key.
     */
    public static <T extends ContentItem> void bindCounts(RecyclerViewBinding.ItemDataBinding idb,
            T item,
            int positionInData) {
        // 分享
        idb.setData(R.id.tv_share_count, String.valueOf(item.shareCount));
        // 评论
        idb.setData(R.id.tv_comment_count, String.valueOf(item.commentCount));
        // 点赞
        idb.setData("key_like_count", String.valueOf(item.likeCount));
        // This feeds "key_like_status", so a rebind updates the icon without the pulse, vibration
        // or Lottie playback.
        idb.setData("key_like_status", item.isLiked);
    }

    /**
     * The article hot-comment block is visible exactly when a HotComment object is present;
     * bindHotComment feeds its text separately.
     */
    public static void bindHotCommentVisibility(RecyclerViewBinding.ItemViewBinding ivb) {
        ivb.bind(
                "pro_hot_comment_visibility",
                new ValueBinding<>(
                        ivb.getView(R.id.layout_article_hot_comment),
                        (View v, ArticleContentItem.HotComment hotComment) -> {
                            if (hotComment == null) {
                                v.setVisibility(GONE);
                            } else {
                                v.setVisibility(VISIBLE);
                            }
                        }
                )
        );
    }

    public static void bindHotComment(RecyclerViewBinding.ItemDataBinding idb,
            ArticleContentItem item,
            int positionInData) {
        // Visibility follows the HotComment object. An empty comment string clears the text, so a
        // recycled row does not keep the previous item's comment.
        idb.setData("pro_hot_comment_visibility", item.articleInfo.hotComment);

        // A null HotComment becomes an empty string, and a present comment with null or empty text
        // takes the same empty branch.
        String hotComment = item.articleInfo.hotComment == null ? "" : item.articleInfo.hotComment.comment;
        if (!TextUtils.isEmpty(hotComment)) {
            idb.setData(R.id.tv_hot_comment, hotComment);

        } else {
            idb.setData(R.id.tv_hot_comment, "");
        }
    }

    /**
     * Optional activity-style hot-comment block: if the layout has no
     * R.id.layout_activity_hot_comment, nothing is bound. bindActivityHotCommentData makes the
     * same check, so it does not feed keys that were never bound.
     */
    public static void bindActivityHotComment(RecyclerViewBinding.ItemViewBinding ivb) {
        View boundView = ivb.getView(R.id.layout_activity_hot_comment);
        if (boundView == null) {
            return;
        }
        ivb.bind(
                R.id.iv_hot_comment_avatar,
                new AvatarImageBinding((IdentityImageView) ivb.getView(R.id.iv_hot_comment_avatar)));

        // 昵称
        ivb.bind(
                R.id.hot_nickname_gender,
                new ValueBinding<>(
                        ivb.getView(R.id.hot_nickname_gender),
                        (NicknameGenderView view, User userInfo) -> {
                            view.setNicknameAndGender(userInfo);
                        }
                )
        );

        ivb.bind(
                "pro_activity_hot_comment_visibility",
                new ValueBinding<View, ArticleContentItem.HotComment>(
                        ivb.getView(R.id.layout_activity_hot_comment),
                        (View v, ArticleContentItem.HotComment hotComment) -> {
                            // Only a HotComment with type 2 shows this block, and it also hides
                            // the article hot-comment block if that view exists. A null comment or
                            // any other type hides this block and leaves the article block alone.
                            if (hotComment == null) {
                                v.setVisibility(GONE);
                            } else if (hotComment.type == 2) {
                                setVisibilityIfPresent(ivb.getView(R.id.layout_article_hot_comment), GONE);
                                v.setVisibility(VISIBLE);
                            } else {
                                v.setVisibility(GONE);
                            }
                        }
                )
        );
    }

    public static void bindActivityHotCommentData(RecyclerViewBinding.ItemDataBinding idb,
            ArticleContentItem item,
            int positionInData) {
        View boundView = idb.getView(R.id.layout_activity_hot_comment);
        if (boundView == null) {
            return;
        }
        ArticleContentItem.HotComment hotComment = item.articleInfo.hotComment;
        // Visibility is fed even for a null comment so the block hides, and the method then
        // returns before touching the avatar, nickname or text.
        idb.setData("pro_activity_hot_comment_visibility", hotComment);
        if (hotComment == null) {
            return;
        }
        // Without userInfo, the avatar and nickname keep their previous values, while the comment
        // text is still updated.
        if (hotComment.userInfo != null) {
            idb.setData(R.id.iv_hot_comment_avatar, hotComment.userInfo);
            idb.setData(R.id.hot_nickname_gender, hotComment.userInfo);
        }
        idb.setData(R.id.tv_activity_hot_comment, hotComment.comment);
    }

    /**
     * View-phase setup for the upload strip: a progress bar, retry controls whose visibility
     * follows the publish state, and retry clicks sent to the view model as "view_event_retry".
     */
    public static void bindUploadState(RecyclerViewBinding.ItemViewBinding ivb, ContentListViewModel viewModel) {

        ivb.bind(
                "key_uploading_progress",
                new ValueBinding<>(
                        ivb.getView(R.id.pb_uploading),
                        (ProgressBar view, Integer progress) -> {
                            view.setProgress(progress);
                        }
                )
        );

        // The target is null because the lambda looks up its views through ivb, so its View
        // parameter is not used.
        ivb.bind(
                "key_uploading_state",
                new ValueBinding<>(
                        null,
                        (View view, ArticlePublishInfo publishInfo) -> {
                            // State 6 hides the retry controls and the progress bar. State 7 shows
                            // both retry controls and hides progress. Any other state shows only
                            // the progress bar.
                            switch (publishInfo.state) {
                                case 6: {
                                    ivb.getView(R.id.iv_retry).setVisibility(GONE);
                                    ivb.getView(R.id.tv_retry).setVisibility(GONE);
                                    ivb.getView(R.id.pb_uploading).setVisibility(GONE);
                                }
                                break;
                                case 7: {
                                    ivb.getView(R.id.iv_retry).setVisibility(VISIBLE);
                                    ivb.getView(R.id.tv_retry).setVisibility(VISIBLE);
                                    ivb.getView(R.id.pb_uploading).setVisibility(GONE);
                                }
                                break;
                                default: {
                                    ivb.getView(R.id.iv_retry).setVisibility(GONE);
                                    ivb.getView(R.id.tv_retry).setVisibility(GONE);
                                    ivb.getView(R.id.pb_uploading).setVisibility(VISIBLE);
                                }
                                break;
                            }
                        }
                )
        );

        ivb.bindViewEvent(
                R.id.iv_retry,
                "view_event_retry",
                ViewEvents.CLICK,
                viewModel
        );
        ivb.bindViewEvent(
                R.id.tv_retry,
                "view_event_retry",
                ViewEvents.CLICK,
                viewModel
        );
    }

    /**
     * Items without publishInfo are skipped entirely, so their upload views keep whatever they
     * last showed.
     */
    public static void bindUploadData(RecyclerViewBinding.ItemDataBinding idb,
            ContentItem item,
            int positionInData) {
        if (item.publishInfo == null) {
            return;
        }
        idb.setData("key_uploading_progress", item.publishInfo.currentProgress);
        idb.setData("key_uploading_state", item.publishInfo);
    }

    /**
     * Parses the string with Color.parseColor, which accepts forms such as "#RRGGBB", "#AARRGGBB"
     * and a few color names; "#FF0000", for example, gives opaque red. Null or empty input returns
     * the default directly, and a parse exception is printed and also yields the default.
     */
    @ColorInt
    private static int parseColorOr(String colorStr, @ColorInt int defaultColor) {
        if (TextUtils.isEmpty(colorStr)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(colorStr);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Sets visibility only on a view that exists, for views that a given item layout may not
     * contain.
     */
    private static void setVisibilityIfPresent(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
