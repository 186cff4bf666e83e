/*
 * Value type naming one conversation by chatType and receiver. Equality and hash cover both
 * fields, so it works as a set or map key and its hash serves as a notification id; being
 * Parcelable lets it travel in intent extras and between processes.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * 标识一个会话：会话类型 + 接收方（单聊为对方，群聊为群）
 */
public class ChatSessionMinimal implements Parcelable {
    public int chatType;
    public long receiver;

    public ChatSessionMinimal(int chatType, long receiver) {
        this.chatType = chatType;
        this.receiver = receiver;
    }

    /**
     * True only when the message belongs to this conversation; null gives false.
     */
    public boolean contains(ChatMessage message) {
        return message != null && message.chatType == chatType && message.receiver == receiver;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ChatSessionMinimal)) {
            return false;
        }
        ChatSessionMinimal other = (ChatSessionMinimal) obj;
        return chatType == other.chatType && receiver == other.receiver;
    }

    @Override
    public int hashCode() {
        // Folds the long receiver into an int as Long.hashCode does; for chatType 1 and receiver 5
        // the hash is 31 + 5 = 36.
        return 31 * chatType + (int) (receiver ^ (receiver >>> 32));
    }

    @Override
    public String toString() {
        return "ChatSessionMinimal{chatType=" + chatType + ", receiver=" + receiver + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written int then long; the Parcel constructor below must read them in this same order.
        dest.writeInt(this.chatType);
        dest.writeLong(this.receiver);
    }

    protected ChatSessionMinimal(Parcel in) {
        this.chatType = in.readInt();
        this.receiver = in.readLong();
    }

    public static final Creator<ChatSessionMinimal> CREATOR = new Creator<ChatSessionMinimal>() {
        @Override
        public ChatSessionMinimal createFromParcel(Parcel source) {
            return new ChatSessionMinimal(source);
        }

        @Override
        public ChatSessionMinimal[] newArray(int size) {
            return new ChatSessionMinimal[size];
        }
    };
}
