/*
 * Builds short display strings for content cards: a user's description, a relative time joined to
 * it with "·", or a relative time joined to a content-type label with a space. It also checks a
 * card Bundle to see whether the card's user is the session's current user. A null item or user
 * yields "" instead of throwing, so results can go straight into views.
 */
package com.draratro.android.utils;

import android.os.Bundle;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.TimeUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.module.user.userinfo.User;

public class ContentFormatUtils {
    /**
     * Both ids are fixed once, at class load, from ApiManager's test-mode flag, so changing mode
     * later does not change them.
     */
    public static final long idPrimary = ApiManager.getInstance().isTestMode() ? 302002L : 148033L;
    public static final long idSecondary = ApiManager.getInstance().isTestMode() ? 334257L : 172003L;

    public static String getUserInfoText(ContentItem data) {
        if (data == null) {
            return "";
        }
        return getUserDesc(data.userInfo);
    }

    public static String getUserDesc(User contentUser) {
        if (contentUser == null) {
            return "";
        }
        return StringUtils.nullToEmpty(contentUser.desc);
    }

    /**
     * With a null user the result ends in "·" with nothing after it.
     */
    public static String formatTimeAndUser(long time, User contentUser) {
        return String.format("%s·%s",
                TimeUtils.formatRelativeTime(time),
                ContentFormatUtils.getUserDesc(contentUser));
    }

    public static String formatTimeAndUserItem(ContentItem data) {
        if (data == null) {
            return "";
        }
        return String.format("%s·%s",
                TimeUtils.formatRelativeTime(data.createTime()),
                ContentFormatUtils.getUserInfoText(data));
    }

    /**
     * 时间与内容类型标签
     */
    public static String formatTimeAndType(ContentItem data) {
        if (data == null) {
            return "";
        }
        return String.format("%s %s",
                TimeUtils.formatRelativeTime(data.createTime()),
                LabelUtils.getLabel(data.contentType));
    }

    /**
     * Uses the Parcelable under "key_user" first and falls back to the long under "key_user_id";
     * cardData must be non-null. Returns true only when that id belongs to the current session
     * user.
     */
    public static boolean isUserFollowed(Bundle cardData) {
        User user = cardData.getParcelable("key_user");
        long userId;
        if (user != null) {
            userId = user.userId;
        } else {
            userId = cardData.getLong("key_user_id");
        }
        return UserSession.getInstance().isCurrentUser(userId);
    }

}
