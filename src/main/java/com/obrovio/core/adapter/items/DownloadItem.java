package com.obrovio.core.adapter.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the download-progress list: the application (or section title), its progress and the
 * step being done. Passed to DownloadApplicationsActivity as a Parcelable array.
 */
public class DownloadItem implements Parcelable {

    private String itemTitle;
    private String title;
    private int progress;
    private String description;
    private String imagePath;
    private final long appId;

    public DownloadItem(String itemTitle, String title, int progress, String description, long appId) {
        this.itemTitle = itemTitle;
        this.title = title;
        this.progress = progress;
        this.description = description;
        this.appId = appId;
    }

    /**
     * The read order must match writeToParcel field for field. Changing one without the other
     * shifts every later value.
     */
    protected DownloadItem(Parcel in) {
        itemTitle = in.readString();
        title = in.readString();
        progress = in.readInt();
        description = in.readString();
        // imagePath is not in the public constructor, so it is null until setImagePath is called.
        // writeString and readString carry that null through.
        imagePath = in.readString();
        appId = in.readLong();
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    /**
     * The items of an intent's Parcelable array extra.
     */
    public static DownloadItem[] toArray(Parcelable[] parcelables) {
        // A null array gives an empty result. An element that is not a DownloadItem throws
        // ClassCastException.
        DownloadItem[] items = new DownloadItem[parcelables == null ? 0 : parcelables.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = (DownloadItem) parcelables[i];
        }
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemTitle);
        dest.writeString(title);
        dest.writeInt(progress);
        dest.writeString(description);
        dest.writeString(imagePath);
        dest.writeLong(appId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItemTitle() {
        // Only the item title is turned from null into "". The title and description are returned
        // as stored.
        return itemTitle == null ? "" : itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * No range is enforced, so the caller keeps progress within the range the list expects.
     */
    public void incrementProgress(int delta) {
        this.progress += delta;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getAppId() {
        return appId;
    }
}
