/*
 * A RecyclerView that drops its adapter once it leaves its window; the three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.music.akhilsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that discards any attached {@link RecyclerView.Adapter} when detached.
 */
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

        // Passing true also removes and recycles the item views the old adapter had bound.
        swapAdapter(null, true);
    }
}
