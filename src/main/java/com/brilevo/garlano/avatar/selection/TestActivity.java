/*
 * An activity that only runs the base onCreate and sets no content view.
 */
package com.brilevo.garlano.avatar.selection;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
