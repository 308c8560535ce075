/*
 * setAdapter registers an observer, and every change it reports runs populate. populate moves the
 * old item views into a scrap pool by view type, empties the columns, and builds every position
 * again, placing each cell by its measured height. Scrolling of the inner ScrollView and the touch
 * state seen in dispatchTouchEvent drive the scroll-state changes; the idle check for them is
 * posted and reposted on the view's handler. Outside code sees positions in FlatAdapter's order,
 * which the visibility lookups and the cell click listener also use; top views stay outside that
 * numbering.
 */
package com.dravivex.mamaweibao.wf;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling list that lays an adapter's views out in 2 columns, each new item going
 * to the column that is shortest so far, with full-width header views above and footer views below.
 * <p>
 * Built on a ScrollView holding: the top views of subclasses (e.g. a pull-down header), the
 * headers, a row of column LinearLayouts and the footers. Every item view sits in a clickable
 * cell; tapping it calls the item click listener with its position in {@link #getAdapter()}
 * (headers first). The adapter's views are all made when its data changes; views of the previous
 * round are handed back to getView as convertView.
 * <p>
 * An {@link OnScrollListener} hears the scroll state (touch scroll, fling, idle some 80 ms after
 * the scrolling stops) and every scroll, like AbsListView's.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	/**
	 * The constant values are the same as those of AbsListView.OnScrollListener.
	 */
	public interface OnScrollListener {
		/** Not scrolling. */
		int SCROLL_STATE_IDLE = 0;
		/** Scrolling with a finger on the screen. */
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		/** Still scrolling after the finger was lifted. */
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private static final int DEFAULT_COLUMN_COUNT = 2;
	/** Time without scrolling after which the list counts as idle, in milliseconds. */
	private static final int IDLE_DELAY = 80;

	/**
	 * Holds everything else; the list itself only wraps this ScrollView.
	 */
	private final InnerScrollView mScrollView;
	/**
	 * Stacks, from the top down: the top views, the headers, the column row and the footers.
	 */
	private final LinearLayout mContent;
	private final LinearLayout mTopContainer;
	private final LinearLayout mHeaderContainer;
	private final LinearLayout mColumnsRow;
	private final LinearLayout mFooterContainer;
	private final LinearLayout[] mColumns;
	private final ArrayList<View> mHeaderViews = new ArrayList<View>();
	private final ArrayList<View> mFooterViews = new ArrayList<View>();
	/** The cell of each adapter item, by adapter position. */
	private final ArrayList<FrameLayout> mCells = new ArrayList<FrameLayout>();
	/**
	 * Cells freed by the last populate; they are taken from the end when items are laid out again.
	 */
	private final ArrayList<FrameLayout> mSpareCells = new ArrayList<FrameLayout>();
	private final FlatAdapter mFlatAdapter = new FlatAdapter();

	private ListAdapter mAdapter;
	/**
	 * Any change or invalidation rebuilds every item view, so the cost grows with the adapter's
	 * count rather than with the number of visible rows.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	private OnScrollListener mOnScrollListener;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; scrolls while it is true count as
	 * touch scrolls, and later ones count as fling.
	 */
	private boolean mTouching;
	private final Runnable mIdleCheck = new Runnable() {
		@Override
		public void run() {
			// A finger still down keeps the current state; the UP handling posts the check again.
			if (!mTouching) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	private final View.OnClickListener mCellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View cell) {
			// A cell's index in mCells is its adapter position; a cell left over from an adapter
			// that has since shrunk is ignored.
			int index = mCells.indexOf(cell);
			if (index < 0 || mAdapter == null || index >= mAdapter.getCount()) {
				return;
			}
			View itemView = ((ViewGroup) cell).getChildCount() > 0 ? ((ViewGroup) cell).getChildAt(0) : cell;
			// The position is offset by the header count to match getAdapter(); for example, with
			// 2 headers the cell at index 3 reports position 5. The item view is passed rather
			// than the cell when the cell holds one.
			performItemClick(itemView, mHeaderViews.size() + index, mAdapter.getItemId(index));
		}
	};

	public PLA_AbsListView(Context context) {
		this(context, null);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScrollView = new InnerScrollView(context);
		// Lets the content fill the viewport when it is shorter than the list.
		mScrollView.setFillViewport(true);
		mScrollView.setVerticalScrollBarEnabled(true);
		addView(mScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mContent = newVertical(context);
		mScrollView.addView(mContent, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTopContainer = newVertical(context);
		mHeaderContainer = newVertical(context);
		mColumnsRow = new LinearLayout(context);
		mColumnsRow.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContainer = newVertical(context);
		mContent.addView(mTopContainer, fullWidth());
		mContent.addView(mHeaderContainer, fullWidth());
		mContent.addView(mColumnsRow, fullWidth());
		mContent.addView(mFooterContainer, fullWidth());

		mColumns = new LinearLayout[DEFAULT_COLUMN_COUNT];
		for (int i = 0; i < DEFAULT_COLUMN_COUNT; i++) {
			LinearLayout column = newVertical(context);
			// A width of 0 with weight 1 gives each column an equal share of the row.
			mColumnsRow.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			mColumns[i] = column;
		}
	}

	private static LinearLayout newVertical(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private static LinearLayout.LayoutParams fullWidth() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Full-width params keeping a fixed height the view may already ask for. */
	private static LinearLayout.LayoutParams fullWidthFor(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// A non-negative height is a fixed pixel height; MATCH_PARENT and WRAP_CONTENT are
		// negative and become WRAP_CONTENT.
		int height = lp != null && lp.height >= 0 ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
	}

	private static void detach(View v) {
		// A view that still has a parent cannot be added elsewhere, so it is first removed from
		// its old parent.
		ViewParent parent = v.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(v);
		}
	}

	/** Adds a view above the headers that is no list position (for a subclass's own header). */
	protected void addTopView(View v) {
		detach(v);
		mTopContainer.addView(v, fullWidthFor(v));
	}

	/** Whether the list shows its very top. */
	protected boolean isAtTop() {
		return mScrollView.getScrollY() <= 0;
	}

	public void addHeaderView(View v) {
		detach(v);
		mHeaderViews.add(v);
		mHeaderContainer.addView(v, fullWidthFor(v));
		// Adding a header moves every item and footer position down by one, so the position
		// wrapper is notified.
		mFlatAdapter.notifyDataSetChanged();
	}

	public void addFooterView(View v) {
		detach(v);
		mFooterViews.add(v);
		mFooterContainer.addView(v, fullWidthFor(v));
		mFlatAdapter.notifyDataSetChanged();
	}

	/** Removes a footer view; returns false if it was none. */
	public boolean removeFooterView(View v) {
		// Only views that were added as footers are removed; for any other view the container is
		// left untouched.
		if (!mFooterViews.remove(v)) {
			return false;
		}
		mFooterContainer.removeView(v);
		mFlatAdapter.notifyDataSetChanged();
		return true;
	}

	public int getFooterViewsCount() {
		return mFooterViews.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter must stop calling populate on this list.
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Runs even for a null adapter, which clears the columns.
		populate();
	}

	/**
	 * The adapter as the item click listener sees positions: with header or footer views, a
	 * wrapper in which the headers come first (their items are null) and the footers last;
	 * otherwise the adapter that was set.
	 */
	@Override
	public ListAdapter getAdapter() {
		if (mHeaderViews.isEmpty() && mFooterViews.isEmpty()) {
			return mAdapter;
		}
		return mFlatAdapter;
	}

	/** The number of positions: headers, adapter items and footers. */
	public int getCount() {
		return mHeaderViews.size() + (mAdapter == null ? 0 : mAdapter.getCount()) + mFooterViews.size();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/** The first position with a view on screen (0 when nothing is laid out). */
	public int getFirstVisiblePosition() {
		// Works in content coordinates, where the visible window is [scrollY, scrollY + height).
		// Headers are checked in order, then cells by adapter index, then footers.
		int top = mScrollView.getScrollY();
		int bottom = top + mScrollView.getHeight();
		int position = 0;
		for (View v : mHeaderViews) {
			if (isShown(v, mHeaderContainer.getTop(), top, bottom)) {
				return position;
			}
			position++;
		}
		int first = -1;
		for (int i = 0; i < mCells.size(); i++) {
			// A cell's top in the content is the column row's top plus its column's top plus its
			// own top. Cells are scanned by adapter index rather than by screen height, so the
			// match is the lowest index on screen.
			if (isShown(mCells.get(i), mColumnsRow.getTop() + ((View) mCells.get(i).getParent()).getTop(), top, bottom)) {
				first = i;
				break;
			}
		}
		if (first >= 0) {
			return position + first;
		}
		position += mCells.size();
		for (View v : mFooterViews) {
			if (isShown(v, mFooterContainer.getTop(), top, bottom)) {
				return position;
			}
			position++;
		}
		// If no view is on screen at all, the result is 0.
		return 0;
	}

	/**
	 * The last position with a view on screen. Scrolled to the very bottom (or with everything on
	 * screen) that is the last position, even when the last footer is hidden.
	 */
	public int getLastVisiblePosition() {
		int count = getCount();
		int top = mScrollView.getScrollY();
		int bottom = top + mScrollView.getHeight();
		// At the end the last position is returned, even if the last footer is GONE. For example,
		// with content of 2000 px, a list of 800 px and scrollY 1200, bottom reaches 2000. A
		// scroll listener that waits for the last position relies on this.
		if (bottom >= mContent.getHeight()) {
			return count - 1;
		}
		int position = count - 1;
		// Footers are walked from the last one back, counting positions down from count - 1.
		for (int i = mFooterViews.size() - 1; i >= 0; i--) {
			if (isShown(mFooterViews.get(i), mFooterContainer.getTop(), top, bottom)) {
				return position;
			}
			position--;
		}
		int last = -1;
		// All cells are scanned because the columns interleave indexes; the highest index on
		// screen wins.
		for (int i = 0; i < mCells.size(); i++) {
			FrameLayout cell = mCells.get(i);
			if (isShown(cell, mColumnsRow.getTop() + ((View) cell.getParent()).getTop(), top, bottom)) {
				last = i;
			}
		}
		if (last >= 0) {
			return mHeaderViews.size() + last;
		}
		for (int i = mHeaderViews.size() - 1; i >= 0; i--) {
			if (isShown(mHeaderViews.get(i), mHeaderContainer.getTop(), top, bottom)) {
				return i;
			}
		}
		// When nothing is found from the footers down to the headers, the first visible position
		// is used.
		return Math.max(0, getFirstVisiblePosition());
	}

	/** Whether view v, whose parent starts at parentTop in the content, is in [top, bottom). */
	private static boolean isShown(View v, int parentTop, int top, int bottom) {
		// Only a GONE or detached view counts as hidden; an INVISIBLE view still counts as shown.
		// The range is half-open, so a view that ends exactly at top is off screen.
		if (v.getVisibility() == View.GONE || v.getParent() == null) {
			return false;
		}
		int viewTop = parentTop + v.getTop();
		int viewBottom = parentTop + v.getBottom();
		return viewBottom > top && viewTop < bottom;
	}

	/** Makes the item views anew from the adapter and deals them to the columns. */
	private void populate() {
		// Take the item views out of their cells, to pass them back to the adapter.
		SparseArray<List<View>> scrap = new SparseArray<List<View>>();
		for (FrameLayout cell : mCells) {
			if (cell.getChildCount() > 0) {
				View itemView = cell.getChildAt(0);
				// The cell's tag is the view type of the item view in it.
				Object type = cell.getTag();
				cell.removeAllViews();
				if (type instanceof Integer) {
					List<View> views = scrap.get((Integer) type);
					if (views == null) {
						views = new ArrayList<View>();
						scrap.put((Integer) type, views);
					}
					views.add(itemView);
				}
			}
			// Every cell returns to the spare pool, whether or not it held a view.
			mSpareCells.add(cell);
		}
		mCells.clear();
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}

		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int columnWidth = columnWidth();
		int[] heights = new int[mColumns.length];
		for (int i = 0; i < count; i++) {
			// A negative type, such as IGNORE_ITEM_VIEW_TYPE, gets no convertView, so such views
			// are never reused.
			int type = mAdapter.getItemViewType(i);
			View convertView = null;
			if (type >= 0) {
				List<View> views = scrap.get(type);
				if (views != null && !views.isEmpty()) {
					convertView = views.remove(views.size() - 1);
				}
			}
			// A spare cell is reused when one exists; new cells get the click listener.
			FrameLayout cell = mSpareCells.isEmpty() ? newCell() : mSpareCells.remove(mSpareCells.size() - 1);
			View itemView = mAdapter.getView(i, convertView, cell);
			if (itemView == null) {
				// A null view is replaced by an empty View, so mCells keeps exactly one cell per
				// adapter position.
				itemView = new View(getContext());
			}
			// The adapter may return a view that is attached elsewhere; it must be detached before
			// it goes into the cell.
			detach(itemView);
			// The tag records the view type for the next populate's scrap pool.
			cell.setTag(Integer.valueOf(type));
			ViewGroup.LayoutParams lp = itemView.getLayoutParams();
			int height = lp != null && lp.height >= 0 ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
			cell.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

			// The item goes to the column that is shortest so far (the leftmost on a tie).
			cell.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Heights are measured at the column width with no height limit, before any layout.
			// For example, heights {300, 250} send the next item to column 1, while {0, 0} send it
			// to column 0, because only a strictly smaller height moves the target.
			int target = 0;
			for (int c = 1; c < heights.length; c++) {
				if (heights[c] < heights[target]) {
					target = c;
				}
			}
			heights[target] += cell.getMeasuredHeight();
			mColumns[target].addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mCells.add(cell);
		}
		// Item and footer positions have changed, so the wrapper is notified.
		mFlatAdapter.notifyDataSetChanged();
	}

	private FrameLayout newCell() {
		FrameLayout cell = new FrameLayout(getContext());
		cell.setOnClickListener(mCellClickListener);
		return cell;
	}

	/** The width of one column, estimated from the screen before the first layout. */
	private int columnWidth() {
		// Fallback order: the column row's laid-out width, then this view's width less padding,
		// then the screen width. For example, 1080 px with no column padding gives 540 px per
		// column. The minimum of 1 keeps the EXACTLY spec positive.
		int width = mColumnsRow.getWidth();
		if (width <= 0) {
			width = getWidth() - getPaddingLeft() - getPaddingRight();
		}
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		LinearLayout column = mColumns[0];
		return Math.max(1, width / mColumns.length - column.getPaddingLeft() - column.getPaddingRight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is always passed on; only the touch flag and the idle check are updated here.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			// Scrolling that stopped while the finger was down gets no further scroll callbacks,
			// so the idle check is posted here; a fling keeps reposting it from onInnerScroll.
			if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				removeCallbacks(mIdleCheck);
				postDelayed(mIdleCheck, IDLE_DELAY);
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void onInnerScroll() {
		setScrollState(mTouching ? OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : OnScrollListener.SCROLL_STATE_FLING);
		if (mOnScrollListener != null) {
			int first = getFirstVisiblePosition();
			int last = getLastVisiblePosition();
			// visibleItemCount is last - first + 1, floored at 0; for example, first 2 and last 5
			// give 4.
			mOnScrollListener.onScroll(this, first, Math.max(0, last - first + 1), getCount());
		}
		// Each scroll step pushes the idle check back, so idle comes IDLE_DELAY ms after the last
		// step; while a finger is down nothing is posted.
		removeCallbacks(mIdleCheck);
		if (!mTouching) {
			postDelayed(mIdleCheck, IDLE_DELAY);
		}
	}

	private void setScrollState(int state) {
		// Listeners hear only real state changes, not every scroll step.
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change with items present needs a new layout, since height does not affect
		// column width. The rebuild is posted, so populate runs after this size pass rather than
		// inside it.
		if (w != oldw && mAdapter != null && mAdapter.getCount() > 0) {
			// The columns were dealt for an estimated width; deal them again for the real one.
			post(new Runnable() {
				@Override
				public void run() {
					populate();
				}
			});
		}
	}

	/** The ScrollView inside, reporting its scrolling to the list. */
	private class InnerScrollView extends ScrollView {
		InnerScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// Every change of scroll position, whether from touch, fling or code, goes through
			// onInnerScroll.
			onInnerScroll();
		}
	}

	/** Headers, then the adapter's items, then footers; header and footer items are null. */
	private class FlatAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return PLA_AbsListView.this.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Header and footer positions map to no adapter item and give null; for example, with
			// 2 headers, position 2 is adapter item 0.
			int index = position - mHeaderViews.size();
			if (index >= 0 && mAdapter != null && index < mAdapter.getCount()) {
				return mAdapter.getItem(index);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			int index = position - mHeaderViews.size();
			if (index >= 0 && mAdapter != null && index < mAdapter.getCount()) {
				return mAdapter.getItemId(index);
			}
			// Returns -1 for header and footer positions.
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			int index = position - mHeaderViews.size();
			// Headers and footers are never enabled.
			return index >= 0 && mAdapter != null && index < mAdapter.getCount() && mAdapter.isEnabled(index);
		}

		@Override
		public int getItemViewType(int position) {
			int index = position - mHeaderViews.size();
			if (index >= 0 && mAdapter != null && index < mAdapter.getCount()) {
				return mAdapter.getItemViewType(index);
			}
			// Returns IGNORE_ITEM_VIEW_TYPE for headers and footers, so callers do not recycle
			// them.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public int getViewTypeCount() {
			// A null adapter still reports one view type, since an adapter must have at least one.
			return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headers = mHeaderViews.size();
			if (position < headers) {
				// Header and footer positions return the same view instances that the list shows.
				return mHeaderViews.get(position);
			}
			int index = position - headers;
			int items = mAdapter == null ? 0 : mAdapter.getCount();
			if (index < items) {
				return mAdapter.getView(index, convertView, parent);
			}
			// Positions past the footers are not checked, so position must be below getCount().
			return mFooterViews.get(index - items);
		}
	}
}
