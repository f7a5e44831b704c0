/*
 * Supplies a hover menu holding a single section, built once in the constructor: its tab is the
 * inflated view_hover layout and its content is a HoverMenuScreen showing a fixed message. Lookups
 * by position and by section id both resolve only to that one section. updatePendingText writes
 * into the text view captured while the tab was inflated, so it works once construction has
 * finished.
 */
package com.obrovio.core.activities.hover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obrovio.core.R;

import io.mattcarroll.hover.Content;
import io.mattcarroll.hover.HoverMenu;

import java.util.Collections;
import java.util.List;

public class MyHoverMenu extends HoverMenu {

    private Context mContext;
    private Section mSection;
    private TextView mTextPending;

    public MyHoverMenu(@NonNull Context context) {
        mContext = context;

        // The tab view must be created here, before any call to updatePendingText, because
        // createTabView is what assigns mTextPending.
        mSection = new Section(
                new SectionId("1"),
                createTabView(mContext),
                createScreen()
        );
    }

    @Override
    @NonNull
    public String getId() {
        return "singlesectionmenu_foreground";
    }

    @Override
    @Nullable
    public Section getSection(int index) {
        // Index 0 is the only valid position; any other index, including a negative one, yields
        // null.
        switch (index) {
            case 0:
                return mSection;
        }
        return null;
    }

    @Override
    @Nullable
    public Section getSection(@NonNull SectionId sectionId) {
        if (sectionId.equals(mSection.getId())) {
            return mSection;
        }
        return null;
    }

    @NonNull
    @Override
    public List<Section> getSections() {
        return Collections.singletonList(mSection);
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    private View createTabView(Context context) {
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.view_hover, null);

        mTextPending = view.findViewById(R.id.text_pending);

        return view;
    }

    private Content createScreen() {
        return new HoverMenuScreen(mContext, "Notice the foreground Service notification?");
    }

    public void updatePendingText(String text) {
        mTextPending.setText(text);
    }
}
