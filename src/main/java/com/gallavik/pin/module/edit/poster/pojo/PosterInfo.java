/*
 * Plain record for a poster's photo id and URL, its author and an isPrivate int flag.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.gallavik.pin.module.user.userinfo.User;

/**
 * 海报（模仿作品）详情
 */
public class PosterInfo {
    public int photoId;
    public String photoUrl;
    public User userInfo;
    public int isPrivate;
}
