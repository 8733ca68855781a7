/*
 * A ListView that asks a listener for more rows when scrolling stops at the bottom, showing a
 * footer while rows load. init inflates the footer, hides it with GONE and a negative bottom
 * padding, adds it as a non-selectable footer and registers the view as its own scroll listener.
 * onScroll records the end of the visible range and the total count, and onScrollStateChanged
 * compares them once scrolling goes idle. The caller must call onLoadComplete when its load
 * finishes, because until then the loading flag blocks every further onLoadMore call.
 */
package com.app.commonlib.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.app.commonlib.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private LayoutInflater inflater;
	/**
	 * Count reported by onScroll, which includes the footer row.
	 */
	private int totalItemCount;
	/**
	 * Position just past the last visible row, so it equals totalItemCount only when the final row
	 * is on screen.
	 */
	private int lastVisibleItem;
	/**
	 * Set when onLoadMore fires and cleared only by onLoadComplete.
	 */
	private boolean loading;
	private LoadMoreListView.OnLoadMoreListener loadMoreListener;

	// 加载更多的view
	private View footerView;

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 加载更多的回调接口，加载完成后由外部调用onLoadComplete
	 *
	 */
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	@SuppressLint("InflateParams")
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// 得到加载更多的view
		footerView = inflater.inflate(R.layout.load_more_footer, null, false);
		footerView.setVisibility(View.GONE);
		// 设置隐藏footer: before layout getHeight is 0, so the measured height is used
		footerView.measure(0, 0);
		// Pulls the bottom edge up by the footer's full height so it takes no space even after a
		// layout pass.
		footerView.setPadding(0, 0, 0, 0 - footerView.getMeasuredHeight());
		// 添加为footer
		addFooterView(footerView, null, false);
		// 监听滚动
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 10 and 5 visible gives 15, which matches a total of 15 only when
		// the last row is showing.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checking only on the idle state means a fling past the bottom triggers one load when it
		// stops, not one per scroll frame.
		if (totalItemCount == lastVisibleItem
				&& scrollState == SCROLL_STATE_IDLE) {

			Log.v("isLoading", "yes");
			// Guards against a second request while the first is still running.
			if (!loading) {
				loading = true;
				// 显示加载更多
				footerView.setVisibility(View.VISIBLE);
				footerView.setPadding(0, 0, 0, 0);
				loadMoreListener.onLoadMore();
			}
		}
	}

	/**
	 * 外部实现加载更多的接口，然后在加载完成的时候调用onLoadComplete
	 */
	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * 加载完成
	 */
	public void onLoadComplete() {
		// 隐藏加载更多
		footerView.setVisibility(View.GONE);
		// After layout getHeight gives the real height, so the footer is pulled fully back out of
		// view.
		footerView.setPadding(0, 0, 0, 0 - footerView.getHeight());
		loading = false;
	}
}
