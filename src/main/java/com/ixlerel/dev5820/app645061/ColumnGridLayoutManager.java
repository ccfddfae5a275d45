package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Supports setting desired column width when using {@link GridLayoutManager}
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute effective span count, by taking a given desired span count and by growing it
     * as far as necessary so as to reach the desired column width.
     * <p>This method must be called <em>after</em> the layout manager has been attached
     * to a RecyclerView.
     *
     * @param minSpanCount The minimum span count. Which is also the span count if recyclerView is null.
     * @return A column count
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        // Width is zero before the first layout pass. The count is computed again once layout
        // completes, and the minimum is used until then.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.isAutoFitEnabled(context)) {
            // Tries at most nine span counts: minSpanCount up to minSpanCount + 8.
            int maxSpanCount = minSpanCount + 9;
            int viewWidth = recyclerView.getWidth();
            // The desired grid width is split across minSpanCount columns. For example, 1200 / 3
            // gives a target of 400 px per column.
            int desiredColumnWidth = ThemeUtils.getDesiredGridWidth(context) / minSpanCount;

            int newspanCount = minSpanCount;

            // Consider this list of number of columns:
            //   list = [col0, col1, col2, col3, col4, col5, col6, col7, col8]
            // It can happen, that the difference between desired width and column width
            // is slightly better with col5 than with col6, so we would select nevertheless col6,
            // because we also try col7 and col8 which produces worser widths, but hasn't influence
            // on the selection of col5 or col6. Thus we have to remember the last width difference
            // and stop the loop early, if we achieve a minimum and the difference grows again.
            int lastCalculatedDiff = Integer.MAX_VALUE;
            int minCalculatedDiff = Integer.MAX_VALUE;
            // For example, with width 1080, target 400 and min 2: span 2 gives a difference of
            // 140, span 3 gives 40, and span 4 gives 130, so the loop stops and returns 3.
            for (int spanCount = minSpanCount; spanCount < maxSpanCount; spanCount++) {
                int columnWidth = viewWidth / spanCount;
                int curDiff = Math.abs(columnWidth - desiredColumnWidth);
                if (curDiff < minCalculatedDiff) {
                    minCalculatedDiff = curDiff;
                    newspanCount = spanCount;
                } else if (curDiff > lastCalculatedDiff) {
                    break;
                }
                lastCalculatedDiff = curDiff;

            }

            return newspanCount;

        } else {
            int viewWidth = recyclerView.getWidth();
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // spanCount holds the last value set through setSpanCount, which the constructor's super
        // call also goes through.
        int newSpanCount = computeSpanCount(this.spanCount);
        applyComputedSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    private void applyComputedSpanCount(int newSpanCount) {
        super.setSpanCount(newSpanCount);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once per registration.
            View obj = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obj.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                obj.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the outer spanCount, so the result is recomputed from the requested minimum and
            // never drops below it.
            int newSpanCount = computeSpanCount(spanCount);
            applyComputedSpanCount(newSpanCount);
        }
    }

}
