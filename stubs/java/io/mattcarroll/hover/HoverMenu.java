// Stand-in for io.mattcarroll.hover.HoverMenu of the Hover floating-menu library (not served by any
// registry): the menu a HoverView shows, made of sections that each have a tab view and a content.
package io.mattcarroll.hover;

import android.view.View;

import java.util.List;

public abstract class HoverMenu {

    public abstract String getId();

    public abstract Section getSection(int index);

    public abstract Section getSection(SectionId sectionId);

    public abstract List<Section> getSections();

    public abstract int getSectionCount();

    public static class SectionId {
        private final String mId;

        public SectionId(String id) {
            mId = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SectionId && mId.equals(((SectionId) o).mId);
        }

        @Override
        public int hashCode() {
            return mId.hashCode();
        }
    }

    public static class Section {
        private final SectionId mId;
        private final View mTabView;
        private final Content mContent;

        public Section(SectionId id, View tabView, Content content) {
            mId = id;
            mTabView = tabView;
            mContent = content;
        }

        public SectionId getId() {
            return mId;
        }

        public View getTabView() {
            return mTabView;
        }
    }
}
