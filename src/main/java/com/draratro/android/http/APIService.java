/*
 * Declares the Retrofit endpoint contract the app uses to reach its backend. Each method binds one
 * HTTP path to either a GET whose arguments become URL query parameters, or a form-encoded POST
 * whose arguments become body fields. Retrofit generates the implementation at runtime, so the
 * interface holds no state or logic, and every request is defined only by its annotations. Each
 * call yields an RxJava Observable of a shared Response wrapper typed with the payload class;
 * ListData wraps paged results, and the raw Response appears where no typed payload is read.
 */
package com.draratro.android.http;

import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.message.pojo.CheckUserBlacklist;
import com.weltezo.android.polo.AD;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.OssToken;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.polo.UserScoreDetail;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.module.discover.pojo.DiscoverData;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.notification.pojo.CommentNotificationWrapper;
import com.draratro.android.notification.pojo.InteractNotification;
import com.draratro.android.notification.pojo.SystemNotify;
import com.draratro.android.notification.pojo.UnreadNotificationResponse;
import com.draratro.android.pojo.AllSearchResult;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.EmotionCategoryInfo;
import com.draratro.android.pojo.EmotionInfo;
import com.draratro.android.pojo.HotSearch;
import com.draratro.android.pojo.ResConfigResponse;
import com.draratro.android.pojo.TagDetail;
import com.draratro.android.pojo.UserCountInfo;
import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;
import com.gallavik.pin.module.edit.poster.pojo.RecommendFeedData;
import com.gallavik.pin.module.edit.poster.pojo.RecommendTextSaying;
import com.gallavik.pin.module.edit.poster.pojo.Sentence;
import com.gallavik.pin.module.edit.poster.pojo.StickerPackage;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.text.pojo.EmotionTextCategory;
import com.gallavik.pin.module.text.pojo.EmotionTextResPackage;
import com.gallavik.pin.module.text.pojo.GenResourceResult;
import com.gallavik.pin.module.text.pojo.TextFont;
import com.gallavik.pin.module.text.pojo.TextSaying;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {


    /**
     * Looks up a single photo by its int id. The id is written into the query string as decimal
     * text, so photoId 42 becomes photoId=42. The payload is one UserPhoto, not a list.
     */
    @GET("/tuding/photo/v1/detail")
    Observable<Response<UserPhoto>> getPhotoDetail(@Query("photoId") int photoId);

    /**
     * 获取相机风格模板推荐列表数据
     *
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/homepage/v2/feed")
    Observable<Response<RecommendFeedData>> getRecTemplateList(@Query("page") int page, @Query("size") int size);

    /**
     * 首页展示的文字模板分类接口
     * 这里只获取所有的文字模板分类，不获取具体的分类中文字模板
     *
     * @return
     */
    @GET("/tuding/emotionText/v1/getEmotionTextResource")
    Observable<Response<EmotionTextResPackage>> getEmotionTextResource();

    /**
     * 获取某个类别（情绪）的文字模板列表接口
     *
     * @param page
     * @param size
     * @param emotionId
     * @return
     */
    @GET("/tuding/emotionText/v1/getCatetoryEmotionText")
    Observable<Response<EmotionTextCategory>> getCategoryEmotionText(@Query("page") int page,
                                                                         @Query("size") int size,
                                                                         @Query("categoryId") int emotionId);

    /**
     * 获取推荐的文字模板接口
     *
     * @param textContent 当前图片上的文字
     * @param emotionId   情绪id，默认为空
     * @param hashTagId   相关性id，默认为空
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/textTemplate/v1/getRecommend")
    Observable<Response<List<RecommendTextSaying>>> getRecommendTextSayingList(@Field("textContent") String textContent,
                                                                                   @Field("emotonId") long emotionId,
                                                                                   @Field("hashTagId") long hashTagId);

    /**
     * 获取模版详情接口
     *
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/textTemplate/v1/genResource")
    Observable<Response<GenResourceResult>> genResource(@Field("reqJson") String reqJson);

    /**
     * 获取表情分类接口
     *
     * @return
     */
    @GET("/qingxi/meme/v1/cateInfo")
    Observable<Response<List<EmotionCategoryInfo>>> getEmotionCategoryInfo();

    /**
     * 获取表情列表接口
     *
     * @param page
     * @param size
     * @param categoryId
     * @return
     */
    @GET("/draratro/meme/v1/list")
    Observable<Response<ListData<EmotionInfo>>> getEmotionList(@Query("page") int page,
                                                                   @Query("size") int size,
                                                                   @Query("categoryId") long categoryId);

    /**
     * 获取模版列表
     * emotionId：通过推荐列表调用模版的情绪id
     * column：情绪埋点（可空）
     *
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/template/v1/getListByEmotion")
    Observable<Response<ListData<Template>>> getTemplateListByEmotion(@Query("page") int page,
                                                                          @Query("size") int size,
                                                                          @Query("emotionId") int emotionId,
                                                                          @Query("column") String column);

    /**
     * 获取标签模版列表
     * hashTagId：所选标签对应的id
     *
     * @param page
     * @param size
     * @param hashTagId
     * @return
     */
    @GET("/tuding/template/v1/getListByHashTag")
    Observable<Response<ListData<Template>>> getTemplateListByHashTag(@Query("hashTagId") long hashTagId,
                                                                          @Query("page") int page,
                                                                          @Query("size") int size);

    /**
     * 获取模版详情接口
     *
     * @param templateId
     * @return
     */
    @GET("/tuding/template/v1/detail")
    Observable<Response<Template>> getTemplateDetail(@Query("templateId") int templateId);

    /**
     * 获取图片样本列表
     *
     * @param templateId
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/template/v1/getSampleImgList")
    Observable<Response<List<String>>> getSampleImgList(@Field("templateId") int templateId);

    /**
     * 获取图片的推荐相机模板
     *
     * @param photoUrl
     * @param templateId
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/template/v1/getSuggestTemplate")
    Observable<Response<List<Template>>> getRetTemplateList(@Field("photoUrl") String photoUrl,
                                                                @Field("templateId") int templateId);

    /**
     * 获取贴纸列表
     * 包含贴纸内容
     *
     * @return
     */
    @GET("/tuding/sticker/v1/getList")
    Observable<Response<List<StickerPackage>>> getStickerPackageList();

    /**
     * 获取情绪列表
     *
     * @return
     */
    @GET("/tuding/template/v1/getEmotionList")
    Observable<Response<List<Emotion>>> getTemplateEmotionList();

    /**
     * 获取所有的文字字体列表
     *
     * @return
     */
    @GET("/tuding/font/v1/getList")
    Observable<Response<List<TextFont>>> getFontList();

    /**
     * 批量从服务器获取字体信息
     *
     * @param fontIds
     * @return
     */
    @GET("/tuding/font/v1/getByIds")
    Observable<Response<List<TextFont>>> getFontsDetail(@Query("fontIds") String fontIds);

    /**
     * 获取字体详情
     *
     * @param fontId
     * @return
     */
    @GET("/tuding/font/v1/getById")
    Observable<Response<TextFont>> getFontDetail(@Query("fontId") int fontId);

    /**
     * 获取文案列表
     * emotionId：情绪id
     * sentenceIds：当前图片上的文字的句子id合（逗号分隔）
     * sceneId：场景id
     *
     * @param emotionId
     * @param sentenceIds
     * @param sceneId
     * @return
     */
    @GET("/tuding/sentence/v1/getRecommend")
    Observable<Response<List<TextSaying>>> getRecommendSaying(@Query("emotionId") long emotionId,
                                                                  @Query("sentenceIds") String sentenceIds,
                                                                  @Query("sceneId") long sceneId,
                                                                  @Query("hashTagId") long hashTagId,
                                                                  @Query("isNewUser") int isNewUser);

    /**
     * 根据id获取文案
     *
     * @param sentenceId
     * @return
     */
    @GET("/tuding/sentence/v1/getById")
    Observable<Response<TextSaying>> getSayingById(@Query("sentenceId") long sentenceId);

    /**
     * 获取文字在服务器中的信息
     *
     * @param sentenceIds
     * @return
     */
    @GET("/tuding/sentence/v1/getByIds")
    Observable<Response<List<TextSaying>>> getSayingByIds(@Query("sentenceIds") String sentenceIds);

    /**
     * 查询和该文字相似的文字集合
     *
     * @param text
     * @return
     */
    @GET("/tuding/sentence/v1/getSimilar")
    Observable<Response<List<Sentence>>> getSimilarSentenceList(@Query("text") String text);

    /**
     * refreshTimes goes out as a third query value next to page and size, exactly as the int
     * passed. For example, page 1, size 20 and refreshTimes 3 yield page=1&size=20&refreshTimes=3.
     */
    @GET("/draratro/homepage/v4")
    Observable<Response<ListData<ContentItem>>> getHomeArticleList(@Query("page") int page,
                                                                       @Query("size") int size,
                                                                       @Query("refreshTimes") int refreshTimes);

    /**
     * The follow feed carries two paging signals: the page/size pair and lastContentTime, a long
     * sent as its decimal text. Both reach the server unchanged on every call, so a caller paging
     * this feed controls all three values together.
     */
    @GET("/qingxi/homepage/v1/followFeedList")
    Observable<Response<ListData<ContentItem>>> getFollowContentList(@Query("page") int page,
                                                                         @Query("size") int size,
                                                                         @Query("lastContentTime") long lastContentTime);

    /**
     * 图片滤镜列表接口
     *
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/photoFilter/v1/getList")
    Observable<Response<ListData<PhotoFilter>>> getFilterList(@Query("page") int page,
                                                                  @Query("size") int size);

    /**
     * 获取标签分类列表
     *
     * @return
     */
    @GET("/api/hashtag/v1/getHashTagByCategory")
    Observable<Response<ListData<HashTagInfo>>> getHashTagByCategory(@Query("page") int page,
                                                                         @Query("size") int size,
                                                                         @Query("categoryId") long categoryId);

    /**
     * 获取推荐滤镜
     *
     * @param emotionId
     * @param sceneId
     * @return
     */
    @GET("/tuding/photoFilter/v1/getRecommend")
    Observable<Response<List<PhotoFilter>>> getRecommendFilterList(@Query("emotionId") long emotionId,
                                                                       @Query("sceneId") long sceneId);

    /**
     * 发布海报
     *
     * @param uri
     * @param originUri
     * @param meta
     * @param templateId
     * @param isPrivated
     * @param exif
     * @param emotionId
     * @param sceneId
     * @param width
     * @param height
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/photo/v1/publish")
    Observable<Response<PosterInfo>> publishPoster(@Field("uri") String uri,
                                                       @Field("originUri") String originUri,
                                                       @Field("meta") String meta,
                                                       @Field("templateId") long templateId,
                                                       @Field("isPrivated") int isPrivated,
                                                       @Field("exif") String exif,
                                                       @Field("emotionId") long emotionId,
                                                       @Field("sceneId") long sceneId,
                                                       @Field("width") int width,
                                                       @Field("height") int height);

    /**
     * 获取广场列表
     *
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/square/v1/feed")
    Observable<Response<ListData<UserPhoto>>> getSquareList(@Query("page") int page,
                                                                @Query("size") int size);

    /**
     * 获取用户的历史记录
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/user/v4/viewHis")
    Observable<Response<ListData<ContentItem>>> getUserHistoryList(@Query("userId") long userId,
                                                                        @Query("page") int page,
                                                                        @Query("size") int size);

    /**
     * 喜欢或者反对
     *
     * @param bizId
     * @param bizType
     * @param likeStatus 点赞状态:1点赞,2反对
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/like/v1")
    Observable<Response> like(@Field("bizId") long bizId,
                                  @Field("bizType") int bizType,
                                  @Field("likeStatus") int likeStatus);

    /**
     * 点赞文章句子
     *
     * @param bizId
     * @param likeStatus  点赞状态，1：点赞；2：取消点赞；3：不喜欢
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/article/v1/sentence/like")
    Observable<Response> likeArticleSentence(@Field("bizType") int bizType,
                                                 @Field("bizId") long bizId,
                                                 @Field("likeStatus") int likeStatus);

    /**
     * Takes no arguments, so the request URL is identical on every call, and only the server
     * decides what changes between responses.
     */
    @GET("/qingxi/search/v1/hotSearch")
    Observable<Response<HotSearch>> getHotSearch();

    /**
     * Retrofit URL-encodes the keyword, so spaces and non-ASCII text arrive escaped. A null
     * keyword drops the parameter from the query string entirely rather than sending an empty
     * value.
     */
    @GET("/qingxi/search/v1/searchUser")
    Observable<Response<ListData<User>>> getUserSearchList(@Query("page") int page,
                                                               @Query("size") int size,
                                                               @Query("keyword") String keyword);

    /**
     * Same page, size and keyword contract as the user search above, but it returns ContentItem
     * entries through ListData instead of User entries.
     */
    @GET("/qingxi/search/v1/searchArticle")
    Observable<Response<ListData<ContentItem>>> getContentSearchList(@Query("page") int page,
                                                                         @Query("size") int size,
                                                                         @Query("keyword") String keyword);

    /**
     * bizType is a plain int query value that selects which tag set the server lists. The same
     * paging pair travels with it on every request.
     */
    @GET("/draratro/tag/v1/list")
    Observable<Response<ListData<HashTagInfo>>> getHashTagList(@Query("page") int page,
                                                                   @Query("size") int size,
                                                                   @Query("bizType") int bizType);

    /**
     * from is a String query value, so passing null leaves it out of the URL, while an empty
     * string still sends from= with no value.
     */
    @GET("/qingxi/tag/v1/activityList")
    Observable<Response<ListData<HashTagInfo>>> getActivityTagList(@Query("page") int page,
                                                   @Query("size") int size,
                                                   @Query("from") String from);

    /**
     * 创建用户标签
     *
     * @param name
     * @return
     */
    @FormUrlEncoded
    @POST("/qingxi/tag/v1/addUserTag")
    Observable<Response<HashTagInfo>> createTag(@Field("name") String name);

    /**
     * 发布文章
     *
     * @param title
     * @param content
     * @param tagIds
     * @param isAnonymous
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/article/v1/publish")
    Observable<Response<Article>> publishArticle(@Field("title") String title,
                                                     @Field("content") String content,
                                                     @Field("tagIds") String tagIds,
                                                     @Field("isAnonymous") int isAnonymous);

    /**
     * 删除文章
     *
     * @param articleId
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/article/v1/delete")
    Observable<Response> deleteArticle(@Field("articleId") long articleId);

    /**
     * 获取内容详情基本信息
     *
     * @param articleId
     * @return
     */
    @GET("/draratro/article/v1/detail")
    Observable<Response<Article>> getArticle(@Query("id") long articleId);

    /**
     * 喜欢或者不喜欢文章
     *
     * @param articleId
     * @param likeStatus 1:点赞 2:取消点赞 3:不喜欢
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/article/v1/like")
    Observable<Response> likeArticle(@Field("articleId") long articleId,
                                         @Field("likeStatus") int likeStatus);

    /**
     * 点赞或取消点赞评论
     *
     * @param commentId
     * @param likeStatus 点赞状态，1-点赞 2-取消点赞
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/comment/v1/like")
    Observable<Response> likeComment(@Field("commentId") long commentId, @Field("likeStatus") int likeStatus);

    /**
     * toCommentId and bizId are primitive longs, so they are always written into the form body. A
     * caller publishing a comment that answers no earlier comment still has to pass some value.
     * imgUrl is a String, and Retrofit omits a null String field from the body. publishVoteComment
     * takes the same five fields but posts them to the vote path.
     */
    @FormUrlEncoded
    @POST("/draratro/comment/v1/publish")
    Observable<Response<Comment>> publishComment(@Field("bizType") int bizType,
                                                     @Field("bizId") long bizId,
                                                     @Field("content") String content,
                                                     @Field("imgUrl") String imgUrl,
                                                     @Field("toCommentId") long toCommentId);

    /**
     * jumpCommentId is a primitive long and is therefore always present in the query string
     * alongside bizType, bizId, page and size. getVoteCommentList sends the same five names but
     * returns VoteComment entries instead of Comment.
     */
    @GET("/draratro/comment/v1/list")
    Observable<Response<ListData<Comment>>> getCommentList(@Query("bizType") int bizType,
                                                               @Query("bizId") long bizId,
                                                               @Query("jumpCommentId") long jumpCommentId,
                                                               @Query("page") int page,
                                                               @Query("size") int size);

    /**
     * 关注用户或者关注标签
     *
     * @param bizId        业务id，标签id，用户id
     * @param bizType      业务类型
     * @param followStatus 1-关注，2-取消关注
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/user/follow/v1/")
    Observable<Response<Integer>> follow(@Field("bizId") int bizId,
                                             @Field("bizType") int bizType,
                                             @Field("followStatus") int followStatus);

    /**
     * 获取用户基础信息详情页
     *
     * @param userId
     * @param noClearHttpCache
     * @return
     */
    @GET("/tuding/user/v1/getBaseInfo")
    Observable<Response<User>> getUserInfo(@Query("userId") long userId, @Header("No-Cache") boolean noClearHttpCache);

    /**
     * 获取发布列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/qingxi/user/v1/getPersonalPublish")
    Observable<Response<ListData<ContentItem>>> getUserPublishList(@Query("userId") long userId, @Query("page") int page, @Query("size") int size);

    /**
     * 个人推荐文章列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/qingxi/user/v1/getPersonalFeaturedArticleList")
    Observable<Response<ListData<ContentItem>>> getUserRecommendArticleList(@Query("userId") long userId, @Query("page") int page, @Query("size") int size);

    /**
     * 获取笔记列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/user/v1/getPersonalArticleList")
    Observable<Response<ListData<ContentItem>>> getUserArticleList(@Query("userId") long userId, @Query("page") int page, @Query("size") int size);

    /**
     * 获取图库画廊列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/user/v1/getPersonalLikePhotos")
    Observable<Response<ListData<UserPhoto>>> getUserLikePhotos(@Query("userId") long userId, @Query("page") int page, @Query("size") int size);

    /**
     * 获取图库发布列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/tuding/user/v1/getPersonalPublishPhotos")
    Observable<Response<ListData<UserPhoto>>> getUserPublishPhotos(@Query("userId") long userId, @Query("page") int page, @Query("size") int size);

    /**
     * 删除照片
     *
     * @param photoId
     * @return
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/deletePersonalPhoto")
    Observable<Response<List<String>>> deletePersonalPhoto(@Field("photoId") int photoId);

    /**
     * 获取粉丝列表
     *
     * @param userId
     * @param page
     * @param size
     * @return
     */
    @GET("/qingxi/user/follow/v1/fansList")
    Observable<Response<ListData<User>>> getFansList(@Query("page") int page, @Query("size") int size, @Query("userId") int userId);

    /**
     * 获取关注列表
     *
     * @param page
     * @param size
     * @param userId
     * @return
     */
    @GET("/qingxi/user/follow/v1/followList")
    Observable<Response<ListData<User>>> getFollowList(@Query("page") int page, @Query("size") int size, @Query("userId") int userId);

    /**
     * 删除发布记录
     *
     * @param momentId
     * @return
     */
    @FormUrlEncoded
    @POST("/draratro/moment/v1/delete")
    Observable<Response> deleteMoment(@Field("momentId") long momentId);

    /**
     * Retrofit URL-encodes the originURL value. A full link carrying its own ?, & and = characters
     * is therefore escaped and arrives as one parameter instead of splitting into several.
     */
    @GET("/ucic/shortlink/v1/generate")
    Observable<Response<ShortLink>> generateShortLink(@Query("linkType") int linkType,
                                                            @Query("originURL") String originURL);

    /**
     * 点赞音频
     *
     * @param articleId
     * @param likeStatus
     * @return
     */
    @FormUrlEncoded
    @POST("/qingxi/audioArticle/v1/like")
    Observable<Response> likeNormalAudioDetail(@Field("articleId") long articleId, @Field("likeStatus") int likeStatus);

    /**
     * Uses the same path and the same two form fields as likeNormalAudioDetail, so both methods
     * produce an identical request for the same arguments.
     */
    @FormUrlEncoded
    @POST("/qingxi/audioArticle/v1/like")
    Observable<Response> likeAudioArticle(@Field("articleId") long articleId, @Field("likeStatus") int likeStatus);

    /**
     * 删除音频详情
     *
     * @param audioId
     * @return
     */
    @FormUrlEncoded
    @POST("/qingxi/audioArticle/v1/delete")
    Observable<Response> deleteAudioArticle(@Field("articleId") long audioId);

    /**
     * Course detail is parsed into AudioDetail, the same payload class used by the audio article
     * detail calls. One model therefore serves both kinds of content.
     */
    @GET("/draratro/course/v1/detail")
    Observable<Response<AudioDetail>> getCourseAudioDetail(@Query("courseId") long courseId);

    /**
     * Sends courseId and likeStatus as form fields and reads back the raw Response, so no typed
     * payload is bound on success.
     */
    @FormUrlEncoded
    @POST("/draratro/course/v1/like")
    Observable<Response> likeCourseAudioDetail(@Field("courseId") long courseId,@Field("likeStatus") int likeStatus);

    /**
     * A GET that carries the phone number in the URL query string and returns the raw Response.
     * Only the wrapper comes back; no typed data is attached.
     */
    @GET("/tuding/user/v1/getRegisterVerifyCode")
    Observable<Response> getRegisterVerifyCode(@Query("phoneNum") String phoneNum);


    /**
     * Takes the same phoneNum and verifyCode pair that registerByPhone later posts as form fields.
     * Here the pair travels as query parameters, under a path beginning with /api/ unlike the
     * neighbouring user calls.
     */
    @GET("/api/user/v1/checkVerifyCodeForRegister")
    Observable<Response> checkRegisterVerifyCode(@Query("phoneNum") String phoneNum, @Query("verifyCode") String verifyCode);

    /**
     * Posts the phone number and code as form fields, and on success the payload is bound to User.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/registerByPhoneNum")
    Observable<Response<User>> registerByPhone(@Field("phoneNum") String phoneNum, @Field("verifyCode") String verifyCode);

    /**
     * openType is an int chosen by the caller, while openId and accessToken are Strings. A null
     * openId or accessToken is omitted from the form body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/thirdPartyLogin")
    Observable<Response<User>> socialLogin(@Field("openType") int openType, @Field("openId") String openId, @Field("accessToken") String accessToken);

    /**
     * Sends a single accessToken form field and receives the resulting User, with no phone number
     * or code involved.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/loginWithToken")
    Observable<Response<User>> aliPhoneLogin(@Field("accessToken") String accessToken);

    /**
     * Requests a binding code for a phone number. openType travels with it as an int query value,
     * so the code request is tied to one third-party type.
     */
    @GET("/tuding/user/v1/getBindVerifyCode")
    Observable<Response> getSocialRegisterVerifyCode(@Query("phoneNum") String phoneNum, @Query("openType") int openType);

    /**
     * Takes the same phoneNum, verifyCode, openType, openId and accessToken that registerBySocial
     * posts. Here all five go into the URL query string, and a null String among them is dropped
     * from the query.
     */
    @GET("/tuding/user/v1/checkVerifyCodeForBind")
    Observable<Response> checkVerifyCodeForSocialRegister(@Query("phoneNum") String phoneNum, @Query("verifyCode") String verifyCode, @Query("openType") int openType, @Query("openId") String openId, @Query("accessToken") String accessToken);

    /**
     * Repeats the five values checked by checkVerifyCodeForSocialRegister as form fields and adds
     * nickName and avatarUrl. The bound User is returned.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/thirdPartyBind")
    Observable<Response<User>> registerBySocial(@Field("phoneNum") String phoneNum, @Field("verifyCode") String verifyCode, @Field("openType") int openType, @Field("openId") String openId, @Field("accessToken") String accessToken, @Field("nickName") String nickName, @Field("avatarUrl") String avatarUrl);

    /**
     * Mirrors getRegisterVerifyCode but hits the login-code path; the phone number again goes in
     * the query string.
     */
    @GET("/tuding/user/v1/getLoginVerifyCode")
    Observable<Response> getLoginVerifyCode(@Query("phoneNum") String phoneNum);

    /**
     * Posts the phone number with the code obtained through getLoginVerifyCode, and on success
     * binds the payload to User.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/login")
    Observable<Response<User>> loginByPhone(@Field("phoneNum") String phoneNum, @Field("verifyCode") String verifyCode);

    @POST("/tuding/user/v1/logOut")
    Observable<Response> logout();

    /**
     * bizType and bizId together identify the shared item. Both are primitives and therefore
     * always present in the form body.
     */
    @FormUrlEncoded
    @POST("/tuding/event/v2/share")
    Observable<Response> increaseShareCount(@Field("bizType") int bizType, @Field("bizId") long bizId);

    /**
     * Sends only the new nickName as a single form field. A null value would leave the body
     * without that field.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/updateNickName")
    Observable<Response> updateNickName(@Field("nickName") String nickName);

    /**
     * Sends only the avatar URL as a String form field and reads back the raw Response.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/updateAvatar")
    Observable<Response> updateAvatar(@Field("avatarUrl") String avatarUrl);

    /**
     * Sends the profile description under the field name desc, matching the annotation rather than
     * the method name.
     */
    @FormUrlEncoded
    @POST("/tuding/user/v1/updateUserDesc")
    Observable<Response> updateUserDesc(@Field("desc") String desc);

    /**
     * The path starts with a slash, so Retrofit resolves it against the host root and ignores any
     * path segment in the base URL.
     */
    @FormUrlEncoded
    @POST("/api/userBlacklist/v1/addUserBlacklist")
    Observable<Response> addToBlacklist(@Field("contactId") long contactId);

    /**
     * The path has no leading slash, so Retrofit appends it to the base URL's own path. With a
     * base URL whose path is only /, it reaches the same place as a slash-prefixed path; with a
     * deeper base path, it resolves beneath that path instead.
     */
    @FormUrlEncoded
    @POST("api/userBlacklist/v1/deleteUserBlacklist")
    Observable<Response> removeFromBlacklist(@Field("contactId") long contactId);

    /**
     * Another relative path, resolved under the base URL's path like removeFromBlacklist. The
     * reply is bound to CheckUserBlacklist rather than the raw Response.
     */
    @FormUrlEncoded
    @POST("api/userBlacklist/v1/isUserBlacklisted")
    Observable<Response<CheckUserBlacklist>> isUserBlacklisted(@Field("contactId") long contactId);

    /**
     * Parameterless GET whose whole result is bound to InitConfigData.
     */
    @GET("/tuding/config/v1/initConfigList")
    Observable<Response<InitConfigData>> getInitConfigList();

    /**
     * tagType and userId are both primitives, so every request carries both as query values.
     */
    @GET("/qingxi/user/v1/getPersonalCenterCountInfo")
    Observable<Response<UserCountInfo>> getUserCountInfo(@Query("tagType") int tagType, @Query("userId") long userId);

    /**
     * 按发布类型获取发布列表
     *
     * @param userId
     * @param personalPublishBizTypes
     * @param page
     * @param size
     * @return
     */
    @GET("/qingxi/user/v1/getPersonalPublish")
    Observable<Response<ListData<ContentItem>>> getUserPublishList(@Query("userId") long userId, @Query("personalPublishBizTypes") String personalPublishBizTypes, @Query("page") int page,
                                                                       @Query("size") int size);


    /**
     * replyId is an int here, sent as a form field, while most other ids in this interface are
     * longs.
     */
    @FormUrlEncoded
    @POST("/api/reply/v1/delete")
    Observable<Response> deleteResponse(@Field("replyId") int replyId);

    /**
     * A relative path with no arguments, resolved under the base URL's path, and bound to
     * UpdateInfo.
     */
    @GET("api/update/v1/info")
    Observable<Response<UpdateInfo>> getUpdateInfo();

    /**
     * Shares tagId, page and size with getNewContentListByTag; only the path differs between the
     * hot and new listings.
     */
    @GET("/qingxi/tag/v4/hotContentList")
    Observable<Response<ListData<ContentItem>>> getHotContentListByTag(@Query("tagId") int tagId,
                                                                           @Query("page") int page,
                                                                           @Query("size") int size);

    /**
     * Same three query values as the hot list; the path alone selects the newest content.
     */
    @GET("/qingxi/tag/v4/newContentList")
    Observable<Response<ListData<ContentItem>>> getNewContentListByTag(@Query("tagId") int tagId,
                                                                           @Query("page") int page,
                                                                           @Query("size") int size);

    /**
     * Unlike the tag-scoped lists, this call takes only page and size.
     */
    @GET("/qingxi/homepage/v4/newContentList")
    Observable<Response<ListData<ContentItem>>> getNewContentList(@Query("page") int page,
                                                                      @Query("size") int size);

    /**
     * Binds the entire response to DiscoverData; no paging or filter arguments are sent.
     */
    @GET("/draratro/discovery/v1/homepage")
    Observable<Response<DiscoverData>> getDiscoverData();

    /**
     * Returns a plain List rather than ListData. The result is one batch whose size the limit
     * query value bounds, with no page argument.
     */
    @GET("/qingxi/course/v1/getSimilarCourse")
    Observable<Response<List<ContentItem>>> getRecommendCourse(@Query("courseId") long courseId, @Query("limit") int limit);

    /**
     * Same path and the same id query as getAudioArticleDetail, so both methods issue an identical
     * request.
     */
    @GET("/qingxi/audioArticle/v1/detail")
    Observable<Response<AudioDetail>> getNormalAudioDetail(@Query("id") long id);

    /**
     * The Java parameter tagModuleType is sent under the query name bizType.
     */
    @GET("/qingxi/tag/v1/getTagCategoryList")
    Observable<Response<List<HashTagCategoryInfo>>> getTagCategoryList(@Query("bizType") int tagModuleType);

    /**
     * categoryId is a long query value, and results come back paged as CategoryTagInfo entries.
     */
    @GET("/qingxi/tag/v1/getTagListByCategoryId")
    Observable<Response<ListData<CategoryTagInfo>>> getTagList(@Query("categoryId") long categoryId,
                                                                   @Query("page") int page,
                                                                   @Query("size") int size);

    /**
     * The keyword is URL-encoded like the other search calls and returns CategoryTagInfo rather
     * than HashTagInfo.
     */
    @GET("/draratro/tag/v1/search")
    Observable<Response<ListData<CategoryTagInfo>>> searchTagList(@Query("page") int page,
                                                                      @Query("size") int size,
                                                                      @Query("keyword") String keyword);

    /**
     * One keyword search whose combined result is bound to AllSearchResult instead of a single
     * ListData.
     */
    @GET("/draratro/search/v1/search")
    Observable<Response<AllSearchResult>> getAllSearchResult(@Query("page") int page,
                                                                 @Query("size") int size,
                                                                 @Query("keyword") String keyword);
    /**
     * Duplicates the request made by getNormalAudioDetail: same path, same id query, same
     * AudioDetail payload.
     */
    @GET("/qingxi/audioArticle/v1/detail")
    Observable<Response<AudioDetail>> getAudioArticleDetail(@Query("id") long id);

    /**
     * The Java names interactNotifyTypes and homeNotifyTypes go out as interactNoticeTypes and
     * homeNoticeTypes. Each is a single String, so any set of types has to be encoded into one
     * value by the caller. A null String drops that parameter from the query.
     */
    @GET("/qingxi/homepage/v1/baseInfoByBizTypes")
    Observable<Response<UnreadNotificationResponse>> getUnreadNotificationCount(@Query("interactNoticeTypes") String interactNotifyTypes, @Query("homeNoticeTypes") String homeNotifyTypes);

    /**
     * Sends the same two type strings as the unread-count call, plus paging. The result is bound
     * to CommentNotificationWrapper rather than ListData.
     */
    @GET("/qingxi/notice/v1/homeNoticeList")
    Observable<Response<CommentNotificationWrapper>> getCommentNotificationList(@Query("interactNoticeTypes") String interactNotifyTypes, @Query("homeNoticeTypes") String homeNotifyTypes, @Query("page") int page,
                                                                                    @Query("size") int size);

    /**
     * Takes only the interact type string plus paging, and returns InteractNotification entries
     * through ListData.
     */
    @GET("/qingxi/notice/v1/interactNoticeList")
    Observable<Response<ListData<InteractNotification>>> getInteractNotificationList(@Query("interactNoticeTypes") String interactNotifyTypes, @Query("page") int page, @Query("size") int size);

    /**
     * Pages through SystemNotify entries with no type filter.
     */
    @GET("/qingxi/notice/v1/normalNotice")
    Observable<Response<ListData<SystemNotify>>> getSystemNotifyList(@Query("page") int page, @Query("size") int size);

    /**
     * Parameterless GET returning ResConfigResponse. The URL never varies, so any difference
     * between calls comes from the server.
     */
    @GET("/qingxi/config/v1/dynamicConfigList")
    Observable<Response<ResConfigResponse>> reqResourceConfigs();

    /**
     * column is the only argument, and the ads come back as a plain List with no paging.
     */
    @GET("/qingxi/ad/v1/getByPosition")
    Observable<Response<List<AD>>> getBannerAD(@Query("column") String column);

    /**
     * Relative path, resolved under the base URL's path. msgId is the anchor message for the
     * history window, and the page size is a long here, unlike the int size used elsewhere.
     */
    @GET("api/im/v1/loadHistoryChatMsg")
    Observable<Response<ChatMessageHistory>> loadChatHistory(@Query("chatType") int chatType, @Query("receiver") long receiver, @Query("msgId") long msgId, @Query("size") long pageSize);

    /**
     * Relative path. chatType and receiver together identify the session, and both are primitives,
     * so they are always sent.
     */
    @FormUrlEncoded
    @POST("api/im/v1/deleteSession")
    Observable<Response> deleteChatSession(@Field("chatType") int chatType, @Field("receiver") long receiver);

    /**
     * Relative path that posts a single contactId form field.
     */
    @FormUrlEncoded
    @POST("api/im/v1/unsubscribe")
    Observable<Response> deleteFriend(@Field("contactId") long contactId);

    /**
     * A GET carrying ten query values, so the text, recognition text and voice URL all travel in
     * the URL. The Java replyText is sent as recognitionText. Null Strings are dropped, while the
     * int and long values are always present. The payload is typed as Object.
     */
    @GET("/api/reply/v1/response")
    Observable<Response<Object>> reply(@Query("businessId") String businessId, @Query("replyId") int replyId, @Query("contentType") int contentType, @Query("voiceUrl") String voiceUrl,
                               @Query("text") String text, @Query("recognitionText") String replyText, @Query("voiceSize") int voiceSize,
                               @Query("voiceDuration") int voiceDuration, @Query("voiceTuningId") long voiceTuningId, @Query("sendMode") int sendMode);

    /**
     * Relative path. All five values are Strings, so any that are null are left out of the form
     * body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("tuding/ad/v1/installLog")
    Observable<Response> reportInstallLog(@Field("imei") String imei, @Field("mac") String mac, @Field("androidId") String androidId, @Field("ua") String ua, @Field("os") String os);

    /**
     * Relative path with no arguments; the result is bound to OssToken.
     */
    @GET("tuding/oss/v1/getSTSToken")
    Observable<Response<OssToken>> getStsToken();

    /**
     * tagId is an int here, matching the tag content lists, whereas the tag category list uses a
     * long categoryId.
     */
    @GET("/qingxi/tag/v1/getTagDetail")
    Observable<Response<TagDetail>> getTagDetail(@Query("tagId") int tagId);

    /**
     * Fetches a single moment by its long id into MomentInfo.
     */
    @GET("/draratro/moment/v1/detail")
    Observable<Response<MomentInfo>> getMomentDetail(@Query("momentId") long momentId);

    /**
     * Posts momentId and likeStatus as form fields, following the same shape as the other like
     * calls, and reads back the raw Response.
     */
    @FormUrlEncoded
    @POST("/draratro/moment/v1/like")
    Observable<Response> likeMoment(@Field("momentId") long momentId, @Field("likeStatus") int likeStatus);

    /**
     * voiceSize and voiceDuration are longs, always sent. The Java isAnon goes out as isAnonymous,
     * and a null coverUrl or tagIds is omitted from the body.
     */
    @FormUrlEncoded
    @POST("/qingxi/audioArticle/v1/publish")
    Observable<Response<AudioDetail>> publishAudioArticle(@Field("title") String title, @Field("voiceUrl") String voiceUrl, @Field("voiceSize") long voiceSize,
                                                              @Field("voiceDuration") long voiceDuration, @Field("tagIds") String tagIds, @Field("coverUrl") String coverUrl,
                                                              @Field("isAnonymous") int isAnon);

    /**
     * The payload is bound to an untyped Map of String to Object, so callers read decoration
     * values by key and cast them themselves.
     */
    @GET("/qingxi/moment/v1/getDecorate")
    Observable<Response<Map<String, Object>>> getMomentDecorate();

    /**
     * decorateInfoStr is sent under the field name decorateInfo as one String, so structured
     * decoration data has to be serialised before the call. isAnon and isPrivate are ints, always
     * sent; a null transId, coverUri or other String is omitted.
     */
    @FormUrlEncoded
    @POST("/draratro/moment/v1/publish")
    Observable<Response<MomentInfo>> publishMoment(@Field("transId") String transId, @Field("title") String title, @Field("content") String content, @Field("tagIds") String tagIds,
                                                       @Field("coverUri") String coverUri, @Field("isAnonymous") int isAnon, @Field("decorateInfo") String decorateInfoStr, @Field("isPrivate") int isPrivate);

    /**
     * bizId and bizType identify the target, and both primitives are always sent.
     */
    @FormUrlEncoded
    @POST("/draratro/ban/v1/add")
    Observable<Response> qxBan(@Field("bizId") long bizId, @Field("bizType") int bizType);

    /**
     * Sends the same three fields as qxReport; only the path differs.
     */
    @FormUrlEncoded
    @POST("/tuding/report/v1")
    Observable<Response> report(@Field("bizId") long bizId, @Field("bizType") int bizType, @Field("reportReason") String reportReason);

    /**
     * Same bizId, bizType and reportReason fields as report, posted to a different path.
     */
    @FormUrlEncoded
    @POST("/draratro/report/v1")
    Observable<Response> qxReport(@Field("bizId") long bizId, @Field("bizType") int bizType, @Field("reportReason") String reportReason);

    /**
     * bizType is a long here, unlike the int bizType elsewhere. viewPercent is a float that
     * Retrofit writes with its string form, so 0.5f is sent as 0.5, and viewDuration goes out as
     * decimal text.
     */
    @FormUrlEncoded
    @POST("/draratro/event/v2/view")
    Observable<Response> readContent(@Field("bizType") long bizType, @Field("bizId") long bizId, @Field("viewDuration") long viewDuration, @Field("viewPercent") float viewPercent);

    /**
     * Takes page and size but binds the result to UserScoreDetail rather than ListData.
     */
    @GET("/qingxi/user/v1/scoreHisDetail")
    Observable<Response<UserScoreDetail>> getUserScoreDetail(@Query("page") int page, @Query("size") int size);

    /**
     * Posts only the int publishId, with the same single-field shape as responseLike.
     */
    @FormUrlEncoded
    @POST("/api/reply/v1/responseAudience")
    Observable<Response> responseAudience(@Field("publishId") int publishId);

    /**
     * Posts only the int publishId, like responseAudience, to a different path.
     */
    @FormUrlEncoded
    @POST("/api/reply/v1/responseLike")
    Observable<Response> responseLike(@Field("publishId") int publishId);

    /**
     * optionList is one String form field, so the caller must encode every option into that single
     * value before posting.
     */
    @FormUrlEncoded
    @POST("/draratro/vote/v1/publish")
    Observable<Response<VoteInfo>> publishVote(@Field("title") String title, @Field("optionList") String optionList, @Field("tagIds") String tagIds);

    /**
     * Identical fields to publishComment, including the always-sent primitive toCommentId, but
     * posted to the vote comment path.
     */
    @FormUrlEncoded
    @POST("/draratro/vote/v1/comment")
    Observable<Response<Comment>> publishVoteComment(@Field("bizType") int bizType,
                                                 @Field("bizId") long bizId,
                                                 @Field("content") String content,
                                                 @Field("imgUrl") String imgUrl,
                                                 @Field("toCommentId") long toCommentId);

    /**
     * Same five query values as getCommentList, with entries bound to VoteComment.
     */
    @GET("/qingxi/vote/v1/commentList")
    Observable<Response<ListData<VoteComment>>> getVoteCommentList(@Query("bizType") int bizType,
                                                                       @Query("bizId") long bizId,
                                                                       @Query("jumpCommentId") long jumpCommentId,
                                                                       @Query("page") int page,
                                                                       @Query("size") int size);

    /**
     * Fetches a vote by its long id, using the same VoteInfo type that publishVote and voting
     * return.
     */
    @GET("/draratro/vote/v1/detail")
    Observable<Response<VoteInfo>> getVote(@Query("voteId") long voteId);

    /**
     * Pairs refreshTimes with column, as the home feed does with refreshTimes. A null column is
     * omitted from the query.
     */
    @GET("/qingxi/vote/v1/recList")
    Observable<Response<ListData<VoteContentItem>>> getVoteList(@Query("page") int page,
                                                                    @Query("size") int size,
                                                                    @Query("refreshTimes") int refreshTimes,
                                                                    @Query("column") String column);

    /**
     * Returns the vote's VoteInfo after voting rather than a bare status.
     */
    @FormUrlEncoded
    @POST("/draratro/vote/v1/voting")
    Observable<Response<VoteInfo>> voting(@Field("voteId") long voteId, @Field("optionId") long optionId);

    /**
     * Sends voteId, title and tagIds only; no option field is posted, so this request cannot carry
     * changes to the options.
     */
    @FormUrlEncoded
    @POST("/draratro/vote/v1/update")
    Observable<Response<VoteInfo>> updateVote(@Field("voteId") long voteId,
                                                  @Field("title") String title,
                                                  @Field("tagIds") String tagIds);;

    /**
     * Posts a single voteId form field and reads back the raw Response.
     */
    @FormUrlEncoded
    @POST("/draratro/vote/v1/delete")
    Observable<Response> deleteVote(@Field("voteId") long voteId);
}
