/*
 * Feeds a grid one ImageView cell per avatar, in list order. Images load through the ImageLoader
 * singleton, which must be initialised before the first cell is drawn.
 */
package com.brilevo.garlano.avatar.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilevo.garlano.android.avatar.selection.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One grid cell per avatar, showing its image through the ImageLoader that the picker configured.
 */
public class BTSAvatarAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<Avatar> mAvatars;

	public BTSAvatarAdapter(Context context, List<Avatar> avatars) {
		mInflater = LayoutInflater.from(context);
		mAvatars = avatars;
	}

	@Override
	public int getCount() {
		return mAvatars.size();
	}

	@Override
	public Object getItem(int position) {
		return mAvatars.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a tap's id equals its index in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every cell is an ImageView from the same layout, so a recycled view is reused as is, and
		// displayImage replaces its old image.
		ImageView imageView = (ImageView) (convertView != null ? convertView
				: mInflater.inflate(R.layout.bts_avatar_cell, parent, false));
		ImageLoader.getInstance().displayImage(mAvatars.get(position).imageUri, imageView);
		return imageView;
	}
}
