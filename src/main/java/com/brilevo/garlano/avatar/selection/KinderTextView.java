/*
 * A TextView that loads a font from the app's assets in each of its three constructors. The font
 * applies both when the view is built in code and when it is inflated from XML.
 */
package com.brilevo.garlano.avatar.selection;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class KinderTextView extends TextView {

	public KinderTextView(Context context) {
		super(context);
		setFontStyle();
	}

	public KinderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFontStyle();
	}

	public KinderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFontStyle();
	}
	
	private void setFontStyle() {
		// The font file must sit at the root of the assets folder, or creating the typeface fails.
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(),
				"LondrinaSolid-Regular-small.otf");
		setTypeface(typeFace);
	}	

}
