/*
 * Lets callers register a TwoWayAdapterView listener on a framework GridView. Each framework tap
 * is wrapped and forwarded with this grid as the parent.
 */
package com.brilevo.garlano.avatar.selection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The framework's grid, reporting taps to a TwoWayAdapterView.OnItemClickListener.
 */
public class TwoWayGridView extends GridView implements TwoWayAdapterView<ListAdapter> {

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final TwoWayAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes this grid rather than the framework AdapterView, so the listener receives
				// the TwoWayAdapterView type it declares.
				listener.onItemClick(TwoWayGridView.this, view, position, id);
			}
		});
	}
}
