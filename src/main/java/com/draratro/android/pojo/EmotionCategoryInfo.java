/*
 * Holds one emotion category with its id, name, a list of emotions and a flag for more.
 */
package com.draratro.android.pojo;

import java.util.List;

public class EmotionCategoryInfo {
    public long categoryId;
    public String categoryName;
    public boolean hasMore;
    public List<EmotionInfo> memoList;
}
