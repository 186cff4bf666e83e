/*
 * Broadcasts user interactions to registered listeners, each identified by a business-type number
 * and an Action string. dispatchInteraction logs the event, then calls every listener in
 * registration order. Any throwable a listener raises is caught and logged, so the listeners after
 * it still run. ArticlePublishListener connects article publishing to this: a successful publish
 * dispatches a create action.
 */
package com.draratro.android.manager;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.sweetness.SweetnessFormatter;
import com.draratro.android.pojo.IUserScore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InteractionManager {

  /**
   * Copy-on-write, so registration changes made during a dispatch do not disturb the loop in
   * progress.
   */
  private List<OnInteractListener> listeners = new CopyOnWriteArrayList<>();

  private static class Holder {

    private static InteractionManager instance = new InteractionManager();
  }

  public static InteractionManager getInstance() {
    return Holder.instance;
  }

  private InteractionManager() {
  }

  public void registerListener(OnInteractListener listener) {
    // Null listeners and listeners equal to one already registered are ignored.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void unregisterListener(OnInteractListener listener) {
    listeners.remove(listener);
  }

  public void dispatchInteraction(int targetBizType, @Action String action,
      @Nullable IUserScore iUserScore) {
    // Logs only the score level, or null when no score is given.
    AppLogger.info("bizType = %d,action = %s,iUserScore = %s", targetBizType, action,
        iUserScore == null ? null : iUserScore.scoreLevel());
    notifyListeners(targetBizType, action, iUserScore);
  }

  private void notifyListeners(int targetBizType, @Action String action,
      @Nullable IUserScore iUserScore) {
    for (OnInteractListener l : listeners) {
      try {
        l.onInteract(targetBizType, action, iUserScore);
      } catch (Throwable e) {
        AppLogger.error(Log.getStackTraceString(e));
      }
    }
  }


  /**
   * 交互动作
   */
  @Retention(RetentionPolicy.SOURCE)
  @StringDef({
      // SOURCE retention makes this a lint-time check only; at runtime the action can be any
      // string.
      Action.FOLLOW,
      Action.LIKE,
      Action.DELETE,
      Action.CREATE,
      Action.SHARE,
  })
  public @interface Action {

    String FOLLOW = "follow";
    String LIKE = "like";
    String DELETE = "delete";
    String CREATE = "create";
    String SHARE = "share";
  }


  public interface OnInteractListener {

    /**
     * 回调
     *
     * @param targetBizType 对应业务
     * @param action {@link Action}
     * @param iUserScore 用户分值信息，可为空
     */
    void onInteract(int targetBizType, @Action String action, @Nullable IUserScore iUserScore);
  }

  /**
   * Keeps the manager it is given and calls it only after the adapter's own onSuccess has run.
   */
  static class ArticlePublishListener extends ArticlePublishListenerAdapter<BaseArticleInfo> {

    final InteractionManager manager;

    ArticlePublishListener(final InteractionManager manager) {
      super();
      this.manager = manager;
    }

    @Override
    public void onSuccess(final ArticlePublishInfo publishInfo, final BaseArticleInfo articleInfo) {
      super.onSuccess(publishInfo, articleInfo);
      // An Article dispatches business type 7 and shows a toast with its score appended; any other
      // article info dispatches 13 with no toast. In both cases the article info itself is passed
      // as the IUserScore.
      if (articleInfo instanceof Article) {
        manager.dispatchInteraction(7, "create", articleInfo);
        ToastUtils.showLong(SweetnessFormatter.appendSweetness("发布瞬间成功", articleInfo.score()));
      } else {
        manager.dispatchInteraction(13, "create", articleInfo);
      }
    }
  }
}
