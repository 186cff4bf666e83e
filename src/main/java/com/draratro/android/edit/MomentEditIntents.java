/*
 * Reads two launch options for the moment editor from an Intent: a preset hashtag and whether
 * anonymous posting is allowed. Each method reads the extras first. When the Intent also carries a
 * data uri, the uri's query values then replace the extras' values, so a link's values win over
 * the extras.
 */
package com.draratro.android.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.UriRouter;

public class MomentEditIntents {

    public static HashTagInfo getHashTagInfo(Intent intent) {
        if (intent == null) {
            return null;
        }

        HashTagInfo tagInfo = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            tagInfo = intent.getParcelableExtra("extra_tag_info");
        }

        Uri uri = intent.getData();
        // When a data uri is present, its parsed result replaces the extra even if parsing returns
        // null.
        if (uri != null) {
            tagInfo = parseHashTagUri(uri);
        }
        return tagInfo;
    }

    public static boolean isAnonymousSupported(Intent intent) {
        if (intent == null) {
            return false;
        }

        boolean isAnonymousSupported = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            isAnonymousSupported = extras.getBoolean("extra_support_anonymous");
        }

        Uri uri = intent.getData();
        if (uri != null) {
            // Only a uri value of exactly 1 turns anonymous support on. A missing parameter reads
            // as 0, which turns off a true extra.
            int anonymousFlag = UriRouter.getIntParam(uri, "anonymous", 0);
            isAnonymousSupported = (anonymousFlag == 1);
        }

        return isAnonymousSupported;
    }

    // Builds the tag from the uri's tagId and tagName; null unless both are set.
    private static HashTagInfo parseHashTagUri(@NonNull Uri uri) {
        // For example, tagId=12&tagName=food gives a tag with id 12 and name food, while tagId=0
        // or an empty tagName gives null.
        long tagId = UriRouter.getLongParam(uri, "tagId", 0L);
        String tagName = UriRouter.getStringParam(uri, "tagName", "");

        if (tagId == 0 || TextUtils.isEmpty(tagName)) {
            return null;
        }
        HashTagInfo tagInfo = new HashTagInfo();
        tagInfo.id = tagId;
        tagInfo.name = tagName;
        return tagInfo;
    }

}
