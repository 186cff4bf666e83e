/*
 * Holds one emotion-text response: the category list plus a ListData of EmotionText items.
 */
package com.gallavik.pin.module.text.pojo;

import com.draratro.android.http.ListData;

import java.util.List;

public class EmotionTextCategory {

    public static final int RECOMMEND = 0;  // 推荐分类id

    public List<Category> emotionTextCategoryList;
    public ListData<EmotionText> emotionTextList;

    public static class Category {
        public int id;
        public String title;
        public boolean selected;
    }

}
