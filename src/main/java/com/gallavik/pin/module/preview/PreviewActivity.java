/*
 * Full-screen pager that shows a list of image URLs or local file paths passed in the launch
 * extras, opening at a given index. The inner adapter binds each page: it works out the image size
 * from the URL or the file header, then loads the image through Glide with a download-progress
 * overlay, a retry view and a cap at the GPU texture size. When a page name is supplied, the first
 * successful load reports read_start and starts the reading clock, and onDestroy reports read_end
 * with the elapsed time and the number of distinct pages viewed. Progress listeners registered
 * while loading are kept in a map so that onDestroy can unregister any still present.
 */
package com.gallavik.pin.module.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evroza.android.tiltshift.BitmapUtils;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.PictureProcessor;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.weltezo.android.widget.BasePagerAdapter;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.download.glide.OkProgressListener;
import com.draratro.android.download.glide.ProgressManager;
import com.draratro.android.download.glide.QrGlideModule;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.TextureSizeUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class PreviewActivity extends WeltezoBaseActivity {

    /**
     * Launch extra keys. The page name also decides whether any statistics are reported, and those
     * reports read post_id and type from the same extras.
     */
    public static final String EXTRA_PAGE_NAME = "extra_page_name";
    public static final String EXTRA_PIC_INDEX = "extra_pic_index";
    public static final String EXTRA_URL_LIST = "extra_url_list";
    private ViewPager mViewPager;
    private TextView mTvPicCount;
    private PictureAdapter mAdapter;
    private List<String> urlList;
    /**
     * Start page index from the extras; 0 when absent.
     */
    private int mFirstIndex;
    /**
     * Elapsed-realtime of the first successful image load; 0 means nothing has loaded yet, which
     * suppresses read_end.
     */
    private long mStartReadTs;
    /**
     * Keeps read_start to at most one report per activity.
     */
    private boolean mHasStatReadStart;
    /**
     * Distinct pager positions seen, so revisiting a page does not raise pic_view_num.
     */
    private final Set<Integer> viewedPositions = new HashSet<>();
    /**
     * Each progress listener registered with ProgressManager, mapped to the URL it was registered
     * under, so onDestroy can unregister it; entries are removed only there.
     */
    private final Map<OkProgressListener, String> mProgressListeners = new HashMap<>();

    @Override
    protected String customPageName() {
        // An empty result means no statistics context, and every report below checks for that
        // before sending.
        return getExtraSafe().getString(EXTRA_PAGE_NAME, "");
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // With a page name the show event carries the post id and type plus detail_flag 1,
        // matching the read events; otherwise the base parameters are used.
        if (!TextUtils.isEmpty(customPageName())) {
            Map<String, String> params = new HashMap<>();
            params.put("post_id", String.valueOf(getExtraSafe().getLong("post_id")));
            params.put("type", String.valueOf(getExtraSafe().getInt("type")));
            params.put("detail_flag", "1");
            return params;
        } else {
            return super.statPageShowPublicParams();
        }
    }

    @Override
    protected boolean isOrientationPortrait() {
        return false;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_picture;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //动画必须开启此特性
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Window features can only be requested before content is added, so the request above
        // precedes super.onCreate; the content-transition feature is what lets the fade from
        // setupWindowAnimations play.
        super.onCreate(savedInstanceState);
        urlList = getExtraSafe().getStringArrayList(EXTRA_URL_LIST);

        // Nothing to show, so close at once; mStartReadTs stays 0, so onDestroy reports nothing.
        if (CollectionUtil.isEmpty(urlList)) {
            finish();
            return;
        }

        setupWindowAnimations();

        ParallaxBackHelper.attach(this);
        // Touching outside the window closes the activity.
        setFinishOnTouchOutside(true);

        mViewPager = findViewById(R.id.view_pager);
        mTvPicCount = findViewById(R.id.tv_pic_count);
        mAdapter = new PictureAdapter(this, urlList);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager also fires this for the setCurrentItem call below, so a non-zero start
                // page is counted here; page 0 is counted when its image first loads.
                viewedPositions.add(position);
                // The counter is 1-based: position 2 of 5 URLs shows 3/5.
                mTvPicCount.setText(String.format(Locale.CHINA, "%d/%d", position + 1, urlList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mFirstIndex = getExtraSafe().getInt(EXTRA_PIC_INDEX);
        // Index 0 is already the pager's starting page, and a single image has no other page to
        // move to.
        if (mFirstIndex > 0 && urlList.size() > 1) {
            mViewPager.setCurrentItem(mFirstIndex);
        }
        // Set here as well because the pager does not report its initial page; for example, index
        // 3 of 5 URLs shows 4/5.
        mTvPicCount.setText(String.format(Locale.CHINA, "%d/%d", mFirstIndex + 1, urlList.size()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters listeners whose load never finished, so ProgressManager holds no reference
        // to this activity's item views.
        for (Map.Entry<OkProgressListener, String> entry : mProgressListeners.entrySet()) {
            ProgressManager.getInstance().removeListener(entry.getValue(), entry.getKey());
        }
        mProgressListeners.clear();
        String pageName = customPageName();
        // read_end needs a page name and at least one loaded image. post_ts is the time in
        // milliseconds from the first load to now, e.g. a first load at 10000 ms and a destroy at
        // 25500 ms gives 15500.
        if (!TextUtils.isEmpty(pageName) && mStartReadTs > 0L) {
            long delta = SystemClock.elapsedRealtime() - mStartReadTs;
            StatUtil.newEvent(pageName, "read_end")
                    .put("post_id", getExtraSafe().getLong("post_id"))
                    .put("type", getExtraSafe().getInt("type"))
                    .put("detail_flag", 1)
                    .put("post_ts", delta)
                    .put("pic_num", urlList.size())
                    .put("pic_view_num", viewedPositions.size())
                    .report();
        }
    }

    private void setupWindowAnimations() {
        Fade fade = new Fade();
        // A 300 ms fade set as the window's enter transition.
        fade.setDuration(300);
        getWindow().setEnterTransition(fade);
    }

    /**
     * Binds each entry of urlList, the same list the activity counts, to one pager item.
     */
    class PictureAdapter extends BasePagerAdapter<String> {

        public PictureAdapter(Context context, List<String> data) {
            super(context, data);
        }

        @Override
        protected View bindView(@NonNull ViewGroup parent, int position) {
            // The view is not attached here; the parent only supplies layout parameters.
            return mLayoutInflater.inflate(R.layout.item_picture, parent, false);
        }

        @SuppressLint("CheckResult")
        @Override
        protected void bindData(View convertView, String url, int position) {
            // An empty entry leaves its page with no image, loading state or retry state.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            QxPhotoView photoView = convertView.findViewById(R.id.photo_view);
            FrameLayout flLoading = convertView.findViewById(R.id.fl_loading);
            LinearLayout llRetry = convertView.findViewById(R.id.ll_retry);
            // Tapping the image closes the preview with its exit transition.
            photoView.setOnClickListener(v -> finishAfterTransition());

            String glideUrl = url;
            boolean isLongPic = false;
            int imgWidth = 0;
            int imgHeight = 0;
            // Size is known up front for http URLs, through OssImageUrl, and for absolute paths,
            // through a bounds-only decode; any other string loads as given with size 0 x 0, which
            // leaves long-picture mode and the texture cap off.
            if (StringUtils.isHttpUrl(url)) {
                OssImageUrl imageUrl = new OssImageUrl(url);
                imgWidth = imageUrl.getWidth();
                imgHeight = imageUrl.getHeight();
                if (imgWidth > 0 && imgHeight > 0) {
                    isLongPic = PictureProcessor.isLongPicture(imgWidth, imgHeight);
                }
                // Glide loads the URL rewritten by buildOssUrl, while the raw URL is passed on as
                // originalUrl for the cached-thumbnail check.
                glideUrl = QrGlideModule.buildOssUrl(url);
            } else if (url.startsWith("/")) {
                BitmapFactory.Options options = BitmapUtils.decodeBoundsFromFile(url);
                if (options != null) {
                    isLongPic = PictureProcessor.isLongPicture(options.outWidth, options.outHeight);
                    imgWidth = options.outWidth;
                    imgHeight = options.outHeight;
                }
            }

            // Must be set before loading, because QxPhotoView checks this flag when Glide hands it
            // the drawable.
            photoView.setLongPicture(isLongPic);

            // Final copies for the retry lambda, so a retry reloads with exactly these values.
            final String finalUrl = glideUrl;
            final int finalWidth = imgWidth;
            final int finalHeight = imgHeight;
            final boolean finalIsLongPic = isLongPic;
            ViewUtils.setThrottledClickListener(llRetry, v -> {
                flLoading.setVisibility(View.VISIBLE);
                llRetry.setVisibility(View.GONE);
                loadImg(convertView, position, url, finalUrl, finalIsLongPic, finalWidth, finalHeight);
            });

            loadImg(convertView, position, url, glideUrl, isLongPic, imgWidth, imgHeight);
        }

        @SuppressLint("CheckResult")
        private void loadImg(View convertView, int position, String originalUrl, String url,
                             boolean isLongPic, int imgWidth, int imgHeight) {
            // Clears the close-on-tap handler that an earlier failure put on the whole item.
            convertView.setOnClickListener(null);
            QxPhotoView photoView = convertView.findViewById(R.id.photo_view);
            FrameLayout flLoading = convertView.findViewById(R.id.fl_loading);
            LinearLayout llRetry = convertView.findViewById(R.id.ll_retry);
            // Starts a timing record keyed by the load URL; recordSuccess or recordFailure below
            // closes it.
            ImagePerfMonitor.getInstance().startRecord(url, "preview");
            OkProgressListener listener = null;
            RequestBuilder requestBuilder;

            // 1、构建加载请求
            requestBuilder = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with(AppContext.getContext()).load(url)
                    .priority(Priority.IMMEDIATE))
                    .placeholder((Drawable) null))
                    .transition(com.bumptech.glide.GenericTransitionOptions.withNoTransition())
                    .override(Target.SIZE_ORIGINAL);

            // Long pictures skip Glide's transformations so the full bitmap reaches QxPhotoView,
            // which scales it itself.
            if (isLongPic) {
                requestBuilder.dontTransform();
            }

            // 图片超过最大纹理尺寸时按比例缩小
            int maxTextureSize = TextureSizeUtils.getMaxTextureSize();
            // Applies only when the size is known and one side exceeds the limit. The longer side
            // becomes the limit and the other shrinks in proportion, replacing the SIZE_ORIGINAL
            // override: with a limit of 4096, 1080 x 8000 gives a ratio of 0.512 and 552 x 4096.
            if (maxTextureSize > 0 && (imgWidth > maxTextureSize || imgHeight > maxTextureSize)) {
                float maxValue = Math.max(imgWidth, imgHeight);
                float maxSize = 1.0f * maxTextureSize / maxValue;
                requestBuilder.override((int) (imgWidth * maxSize), (int) (imgHeight * maxSize));
            }

            // 原图已有缓存时作为缩略图
            if (!url.equalsIgnoreCase(originalUrl)
                    && ImageCacheUtils.getCachedFile(AppContext.getContext(), originalUrl) != null) {
                // When the load URL differs from the raw one and the raw image is already on disk,
                // the raw image shows as a thumbnail until the full load ends.
                requestBuilder.thumbnail(com.bumptech.glide.Glide.with(photoView).load(originalUrl));
            }

            // 2、设置加载进度
            final OkProgressListener finalListener;
            // The progress overlay appears only for a URL not yet cached, where a download is
            // expected; cached loads show no overlay and register nothing.
            if (ImageCacheUtils.getCachedFile(AppContext.getContext(), url) == null) {
                flLoading.setVisibility(View.VISIBLE);
                listener = new OkProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, float percentage, boolean done) {
                        ProgressBar pbLoading = convertView.findViewById(R.id.pb_loading);
                        // The percentage is truncated, so 42.7 shows as 42%.
                        pbLoading.setProgress((int) percentage);
                        TextView tvProgress = convertView.findViewById(R.id.tv_progress);
                        tvProgress.setText(String.format("%d%%", (int) percentage));
                        if (done) {
                            // The listener is also removed on success, on failure and when the
                            // activity is destroyed, so one left without a done update does not
                            // stay registered.
                            ProgressManager.getInstance().removeListener(url, this);
                        }
                    }
                };
                // Registered under the load URL, the same key used by every removeListener call.
                ProgressManager.getInstance().addListener(url, listener);
                mProgressListeners.put(listener, url);
            } else {
                listener = null;
            }
            finalListener = listener;

            // 3、加载图片
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                            boolean isFirstResource) {
                    // A null exception is recorded with an empty message.
                    ImagePerfMonitor.getInstance().recordFailure(url, (e == null) ? "" : e.getMessage());
                    flLoading.setVisibility(View.GONE);
                    ProgressBar pbLoading = convertView.findViewById(R.id.pb_loading);
                    pbLoading.setProgress(0);
                    // The pager also binds neighbouring pages, so only a failure on the visible
                    // page raises a toast.
                    if (mViewPager.getCurrentItem() == position) {
                        ToastUtils.showShort("图片加载失败");
                    }
                    llRetry.setVisibility(View.VISIBLE);
                    // After a failure, tapping anywhere on the item closes the preview; the retry
                    // view keeps its own handler.
                    convertView.setOnClickListener(this::onRetryClick);

                    if (finalListener != null) {
                        ProgressManager.getInstance().removeListener(url, finalListener);
                    }
                    // Returning false lets Glide carry on with its normal failure handling for the
                    // target.
                    return false;
                }

                private void onRetryClick(View view) {
                    finishAfterTransition();
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    ImagePerfMonitor.getInstance().recordSuccess(url);

                    if (finalListener != null) {
                        ProgressManager.getInstance().removeListener(url, finalListener);
                    }
                    flLoading.setVisibility(View.GONE);

                    // The reading clock starts at the first image to load on any page; later loads
                    // and retries do not reset it.
                    if (mStartReadTs == 0L) {
                        // 开始阅读
                        mStartReadTs = SystemClock.elapsedRealtime();
                    }
                    String pageName = customPageName();
                    // Runs once per activity. The position whose image loads first is counted as
                    // viewed, which covers a start page that onPageSelected never reports.
                    if (!TextUtils.isEmpty(pageName) && !mHasStatReadStart) {
                        // 标记看过的第一张图片
                        viewedPositions.add(position);
                        mHasStatReadStart = true;
                        // 统计阅读开始事件
                        StatUtil.newEvent(pageName, "read_start")
                                .put("post_id", getExtraSafe().getLong("post_id"))
                                .put("type", getExtraSafe().getInt("type"))
                                .put("detail_flag", 1)
                                .put("pic_num", urlList.size())
                                .report()
                        ;
                    }

                    // Returning false lets Glide put the drawable into photoView as usual, which
                    // triggers the long-picture scaling there.
                    return false;
                }
            };
            requestBuilder.listener(requestListener);
            requestBuilder.into(photoView);
        }
    }

}
