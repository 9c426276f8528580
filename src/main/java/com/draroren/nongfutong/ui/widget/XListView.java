/*
 * A ListView with a stretchable header for pull-to-refresh and a footer for loading more, both
 * driven from onTouchEvent and onScrollStateChanged. A downward drag at the top grows the header
 * container's height. Releasing it beyond the header's dimension height sets mPullRefreshing and
 * calls onRefresh, and the header stays open until stopRefresh. The footer loads when tapped, or
 * when an upward gesture ends with the last row visible. The owner must call stopRefresh or
 * stopLoadMore when its work ends; until then the flags block any new refresh or load.
 */
package com.draroren.nongfutong.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draroren.nongfutong.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView
 * 头部下拉超过头部高度后松开 → onRefresh；底部“查看更多”点击或滑动到底部 → onLoadMore
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Header and footer states; the footer shows READY the same way as NORMAL.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	// 下拉距离与头部伸长的比例
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no gesture is being tracked. onTouchEvent then starts tracking from whatever event
	 * comes first, even if it is not a DOWN.
	 */
	private float mLastY = -1;
	/**
	 * Where the gesture began. It is compared with the release point to set mScrollUp.
	 */
	private float mDownY = -1;
	/**
	 * True when the last gesture moved up by more than the touch slop. It is read again when
	 * scrolling settles, and cleared when a load starts.
	 */
	private boolean mScrollUp = false;
	private int mTouchSlop;

	/**
	 * The caller's scroll listener; the list itself stays registered as the real one.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderView;
	private LinearLayout mHeaderContainer;
	private View mHeaderContent;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Full header height from the dimension resource. A pull has to pass it to count as ready.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Keeps the footer from being added a second time when setAdapter runs again.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Registers the list through super, because the override below only stores the caller's
		// listener.
		super.setOnScrollListener(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContainer = (LinearLayout) mHeaderView.findViewById(R.id.xlistview_header_container);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// The header is added before any adapter, and it cannot be selected. Pulling changes its
		// container's height, not the header's own height.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// A tap goes through the same guards as the scroll path.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只添加一次，放在所有条目之后
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 开启或关闭下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE keeps the header's space but hides its content. Touches stop stretching it
		// because onTouchEvent checks the flag.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 开启或关闭加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		// Enabling clears any unfinished load and resets the footer text. Disabling only hides the
		// content; the footer view stays in the list.
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 停止刷新，收起头部
	 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running. The header time shows when the refresh
		// stopped, as HH:mm, and the header closes because mPullRefreshing is already false.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time,
					new SimpleDateFormat("HH:mm").format(new Date())));
			mHeaderTime.setVisibility(View.VISIBLE);
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/**
	 * 停止加载更多，底部恢复“查看更多”
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Replaces any earlier listener. Without one, refresh and load still change state and must be
	 * stopped by hand.
	 */
	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Stores the caller's listener instead of replacing the list's own. Both pull detection and
	 * the caller get scroll events.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/**
	 * The pulled height is the container's layout height, not its measured height.
	 */
	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	/**
	 * Negative heights are clamped to 0, so an upward drag cannot shrink the header past closed.
	 */
	private void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	/**
	 * Example: with mHeaderHeight 60, a 54-pixel finger move gives delta 30 after dividing by 1.8,
	 * so the header grows by 30. setSelection(0) keeps the list pinned to the top while the header
	 * grows.
	 */
	private void updateHeaderHeight(float delta) {
		setVisibleHeight((int) delta + getVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		setSelection(0);
	}

	/**
	 * Resizes at once, with no animation. Example: with mHeaderHeight 60 during a refresh, a
	 * header released at 90 settles at 60 and one at 40 stays at 40. When no refresh is running,
	 * the header closes to 0.
	 */
	private void resetHeaderHeight() {
		int height = getVisibleHeight();
		if (height == 0) {
			return;
		}
		// 正在刷新时头部停在完整高度，否则收起
		setVisibleHeight(mPullRefreshing ? Math.min(height, mHeaderHeight) : 0);
	}

	private void setHeaderState(int state) {
		switch (state) {
			case STATE_READY:
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderHint.setText(R.string.xlistview_header_hint_ready);
				break;
			case STATE_LOADING:
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mHeaderHint.setText(R.string.xlistview_header_hint_loading);
				break;
			default:
				mHeaderProgressBar.setVisibility(View.GONE);
				mHeaderHint.setText(R.string.xlistview_header_hint_normal);
				break;
		}
	}

	private void setFooterState(int state) {
		if (state == STATE_LOADING) {
			mFooterProgressBar.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_loading);
		} else {
			mFooterProgressBar.setVisibility(View.GONE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/**
	 * The flag is set before onRefresh, so a stopRefresh called inside the callback still finds it
	 * set.
	 */
	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Disabled loading, a load already running, or a running refresh each refuse the call, so
		// at most one load runs at a time.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		// Clearing the upward flag stops the scroll-idle path from starting a second load for the
		// same gesture.
		mScrollUp = false;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private boolean isAtBottom() {
		// getAdapter here returns the list's wrapping adapter, which also counts the header and
		// footer. So this is true when the footer row is the last visible one.
		return getAdapter() != null && getLastVisiblePosition() == getAdapter().getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Starts tracking when the first event seen is not a DOWN.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
			mDownY = mLastY;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				mDownY = mLastY;
				mScrollUp = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// Stretches only when the list is at its top and either the header is already open
				// or the move is downward. An upward move then shrinks an open header.
				if (mEnablePullRefresh && getFirstVisiblePosition() == 0
						&& (getVisibleHeight() > 0 || deltaY > 0)) {
					// 在顶部继续下拉，拉长头部
					updateHeaderHeight(deltaY / OFFSET_RADIO);
				}
				break;
			// Any other action, including UP and CANCEL, ends the gesture.
			default:
				// Example: with a slop of 16, a finger that went down at 800 and lifted at 700
				// moved 100, so mScrollUp becomes true.
				mScrollUp = mDownY - ev.getRawY() > mTouchSlop;
				mLastY = -1;
				mDownY = -1;
				if (getFirstVisiblePosition() == 0) {
					// A refresh starts only when the header is released beyond full height.
					// resetHeaderHeight then leaves it at full height, because mPullRefreshing is
					// now set.
					if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
						startRefresh();
					}
					resetHeaderHeight();
				}
				if (mScrollUp && isAtBottom()) {
					startLoadMore();
				}
				break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working alongside the
		// pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 上滑惯性滚动停在底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && mScrollUp && isAtBottom()) {
			startLoadMore();
		}
		// Forwarded to the caller after the list's own check.
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * 刷新、加载更多回调
	 */
	public interface IXListViewListener {
		/**
		 * Called from startRefresh; the owner ends the refresh with stopRefresh.
		 */
		void onRefresh();

		/**
		 * Called from startLoadMore; the owner ends it with stopLoadMore, or calls
		 * setPullLoadEnable(false) when nothing is left to load.
		 */
		void onLoadMore();
	}
}
