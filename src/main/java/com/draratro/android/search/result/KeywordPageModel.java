/*
 * Holds the search keyword for a list page model and restarts first loading only when the keyword
 * actually changes, ignoring case.
 */
package com.draratro.android.search.result;

import com.gallavik.pin.lib.base.ListPageModel;

public abstract class KeywordPageModel<T> extends ListPageModel<T> {
    protected String keyword;

    public boolean updateKeyword(String keyword) {
        // "Cat" after "cat" returns false and leaves the loaded state untouched.
        if (this.keyword != null && this.keyword.equalsIgnoreCase(keyword)) {
            return false;
        }
        resetFirstLoad();
        this.keyword = keyword;
        return true;
    }

    public String getKeyword() {
        return keyword;
    }

}
