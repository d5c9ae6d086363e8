package listener;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within a few items of its end. It asks
 * once per page: the next request waits until the list has grown past the size it had at the
 * last request.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /** How many items before the end the next page is requested. */
    private static final int VISIBLE_THRESHOLD = 5;

    /** The item count when the last load finished. */
    private int previousTotal = 0;
    /** True while waiting for a requested page to arrive. */
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            loading = true;
            onLoadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Called once each time the list nears its end after having grown.
     */
    public abstract void onLoadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
