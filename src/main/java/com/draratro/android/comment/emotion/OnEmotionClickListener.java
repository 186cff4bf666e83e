/*
 * Receives a tapped sticker image or emoji; each page delegate calls the overload matching its
 * item type.
 */
package com.draratro.android.comment.emotion;

import com.draratro.android.pojo.EmotionInfo;
import com.draratro.android.utils.EmojiUtils;

public interface OnEmotionClickListener {

    /**
     * 表情图片被点击
     */
    void onClick(EmotionInfo info);

    /**
     * emoji 被点击
     */
    void onClick(EmojiUtils.EmojiEntry entry);
}
