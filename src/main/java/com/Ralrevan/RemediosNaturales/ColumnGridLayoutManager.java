/*
 * Grid layout manager that, in landscape, raises the span count so each column stays close to a
 * target width: the screen width divided by the base count. It tries the base count plus 0 to 8
 * columns. If the RecyclerView has no width yet, it registers a one-shot layout listener that
 * recomputes the span count after layout.
 */
package com.Ralrevan.RemediosNaturales;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Held weakly and cleared on detach, so the manager holds no strong reference to a detached
	 * view; with no view, computeSpanCount returns its input unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	/**
	 * Example: base 3 on a 1800-pixel screen gives a target of 600. A 1800-pixel view tries 3
	 * columns (600, diff 0), then 4 columns (450, diff 150). Since the difference has grown, the
	 * search stops and keeps 3.
	 */
	protected final int computeSpanCount(final int spanCount){
		int result = spanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null){
			if (recyclerView.getWidth() == 0) {
				ViewTreeObserver observer = recyclerView.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));

			} else {
				int width = recyclerView.getWidth();

				Context context = recyclerView.getContext();
				if (DisplayUtils.isLandscape(context)){
					// Pick the span count whose column width is closest to the
					// base column width:
					final int targetWidth = DisplayUtils.getScreenWidth(context) / spanCount;

					int bestDiff = Integer.MAX_VALUE;
					int bestSpanCount = spanCount;
					int previousDiff = Integer.MAX_VALUE;
					for (int i = 0; i < 9; i++){
						final int candidate = spanCount + i;
						final int columnWidth = width/candidate;
						final int diff = Math.abs(columnWidth - targetWidth);
						if (diff < bestDiff) {
							bestSpanCount = candidate;
							bestDiff = diff;

						} else if (diff > previousDiff){
							break;
						}
						previousDiff = diff;
					}
					result = bestSpanCount;
				}
			}
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Recording the count here means a later attach or layout pass starts from the most
		// recently applied span count.
		columnCount = spanCount;
	}

	protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanRefreshListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself first, so it fires only once per registration; the
				// older call is needed below Jelly Bean.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
		}
	}
}
