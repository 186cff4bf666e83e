/*
 * Holds one advertisement record, kept in the Room table "ad" and mapped from JSON through Gson
 * annotations. The nested web resource config is read from the "webResourceConfigDTO" key but is
 * marked @Ignore, so the table does not store it. getJumpUrl tags the click-through address with
 * the ad's id, either on that address itself or, when it carries a "url" query parameter, on the
 * inner address. Equality and hashing depend only on id and resourceType.
 */
package com.weltezo.android.polo;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.StringDef;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.util.UriUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

@Entity(tableName = "ad")
public class AD {
    public static final String QUERY_AD_ID = "adId";

    /**
     * No autoGenerate is set, so the id assigned to the object is the stored key.
     */
    @PrimaryKey
    public long id;
    public String bgImgUrl;
    public String jumpUrl;
    public int resourceType;
    /**
     * id for ad's location
     *
     * @see com.weltezo.android.polo.AD.Location
     */
    public String location;
    public long startTime;
    public long endTime;
    @SerializedName("webResourceConfigDTO")
    @Ignore
    public WebResourceConfig webResourceConfig;
    /**
     * the path of local image file
     */
    public String localImagePath;

    public static AD newEmptyAd() {
        return new AD();
    }

    public boolean isEmpty() {
        // An ad built by newEmptyAd has id 0, so it is always empty; a stored ad with no jump URL
        // counts as empty too.
        return id == 0 || TextUtils.isEmpty(jumpUrl);
    }

    public String getJumpUrl() {
        // A null or empty jump URL is returned unchanged, with no id attached.
        if (TextUtils.isEmpty(jumpUrl)) {
            return jumpUrl;
        }

        Uri uri = Uri.parse(jumpUrl);
        Uri.Builder builder = uri.buildUpon();
        String queryUrl = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(queryUrl)) {
            builder.appendQueryParameter(QUERY_AD_ID, String.valueOf(id));
            return builder.build().toString();
        } else {
            Uri queryUri = Uri.parse(queryUrl);
            Uri.Builder queryUrlBuilder = queryUri.buildUpon();
            queryUrlBuilder.appendQueryParameter(QUERY_AD_ID, String.valueOf(id));
            String newQueryUri = queryUrlBuilder.build().toString();
            uri = UriUtils.replaceQueryParameter(uri, "url", newQueryUri);
            return uri.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AD ad = (AD) o;
        // Two ads with the same id and resourceType are equal even if their URLs, times or
        // location differ.
        return id == ad.id &&
                resourceType == ad.resourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, resourceType);
    }

    @Override
    public String toString() {
        return "AD{" +
                "id=" + id +
                ", bgImgUrl='" + bgImgUrl + '\'' +
                ", jumpUrl='" + jumpUrl + '\'' +
                ", resourceType=" + resourceType +
                ", location='" + location + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", webResourceConfig=" + webResourceConfig +
                ", localImagePath='" + localImagePath + '\'' +
                '}';
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing AD.
     */
    public class WebResourceConfig {
        public String downloadUrl;
        public String md5;
        public String name;
        public int webResourceID;

        @Override
        public String toString() {
            return "WebResourceConfig{" +
                    "downloadUrl='" + downloadUrl + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", name='" + name + '\'' +
                    ", webResourceID=" + webResourceID +
                    '}';
        }
    }

    /**
     * Source-only string constraint for location, checked by lint and not at runtime.
     */
    @StringDef({Location.SPLASH, Location.HOME_NEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Location {
        String SPLASH = "splash";
        String HOME_NEW = "home_new";
    }
}
