/*
 * Parses a picture-selection request from a JSONObject. Missing width or height become 0, and
 * missing draftId or source become empty strings.
 */
package com.draratro.android.pojo;

import org.json.JSONObject;

public class SelectPicRequest {
    public int width;
    public int height;
    public String draftId;
    public String source; // "来源"

    /**
     * A null object yields null rather than a request with default values.
     */
    public static SelectPicRequest from(final JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        SelectPicRequest pojo = new SelectPicRequest();
        pojo.width = jsonObject.optInt("width", 0);
        pojo.height = jsonObject.optInt("height", 0);
        pojo.draftId = jsonObject.optString("draftId", "");
        pojo.source = jsonObject.optString("source", "");
        return pojo;
    }
}
