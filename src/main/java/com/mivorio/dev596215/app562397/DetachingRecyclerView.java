/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so once it
 * leaves the screen it no longer holds the adapter or shows the adapter's items.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true removes and recycles the current child
        // views rather than keeping them for a later adapter, so the list stays empty until an
        // adapter is set again.
        swapAdapter(null, true);
    }

}
