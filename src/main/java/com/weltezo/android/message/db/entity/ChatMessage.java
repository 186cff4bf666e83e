/*
 * Holds one chat message as a Room row, a Gson-mapped object and a Parcelable. The content is
 * stored as a raw JSON tree, with a parsed typed object cached beside it. msgType decides which
 * Content class parseMsgContent builds, and setMsgContentAs sets the tree, the cache and msgType
 * together. The cache is marked @Ignore, so only the JSON form is persisted, and parcelling also
 * sends only the JSON string. Equality and hashing depend on clientMsgId alone, and open-ended
 * extra fields live in a JsonObject read and written through typed keys.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.weltezo.android.common.gson.ExcludeField;
import com.weltezo.android.message.db.JsonTypeConverters;
import com.draratro.android.log.AppLogger;

/**
 * IM消息数据库实体对象
 */
@Entity(tableName = "chat_message",
        indices = {@Index(value = {"clientMsgId"}, unique = true),
                @Index(value={"chatType", "receiver", "serverMsgId"}, unique = true),
                @Index(value={"sender", "state"})})
public class ChatMessage implements Parcelable
{
    // Typed key under which an error text is kept in extendedContent and read back as a String.
    public static final ExtendedContentKey<String> ERROR_MESSAGE = new ExtendedContentKey<>("errorMsg", String.class);

    @PrimaryKey(autoGenerate = true)
    public long id;
    public int chatType;
    // Kept non-null because hashCode and equals call methods on it directly.
    @NonNull
    public String clientMsgId = "";
    @ExcludeField
    @SerializedName("msgId")
    public long serverMsgId;
    public long sender;
    public long receiver;
    public int msgType;
    /**
     * MsgContent是一个JSON对象，根据msgType解析为具体的内容
     */
    private JsonElement msgContent;
    @SerializedName("createTime")
    public long timestamp;
    /** 消息状态 */
    @ExcludeField
    public int state;
    /** 标记位 */
    public int flags;
    /**
     * 用于存放数量不确定的扩展字段。
     */
    private JsonObject extendedContent;
    // A cache rebuilt from msgContent on demand, excluded from the table by @Ignore.
    @Ignore
    @ExcludeField
    private Object msgContentObject;

    public ChatMessage(){}

    // Parsing happens immediately using the current msgType, so msgType must already be set. If it
    // is still 0, the cache becomes an UnknownContent and an error is logged.
    public void setMsgContent(JsonElement msgContent)
    {
        this.msgContent = msgContent;
        this.parseMsgContent();
    }

    public JsonElement getMsgContent()
    {
        return msgContent;
    }

    // All three fields are set together, so they stay consistent. For example, a TextContent sets
    // msgType to 1 and stores its JSON tree.
    public <T extends Content> void setMsgContentAs(T content)
    {
        msgContentObject = content;
        msgContent = new Gson().toJsonTree(content);
        msgType = content.getMessageType();
    }

    // The cast is unchecked: the caller's T must match msgType, for example ImageContent for type
    // 5. If msgContent is a JSON null, Gson yields null, and the cache becomes UnknownContent(""),
    // whose summary is an empty string.
    public <T extends Content> T getMsgContentAs()
    {
        if(msgContent == null)
            throw new IllegalStateException("msgContent is null");
        if(msgContentObject == null)
        {
            parseMsgContent();
        }
        if(msgContentObject == null)
            msgContentObject = new UnknownContent("");
        return (T) msgContentObject;
    }

    private void parseMsgContent()
    {
        // Types 1 and 100 both parse as TextContent. Because TextContent reports 1, a message
        // built through setMsgContentAs never ends up with type 100. Any other type uses the
        // no-argument UnknownContent, which shows the upgrade-prompt summary.
        switch (msgType)
        {
            case 1:
            case 100:
                msgContentObject = new Gson().fromJson(msgContent, TextContent.class);
                break;
            case 4:
                msgContentObject = new Gson().fromJson(msgContent, VoiceContent.class);
                break;
            case 5:
                msgContentObject = new Gson().fromJson(msgContent, ImageContent.class);
                break;
            default:
                msgContentObject = new UnknownContent();
                AppLogger.error("invalid msg type: %d", msgType);
                break;
        }
    }

    public void setExtendedContent(JsonObject ext)
    {
        extendedContent = ext;
    }

    public JsonObject getExtendedContent()
    {
        return extendedContent;
    }

    // Returns null when there is no extended object or the key is missing. Otherwise Gson converts
    // the element to key.cls.
    public <T> T getExtendedContentMember(ExtendedContentKey<T> key)
    {
        if(extendedContent != null)
        {
            JsonElement element = extendedContent.get(key.key);
            if(element != null)
            {
                return new Gson().fromJson(element, key.cls);
            }
        }
        return null;
    }

    // The object is created on first use, and a value already stored under the same key is
    // replaced. Null data is stored as a JSON null, which reads back as null.
    public <T> void setExtendedContentMember(ExtendedContentKey<T> key, T data)
    {
        if(extendedContent == null)
            extendedContent = new JsonObject();
        extendedContent.add(key.key, new Gson().toJsonTree(data));
    }

    // Does nothing when there is no extended object or the key is absent.
    public <T> void clearExtendedContentMember(ExtendedContentKey<T> key)
    {
        if(extendedContent != null)
        {
            extendedContent.remove(key.key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in ChatMessage(Parcel) exactly. Timestamp is
        // written after flags, not in field order. The parsed cache is not written.
        dest.writeLong(this.id);
        dest.writeInt(this.chatType);
        dest.writeString(this.clientMsgId);
        dest.writeLong(this.serverMsgId);
        dest.writeLong(this.sender);
        dest.writeLong(this.receiver);
        dest.writeInt(this.msgType);
        dest.writeString(JsonTypeConverters.toJsonString(msgContent));
        dest.writeInt(this.state);
        dest.writeInt(this.flags);
        dest.writeLong(this.timestamp);
        dest.writeString(JsonTypeConverters.objectToJsonString(this.extendedContent));
    }

    protected ChatMessage(Parcel in) {
        // Reads in the same order as writeToParcel. The typed content cache stays null until the
        // first call to getMsgContentAs.
        this.id = in.readLong();
        this.chatType = in.readInt();
        this.clientMsgId = in.readString();
        this.serverMsgId = in.readLong();
        this.sender = in.readLong();
        this.receiver = in.readLong();
        this.msgType = in.readInt();
        this.msgContent = JsonTypeConverters.parseElement(in.readString());
        this.state = in.readInt();
        this.flags = in.readInt();
        this.timestamp = in.readLong();
        this.extendedContent = JsonTypeConverters.parseObject(in.readString());
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", chatType=" + chatType +
                ", clientMsgId='" + clientMsgId + '\'' +
                ", serverMsgId=" + serverMsgId +
                ", sender=" + sender +
                ", receiver=" + receiver +
                ", msgType=" + msgType +
                ", msgContent=" + msgContent +
                ", state=" + state +
                ", flags=" + flags +
                ", timestamp=" + timestamp +
                ", extendedContent=" + extendedContent +
                '}';
    }

    @Override
    public int hashCode() {
        // Two instances with different row ids but the same clientMsgId are equal, which matches
        // the unique index on that column.
        return clientMsgId.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(!(obj instanceof ChatMessage))
            return false;
        return clientMsgId.equals(((ChatMessage)obj).clientMsgId);
    }

    // Pairs a JSON member name with the class Gson should convert that member to and from.
    public static class ExtendedContentKey<T>
    {
        public final String key;
        public final Class<T> cls;

        public ExtendedContentKey(String key, Class<T> cls)
        {
            this.key = key;
            this.cls = cls;
        }
    }

    // The value from getMessageType is what setMsgContentAs writes into msgType, and getSummary
    // supplies the text that stands for the content.
    public interface Content
    {
        String getSummary();
        int getMessageType();
    }

    // Type 5. Parcel order is url, size, width, height, then localFilePath, and the Parcel
    // constructor must read them back in that order.
    public static class ImageContent implements Parcelable, Content
    {
        public String url;
        public final long size;
        public final int width;
        public final int height;
        @ExcludeField
        public String localFilePath;

        public ImageContent(String url, long size, int width, int height, String localFilePath)
        {
            this.url = url;
            this.size = size;
            this.width = width;
            this.height = height;
            this.localFilePath = localFilePath;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeLong(this.size);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.localFilePath);
        }

        protected ImageContent(Parcel in) {
            this.url = in.readString();
            this.size = in.readLong();
            this.width = in.readInt();
            this.height = in.readInt();
            this.localFilePath = in.readString();
        }

        public static final Creator<ImageContent> CREATOR = new Creator<ImageContent>() {
            @Override
            public ImageContent createFromParcel(Parcel source) {
                return new ImageContent(source);
            }

            @Override
            public ImageContent[] newArray(int size) {
                return new ImageContent[size];
            }
        };

        @Override
        public String getSummary() {
            return "[图片]";
        }

        @Override
        public int getMessageType() {
            return 5;
        }
    }

    // Type 4. The final fields can be set only through the constructor or by Gson when it parses
    // type 4 content.
    public static class VoiceContent implements Content
    {
        public final long duration;
        public final String recgText;
        public String url;
        public long size;
        @ExcludeField
        public String localFilePath;

        public VoiceContent(String url, long size, long duration, String recgText, String localFilePath) {
            this.url = url;
            this.size = size;
            this.duration = duration;
            this.recgText = recgText;
            this.localFilePath = localFilePath;
        }

        @Override
        public String getSummary() {
            return "[语音]";
        }

        @Override
        public int getMessageType() {
            return 4;
        }
    }

    //TEXT类型实体
    public static class TextContent implements Content
    {
        public final String text;

        public TextContent(String text)
        {
            this.text = text;
        }

        @Override
        public String getSummary() {
            return text;
        }

        @Override
        public int getMessageType() {
            return 1;
        }
    }

    // The fixed upgrade prompt is used only when the no-argument constructor left mMessage null.
    // Its type 9999 matches no parseMsgContent case, so such content is parsed back as a fresh
    // UnknownContent.
    public static class UnknownContent implements ChatMessage.Content
    {
        private String mMessage = null;

        public UnknownContent()
        {
        }

        public UnknownContent(String message)
        {
            mMessage = message;
        }

        @Override
        public String getSummary()
        {
            return mMessage == null ? "版本太低，升级新版查看此信息。" : mMessage;
        }

        @Override
        public int getMessageType() {
            return 9999;
        }
    }
}
