package com.obrovio.core.plugins.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Locale;

/** The audio files as a checkable list with their length (mm:ss). */
public class FilesFragment extends MediaItemsFragment<MediaHelper.MediaFile> {
    public static String TAG = "FilesFragment";

    @Override
    ArrayList<MediaHelper.MediaFile> loadItems(Bundle args) {
        // albumId -1 lists every audio file regardless of album; mediaType defaults to 2, audio.
        return MediaHelper.getMediaFiles(requireContext(), args.getInt("mediaType", 2), -1);
    }

    @Override
    View bindView(MediaHelper.MediaFile file, boolean selected, View convertView, ViewGroup parent) {
        // The multiple-choice row is a CheckedTextView, so the cast holds for inflated and
        // recycled rows.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        String text = file.getTitle();
        if (file instanceof MediaHelper.AudioFile) {
            // Milliseconds to whole seconds: 125900 ms shows as 2:05.
            long seconds = ((MediaHelper.AudioFile) file).getDuration() / 1000;
            text += String.format(Locale.US, "  %d:%02d", seconds / 60, seconds % 60);
        }
        view.setText(text);
        view.setChecked(selected);
        return view;
    }
}
