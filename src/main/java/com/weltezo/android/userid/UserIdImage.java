package com.weltezo.android.userid;

/**
 * Glide model for "the avatar of user X": loaded by UserModelLoader. Equal for the same user id,
 * so Glide caches one entry per user.
 */
public class UserIdImage {
    public long userId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserIdImage)) {
            return false;
        }
        return userId == ((UserIdImage) o).userId;
    }

    @Override
    public int hashCode() {
        return (int) (userId ^ (userId >>> 32));
    }

    @Override
    public String toString() {
        return "UserIdImage{userId=" + userId + '}';
    }
}
