/*
 * The list listens to its own scrolling. On each scroll it asks the adapter for the header of the
 * first visible row's section, measures it if needed and works out how far the next visible header
 * pushes it up. dispatchDraw then paints that header over the rows at that offset. Pinning works
 * only with an adapter implementing PinnedSectionedHeaderAdapter, such as SectionedBaseAdapter.
 */
package ro.ixnenia.wuxing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list in sections whose current section header stays pinned at the top while its items
 * scroll, and is pushed up by the next header.
 */
public class ProductsListView extends ListView implements AbsListView.OnScrollListener {

    public interface PinnedSectionedHeaderAdapter {
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getCount();
    }

    private PinnedSectionedHeaderAdapter mAdapter;
    private View mCurrentHeader;
    private float mHeaderOffset;

    public ProductsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter turns pinning off; the old header is dropped since it belongs to the
        // previous adapter.
        mAdapter = (adapter instanceof PinnedSectionedHeaderAdapter) ? (PinnedSectionedHeaderAdapter) adapter : null;
        mCurrentHeader = null;
        super.setAdapter(adapter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAdapter == null || mAdapter.getCount() == 0 || visibleItemCount == 0) {
            mCurrentHeader = null;
            return;
        }
        int section = mAdapter.getSectionForPosition(firstVisibleItem);
        // The previous header is passed as the recycled view, so the adapter can rebind it instead
        // of inflating a new one.
        mCurrentHeader = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
        if (mCurrentHeader.isLayoutRequested()) {
            // The header is not a child of the list, so it is measured at the list's exact width
            // and its natural height and laid out by hand.
            mCurrentHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mCurrentHeader.layout(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
        }
        mHeaderOffset = 0;
        for (int i = firstVisibleItem + 1; i < firstVisibleItem + visibleItemCount; i++) {
            if (mAdapter.isSectionHeader(i)) {
                float top = getChildAt(i - firstVisibleItem).getTop();
                if (top < mCurrentHeader.getHeight()) {
                    // Example: with a 40 pixel header and the next header's top at 25, the offset
                    // is -15 and the pinned header is drawn 15 pixels higher.
                    mHeaderOffset = top - mCurrentHeader.getHeight();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the header covers the rows beneath it.
        super.dispatchDraw(canvas);
        if (mAdapter != null && mCurrentHeader != null) {
            int saveCount = canvas.save();
            canvas.translate(0, mHeaderOffset);
            mCurrentHeader.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}
