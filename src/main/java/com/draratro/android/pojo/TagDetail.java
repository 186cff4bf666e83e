/*
 * Plain holder for a tag's counts, texts, share data and flags. Its toString prints most fields
 * but leaves out viewCount, contentCount, authorAvatarUrls and extConfig. The extra configuration
 * is kept as a JSON string and is only turned into an ExtConfig object when getExtConfig is
 * called.
 */
package com.draratro.android.pojo;

import android.text.TextUtils;

import com.draratro.android.utils.GsonListStore;

import java.util.List;

public class TagDetail {

  public int tagId;
  public int authorCount;
  public int viewCount;
  public int contentCount;
  public String name;
  public String coverUrl;
  public String description;
  private int isAnonymous;
  public String shareUrl;
  public String shareTitle;
  public String shareSummary;
  public List<String> authorAvatarUrls;
  public int isActivity;
  public List<Integer> bizTypes;
  private String extConfig;

  /**
   * Only the value 1 counts as supported; 0 or any other number gives false.
   */
  public boolean supportAnonymous() {
    return isAnonymous == 1;
  }

  @Override
  public String toString() {
    return "TagDetail{"
        + "tagId="
        + tagId
        + ", authorCount="
        + authorCount
        + ", name='"
        + name
        + '\''
        + ", coverUrl='"
        + coverUrl
        + '\''
        + ", description='"
        + description
        + '\''
        + ", isAnonymous="
        + isAnonymous
        + ", shareUrl='"
        + shareUrl
        + '\''
        + ", shareTitle='"
        + shareTitle
        + '\''
        + ", shareSummary='"
        + shareSummary
        + '\''
        + ", isActivity="
        + isActivity
        + ", bizTypes="
        + bizTypes
        + '}';
  }

  /**
   * Parses the stored string again on every call, so each call returns a fresh object. A null or
   * empty string returns null without parsing.
   */
  public ExtConfig getExtConfig() {
    if (TextUtils.isEmpty(extConfig)) {
      return null;
    } else {
      return GsonListStore.gson.fromJson(extConfig,ExtConfig.class);
    }
  }

  public class ExtConfig {
    public String addButtonText;
    public String addButtonIcon;
    public int showRhinoUncleHotComment;
  }
}
