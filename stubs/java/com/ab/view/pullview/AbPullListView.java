// Stand-in for AndBase's AbPullListView: a ListView with one pull-to-refresh header row
// (position 0) and a load-more footer row.
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.listener.AbOnListViewListener;

public class AbPullListView extends ListView implements AbsListView.OnScrollListener {

	private static final String HEADER_NORMAL = "下拉刷新";
	private static final String HEADER_REFRESHING = "正在刷新...";
	private static final String FOOTER_NORMAL = "加载更多";
	private static final String FOOTER_LOADING = "正在加载...";

	private TextView mHeaderView;
	private TextView mFooterView;
	private AbOnListViewListener mListViewListener;
	private boolean mRefreshing;
	private boolean mLoading;
	/** Distance in px a downward drag must cover to start a refresh. */
	private final float mPullDistance;
	private float mDownY = -1;

	public AbPullListView(Context context) {
		super(context);
		mPullDistance = 50 * context.getResources().getDisplayMetrics().density;
		init(context);
	}

	public AbPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = 50 * context.getResources().getDisplayMetrics().density;
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (mPullDistance / 4);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(padding, padding, padding, padding);
		mHeaderView.setText(HEADER_NORMAL);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(padding, padding, padding, padding);
		mFooterView.setText(FOOTER_NORMAL);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);

		super.setOnScrollListener(this);
	}

	public void setAbOnListViewListener(AbOnListViewListener listener) {
		mListViewListener = listener;
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderView.setText(HEADER_NORMAL);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterView.setText(FOOTER_NORMAL);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0) {
				mDownY = ev.getY();
			}
			// A drag down far enough while the first row is visible starts a refresh.
			if (!mRefreshing && getFirstVisiblePosition() == 0) {
				if (ev.getY() - mDownY >= mPullDistance) {
					mDownY = -1;
					startRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh() {
		if (mRefreshing || mListViewListener == null) {
			return;
		}
		mRefreshing = true;
		mHeaderView.setText(HEADER_REFRESHING);
		mListViewListener.onRefresh();
	}

	private void startLoadMore() {
		if (mLoading || mListViewListener == null) {
			return;
		}
		mLoading = true;
		mFooterView.setText(FOOTER_LOADING);
		mListViewListener.onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only a list scrolled down far enough to show the footer loads more; a list that fits
		// on screen loads more when the footer is tapped.
		if (firstVisibleItem > 0 && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
