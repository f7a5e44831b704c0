/*
 * A WebView that calls a single listener each time a scroll leaves at most a set number of pixels
 * of content below the visible area. The listener and distance are set together, and the check is
 * made on every scroll change.
 */
package com.obrovio.repsoltrack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class ScrollWebView extends WebView {

    public interface OnBottomReachedListener {
        void onBottomReached(View v);
    }

    public OnBottomReachedListener mOnBottomReachedListener = null;
    /**
     * With the default 0, the listener fires only once the view reaches the end of the content.
     */
    private int mMinDistance = 0;

    public ScrollWebView(Context context) {
        this(context, null);
    }

    public ScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener, int dy) {
        mOnBottomReachedListener = listener;
        mMinDistance = dy;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mOnBottomReachedListener != null) {
            // The scaled content height minus the visible height and the scroll offset is what is
            // left below: 1000 × 2 = 2000, minus (800 + 1195), leaves 5, which is within 10.
            if ((int) Math.floor(getContentHeight() * getScale()) - (getHeight() + t) <= mMinDistance) {
                mOnBottomReachedListener.onBottomReached(this);
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
