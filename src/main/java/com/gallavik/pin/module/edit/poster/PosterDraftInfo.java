/*
 * Holds one poster draft's state: source and composite image paths, chosen templates, and edit
 * metadata. createNewDraft forks a draft under a new id, and isLegal checks that both image paths
 * are set.
 */
package com.gallavik.pin.module.edit.poster;

import android.text.TextUtils;

import com.evroza.android.poster.model.PosterData;
import com.gallavik.pin.module.edit.poster.pojo.Template;

/**
 * 草稿信息类
 */

public class PosterDraftInfo {
  public int photoSample = 2;                         // 图片压缩比率
  public boolean isRecommendTemplate;                 // 是否是推荐模板
  public long emotionId;                              // 情绪id
  public long sceneId;                                // 场景id
  public String editId;
  public String editSource;
  public Long draftId;                                // 当前海报的id
  public PosterData posterData;                       // 海报数据信息
  public String originalImagePath;                    // 原始图片本地路径
  public String originalImageUri;                     // 原始图片URI
  public String compositeImagePath;                   // 合成海报后图片的本地路径
  public String compositeImageUri;
  public String exif;                                 // exif 标识
  public int isFoggy;                                 // 是否是雾霾图片
  public int isPrivated;                              // 是否私有
  public Template template;                           // 当前模板数据(可能会被覆盖)
  public Template originalTemplate;                   // 新建海报模板数据
  public int remoteId;                                // 保存到服务器后的id，默认是0

  private PosterDraftInfo() {

  }

  public PosterDraftInfo(Long draftId, Template originalTemplate, String editSource, String editId){
    this.draftId = draftId;
    // template and originalTemplate start as the same object; updateTemplate later replaces only
    // template, so originalTemplate keeps the one the draft was created with.
    this.template = originalTemplate;
    this.originalTemplate = originalTemplate;
    this.editId = editId;
    this.editSource = editSource;
  }

  /**
   * 更新当前的模板
   */
  public void updateTemplate(Template template, boolean isRecommendTemplate){
    this.template = template;
    this.isRecommendTemplate = isRecommendTemplate;
  }

  public boolean isLegal() {
    // TextUtils.isEmpty treats null and "" alike, so a draft whose composite image path has not
    // been set fails this check.
    return !TextUtils.isEmpty(originalImagePath) && !TextUtils.isEmpty(compositeImagePath);
  }

  /**
   * 创建一份新的草稿
   */
  public static PosterDraftInfo createNewDraft(long newDraftId, PosterDraftInfo fromDraftInfo, String editSource, String editId){
    // The constructor gives the new draft fromDraftInfo's originalTemplate, and the current
    // template then overrides it below; fromDraftInfo must not be null.
    PosterDraftInfo newPosterDraftInfo = new PosterDraftInfo(newDraftId, fromDraftInfo.originalTemplate, editSource, editId);
    newPosterDraftInfo.posterData = fromDraftInfo.posterData;
    newPosterDraftInfo.emotionId = fromDraftInfo.emotionId;
    newPosterDraftInfo.exif = fromDraftInfo.exif;
    newPosterDraftInfo.isPrivated = fromDraftInfo.isPrivated;
    newPosterDraftInfo.sceneId = fromDraftInfo.sceneId;
    newPosterDraftInfo.template = fromDraftInfo.template;
    newPosterDraftInfo.originalImagePath = fromDraftInfo.originalImagePath;
    newPosterDraftInfo.originalImageUri = fromDraftInfo.originalImageUri;
    newPosterDraftInfo.isFoggy = fromDraftInfo.isFoggy;
    newPosterDraftInfo.photoSample = fromDraftInfo.photoSample;
    // Composite path, composite URI and remoteId are not carried over, so the fork has remoteId 0
    // and fails isLegal until its own composite image is set. posterData and both templates are
    // shared by reference, not copied.
    newPosterDraftInfo.isRecommendTemplate = false;
    return newPosterDraftInfo;
  }
}
