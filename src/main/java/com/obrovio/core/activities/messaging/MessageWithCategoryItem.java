package com.obrovio.core.activities.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.sqliteprovider.connectors.MessagingConnector;

/**
 * A row of the message lists: the message header with the name and colour (hex without '#') of its
 * category. Passed to MessageDetailActivity as an extra.
 */
public class MessageWithCategoryItem implements Parcelable {

    private final long mId;
    private final String mSource;
    private final String mDestination;
    private final String mUserFullName;
    /**
     * Subject and downloaded state can change so InboxFragment.updateItem can refresh a row in
     * place. Every other field is fixed at construction.
     */
    private String mSubject;
    private final String mTimestamp;
    private boolean mDownloaded;
    private final long mIdCategory;
    private final String mCategoryName;
    private final String mColorHex;
    private final MessagingConnector.BoxType mBoxType;

    public MessageWithCategoryItem(long id, String source, String destination, String userFullName,
                                   String subject, String timestamp, boolean downloaded, long idCategory,
                                   String categoryName, String colorHex, MessagingConnector.BoxType boxType) {
        mId = id;
        mSource = source;
        mDestination = destination;
        mUserFullName = userFullName;
        mSubject = subject;
        mTimestamp = timestamp;
        mDownloaded = downloaded;
        mIdCategory = idCategory;
        mCategoryName = categoryName;
        mColorHex = colorHex;
        mBoxType = boxType;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other misreads every later field.
     */
    protected MessageWithCategoryItem(Parcel in) {
        mId = in.readLong();
        mSource = in.readString();
        mDestination = in.readString();
        mUserFullName = in.readString();
        mSubject = in.readString();
        mTimestamp = in.readString();
        // A boolean travels as one byte: 1 for true, 0 for false.
        mDownloaded = in.readByte() != 0;
        mIdCategory = in.readLong();
        mCategoryName = in.readString();
        mColorHex = in.readString();
        // The box type travels by its enum name. valueOf throws IllegalArgumentException for a
        // name that is not a BoxType constant, and a null box type cannot be written, since name()
        // is called on it.
        mBoxType = MessagingConnector.BoxType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mSource);
        dest.writeString(mDestination);
        dest.writeString(mUserFullName);
        dest.writeString(mSubject);
        dest.writeString(mTimestamp);
        dest.writeByte((byte) (mDownloaded ? 1 : 0));
        dest.writeLong(mIdCategory);
        dest.writeString(mCategoryName);
        dest.writeString(mColorHex);
        dest.writeString(mBoxType.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the CONTENTS_FILE_DESCRIPTOR flag is not set.
        return 0;
    }

    public static final Creator<MessageWithCategoryItem> CREATOR = new Creator<MessageWithCategoryItem>() {
        @Override
        public MessageWithCategoryItem createFromParcel(Parcel in) {
            return new MessageWithCategoryItem(in);
        }

        @Override
        public MessageWithCategoryItem[] newArray(int size) {
            return new MessageWithCategoryItem[size];
        }
    };

    public long getId() {
        return mId;
    }

    public String getUserFullName() {
        return mUserFullName;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        mDownloaded = downloaded;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getColorHex() {
        return mColorHex;
    }

    public MessagingConnector.BoxType getBoxType() {
        return mBoxType;
    }
}
