package com.obrovio.data.services.messages;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A message between users of a client. Source and Destination are compound user names
 * ("client/contract/login"); Timestamp is in "dd/MM/yyyy HH:mm:ss".
 */
public class Message extends Serializable {

    public enum MessageType {
        Text
    }

    String mBody;
    long mCategory;
    int mClient;
    String mDestination;
    boolean mDownloaded;
    long mId;
    String mMimeType;
    long mMsgId;
    String mSource;
    String mSubject;
    String mTimestamp;
    MessageType mType;

    public Message() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long msgId) {
        this.mMsgId = msgId;
    }

    public int getClient() {
        return mClient;
    }

    public void setClient(int client) {
        this.mClient = client;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public String getDestination() {
        return mDestination;
    }

    public void setDestination(String destination) {
        this.mDestination = destination;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public boolean getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.mDownloaded = downloaded;
    }

    public long getCategory() {
        return mCategory;
    }

    public void setCategory(long category) {
        this.mCategory = category;
    }

    public void setType(MessageType type) {
        this.mType = type;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Only a root element is named Message; a nested one passes an empty name, and endData
        // gets the same flag so the two calls stay paired.
        serializer.initData(isRootElement ? "Message" : "");
        // Null strings are left out rather than written empty; on reading, an absent element
        // leaves the field as it was, which is null for a new object.
        if (mBody != null)
            serializer.addProperty(getProperty("Body"), mBody);
        // The numeric and boolean members (Category, Client, Downloaded, Id, MsgId) are always
        // written, including 0 and false.
        serializer.addProperty(getProperty("Category"), String.valueOf(mCategory));
        serializer.addProperty(getProperty("Client"), String.valueOf(mClient));
        if (mDestination != null)
            serializer.addProperty(getProperty("Destination"), mDestination);
        serializer.addProperty(getProperty("Downloaded"), String.valueOf(mDownloaded));
        serializer.addProperty(getProperty("Id"), String.valueOf(mId));
        if (mMimeType != null)
            serializer.addProperty(getProperty("MimeType"), mMimeType);
        serializer.addProperty(getProperty("MsgId"), String.valueOf(mMsgId));
        if (mSource != null)
            serializer.addProperty(getProperty("Source"), mSource);
        if (mSubject != null)
            serializer.addProperty(getProperty("Subject"), mSubject);
        if (mTimestamp != null)
            serializer.addProperty(getProperty("Timestamp"), mTimestamp);
        if (mType != null)
            serializer.addProperty(getProperty("Type"), mType.name());
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped without error.
                String property = clearProperty(node.name);
                if (property.equals("Body")) {
                    mBody = node.value;
                } else if (property.equals("Category")) {
                    // A missing or non-numeric value becomes 0 (see parseLong).
                    mCategory = parseLong(node.value);
                } else if (property.equals("Client")) {
                    // Client is parsed as a long and narrowed to int, so values outside the int
                    // range wrap, e.g. "4294967297" gives 1.
                    mClient = (int) parseLong(node.value);
                } else if (property.equals("Destination")) {
                    mDestination = node.value;
                } else if (property.equals("Downloaded")) {
                    // Only "true", in any case, gives true; null or any other text gives false.
                    mDownloaded = Boolean.parseBoolean(node.value);
                } else if (property.equals("Id")) {
                    mId = parseLong(node.value);
                } else if (property.equals("MimeType")) {
                    mMimeType = node.value;
                } else if (property.equals("MsgId")) {
                    mMsgId = parseLong(node.value);
                } else if (property.equals("Source")) {
                    mSource = node.value;
                } else if (property.equals("Subject")) {
                    mSubject = node.value;
                } else if (property.equals("Timestamp")) {
                    mTimestamp = node.value;
                } else if (property.equals("Type")) {
                    // Reset first so an unknown name leaves Type null, and a null Type is then
                    // left out when the message is written again.
                    mType = null;
                    // Matching is exact and case-sensitive against the enum names.
                    for (MessageType type : MessageType.values()) {
                        if (type.name().equals(node.value)) {
                            mType = type;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null, empty or non-numeric text gives 0, so a bad value cannot be told apart from a real 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
