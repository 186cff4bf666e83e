/*
 * Holds the state of a poster editing screen and turns user actions into named events and binding
 * values that the view layer observes. A PosterDraftInfo mirrors the live Poster. Each saveDraft
 * call refreshes the poster's elements, writes a preview JPEG, and pushes the draft into a
 * debounced stream that persists it off the main thread. Templates reach the poster in the same
 * way whether they are picked, named by a link, or recommended: ensureTemplateDownloaded first
 * makes their resources local, then their meta JSON is parsed into PosterData, and the first image
 * sprite is set to, or cleared for, the user's photo. Exporting captures the poster bitmap, writes
 * it to a file, registers it with MediaStore, and hands the draft to the publish manager.
 * initPosterDraftInfo or loadDraft must run before any method that dereferences mPosterDraftInfo.
 */
package com.gallavik.pin.module.edit.poster;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.IEditableText;
import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.PosterLoader;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.PosterData;
import com.evroza.android.utils.ImageUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.JsonUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.draft.PosterDraftInfoObservable;
import com.gallavik.pin.module.edit.poster.element.AbsResourceDownload;
import com.gallavik.pin.module.edit.poster.element.ResourceManager;
import com.gallavik.pin.module.edit.poster.element.TemplateDownload;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.manager.TemplateRecommendManager;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSayingDataInfo;
import com.gallavik.pin.module.edit.poster.pojo.Sticker;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.publish.PosterPublishManager;
import com.gallavik.pin.module.text.pojo.TextFont;
import com.gallavik.pin.module.text.pojo.TextSaying;
import com.gallavik.pin.utils.PosterStatManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PosterEditViewModel extends BaseViewModel {
  /**
   * templateId read from the opening link by parseIntentUri, 0 when the link has none.
   */
  private int mTemplateId;
  private Template mInitTemplate;
  /**
   * Template whose data is currently applied to the poster. It is null after clearTemplate or
   * reset, and getTemplateId, getHashTagId and getSentenceId then fall back to 0 or the link's
   * values.
   */
  private Template mCurrentTemplate;
  private Poster mPoster;
  /**
   * Draft being edited. loadDraft and copyNewDraft replace it, deleteDraft sets it to null, and
   * many methods here dereference it without a check.
   */
  private PosterDraftInfo mPosterDraftInfo;
  /**
   * Names the draft's preview, exported and original image files through PosterFileManager, so
   * changing it redirects every later file write.
   */
  private Long mDraftId;
  /**
   * Source of the debounced draft-saving stream built in initSaveDraftObservable.
   */
  private PosterDraftInfoObservable mSavePosterDraftObservable;
  /**
   * Path of the user's photo. A non-empty value is what makes hasSelectedImage true.
   */
  private String mOriginalImagePath;
  /**
   * While true, updateTemplate returns at once without firing any event.
   */
  private boolean mDownloadingPicFile;
  /**
   * Both flags are clamped to 0 or 1 by parseIntentUri and later compared with 1.
   */
  private int isFoggy;
  private int isEmotionText;
  private boolean fromPlusEntry;

  /**
   * Scene and emotion ids copied from the last applied template by updateIds (0 when the template
   * has none), and written into the draft on export.
   */
  private long mCurrentSceneId = 0;
  private long mCurrentEmotionId = 0;

  private String mEditSource;
  private BouncingPointMover mElementPositionStrategy;

  /**
   * Position in the recommended list. It starts at -1 so the first increment picks index 0.
   */
  private int mCurrentRecTemplateIndex = -1;
  /**
   * Limits the foggy guide after a non-initial template change to the first such change.
   */
  private boolean isFirstTimeChangeTemplate = true;

  private MediaScannerConnection mMediaScannerConnection;
  private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerConnectionClient;

  /**
   * True from the subscription of an initial updateTemplate until that download succeeds or fails.
   */
  private boolean isDownloadingInitTemplate;
  /**
   * Set by updateTextPreview. In this class only cancelTextEdit clears it.
   */
  private boolean mTextDirty;
  /**
   * sentenceId from the link, used by getSentenceId only while no template is applied.
   */
  private int mSentenceId;

  public PosterEditViewModel(@NonNull Application application) {
    super(application);
    // The save stream must exist before any saveDraft call, because saveDraft does nothing while
    // it is null.
    initSaveDraftObservable();
  }

  public static final String KEY_VIEW_ORIGINAL_PHOTO = "key_view_original_photo";

  /**
   * Event names passed to fireEvent. Some carry a payload, such as the init flag on failure or the
   * parsed PosterData on replace.
   */
  public static final String VM_EVENT_TEMPLATE_DOWNLOADED = "vm_event_template_downloaded";
  static final String VM_EVENT_REPLACE_TEMPLATE_INIT = "vm_event_replace_template_init";
  static final String VM_EVENT_REPLACE_TEMPLATE_START = "vm_event_replace_template_start";
  static final String VM_EVENT_REPLACE_TEMPLATE = "vm_event_replace_template";
  static final String VM_EVENT_REPLACE_TEMPLATE_FAILURE = "vm_event_replace_template_failure";
  static final String VM_EVENT_DOWNLOAD_TEMPLATE_START = "vm_event_download_template_start";
  static final String VM_EVENT_DOWNLOAD_TEMPLATE_SUCCESS = "vm_event_download_template_success";
  static final String VM_EVENT_DOWNLOAD_TEMPLATE_FAILURE = "vm_event_download_template_failure";

  public static final String VM_EVENT_ADD_ELEMENT = "vm_event_add_element";
  public static final String VM_EVENT_REMOVE_ELEMENT = "vm_event_remove_element";

  static final String VM_EVENT_GET_RECOMMEND_TEMPLATE_START =
      "vm_event_get_recommend_template_start";
  static final String VM_EVENT_GET_RECOMMEND_TEMPLATE_SUCCESS =
      "vm_event_get_recommend_template_success";
  static final String VM_EVENT_GET_RECOMMEND_TEMPLATE_FAILURE =
      "vm_event_get_recommend_template_failure";

  @Deprecated
  static final String VM_EVENT_LOCATION_EMOTION_ITEM = "vm_event_location_emotion_item";
  static final String VM_EVENT_LOCATION_FOGGY_TAB = "vm_event_location_foggy_tab";
  static final String VM_EVENT_SHOW_USE_FOGGY_GUIDE = "vm_event_show_use_foggy_guide";

  static final String VM_EVENT_ON_OPEN_EFFECT_PAGE = "vm_event_on_open_effect_page";

  public static final String VM_EVENT_OPEN_TEXT_INPUT = "vm_event_open_text_input";
  public static final String VM_EVENT_REPLACE_TEXT_ELEMENT = "vm_event_replace_text_element";
  public static final String VM_EVENT_SELECT_TEXT_ELEMENT = "vm_event_select_text_element";
  //取消文字编辑
  public static final String VM_EVENT_CANCEL_TEXT_EDIT = "vm_cancel_text_edit";
  public static final String VM_EVENT_HIDE_TEXT_SAYING_EMOTION_TEXT = "vm_event_hide_text_saying_emotion_text";
  public static final String VM_EVENT_UPDATE_TEXT_SAYING_EMOTION_TEXT = "vm_event_update_text_saying_emotion_text";
  public static final String VM_EVENT_ADD_TEXT_SAYING = "vm_event_add_text_saying";
  static final String VM_EVENT_RELOAD_TEXT_FONT = "vm_event_reload_text_font";


  //添加贴纸
  public static final String VM_EVENT_ADD_STICKER = "vm_event_add_sticker";
  //切换滤镜
  public static final String VM_EVENT_FILTER_CHANGED = "vm_event_filter_changed";

  /**
   * Keys for values published with setBindingValue or setValue.
   */
  static final String KEY_PHOTO_FILTER = "key_photo_filter";
  static final String KEY_PREVIEW_TEXT = "key_text_preview";
  static final String KEY_TEXT = "key_text";
  static final String KEY_TEXT_FONT = "key_text_font";
  static final String KEY_TEXT_COLOR = "key_text_color";
  static final String KEY_PHOTO_FILTER_INTENSITY_PREVIEW = "key_photo_filter_intensity";
  static final String VM_EVENT_FILTER_INTENSITY_CANCEL = "vm_event_intensity_cancel";
  static final String VM_EVENT_FILTER_INTENSITY_CONFIRM = "vm_event_intensity_confirm";

  void initPosterDraftInfo(Template template, String type, String postfix) {
    mInitTemplate = template;
    // A freshly generated id starts a new draft. The type is also kept as the edit source, which
    // updateTemplate later compares with "banner_use".
    mDraftId = PosterPublishManager.getInstance().generateId();
    mPosterDraftInfo = new PosterDraftInfo(mDraftId, template, type, postfix);
    mPosterDraftInfo.isPrivated = 0;
    mEditSource = type;
    // If the poster already exists its data is copied in now; otherwise updatePoster fills it in
    // later.
    if (mPoster != null) {
      mPosterDraftInfo.posterData = mPoster.getData();
    }
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  private void initSaveDraftObservable() {
    mSavePosterDraftObservable = new PosterDraftInfoObservable();
    // skip(1) drops the first value the observable delivers. debounce keeps only the last draft of
    // a burst, so three publishes within 200 ms cause a single write. concatMap writes the draft
    // file and then the last-draft id, one draft at a time. An error is logged and ends the
    // subscription.
    mSavePosterDraftObservable
        .skip(1)
        .debounce(200, TimeUnit.MILLISECONDS)
        .concatMap(draftInfo -> {
          DraftManager.getInstance().saveDraft(draftInfo);
          DraftManager.getInstance().saveLastDraftId(draftInfo);
          return Observable.just(true);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            saved -> AppLogger.info("Save draft success"),
            e -> AppLogger.error("Save draft error", Log.getStackTraceString(e))
        );
  }

  /**
   * 加载草稿
   *
   * @param draftId
   * @return
   */
  public PosterDraftInfo loadDraft(long draftId) {
    // Returns null when no file exists for the id; otherwise returns whatever the JSON parse
    // yields.
    File file = PosterFileManager.getInstance().getDraftFile(draftId);
    if (!FileUtils.exists(file)) {
      return null;
    }
    mPosterDraftInfo = JsonUtils.fromJson(FileUtils.readText(file), PosterDraftInfo.class);
    // Only a draft with posterData takes over the id, photo path and template. A draft without
    // posterData is still stored and returned, but the previous id stays.
    if (mPosterDraftInfo != null && mPosterDraftInfo.posterData != null) {
      mDraftId = draftId;
      // The reopened draft's photo and template are the current ones again.
      mOriginalImagePath = mPosterDraftInfo.originalImagePath;
      mCurrentTemplate = mPosterDraftInfo.template;
    }
    return mPosterDraftInfo;
  }

  public Long getDraftId() {
    return mDraftId;
  }

  public int getTemplateId() {
    // 0 when no template is applied.
    return null == mCurrentTemplate ? 0 : mCurrentTemplate.templateId;
  }

  public void onFilterChangedListener(long id) {
    fireEvent(VM_EVENT_FILTER_CHANGED, id);
  }

  public long getSelectedFilterId() {
    // 0 stands for "no filter", both without a poster and without an image element.
    if (mPoster == null) {
      return 0;
    }
    // Element type 1 (ElementType.IMAGE) is the image element throughout this class.
    ImageElement e = mPoster.getFirstElementOfType(ElementType.IMAGE);
    if (e == null) {
      return 0;
    }

    return e.getFilterId();
  }

  public float getSelectedFilterIntensity() {
    // Any failure, such as no poster, no image element or a missing filter, yields the full
    // intensity 1.
    try {
      return ((ImageElement) mPoster.getFirstElementOfType(ElementType.IMAGE)).getData().image
          .filter.value;
    } catch (Throwable ex) {
      return 1f;
    }    
  }

  public void saveDraft() {
    // The order matters: refreshing elements first makes getData and the captured preview reflect
    // what is on screen, then the preview is written asynchronously, then the draft is queued for
    // the debounced write.
    if (mSavePosterDraftObservable != null) {
      if (mPoster != null) {
        mPoster.refreshElements();
      }
      saveDraftPreview2File();
      mSavePosterDraftObservable.publishDraftInfo(mPosterDraftInfo);
    }
  }

  @SuppressLint({"CheckResult", "AutoDispose"})
  public void saveDraftPreview2File() {
    // Requires a non-null poster. The capture is compressed to JPEG at quality 100 into the
    // draft's preview file, and failures are only logged.
    mPoster.captureBitmap()
        .map(bitmap -> {
          File previewFile = PosterFileManager
              .getInstance()
              .getPreviewFile(mDraftId);
          try (FileOutputStream fos = new FileOutputStream(previewFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          }
          return previewFile;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(file -> AppLogger.info("saveDraftPreview success " + file.getAbsolutePath()),
            throwable -> AppLogger.warn(Log.getStackTraceString(throwable)));
  }

  void parseIntentUri(Uri uri) {
    if (uri == null) {
      return;
    }
    // Missing parameters read as 0.
    mTemplateId = UriRouter.getIntParam(uri, "templateId", 0);
    isFoggy = UriRouter.getIntParam(uri, "isFoggy", 0);
    isEmotionText = UriRouter.getIntParam(uri, "isEmotionText", 0);
    mSentenceId = UriRouter.getIntParam(uri, "sentenceId", 0);

    // Clamped so that, for example, -3 becomes 0 and 5 becomes 1.
    if (isFoggy < 0) {
      isFoggy = 0;
    } else if (isFoggy > 0) {
      isFoggy = 1;
    }

    if (isEmotionText < 0) {
      isEmotionText = 0;
    } else if (isEmotionText > 0) {
      isEmotionText = 1;
    }
  }

  public boolean isFromBannerUseEmotionText() {
    return isEmotionText == 1;
  }

  /**
   * The templateId of the link that opened the page, 0 without one.
   */
  int getUriTemplateId() {
    return mTemplateId;
  }

  /**
   * The template a link names only by its id.
   */
  Observable<Template> fetchTemplate(int templateId) {
    return ApiManager.getInstance().getApiService().getTemplateDetail(templateId)
        .compose(RxSchedulers.applySchedulers());
  }


  public void updatePoster(Poster poster) {
    // The draft takes the current photo path and the new poster's data before the save, so the
    // saved draft matches the new poster.
    mPoster = poster;
    if (mPosterDraftInfo != null) {
      mPosterDraftInfo.originalImagePath = mOriginalImagePath;
      mPosterDraftInfo.posterData = mPoster.getData();
    }

    saveDraft();
  }

  public Observable<String> saveShowingBitmap() {
    // The selection is cleared before the image element's original bitmap is written to the
    // draft's original file. The returned observable emits the file's absolute path. No schedulers
    // are set here, so the work runs where the caller subscribes.
    mPoster.clearSelection();
    final ImageElement element = mPoster.getFirstElementOfType(ElementType.IMAGE);
    Observable<String> imageObservable = element.getOriginalBitmapObservable()
        .flatMap(bitmap -> saveOriginalImage2File(bitmap));
    return imageObservable;
  }

  public Observable<Boolean> saveToAlbumAndPublish() {
    // Before capturing, the draft is filled with the current poster data, template and ids.
    // isFoggy is taken from whether the image element has a mask.
    mPoster.refreshElements();
    mPosterDraftInfo.posterData = mPoster.getData();
    mPosterDraftInfo.template = mCurrentTemplate;
    mPosterDraftInfo.emotionId = mCurrentEmotionId;
    mPosterDraftInfo.sceneId = mCurrentSceneId;
    final ImageElement element = mPoster.getFirstElementOfType(ElementType.IMAGE);
    mPosterDraftInfo.isFoggy = element.hasMask() ? 1 : 0;
    // Capture and export run on the IO scheduler and deliver on the main thread. The result emits
    // true only once the image is in MediaStore and the draft has been published.
    Observable<Boolean> result = mPoster.captureBitmap()
        .flatMap(bitmap -> saveCompositeImage2File(bitmap))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    return result;
  }

  // 合成的图片
  private Observable<Boolean> saveCompositeImage2File(final Bitmap bitmap) {
    // Writes the composite JPEG and copies EXIF tags from the user's photo, then inserts a
    // MediaStore row. The Bitmap is recycled in the finally block on every path, so callers must
    // not reuse it after subscribing.
    return Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
        try {
          File file = PosterFileManager
              .getInstance()
              .getExportedImage(mDraftId);
          try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          }
          ImageUtils.copyExifTags(mOriginalImagePath, file.getPath());
          ContentValues values = new ContentValues();
          ContentResolver resolver = AppContext.getContext().getContentResolver();
          // From Android 10 the row is placed by RELATIVE_PATH and the bytes are streamed into it
          // after insert. Older versions point DATA at the exported file itself.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 10 起不能再写 _data：放进相册的 Pictures/tuding，插入后再写入图片
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/tuding");
          } else {
            values.put(MediaStore.Images.Media.DATA, file.getPath());
          }
          values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
          values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); //format
          values.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth()); //width
          values.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight()); //height
          values.put(MediaStore.Images.Media.SIZE, FileUtils.getFileSize(file)); //size

          // DATE_TAKEN receives the current time in milliseconds, written as a string.
          String dateTaken = "" + System.currentTimeMillis();
          values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);

          String tag = "-----";
          Uri insertedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          // Only the Android 10+ row needs the bytes copied in, because the older row refers to
          // the file by its path.
          if (insertedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(insertedUri)) {
              out.write(FileUtils.readBytes(in));
            }
          }
          String msg = tag + "uri: " + insertedUri;
          AppLogger.info(msg);
          // On success the composite path is recorded, the draft is saved, the draft is published,
          // and only then is true emitted. A null uri becomes an error instead.
          if (null != insertedUri) {
            mPosterDraftInfo.compositeImagePath = file.getPath();
            saveDraft();
            PosterPublishManager.getInstance().publish(mPosterDraftInfo);
            emitter.onNext(true);
            emitter.onComplete();

          } else {
            emitter.onError(new Throwable("保存图片出错"));
          }

        } finally {
          if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }

      }
    });
  }

  private Observable<String> saveOriginalImage2File(final Bitmap bitmap) {
    return Observable.create(new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        try {
          // Same write and EXIF copy as the composite export, but with no MediaStore entry. The
          // Bitmap is recycled afterwards as well.
          File file = PosterFileManager
              .getInstance()
              .getOriginalFile(mDraftId);
          try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          }
          ImageUtils.copyExifTags(mOriginalImagePath, file.getPath());
          emitter.onNext(file.getAbsolutePath());
          emitter.onComplete();

        } finally {
          if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }

      }
    });
  }

  public String getImagePath() {
    return mOriginalImagePath;
  }

  public Observable<Bitmap> getImageFromElement() {
    return ((ImageElement) mPoster.getFirstElementOfType(ElementType.IMAGE))
        .getDisplayBitmapObservable();
  }

  public void updateOriginalImagePath(String path) {
    // The cached uri is dropped when the new path is empty or differs from the stored one; the
    // same path keeps it. Requires a non-null draft.
    if (TextUtils.isEmpty(path) || !path.equals(mPosterDraftInfo.originalImagePath)) {
      mPosterDraftInfo.originalImageUri = null;
    }
    mPosterDraftInfo.originalImagePath = path;
  }

  /**
   * 修改图片
   *
   * @param path
   * @param sourceUrl 自定义图片的来源url
   */
  @SuppressLint({"AutoDispose", "CheckResult"})
  public void updateImage(String path, String sourceUrl) {
    // An empty path is ignored and changes no state.
    if (TextUtils.isEmpty(path)) {
      return;
    }

    AppLogger.info("---------updateImage: " + path);
    mOriginalImagePath = path;
    if (mPoster != null) {
      replaceImagePath();
    } else {
      AppLogger.info("updateImage but poster is null");
    }
    if (mPosterDraftInfo != null) {
      if (!TextUtils.isEmpty(sourceUrl)) {
        if (sourceUrl.toUpperCase().startsWith("HTTP")) {
          mPosterDraftInfo.photoSample = 1;
        }
      } else {
        mPosterDraftInfo.photoSample = 2;
      }
    }
  }

  private void replaceImagePath() {
    // Does nothing without a photo path or a poster. Otherwise it points the first image element
    // at the photo and mirrors the path into the draft.
    if (!hasSelectedImage() || mPoster == null) {
      AppLogger.info("-------replaceImagePath return, " + hasSelectedImage() + "   , mPoster is null:  " + (mPoster == null));
      return;
    }
    AppLogger.info("---------replaceImagePath, mOriginalImagePath: " + mOriginalImagePath);
    ImageElement element = mPoster.getFirstElementOfType(ElementType.IMAGE);

    element.setImage(mOriginalImagePath, null, true);
    mPosterDraftInfo.originalImagePath = mOriginalImagePath;
  }

  public void updateEffectImage(int photoFilterId, String effectImagePath) {
    // Applies the effect only if the poster, the effect file and an image element all exist;
    // otherwise it silently does nothing.
    if (mPoster != null && FileUtils.exists(effectImagePath)) {
      ImageElement element = mPoster.getFirstElementOfType(ElementType.IMAGE);
      if (element != null) {
        element.addEffect(photoFilterId, effectImagePath, null);
      }
    }
  }

  public PosterData getSimplePosterData(String path) {
    // Builds poster data with a single unlocked image sprite (id 1, zIndex 1, width and height 1)
    // that shows the given path.
    PosterData data = new PosterData();
    List<ElementData> elements = new ArrayList<>();
    ImageData image = new ImageData();
    image.type = ElementType.IMAGE;
    image.isLocked = 0;
    image.width = 1;
    image.height = 1;
    image.zIndex = 1;
    image.id = 1;
    ImageData.Image image1 = new ImageData.Image();
    image1.url = path;
    image.image = image1;
    elements.add(image);
    data.sprites = elements;
    return data;
  }

  void onSelectPicDone() {
    // When both link flags are set, the foggy tab takes precedence.
    if (isFoggy == 1) {
      fireEvent(VM_EVENT_LOCATION_FOGGY_TAB);
    } else if (isEmotionText == 1) {
      fireEvent(VM_EVENT_LOCATION_EMOTION_ITEM);
    }
  }

  public PosterData getPosterDataFromTemplate(Template template) {
    // template.meta holds the poster JSON.
    return JsonUtils.fromJson(template.meta, PosterData.class);
  }

  void clearTemplate() {
    mCurrentTemplate = null;
  }

  @SuppressLint({"AutoDispose", "CheckResult"})
  public void getRecommendTemplate() {
    // In non-release builds, a local JSON file at that path replaces the recommendation request.
    // Otherwise the method steps through the recommended templates.
    fireEvent(VM_EVENT_GET_RECOMMEND_TEMPLATE_START);
    Observable<PosterData> observable;

    if (!AppContext.isRelease() && FileUtils.exists("/sdcard/test.json")) {
      observable = Observable.just(PosterLoader
                  .create(AppContext.getContext())
                  .loadPosterData("/sdcard/test.json"))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
    } else {
      String imgPath = mPosterDraftInfo.originalImagePath;
      int templateId = getTemplateId();
      observable =
              TemplateRecommendManager.getInstance().getRecTemplates(imgPath, false, templateId)
                      .flatMap(recTemplates -> {
                        // The index increments and then wraps, so with 3 templates successive
                        // calls pick 0, 1, 2, 0. Because the index persists across calls, a list
                        // that shrinks from 3 to 2 after index 2 gives 3 % 2 = 1. An empty list
                        // makes the modulo throw, which ends in the failure event.
                        mCurrentRecTemplateIndex++;
                        mCurrentRecTemplateIndex = mCurrentRecTemplateIndex % recTemplates.size();
                        AppLogger.info("------get recTemplate: " + mCurrentRecTemplateIndex + "  , total size: " + recTemplates.size());
                        Template recTemplate = recTemplates.get(mCurrentRecTemplateIndex);
                        return ensureTemplateDownloaded(recTemplate);
                      })
                      .map(template -> {
                        AppLogger.info("recTemplate " + template);
                        updateIds(template);
                        mCurrentTemplate = template;
                        return getPosterDataFromTemplate(template);
                      })
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread());
    }

    // The first image sprite is given the user's photo path. In the local-file branch
    // mCurrentTemplate is not changed before it is written into the draft.
    observable.subscribe(vmResult -> {
              for (ElementData element : vmResult.sprites) {
                if (element.type == ElementType.IMAGE) {
                  ((ImageData) element).image.url = mPosterDraftInfo.originalImagePath;
                  break;
                }
              }
              mPosterDraftInfo.updateTemplate(mCurrentTemplate, true);
              fireEvent(VM_EVENT_GET_RECOMMEND_TEMPLATE_SUCCESS, vmResult);
            }, e -> {
              AppLogger.error("--------get recommend template error: " + Log.getStackTraceString(e));
              fireEvent(VM_EVENT_GET_RECOMMEND_TEMPLATE_FAILURE);
            });
  }

  Observable<Template> ensureTemplateDownloaded(final Template template) {
    // A ready template is emitted at once. Otherwise a TemplateDownload is bridged to the emitter:
    // progress is ignored, success completes and failure errors. In both cases the result is
    // delivered on the main thread.
    if (ResourceManager.isResourceReady(template)) {
      return Observable.just(template).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    return Observable.create(new ObservableOnSubscribe<Template>() {
      @Override
      public void subscribe(final ObservableEmitter<Template> emitter) throws Exception {
        TemplateDownload helper = new TemplateDownload(template);
        helper.setListener(new AbsResourceDownload.IDownloadListener() {
          @Override
          public void onProgress(Object extra, float progress) {

          }

          @Override
          public void onDownloadSuccess(Object extra) {
            handleSuccess((Template) extra);
          }

          @Override
          public void onDownloadFailed(Object extra, Throwable throwable) {
            handleFailure((Template) extra, throwable);
          }

          public void handleSuccess(Template downloaded) {
            // Emits the requested template object, not the listener's extra.
            emitter.onNext(template);
            emitter.onComplete();
          }

          public void handleFailure(Template downloaded, Throwable throwable) {
            emitter.onError(throwable);
            // Non-release builds also show a toast with the failure message.
            if (!AppContext.isRelease()) {
              ToastUtils.showShort("下载模板失败. " + throwable.getMessage());
            }
          }
        });
        helper.start();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
  }

  public boolean hasSelectedImage() {
    return !TextUtils.isEmpty(mOriginalImagePath);
  }

  private void releaseBitmap(Bitmap image) {
    if (image != null && !image.isRecycled()) {
      image.recycle();
    }
  }

  void reset() {
    // Clears the poster's contents and drops the reference. getPoster returns null afterwards
    // until updatePoster runs again.
    mCurrentTemplate = null;
    if (null != mPoster) {
      mPoster.clear();
      mPoster = null;
    }
  }

  public long getSceneId() {
    return mCurrentSceneId;
  }

  public long getEmotionId() {
    return mCurrentEmotionId;
  }

  public long getHashTagId() {
    // 0 when no template or hashtag is present.
    return mCurrentTemplate != null
        && mCurrentTemplate.hashTag != null
        ? mCurrentTemplate.hashTag.id : 0;
  }


  public PosterDraftInfo getPosterDraftInfo() {
    return mPosterDraftInfo;
  }

  /**
   * 获取Poster
   *
   * @return
   */
  public Poster getPoster() {
    return mPoster;
  }

  @NonNull
  public Map<IEditableText, EmotionEditableText> getEmotionEditableText() {
    // Returns an empty map without a poster, so callers can iterate without a null check.
    return mPoster == null ? Collections.emptyMap() : mPoster.getTextEditMap();
  }

  public void updateTextPreview(EmotionEditableText value) {
    mTextDirty = true;
    setBindingValue(KEY_PREVIEW_TEXT, value);
  }

  public void cancelTextEdit() {
    fireEvent(VM_EVENT_CANCEL_TEXT_EDIT);
    // The dirty flag is cleared after the cancel event has fired.
    mTextDirty = false;//取消清楚标志
  }

  public void updateText(EmotionEditableText value) {
    setBindingValue(KEY_TEXT, value);
  }

  public boolean isCurrentTextDirty() {
    return mTextDirty;
  }

  public EmotionEditableText getText() {
    return (EmotionEditableText) getBindingValue(KEY_TEXT);
  }

  public void updateTextFont(TextFont font) {
    setBindingValue(KEY_TEXT_FONT, font);
  }

  public void reloadTextFont(List<Integer> lastSelectedIds) {
    // The reload event is fired through AppContext.post rather than in this call.
    AppContext.post(
        () -> {
          fireEvent(VM_EVENT_RELOAD_TEXT_FONT, lastSelectedIds);
        });
  }

  public void updateTextColor(int textColor) {
    setBindingValue(KEY_TEXT_COLOR, textColor);
  }

  public void openTextInput(CharSequence type) {
    fireEvent(VM_EVENT_OPEN_TEXT_INPUT, type);
  }

  public void updatePhotoFilter(PhotoFilter photoFilter) {
    setBindingValue(KEY_PHOTO_FILTER, photoFilter);
  }

  public void updatePhotoFilterIntensityPreview(float intensity) {
    setValue(KEY_PHOTO_FILTER_INTENSITY_PREVIEW, intensity);
  }

  public void cancelFilterIntensityUpdate() {
    fireEvent(VM_EVENT_FILTER_INTENSITY_CANCEL);
  }

  public void confirmFilterIntensityUpdate(float intensity) {
    fireEvent(VM_EVENT_FILTER_INTENSITY_CONFIRM, intensity);
  }

  public void replaceTextElement(TextSaying item) {
    fireEvent(VM_EVENT_REPLACE_TEXT_ELEMENT, item);
  }

  public void selectTextElement(PosterElement item) {
    fireEvent(VM_EVENT_SELECT_TEXT_ELEMENT, item);
  }

  public void setViewOriginalPhotoVisibility(boolean shown) {
    setBindingValue(KEY_VIEW_ORIGINAL_PHOTO, shown);
  }

  public void updateTextSayingEmotionText() {
    fireEvent(VM_EVENT_UPDATE_TEXT_SAYING_EMOTION_TEXT);
  }

  public void hideTextSayingEmotionText() {
    fireEvent(VM_EVENT_HIDE_TEXT_SAYING_EMOTION_TEXT);
  }

  public void removePosterElement(PosterElement posterElement) {
    fireEvent(VM_EVENT_REMOVE_ELEMENT, posterElement);
  }

  public void addPosterElement(ElementData elementData) {
    fireEvent(VM_EVENT_ADD_ELEMENT, elementData);
  }

  /**
   * 添加文案并替换旧的推荐段子
   *
   * @param textSayingElement
   * @param textSayingItem
   */
  public void addOrReplaceTextSaying(ElementData textSayingElement, String textSayingItem) {
    fireEvent(VM_EVENT_ADD_TEXT_SAYING, new RecommendTextSayingDataInfo(textSayingElement, textSayingItem));
  }

  public BouncingPointMover getElementPositionStrategy() {
    // Created lazily once, then shared by every caller.
    if (mElementPositionStrategy == null) {
      mElementPositionStrategy = new BouncingPointMover();
    }
    return mElementPositionStrategy;
  }

  public void addSticker(Sticker sticker) {
    fireEvent(VM_EVENT_ADD_STICKER, sticker);
  }

  public void updateTemplate(Template template) {
    updateTemplate(template, false);
  }

  public void downloadTemplateStart() {
    fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_START);
  }

  public void downloadTemplateSuccess() {
    fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_SUCCESS);
  }

  public void downloadTemplateFailure() {
    fireEvent(VM_EVENT_DOWNLOAD_TEMPLATE_FAILURE);
  }

  public void setDownloadingPicFile(boolean downloadingPicFile) {
    this.mDownloadingPicFile = downloadingPicFile;
  }

  public boolean isDownloadingPicFile() {
    return mDownloadingPicFile;
  }

  boolean isDownloadingInitTemplate() {
    return isDownloadingInitTemplate;
  }

  /**
   * 更换模版
   *
   * @param template
   * @param init
   */
  @SuppressLint({"AutoDispose", "CheckResult"})
  public void updateTemplate(final Template template, final boolean init) {
    // Ignored while a photo download is in progress, and no event is fired.
    if (mDownloadingPicFile) {
      return;
    }

    // A missing template or empty meta fails at once, with the init flag as payload.
    if (template == null || TextUtils.isEmpty(template.meta)) {
      fireEvent(VM_EVENT_REPLACE_TEMPLATE_FAILURE, init);
    } else {
      // The draft records the new template before its download starts, so a failed download leaves
      // the draft already updated.
      mPosterDraftInfo.updateTemplate(template, false);
      ensureTemplateDownloaded(template)
          .doOnSubscribe(disposable -> {
            if (init) {
              isDownloadingInitTemplate = true;
            }
            // START is fired only when resources still need downloading, because a ready template
            // comes from ensureTemplateDownloaded without a download.
            if (!ResourceManager.isResourceReady(template)) {
              fireEvent(VM_EVENT_REPLACE_TEMPLATE_START);
            }
          })
          .subscribe(loaded -> {

                PosterData posterData = JsonUtils.fromJson(loaded.meta, PosterData.class);

                // With a user photo present, the sprites are sorted by ascending zIndex (for
                // example 3, 1, 2 becomes 1, 2, 3). The image sprite with the lowest zIndex then
                // has its url blanked.
                if (hasSelectedImage() && !CollectionUtil.isEmpty(posterData.sprites)) {
                  Collections.sort(
                      posterData.sprites,
                      (first, second) -> Integer.compare(first.zIndex, second.zIndex));
                  for (ElementData elementData : posterData.sprites) {
                    if (elementData.type == ElementType.IMAGE) {
                      ((ImageData) elementData).image.url = "";
                      break;
                    }
                  }
                }
                updateIds(loaded);
                mCurrentTemplate = loaded;
                // The initial load fires INIT and clears the downloading flag. A foggy template
                // then opens the foggy tab when the edit source is "banner_use", and shows the
                // guide otherwise.
                if (init) {
                  isDownloadingInitTemplate = false;
                  fireEvent(VM_EVENT_REPLACE_TEMPLATE_INIT, posterData);
                  if (isFoggyTemplate(loaded)) {
                    if ("banner_use".equals(mEditSource)) {
                      fireEvent(VM_EVENT_LOCATION_FOGGY_TAB);
                    } else {
                      fireEvent(VM_EVENT_SHOW_USE_FOGGY_GUIDE);
                    }
                  } else {
                    loaded.isEmotionText();
                  }

                } else {
                  fireEvent(VM_EVENT_REPLACE_TEMPLATE, posterData);

                  // Later changes fire REPLACE, and only the first such change may show the foggy
                  // guide.
                  if (isFirstTimeChangeTemplate) {
                    isFirstTimeChangeTemplate = false;
                    if (isFoggyTemplate(loaded)) {
                      fireEvent(VM_EVENT_SHOW_USE_FOGGY_GUIDE);
                    }
                  }
                }

                // Fired last on every successful path.
                fireEvent(VM_EVENT_TEMPLATE_DOWNLOADED);

              }
              , throwable -> {
                AppLogger.error("----------replace template error: " + Log.getStackTraceString(throwable));
                // Failure also clears the init downloading flag before reporting, with the init
                // flag as payload.
                if (init) {
                  isDownloadingInitTemplate = false;
                }

                fireEvent(VM_EVENT_REPLACE_TEMPLATE_FAILURE, init);
              }
          );
    }
  }

  private boolean isFoggyTemplate(Template template) {
    // A null template counts as not foggy.
    if (template == null) {
      return false;
    }
    return template.isFoggy();
  }

  boolean isCurrentTemplateHasFoggyEffect() {
    return isFoggyTemplate(mCurrentTemplate);
  }


  public void onOpenEffectPage() {
    fireEvent(VM_EVENT_ON_OPEN_EFFECT_PAGE);
  }

  private void updateIds(Template template) {
    // Missing scene or emotion becomes 0.
    mCurrentSceneId = template.scene != null ? template.scene.id : 0;
    mCurrentEmotionId = template.emotion != null ? template.emotion.id : 0;
  }

  void setFromPlusEntry(boolean fromPlusEntry) {
    this.fromPlusEntry = fromPlusEntry;
  }

  public boolean isFromPlusEntry() {
    return fromPlusEntry;
  }

  void deleteDraft() {
    // Deletes the stored draft and then sets the reference to null. Methods that dereference
    // mPosterDraftInfo need a new draft before they run again.
    if (mPosterDraftInfo != null) {
      DraftManager.getInstance().deleteDraft(mPosterDraftInfo.draftId);
      mPosterDraftInfo = null;
    }
  }

  void copyNewDraft(String pathInfo) {
    // Makes a copy under a fresh id from the current draft, tagged with a stat key, then saves it,
    // so both the preview and the draft file land under the new id.
    mDraftId = PosterPublishManager.getInstance().generateId();
    mPosterDraftInfo = PosterDraftInfo.createNewDraft(mDraftId, mPosterDraftInfo,
        PosterStatManager.joinKey("finish_page", "return_click"), pathInfo);
    saveDraft();
  }

  @Nullable
  public PosterElement getSelectElement() {
    return null == mPoster ? null : mPoster.getSelectedElement();
  }

  /**
   * 根据是否选中了模板来判断推荐文案使用哪一个ID
   *
   * @return
   */
  public int getSentenceId() {
    // The applied template's sentence id wins; the link's id is used only when no template is
    // applied.
    return mCurrentTemplate != null ? mCurrentTemplate.getSentenceId() : mSentenceId;
  }

  @Override
  public void onCleared() {
    super.onCleared();
    // Removes the temporary text-saying directory when the view model is cleared.
    FileUtils.delete(ResourceManager.getTempDir("text_saying"));
  }

 
}
