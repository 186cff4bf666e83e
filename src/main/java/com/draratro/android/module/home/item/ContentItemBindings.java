/*
 * Static helpers shared by content-list row binders, split into a view side and a data side. The
 * view-side methods (bindUserViews, bindMenu, bindAudioPlayer, bindTagRecycler,
 * bindHeaderVisibility, bindMenuEvents) register value bindings under view ids or string keys such
 * as "pro_user_info", "audio_playing" and "pro_create_time" when a row view is created. The
 * data-side methods (bindUserData, bindCounts, bindTags, bindAudioArticle, bindCreateTime,
 * bindInteraction) later push an item's values to those same keys, so the key strings must match
 * on both sides. The audio part keeps per-row playback state and subscribes to spectrum updates
 * from the shared player's FFT filter. It also caches a decoded default cover and a blurred copy
 * in static weak references.
 */
package com.draratro.android.module.home.item;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.au.play.exo.ExoPlayerWrapper;
import com.au.play.fft.FFTFilter;
import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.player.PlaybackState;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.AudioArticleInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.utils.ContentFormatUtils;
import com.draratro.android.widget.AnimatedSpectrumView;
import com.draratro.android.widget.NicknameGenderView;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContentItemBindings {
    private static double[] spectrumPoints;

    /**
     * Makes each line exactly h pixels tall by adding the difference from the paint's font line
     * height as extra spacing. For example, a 40px font line with h=48 adds 8px, and h=36 adds
     * -4px. Nothing is changed when the two heights already match.
     */
    public static void applyLineHeight(final TextView textView,
                                       @IntRange(from = 0) @Px final int h) {
        int lineH = textView.getPaint().getFontMetricsInt(null);
        if (h != lineH) {
            textView.setLineSpacing(h - lineH, 1f);
        }
    }

    public static void bindUserViews(@NonNull RecyclerViewBinding.ItemViewBinding itemBinding,
                                     @NonNull ListItemViewEventHandler eventHandler) {

        // The avatar and nickname bindings receive the User that bindUserData supplies. Both views
        // also send "view_event_avatar_click" to the handler bound at the end of this method.
        itemBinding.bind(R.id.iv_avatar, new AvatarImageBinding((IdentityImageView) itemBinding.getView(R.id.iv_avatar)));
        itemBinding.bind(R.id.nickname_gender, new ValueBinding<>((NicknameGenderView) itemBinding.getView(R.id.nickname_gender),
                (ValueBinding.ValueConsumer<NicknameGenderView, User>) ContentItemBindings::bindNicknameGender));

        //i active 证明
        if (itemBinding.getView(R.id.iv_identity) != null) {
            // The identity badge view is optional in a layout, so it is bound only when present;
            // bindUserData checks the same view before it sets data.
            itemBinding.bind(R.id.iv_identity, new ValueBinding<>(itemBinding.getView(R.id.iv_identity),
                    (ValueBinding.ValueConsumer<View, User>) ContentItemBindings::bindIdentityVisibility));
        }

        // Keyed by a string rather than a view id and fed the whole ContentItem, because the
        // description text is built from the item, not only from its User.
        itemBinding.bind("pro_user_info", new ValueBinding<>(itemBinding
                .getItemView(), (view, userInfo) -> bindUserDesc(itemBinding, view, (ContentItem) userInfo)));
        itemBinding.bindViewEvent(R.id.nickname_gender,
                "view_event_avatar_click", ViewEvents.CLICK, eventHandler);
        itemBinding.bindViewEvent(R.id.iv_avatar,
                "view_event_avatar_click", ViewEvents.CLICK, eventHandler);

    }

    private static void bindNicknameGender(NicknameGenderView genderView, User user) {
        genderView.setNicknameAndGender(user);
    }

    /**
     * Sets the visibility explicitly both ways, so a recycled row never keeps a badge that
     * belonged to a previous user.
     */
    private static void bindIdentityVisibility(View iIdentity, User user) {
        if (AvatarUtils.isIdentityUser(user)) {
            iIdentity.setVisibility(View.VISIBLE);
        } else {
            iIdentity.setVisibility(View.GONE);
        }
    }

    private static void bindUserDesc(@NonNull RecyclerViewBinding.ItemViewBinding itemBinding
            , View view, ContentItem contentItem) {
        // tv_user_desc is optional; layouts without it simply show no description.
        if (itemBinding.getView(R.id.tv_user_desc) != null) {
            ((TextView) itemBinding.getView(R.id.tv_user_desc)).setText(ContentFormatUtils.getUserInfoText(contentItem));
        }
    }

    /**
     * Sends the User to the avatar, nickname and identity bindings and sends the whole item to
     * "pro_user_info". When userInfo is null nothing is set, so a recycled row keeps the previous
     * user's values.
     */
    public static void bindUserData(@NonNull RecyclerViewBinding.ItemDataBinding itemBinding,
                                    @NonNull ContentItem contentItem, int position) {
        // 解析用户相关信息
        if (contentItem.userInfo != null) {
            itemBinding.setData(R.id.iv_avatar, contentItem.userInfo);
            itemBinding.setData(R.id.nickname_gender, contentItem.userInfo);

            //i active 证明
            if (itemBinding.getView(R.id.iv_identity) != null) {
                itemBinding.setData(R.id.iv_identity, contentItem.userInfo);
            }

            itemBinding.setData("pro_user_info", contentItem);
        }

    }

    /**
     * The menu is hidden only when the page name is non-empty and starts with "personal"; a null
     * or empty name shows it. Clicks go to the view model as "view_event_menu_click".
     */
    public static void bindMenu(RecyclerViewBinding.ItemViewBinding itemBinding, ContentListViewModel contentListViewModel, int viewMode) {
        // 个人页不显示更多菜单
        if (TextUtils.isEmpty(contentListViewModel.pageName()) || !contentListViewModel.pageName().startsWith("personal")) {
            itemBinding.getView(R.id.iv_menu).setVisibility(View.VISIBLE);
        } else {
            itemBinding.getView(R.id.iv_menu).setVisibility(View.GONE);
        }
        itemBinding.bindViewEvent(R.id.iv_menu, "view_event_menu_click", ViewEvents.CLICK,
                contentListViewModel);
    }

    // 赞数/分享数/评论数 绑定
    public static void bindCounts(RecyclerViewBinding.ItemDataBinding itemDataBinding,
                                  ContentItem item, int index) {
        // Raw counts are turned into plain decimal strings with no abbreviation or other
        // formatting.
        itemDataBinding.setData(R.id.tv_comment_count, String.valueOf(item.commentCount));
        itemDataBinding.setData(R.id.tv_like_count, String.valueOf(item.likeCount));
        itemDataBinding.setData(R.id.tv_share_count, String.valueOf(item.shareCount));
    }

    /**
     * Returns "" for a null item. For example, likeCount 3 and commentCount 5 give "3 喜欢 · 5评论".
     */
    private static String buildCountText(ContentItem contentItem) {
        if (contentItem == null) {
            return "";
        }

        return new StringBuilder()
                .append(contentItem.likeCount).append(" 喜欢")
                .append(" · ")
                .append(contentItem.commentCount).append("评论")
                .toString();

    }

    /**
     * Same as bindTagRecycler, using the default content-tag layout.
     */
    public static void bindTagList(RecyclerViewBinding.ItemViewBinding viewBinding,
                                   ContentListViewModel viewModel) {
        bindTagRecycler(viewBinding, viewModel, R.layout.item_content_tag);
    }

    /**
     * Builds a nested horizontal list inside the row's rv_tag, with one cell per HashTagInfo
     * showing "#" plus the tag name; cell clicks are routed to onTagClick. It also registers
     * "pro_tag_visible", which shows or hides the whole list from the raw tag list that bindTags
     * supplies.
     */
    public static void bindTagRecycler(RecyclerViewBinding.ItemViewBinding viewBinding, ContentListViewModel viewModel, @LayoutRes int layout) {
        final RecyclerView rv = viewBinding.getView(R.id.rv_tag);
        viewBinding.bind(R.id.rv_tag,
                new RecyclerViewBinding.Builder()
                        .setRecyclerView(rv)
                        .setLayoutManager(new LinearLayoutManager(rv.getContext(),
                                LinearLayoutManager.HORIZONTAL, false))
                        // 添加单类型
                        .addItemTypeSimple(layout, new RecyclerViewBinding.ItemViewBinder() {
                                               // Tag cells need no per-view setup; all of their
                                               // work happens in the data binder below.
                                               @Override
                                               public void onBindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemBinding) {
                                               }
                                           },
                                new RecyclerViewBinding.ItemDataBinder() {
                                    @Override
                                    public void onBindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemBinding, Object data, int position) {
                                        bindTagData(recyclerView, itemBinding, (HashTagInfo) data, position);
                                    }

                                    public void bindTagData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemBinding, HashTagInfo data, int position) {
                                        itemBinding.setData(R.id.tv_tag, "#" + data.name);
                                    }
                                })
                        .setClickHandler("view_event_tag_click",
                                (ListItemViewEventHandler<HashTagInfo>) (eventName, position, data, arg, other) ->
                                        onTagClick(viewBinding, viewModel, eventName, position, data, arg, other))
                        .build()
        );
        viewBinding.bind("pro_tag_visible", new ValueBinding<>(rv, (view, data) ->
                updateTagVisibility(view, (List<?>) data)));
    }

    private static void onTagClick(RecyclerViewBinding.ItemViewBinding itemViewBinding, ContentListViewModel viewModel, String eventName, int position, HashTagInfo data, Object arg, Object other) {
        // A tag click carries only the HashTagInfo, so the owning ContentItem is read from the
        // extra that bindTags stores on the rv_tag binding. That extra must be set before a click
        // can resolve its item.
        ContentItem contentItem = (ContentItem) itemViewBinding.forBinding(R.id.rv_tag).getExtra();
        viewModel.clickTag(contentItem, data);
    }

    private static void updateTagVisibility(RecyclerView view, List<?> tagList) {
        // Both a null list and an empty list hide the tag row, as decided by
        // CollectionUtil.isEmpty.
        if (CollectionUtil.isEmpty(tagList)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void bindTags(RecyclerViewBinding.ItemDataBinding viewBinding,
                                @NonNull ContentItem item, int index) {
        // At most two tags are shown: five tags give subList(0, 2) and one tag gives subList(0,
        // 1). With no tags the list data is not replaced, but the "pro_tag_visible" binding below
        // hides the list.
        if (!CollectionUtil.isEmpty(item.tagList)) {
            viewBinding.setData(R.id.rv_tag,
                    item.tagList.subList(0, Math.min(item.tagList.size(), 2)));
        }

        // Stored on every bind, so that a recycled row's tag clicks resolve to its current item
        // rather than an earlier one.
        viewBinding.forBinding(R.id.rv_tag).setExtra(item);
        viewBinding.setData("pro_tag_visible", item.tagList);

    }

    /**
     * One-time setup of a row's audio card. It rounds the small cover, styles the play/pause
     * switcher and sets the spectrum bar height. It then registers the description, duration and
     * playing bindings, shows the default covers, binds the cover URL and wires the play/pause
     * click.
     */
    public static void bindAudioPlayer(@NonNull RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler eventHandler) {
        DrawableUtils.roundCorners(itemViewBinding.getItemView().findViewById(R.id.iv_play_audio_cover));

        ImageSwitcher switcher = itemViewBinding.getItemView().findViewById(R.id.iv_play_pause);
        ViewUtils.setupImageSwitcher(switcher, true, Color.WHITE);

        AnimatedSpectrumView waveView = itemViewBinding.getItemView().findViewById(R.id.wave_view);
        waveView.setMinBarHeight(DensityUtil.dp2px(1));

        if (spectrumPoints != null && spectrumPoints.length > 0) {
            waveView.updatePoints(spectrumPoints);
        }

        TextView desc = itemViewBinding.getItemView().findViewById(R.id.tv_audio_desc);
        itemViewBinding.bind(R.id.tv_audio_desc, new ValueBinding<>(desc,
                (ValueBinding.ValueConsumer<TextView, String>) ContentItemBindings::setOptionalText));

        TextView tvDuration = itemViewBinding.getItemView().findViewById(R.id.tv_audio_duration);
        itemViewBinding.bind("audio_duration", new ValueBinding<>(tvDuration,
                (ValueBinding.ValueConsumer<TextView, PlaybackState>) ContentItemBindings::bindDuration));

        // This consumer is created once per row view, so its fields keep that row's state across
        // rebinds: the spectrum listener, the last playing flag, and whether the attach-state
        // listener is installed.
        itemViewBinding.bind("audio_playing", new ValueBinding<>(switcher, new ValueBinding.ValueConsumer<ImageSwitcher, Boolean>() {

            private FFTFilter.FFTUpdateListener listener;
            private boolean playing;
            private boolean attachHooked;

            // Installs the attach-state listener only once per consumer, so repeated updates do
            // not stack listeners. When the view is re-attached while playing, the spectrum
            // listener is registered again; on detach it is removed, so an off-screen row stops
            // receiving FFT updates.
            private void hookAttachState(ImageSwitcher switcher) {
                if (attachHooked) {
                    return;
                }
                attachHooked = true;
                switcher.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (playing) {
                            ensureListener();
                            ExoPlayerWrapper.getInstance().getFftFilter().addUpdateListener(listener);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (listener != null) {
                            ExoPlayerWrapper.getInstance().getFftFilter().removeUpdateListener(listener);
                        }
                    }
                });
            }

            @Override
            public void consume(ImageSwitcher switcher, Boolean playing) {
                updateSwitcher(switcher, playing);
            }

            // Creates the listener lazily and then reuses it, so the remove calls drop the same
            // instance that was added.
            private void ensureListener() {
                if (listener == null) {
                    listener = ds -> updateSpectrum(waveView, ds);
                }
            }

            private void updateSpectrum(AnimatedSpectrumView waveView, double[] ds) {
                waveView.updatePoints(ds);
            }

            // Swaps the icon and records the state before hooking attach events, because the
            // attach callbacks read the playing flag. The spectrum listener is then registered
            // while playing and removed when stopped, so only rows in the playing state receive
            // waveform updates.
            public void updateSwitcher(ImageSwitcher switcher, Boolean isPlaying) {
                switcher.setImageResource(isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
                playing = isPlaying;
                hookAttachState(switcher);
                if (isPlaying) {
                    ensureListener();
                    ExoPlayerWrapper.getInstance().getFftFilter().addUpdateListener(listener);
                } else {
                    if (listener != null) {
                        ExoPlayerWrapper.getInstance().getFftFilter().removeUpdateListener(listener);
                    }
                }
            }
        }));

        // Target size of the small cover in pixels (30dp); it is also passed as the blur size
        // limit.
        int cover = DensityUtil.dp2px(30);
        ImageView smallCover = itemViewBinding.getItemView().findViewById(R.id.iv_play_audio_cover);
        ImageView bigCover = itemViewBinding.getItemView().findViewById(R.id.iv_big_cover);

        // A white 31dp solid drawable is set behind the small cover while keeping the cover's
        // padding.
        Drawable coverBg = DrawableUtils.createSolidDrawable(smallCover.getResources()
                .getColor(R.color.white), DensityUtil.dp2px(31));
        ViewUtils.setBackgroundKeepPadding(smallCover, coverBg);

        // Called to fill blurredCache and, through getDefaultBackground, defaultBgCache before
        // they are read. Either weak reference may still be cleared, or hold null if decoding
        // failed. The block is therefore wrapped so that any failure is only printed and row setup
        // continues.
        getBlurredBackground(bigCover.getResources(), cover);
        try {
            Drawable drawable = new BitmapDrawable(blurredCache.get()).mutate();
            bigCover.setImageDrawable(drawable);
            loadCover(smallCover, defaultBgCache.get(), cover);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Cover URLs sent by bindAudioArticle go to loadBlurredCover, which replaces the default
        // images set above.
        itemViewBinding.bind(R.id.iv_big_cover, new ValueBinding<>(bigCover,
                (view, url) -> loadBlurredCover(bigCover, cover, smallCover, view, (String) url)));


        itemViewBinding.bindViewEvent(R.id.iv_play_pause,
                "view_event_play_pause_click", ViewEvents.CLICK, eventHandler);
    }

    /**
     * A null or empty text hides the view instead of leaving a blank line.
     */
    private static void setOptionalText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    private static void bindDuration(TextView textView, PlaybackState playbackState) {
        // Remaining time is computed as (1 - progress/100) * duration, treating progress as a
        // percentage. For example, progress 25 and duration 200000 give 150000, which TimeUtils
        // then formats.
        long left = (long) ((1.0 - (playbackState.progress() / 100.0)) * playbackState.duration());
        String durationText = TimeUtils.formatDuration(left);
        textView.setText(durationText);
    }

    private static void loadBlurredCover(ImageView bigCover, final int cover, final ImageView smallCover, ImageView view, String url) {
        // Tags bigCover with the requested URL before loading, so the callback can tell whether
        // the row was rebound to another URL in the meantime. preload() fetches the bitmap without
        // a view target, and the listener applies the result itself.
        bigCover.setTag(R.id.iv_big_cover, url);
        RequestBuilder<Bitmap> req = Glide.with(view).asBitmap()
                .placeholder((Drawable) null).load(url).priority(Priority.IMMEDIATE);
        req.listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                                           Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // A result for a URL the row no longer shows is dropped, so a late download cannot
                // overwrite a recycled row's cover.
                if (!TextUtils.equals((String) bigCover.getTag(R.id.iv_big_cover), url)) {
                    return false;
                }
                try {
                    // The big cover gets a blurred copy of the download, while the small cover
                    // reuses the unblurred bitmap.
                    bigCover.setImageDrawable(new BitmapDrawable(blurBitmapWithDefaultColor(resource, cover)));
                    loadCover(smallCover, resource, cover);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Returning false lets Glide continue its normal handling of the result.
                return false;
            }
        }).preload();
    }

    /**
     * Weak references let the decoded default background and its blurred copy be reclaimed under
     * memory pressure; the getters below rebuild each one when it has been cleared.
     */
    private static WeakReference<Bitmap> defaultBgCache;
    private static WeakReference<Bitmap> blurredCache;


    private static Bitmap getDefaultBackground(Resources resources) {
        if (defaultBgCache == null || defaultBgCache.get() == null) {
            defaultBgCache = new WeakReference<>(BitmapFactory
                    .decodeResource(resources, R.drawable.def_audio_bg));
        }
        return defaultBgCache.get();
    }

    /**
     * The blurred copy is rebuilt only when missing or cleared. If decoding the default returns
     * null, the cache holds null and the method returns null.
     */
    private static Bitmap getBlurredBackground(Resources resources, int cover) {
        if (blurredCache == null || blurredCache.get() == null) {
            Bitmap src = getDefaultBackground(resources);
            blurredCache = new WeakReference<>(src == null ? null : blurBitmapWithDefaultColor(src, cover));
        }
        return blurredCache.get();
    }

    /**
     * A null bitmap is skipped. Otherwise the in-memory bitmap is center-cropped to cover x cover
     * pixels and loaded with immediate priority.
     */
    private static void loadCover(ImageView imageView, Bitmap resource, int cover) {
        if (resource != null) {
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(imageView)
                    .load(resource)
                    .apply(RequestOptions.centerCropTransform())
                    .placeholder((Drawable) null))
                    .override(cover, cover))
                    .priority(Priority.IMMEDIATE)).into(imageView);
        }
    }

    /**
     * Scales the image so its smaller side shrinks to the limit before blurring with a fixed
     * radius of 25. For example, a 300x200 source with limit 90 gives a scale of 90/200 = 0.45,
     * while a limit at or above the smaller side keeps 1.0. The elapsed time in milliseconds is
     * logged as a warning above 10 and as debug otherwise.
     */
    public static Bitmap blurBitmap(Bitmap source, int limit, int colorFilter) {
        long begin = SystemClock.elapsedRealtime();
        int size = Math.min(source.getWidth(), source.getHeight());
        float scaleFactor = 1.0F;

        if (limit < size) {
            scaleFactor = (float) limit / size;
        }
        Bitmap bm = BitmapUtils.blurBitmap(AppContext.getContext(), source, 25, scaleFactor, colorFilter);
        long dur = SystemClock.elapsedRealtime() - begin;
        String logFormat = String.format("bitmap scale factor : %f, blur ts:%d", scaleFactor, dur);
        if (dur > 10) {
            AppLogger.warn(logFormat);
        } else {
            AppLogger.debug(logFormat);
        }
        return bm;
    }

    public static Bitmap blurBitmapWithDefaultColor(Bitmap source, int limit) {
        // Uses the black_30_p color resource as the colour filter applied during the blur.
        return blurBitmap(source, limit, AppContext.getContext().getResources().getColor(R.color.black_30_p));
    }

    /**
     * Pushes the audio fields into keys registered by bindAudioPlayer and
     * AudioArticleBinder.bindView. Both item.getData() and item.getPlayable() are dereferenced
     * here.
     */
    public static void bindAudioArticle(@NonNull RecyclerViewBinding.ItemDataBinding itemDataBinding, @NonNull AudioArticleContentItem item, int index) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtil.isEmpty(item.getData().keywords)) {
            // Joins up to four keywords and skips empty ones. For example, ["a", "", "b"] builds
            // "a / b / " (8 characters); deleting the character at length-2 removes the last
            // slash, giving "a / b  ".
            int keywordsCount = Math.min(4, item.getData().keywords.size());
            for (int i = 0; i < keywordsCount; i++) {
                String keyword = item.getData().keywords.get(i);
                if (!TextUtils.isEmpty(keyword)) {
                    sb.append(keyword);
                    sb.append(" / ");
                }
            }
            // 所有关键词都为空时不删除分隔符
            if (sb.length() >= 2) {
                sb.deleteCharAt(sb.length() - 2);
            }
        }
        itemDataBinding.setData(R.id.tv_audio_keywords, sb.toString());
        itemDataBinding.setData(R.id.iv_big_cover, item.getData().coverUrl);
        itemDataBinding.setData(R.id.tv_audio_desc, item.getData().summary);
        // The same playable feeds the duration binding as a PlaybackState, and its playing() flag
        // drives the play/pause consumer.
        itemDataBinding.setData("audio_duration", item.getPlayable());
        itemDataBinding.setData("audio_playing", item.getPlayable().playing());
        // The course tag is shown only when contentType is 14 and hidden otherwise, so recycled
        // rows are reset.
        itemDataBinding.getItemView().findViewById(R.id.tv_course_tag).setVisibility(item.contentType == 14 ? View.VISIBLE : View.GONE);
        // 將錄音波 重新設置
        AnimatedSpectrumView waveView = itemDataBinding.getItemView().findViewById(R.id.wave_view);
        if (spectrumPoints != null && spectrumPoints.length > 0) {
            waveView.clear();
            waveView.updatePoints(spectrumPoints);
        }
    }

    /**
     * Alternative menu setup to bindMenu: the menu is hidden when the bound User is the current
     * session user and shown otherwise. Clicks go to the given handler.
     */
    public static void bindMenuEvents(RecyclerViewBinding.ItemViewBinding itemViewBinding, ListItemViewEventHandler eventHandler) {
        itemViewBinding.bind(R.id.iv_menu, new ValueBinding<>(itemViewBinding.getView(R.id.iv_menu),
                (ValueBinding.ValueConsumer<View, User>) (view, user) -> bindMenuVisibility(view, user)));
        itemViewBinding.bindViewEvent(R.id.iv_menu, "view_event_menu_click",
                ViewEvents.CLICK, eventHandler);
    }

    private static void bindMenuVisibility(View view, User user) {
        if (UserSession.getInstance().isSameUser(user)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void bindInteraction(RecyclerViewBinding.ItemDataBinding dataBinding, ContentItem item, int index) {
        // Writes the combined like and comment text from buildCountText into tv_interaction.
        dataBinding.setData(R.id.tv_interaction, buildCountText(item));
    }

    /**
     * viewMode selects which header is visible; any other value leaves both headers as the layout
     * set them. Headers may be absent from a layout, hence setVisibilityIfPresent. The create-time
     * binding registered here is fed by bindCreateTime.
     */
    public static void bindHeaderVisibility(RecyclerViewBinding.ItemViewBinding itemViewBinding, ContentListViewModel viewModel, int viewMode) {
        View userMain = itemViewBinding.getView(R.id.view_card_user_header);
        View otherHeader = itemViewBinding.getView(R.id.view_card_other_header);
        if (viewMode == ContentListViewModel.CardType.USER) {
            setVisibilityIfPresent(userMain, View.VISIBLE);
            setVisibilityIfPresent(otherHeader, View.GONE);
        } else if (viewMode == ContentListViewModel.CardType.OTHER) {
            setVisibilityIfPresent(userMain, View.GONE);
            setVisibilityIfPresent(otherHeader, View.VISIBLE);
        }

        itemViewBinding.bind("pro_create_time", new ValueBinding<>(itemViewBinding.getItemView(),
                (view, item) -> bindCreateTimeText(viewMode, itemViewBinding, view, (ContentItem) item)));
    }

    /**
     * USER mode writes the time-and-type text into tv_date and toggles the anonymous label and
     * icon; OTHER mode writes into tv_create_time. The views used in the chosen branch must exist
     * in the layout.
     */
    private static void bindCreateTimeText(int viewMode, RecyclerViewBinding.ItemViewBinding itemDataBinding, View view, ContentItem contentItem) {
        if (viewMode == ContentListViewModel.CardType.USER) {
            ((TextView) itemDataBinding.getView(R.id.tv_date)).setText(ContentFormatUtils.formatTimeAndType(contentItem));
            TextView anonymous = itemDataBinding.getView(R.id.tv_anonymous);
            ImageView ivAnonymous = itemDataBinding.getView(R.id.iv_anonymous);

            if (7 == contentItem.contentType) {
                //匿名信息验证 图文
                ArticleContentItem.ArticleInfo data = (ArticleContentItem.ArticleInfo) contentItem.getData();
                anonymous.setVisibility(data.isAnonymous == 1 ? View.VISIBLE : View.GONE);
                ivAnonymous.setVisibility(data.isAnonymous == 1 ? View.VISIBLE : View.GONE);
            } else if (13 == contentItem.contentType) {
                //匿名信息验证 音频
                AudioArticleInfo data = (AudioArticleInfo) contentItem.getData();
                anonymous.setVisibility(data.isAnonymous == 1 ? View.VISIBLE : View.GONE);
                ivAnonymous.setVisibility(data.isAnonymous == 1 ? View.VISIBLE : View.GONE);

            } else {
                // Every other content type hides both anonymous views, so a recycled row does not
                // keep them.
                anonymous.setVisibility(View.GONE);
                ivAnonymous.setVisibility(View.GONE);
            }
        } else if (viewMode == ContentListViewModel.CardType.OTHER) {
            ((TextView) itemDataBinding.getView(R.id.tv_create_time)).setText(ContentFormatUtils.formatTimeAndUserItem(contentItem));
        }
    }

    private static void setVisibilityIfPresent(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void bindCreateTime(RecyclerViewBinding.ItemDataBinding dataBinding, ContentItem item, int index) {
        // Hands the whole item to the "pro_create_time" binding registered in
        // bindHeaderVisibility.
        dataBinding.setData("pro_create_time", item);
    }
}
