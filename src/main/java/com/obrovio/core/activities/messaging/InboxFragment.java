package com.obrovio.core.activities.messaging;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrovio.core.R;
import com.obrovio.data.services.messages.Message;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Message list of MessagingActivity: one row per message (bold while not downloaded), pull to
 * refresh, and a "load more" row at the end while the list is not completed. The rows live in the
 * fragment, so the activity can fill it before its view exists.
 */
public class InboxFragment extends Fragment {

    public interface OnItemClickListener {
        void onItemClick(MessageWithCategoryItem item);
    }

    public interface OnLoadMoreClickListener {
        void onClick();
    }

    /**
     * mItems, mCompleted and mRefreshing outlive the view and are applied again in onCreateView.
     */
    private final ArrayList<MessageWithCategoryItem> mItems = new ArrayList<>();
    /**
     * True by default, so there is no "load more" row until a page says otherwise.
     */
    private boolean mCompleted = true;
    private boolean mRefreshing = false;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreClickListener mOnLoadMoreClickListener;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mList;
    /**
     * The adapter outlives each view, and onCreateView attaches it to the new list.
     */
    private final MessagesAdapter mAdapter = new MessagesAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        // The listener is looked up on each refresh, so setOnRefreshListener may be called before
        // or after the view exists.
        mSwipeRefresh.setOnRefreshListener(() -> {
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh();
            }
        });
        // Restores a refreshing state that was set while no view existed.
        mSwipeRefresh.setRefreshing(mRefreshing);
        mList = view.findViewById(R.id.list_messages);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the views are dropped. Items and listeners stay for the next onCreateView.
        mSwipeRefresh = null;
        mList = null;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLoadMoreClickListener(OnLoadMoreClickListener listener) {
        mOnLoadMoreClickListener = listener;
    }

    /** Replaces the rows; completed hides the "load more" row. */
    public void setItems(MessageWithCategoryItem[] items, boolean completed) {
        mItems.clear();
        // The adapter is notified once, by addItems.
        addItems(items, completed);
    }

    /** Appends a page of rows; completed hides the "load more" row. */
    public void addItems(MessageWithCategoryItem[] items, boolean completed) {
        // items must not be null. An empty array still updates mCompleted and refreshes the list.
        mItems.addAll(Arrays.asList(items));
        mCompleted = completed;
        // A full refresh, since the "load more" row may appear or vanish along with the new rows.
        mAdapter.notifyDataSetChanged();
    }

    /** Refreshes the row of that message (subject, downloaded state). */
    public void updateItem(Message message) {
        for (int i = 0; i < mItems.size(); i++) {
            MessageWithCategoryItem item = mItems.get(i);
            // Only the first matching row is changed. A message with no row here is ignored.
            if (item.getId() == message.getId()) {
                item.setSubject(message.getSubject());
                item.setDownloaded(message.getDownloaded());
                mAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    public void deleteItem(long id) {
        for (int i = 0; i < mItems.size(); i++) {
            // Removing by index moves the "load more" row up one position with the rest.
            if (mItems.get(i).getId() == id) {
                mItems.remove(i);
                mAdapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    public void scrollToTop() {
        if (mList != null) {
            // Does nothing while no view exists.
            mList.scrollToPosition(0);
        }
    }

    /** Number of message rows (the "load more" row not counted). */
    public int getItemCount() {
        return mItems.size();
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(refreshing);
        }
    }

    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_MESSAGE = 0;
        private static final int TYPE_LOAD_MORE = 1;

        @Override
        public int getItemCount() {
            // One extra position for the "load more" row while not completed, e.g. 20 messages and
            // not completed gives 21.
            return mItems.size() + (mCompleted ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position past the messages is the "load more" row.
            return position < mItems.size() ? TYPE_MESSAGE : TYPE_LOAD_MORE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_LOAD_MORE) {
                View view = inflater.inflate(R.layout.item_load_more, parent, false);
                // The listener is read at click time, so one set later still applies.
                view.setOnClickListener(v -> {
                    if (mOnLoadMoreClickListener != null) {
                        mOnLoadMoreClickListener.onClick();
                    }
                });
                return new RecyclerView.ViewHolder(view) { };
            }
            return new MessageHolder(inflater.inflate(R.layout.item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The "load more" holder has nothing to bind.
            if (holder instanceof MessageHolder) {
                ((MessageHolder) holder).bind(mItems.get(position));
            }
        }
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        private final View mColor;
        private final TextView mUser;
        private final TextView mSubject;
        private final TextView mDate;
        /**
         * Set in bind, so a recycled holder reports the row it currently shows.
         */
        private MessageWithCategoryItem mItem;

        MessageHolder(View view) {
            super(view);
            mColor = view.findViewById(R.id.view_category_color);
            mUser = view.findViewById(R.id.text_user);
            mSubject = view.findViewById(R.id.text_subject);
            mDate = view.findViewById(R.id.text_date);
            view.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mItem);
                }
            });
        }

        void bind(MessageWithCategoryItem item) {
            mItem = item;
            // The colour is stored without '#'. parseColor throws IllegalArgumentException for a
            // value it cannot read.
            mColor.setBackgroundColor(Color.parseColor("#" + item.getColorHex()));
            mUser.setText(item.getUserFullName());
            mSubject.setText(item.getSubject());
            mDate.setText(item.getTimestamp());
            // An undownloaded message shows user and subject in bold. The date keeps its layout
            // style.
            int style = item.isDownloaded() ? Typeface.NORMAL : Typeface.BOLD;
            mUser.setTypeface(null, style);
            mSubject.setTypeface(null, style);
        }
    }
}
