package com.obrovio.core.plugins.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrovio.core.util.ImageHelper;

import java.util.ArrayList;

/** The images or videos of one album as a grid of thumbnails; selected items are framed. */
public class GalleryFragment extends MediaItemsFragment<MediaHelper.MediaFile> {
    public static String TAG = "GalleryFragment";
    /**
     * Pixels; sets the column width, the cell size and the decode target.
     */
    private static final int THUMB_SIZE = 200;

    @Override
    ArrayList<MediaHelper.MediaFile> loadItems(Bundle args) {
        return MediaHelper.getMediaFiles(requireContext(), args.getInt("mediaType", 1), args.getLong("albumId", -1));
    }

    @Override
    AbsListView createListView() {
        GridView grid = new GridView(requireContext());
        // As many 200-pixel columns as the width fits.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(THUMB_SIZE);
        return grid;
    }

    @Override
    View bindView(MediaHelper.MediaFile file, boolean selected, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The 8-pixel padding leaves a border where the background shows, which frames selected
        // items.
        view.setPadding(8, 8, 8, 8);
        view.setBackgroundColor(selected ? Color.rgb(0x15, 0x65, 0xC0) : Color.TRANSPARENT);
        // Videos (3) get a frame from the file; images are decoded near 200×200 rather than full
        // size. A null bitmap leaves the cell empty.
        Bitmap thumbnail = file.getMediaType() == 3
                ? ThumbnailUtils.createVideoThumbnail(file.getData(), MediaStore.Images.Thumbnails.MINI_KIND)
                : ImageHelper.decodeFileForSize(file.getData(), THUMB_SIZE, THUMB_SIZE);
        view.setImageBitmap(thumbnail);
        return view;
    }
}
