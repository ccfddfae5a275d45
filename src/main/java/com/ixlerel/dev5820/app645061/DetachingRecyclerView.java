/*
 * A RecyclerView that gives up its adapter when it leaves its window; the three constructors only
 * pass their arguments to RecyclerView.
 */
package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This subclass of RecyclerView detaches the adapter when View is detached.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs,
                                 final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true argument also removes and recycles the views on screen. This runs after the
        // superclass detach so that RecyclerView's own cleanup happens first.
        swapAdapter(null, true);
    }

}
