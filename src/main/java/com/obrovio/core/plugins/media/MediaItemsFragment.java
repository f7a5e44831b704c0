package com.obrovio.core.plugins.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A list of MediaStore items for MediaActivity. Items a tap selects are marked here, and the
 * selection never grows past maxItems: in multi selection a tap on an unselected item is ignored
 * once maxItems are selected. Every accepted tap is reported to the listener. The selection
 * outlives the screen's recreation.
 */
abstract class MediaItemsFragment<T> extends Fragment {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    private OnItemClickListener<T> mListener;
    final ArrayList<T> mItems = new ArrayList<>();
    final Set<T> mSelected = new LinkedHashSet<>();
    private boolean mMultiSelection;
    private int mMaxItems;
    private final BaseAdapter mAdapter = new BaseAdapter() {
        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            T item = mItems.get(position);
            return bindView(item, mSelected.contains(item), convertView, parent);
        }
    };

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mListener = listener;
    }

    abstract ArrayList<T> loadItems(Bundle args);

    abstract View bindView(T item, boolean selected, View convertView, ViewGroup parent);

    /** False for lists whose taps only navigate (albums). */
    boolean isSelectable() {
        return true;
    }

    AbsListView createListView() {
        return new ListView(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mMultiSelection = args.getBoolean("multiSelection", false);
        mMaxItems = args.getInt("maxItems", 0);
        mItems.clear();
        mItems.addAll(loadItems(args));
        if (savedInstanceState != null) {
            mSelected.addAll((ArrayList) savedInstanceState.getParcelableArrayList("selected"));
        }
        AbsListView listView = createListView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemTapped(mItems.get(position)));
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selected", new ArrayList(mSelected));
    }

    private void onItemTapped(T item) {
        if (isSelectable()) {
            if (mMultiSelection) {
                if (mSelected.contains(item)) {
                    mSelected.remove(item);
                } else if (mMaxItems > 0 && mSelected.size() >= mMaxItems) {
                    return;
                } else {
                    mSelected.add(item);
                }
            } else {
                mSelected.clear();
                mSelected.add(item);
            }
            mAdapter.notifyDataSetChanged();
        }
        if (mListener != null) {
            mListener.onItemClick(item);
        }
    }
}
