package com.obrovio.core.plugins.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** The albums holding images (mediaType 1) or videos (3); a tap opens the album. */
public class AlbumFragment extends MediaItemsFragment<MediaHelper.Album> {
    public static String TAG = "AlbumFragment";

    @Override
    ArrayList<MediaHelper.Album> loadItems(Bundle args) {
        // Without a mediaType argument, the albums of images (1) are listed.
        return MediaHelper.getAlbums(requireContext(), args.getInt("mediaType", 1));
    }

    @Override
    boolean isSelectable() {
        // Albums never show as selected; the listener still gets every tap, which opens the album.
        return false;
    }

    @Override
    View bindView(MediaHelper.Album album, boolean selected, View convertView, ViewGroup parent) {
        // A recycled row is rebound instead of inflating a new one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(album.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.valueOf(album.getCount()));
        return view;
    }
}
