/*
 * RecyclerView subclass whose only added behavior is clearing its adapter on window detach; the
 * three constructors pass straight through to RecyclerView.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Detaches the adapter whenever the view is detached from its window.
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true to swapAdapter also removes and recycles the child views currently shown,
        // not just the adapter.
        this.swapAdapter(null, true);
    }
}
