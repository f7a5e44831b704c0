// Stand-in for io.mattcarroll.hover.HoverView of the Hover floating-menu library (not served by any
// registry). Plain version: a layer over its parent that shows the first section's tab in the top-end
// corner (the collapsed menu) and reports taps on it; it does not float, drag or expand.
package io.mattcarroll.hover;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HoverView extends FrameLayout {

    public interface TapListener {
        void onTap();
    }

    private HoverMenu mMenu;
    private TapListener mTapListener;

    public static HoverView createForView(Context context) {
        return new HoverView(context);
    }

    private HoverView(Context context) {
        super(context);
    }

    public void setMenu(HoverMenu menu) {
        mMenu = menu;
        collapse();
    }

    /** Shows the collapsed menu: the tab of the first section. */
    public void collapse() {
        removeAllViews();
        if (mMenu == null || mMenu.getSectionCount() == 0) {
            return;
        }
        View tab = mMenu.getSection(0).getTabView();
        if (tab.getParent() != null) {
            ((ViewGroup) tab.getParent()).removeView(tab);
        }
        tab.setOnClickListener(v -> {
            if (mTapListener != null) {
                mTapListener.onTap();
            }
        });
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        addView(tab, params);
    }

    public void setTapListener(TapListener listener) {
        mTapListener = listener;
    }
}
