/*
 * Flattens sections into one ListView position space: every section takes one header row and then
 * its item rows, so a section with n items uses n + 1 positions. The final getCount, getItem,
 * getItemId and getView turn a flat position into a section and an in-section index by walking the
 * sections from the start. They then call the abstract per-section methods. ProductsListView reads
 * isSectionHeader and getSectionForPosition through the pinned-header interface.
 */
package ro.ixnenia.wuxing.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ro.ixnenia.wuxing.views.ProductsListView;

/**
 * A list in sections: each section is one header row followed by its item rows. Subclasses give
 * the sections; this class flattens them into list positions.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements ProductsListView.PinnedSectionedHeaderAdapter {

    /**
     * The two view types must stay within 0 to getViewTypeCount() - 1, so the list recycles header
     * views only into headers and item views only into items.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int count = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            // Example: sections of 2 and 3 items give (2 + 1) + (3 + 1) = 7 positions; a section
            // with no items still counts its header row.
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        return isSectionHeader(position) ? null
                : getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        return isSectionHeader(position) ? 0
                : getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isSectionHeader(int position) {
        // A position past the end also yields -1, so it counts as a header.
        return getPositionInSectionForPosition(position) == -1;
    }

    /** The section a list position falls in; the last section for a position past the end. */
    @Override
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position < end) {
                return i;
            }
            start = end;
        }
        return Math.max(0, getSectionCount() - 1);
    }

    /** The item index inside its section, or -1 for the section's header row. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position < end) {
                // With counts 2 and 3, position 3 gives 3 - 3 - 1 = -1, the header of section 1,
                // and position 5 gives 5 - 3 - 1 = 1, its second item.
                return position - start - 1;
            }
            start = end;
        }
        return -1;
    }
}
