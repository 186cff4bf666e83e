/*
 * Holds one photo's data for the user screens: id, URL, deleted, private and liked flags stored as
 * ints, like count, owner and template. It can be passed through a Parcel and gives its photo id
 * as the stat-item id; fromPostInfo builds one from poster info.
 */
package com.gallavik.pin.module.user.post;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.android.stat.IStatItem;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.user.userinfo.User;

public class UserPhoto implements Parcelable, IStatItem {

    public int photoId;
    public String photoUrl;
    /**
     * isDeleted() checks for exactly 1, so any other value counts as not deleted.
     */
    public int isDeleted;
    public int isPrivate;
    public User userInfo;
    public Template templateInfo;
    public int isLiked;
    public int likeNum;

    public UserPhoto() {}

    public UserPhoto(int id, String url) {
        photoId = id;
        photoUrl = url;
    }

    public boolean isPrivate() {
        return isPrivate == 1;
    }

    public boolean isDeleted() {
        return isDeleted == 1;
    }

    public String photoUrl() {
        // Returns an empty string instead of null, so callers need no null check.
        return photoUrl == null ? "" : photoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.photoId);
        dest.writeString(this.photoUrl);
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isPrivate);
        dest.writeParcelable(this.userInfo, flags);
        dest.writeParcelable(this.templateInfo, flags);
        dest.writeInt(this.isLiked);
        dest.writeInt(this.likeNum);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; a new field must go in the
     * same place in both, or every later value is read wrong.
     */
    protected UserPhoto(Parcel in) {
        this.photoId = in.readInt();
        this.photoUrl = in.readString();
        this.isDeleted = in.readInt();
        this.isPrivate = in.readInt();
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.templateInfo = in.readParcelable(Template.class.getClassLoader());
        this.isLiked = in.readInt();
        this.likeNum = in.readInt();
    }

    public static final Creator<UserPhoto> CREATOR = new Creator<UserPhoto>() {
        @Override
        public UserPhoto createFromParcel(Parcel source) {
            return new UserPhoto(source);
        }

        @Override
        public UserPhoto[] newArray(int size) {
            return new UserPhoto[size];
        }
    };

    public static UserPhoto fromPostInfo(PosterInfo info) {
        // Liked state, like count, deleted flag and template are not copied and keep their
        // defaults of 0 or null.
        UserPhoto photo = new UserPhoto();
        photo.isPrivate = info.isPrivate;
        photo.photoId = info.photoId;
        photo.photoUrl = info.photoUrl;
        photo.userInfo = info.userInfo;
        return photo;
    }

    @Override
    public long id() {
        return photoId;
    }


}
