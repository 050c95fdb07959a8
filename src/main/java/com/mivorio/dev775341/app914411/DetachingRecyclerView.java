/*
 * A RecyclerView that gives up its adapter each time it is detached from its window.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Swapping in a null adapter with true removes and recycles the current item views, so the
		// detached view keeps no adapter.
		swapAdapter(null, true);
	}
}
