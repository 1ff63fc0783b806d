package com.brilevo.garlano.avatar.selection;

import android.view.View;
import android.widget.Adapter;

/**
 * A view whose cells come from an adapter and that reports a tap on one of them.
 */
public interface TwoWayAdapterView<T extends Adapter> {

	interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}
}
