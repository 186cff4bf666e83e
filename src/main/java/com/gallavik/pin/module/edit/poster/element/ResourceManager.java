/*
 * Static registry for downloaded resources. Per type, it keeps the record class used for Gson and
 * a converter from id to file name. Records are a Gson list stored under key_res_<type>.
 * loadResources returns that list after pruning entries whose files are gone. Paths are built from
 * a per-type directory cached in pathCache plus the resource file name. isResourceReady checks
 * that the file exists and compares md5s, deleting both the file and the record when they
 * disagree.
 */
package com.gallavik.pin.module.edit.poster.element;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.text.pojo.EmotionTextResPackage;
import com.gallavik.pin.module.text.pojo.TextFont;
import com.gallavik.pin.module.text.pojo.TextSaying;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Description: 资源仓库
 */

public class ResourceManager {

  /**
   * Maps each type to the class used to deserialize its records. listResources throws for a type
   * with no entry here.
   */
  private static Map<String, Class<? extends IResource>> resourceClasses;

  static {
    resourceClasses = new HashMap<>();
    resourceClasses.put(ResType.FONT, TextFont.class);
    resourceClasses.put(ResType.STICKER, StickerPackage.class);
    resourceClasses.put(ResType.FILTER, PhotoFilter.class);
    resourceClasses.put(ResType.TEMPLATE, Template.class);
    resourceClasses.put(ResType.TEXT_SAYING, TextSaying.class);
    resourceClasses.put(ResType.EMOTION_TEXT, EmotionTextResPackage.class);
    resourceClasses.put(ResType.TEXT_STYLE, RecommendTextSaying.class);

  }

  /**
   * Maps each type to a function from id to file name, for getFilePath when only the id is known.
   */
  private static Map<String, NameConvert> nameConverters;

  static {
    nameConverters = new HashMap<>();
    nameConverters.put(ResType.FONT, TextFont::getFileName);
    nameConverters.put(ResType.STICKER, StickerPackage::getFileName);
    nameConverters.put(ResType.FILTER, PhotoFilter::getFileName);
    nameConverters.put(ResType.TEMPLATE, Template::getFileName);
    nameConverters.put(ResType.TEXT_SAYING, TextSaying::getFileName);
    nameConverters.put(ResType.TEXT_STYLE, RecommendTextSaying::getFileName);
    nameConverters.put(ResType.EMOTION_TEXT, EmotionTextResPackage::getFileName);
  }

  /**
   * Absolute directory path per type, filled on the first getResourceDir call for that type.
   */
  private static Map<String, String> pathCache = new HashMap<>();

  public static String buildResKey(@ResType String type) {
    // For example, "font" gives "key_res_font".
    return String.format("key_res_%s", type);
  }

  @NonNull
  public static <T extends IResource> List<T> listResources(@ResType String type) {
    Class<? extends IResource> resClazz = resourceClasses.get(type);
    if (resClazz == null) {
      throw new RuntimeException(
              String.format(Locale.CHINA, "%s 还没有指定序列化的类型", type));
    }
    return loadResources(type, resClazz);
  }

  @NonNull
  public static <T extends IResource> List<T> loadResources(@ResType String type,
                                                            Class clazz) {
    Context context = AppContext.getContext();
    String res = SpUtils.getString(context, buildResKey(type));
    if (TextUtils.isEmpty(res)) {
      // The result is immutable when nothing is stored, so callers must not add to it.
      return Collections.emptyList();
    }
    List<T> resourceList = GsonListStore.readList(res, clazz);

    // 移除磁盘上文件已不存在的记录
    for (Iterator<T> iterator = resourceList.iterator(); iterator.hasNext(); ) {
      T resource = iterator.next();
      String path = getResourcePath(resource);
      if (!FileUtils.exists(path)) {
        GsonListStore.removeFromList(buildResKey(type), resource, clazz);
        iterator.remove();
      }
    }
    return resourceList;
  }

  public static File getResourceDir(@ResType String type) {
    File dir;
    String path = pathCache.get(type);
    // The directory is looked up only on a miss. Later calls rebuild the File from the cached
    // path.
    if (TextUtils.isEmpty(path)) {
      dir = FileUtils.getDir(type);
      pathCache.put(type, dir.getAbsolutePath());
    } else {
      dir = new File(path);
    }
    return dir;
  }

  public static File getTempDir(@ResType String type) {
    File dir = FileUtils.getDir("tempRes");
    // Temporary files live under tempRes/<type>, separate from the resource directory.
    return new File(dir, type);
  }

  /**
   * 资源是否存在并且md5验证通过
   *
   * @param resource 资源对象
   */
  public static <T extends IResource> boolean isResourceReady(@NonNull T resource) {
    if (resource == null) {
      return false;
    }
    String resPath = getResourcePath(resource);

    if (TextUtils.isEmpty(resPath)) {
      return false;
    }

    boolean ready = FileUtils.exists(resPath);

    // 如果文件是存在的，一定要比对md5
    if (ready && isMd5Changed(resource)) {
      Class<? extends IResource> resClz = resourceClasses.get(resource.type());
      if (resClz != null) {
        GsonListStore.removeFromList(buildResKey(resource.type()), resource, resClz);
      }
      FileUtils.delete(resPath);
      ready = false;
    }

    return ready;
  }

  /**
   * 资源文件是否存在
   *
   * @return 存在：true； 不存在：false
   */
  public static <T extends IResource> boolean isResourceFileExists(@NonNull T resource) {
    if (resource == null) {
      return false;
    }
    String resPath = getResourcePath(resource);

    if (TextUtils.isEmpty(resPath)) {
      return false;
    }

    return FileUtils.exists(resPath);
  }

  /**
   * 动态更新某个资源之后，是否需要更新
   *
   * @param targetRes 新的资源信息
   */
  private static <T extends IResource> boolean isMd5Changed(@NonNull T targetRes) {
    // An empty md5 in the new info never counts as a change.
    if (targetRes == null || TextUtils.isEmpty(targetRes.md5())) {
      return false;
    }
    List<T> localResources = listResources(targetRes.type());
    if (CollectionUtil.isEmpty(localResources)) {
      // The file exists but no records are stored, which counts as changed, so isResourceReady
      // deletes the file.
      return true;
    }
    T localResource = null;
    for (T ft : localResources) {
      if (ft.id() == targetRes.id()) {
        localResource = ft;
        break;
      }
    }
    if (localResource != null) {
      // Case is ignored, so "ABC" and "abc" count as equal.
      return !localResource.md5().equalsIgnoreCase(targetRes.md5());
    }
    // The file exists but no record has this id, which counts as unchanged.
    return false;
  }

  /**
   * 获取资源路径
   * 本地目录/资源类型（本地目录是type名，比如filter，font）/文件名
   */
  public static <T extends IResource> String getResourcePath(@NonNull T resource) {
    File resDir = getResourceDir(resource.type());
    String fileName = resource.fileName();
    // For type "font" and fileName "a.ttf", the result is <font directory>/a.ttf.
    return resDir.getAbsolutePath() + File.separator + fileName;
  }


  /**
   * Only checks that the file exists; unlike isResourceReady, it does not compare md5.
   */
  public static boolean isFileReady(@ResType String resType, long id) {
    String filePath = getFilePath(resType, id);
    if (TextUtils.isEmpty(filePath)) {
      return false;
    }
    return FileUtils.exists(filePath);
  }

  public static String getFilePath(@ResType String resType, long id) {
    File resDir = getResourceDir(resType);
    NameConvert nameConvert = nameConverters.get(resType);
    if (nameConvert == null) {
      // Every type in the static block has a converter; any other type throws here.
      throw new RuntimeException(resType + " do not have NameConvert");
    }
    String fileName = nameConvert.fileName(id);
    return resDir.getAbsolutePath() + File.separator + fileName;
  }

  interface NameConvert {
    String fileName(long id);
  }
}
