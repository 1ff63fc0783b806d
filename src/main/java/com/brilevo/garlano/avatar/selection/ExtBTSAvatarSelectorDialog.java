/*
 * Shows a themed, titleless dialog with a grid of avatars and reports the identifier of the tapped
 * one through static AvatarSelectionAndroidBridge callbacks. newInstance stores the title, calling
 * action and list in fields, and onCreate reads them when the dialog is first shown. onCreate
 * inflates the layout, finds the views, sets the title, wires the close button, sets up the shared
 * image loader once, and then binds the list to the grid through BTSAvatarAdapter. A tap sends the
 * identifier to the record or listen callback, chosen by the calling action, and then dismisses
 * the dialog.
 */
package com.brilevo.garlano.avatar.selection;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilevo.garlano.android.avatar.selection.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ExtBTSAvatarSelectorDialog extends Dialog {
	public static final String TAG = ExtBTSAvatarSelectorDialog.class.getSimpleName();

	private static final String BUNDLE_KEY_DIALOG_TITLE = "dialogTitle";
	private static final String BUNDLE_KEY_SHOW_DEFAULT_AVATAR = "showDefaultAvatar";
	private static final String BUNDLE_KEY_CALLING_ACTION = "callingActionBundle";

	public static final String EXTRA_CALLING_ACTION = "callingActionExtra";
	public static final String EXTRA_SELECTED_AVATAR_ID = "selectedAvatarId";
	public static final String DEFAULT_AVATAR_ID = "default";

	public static final int REQUEST_CODE_AVATAR_SELECTOR = -99;

	private Button mButtonCloseDialog;
	private TextView mTextViewDialogTitle;
	private TwoWayGridView mGridViewAvatarContainer;

	private String mDialogTitle;
	private String mCallingAction;
	/**
	 * The adapter is built with this list reference in onCreate, so putting a new list here after
	 * the dialog is shown does not change the grid.
	 */
	public List<Avatar> avatars = new ArrayList<Avatar>();

	public ExtBTSAvatarSelectorDialog(Activity activity) {
		super(activity, R.style.DialogTheme);
	}

	/**
	 * Values are set straight on the fields instead of through a Bundle, so they must be in place
	 * before show() triggers onCreate. callingAction must not be null, because sendResult calls
	 * equals on it.
	 */
	public static ExtBTSAvatarSelectorDialog newInstance(Activity activity,
			String dialogTitle, boolean showDefaultAvatar,
			String callingAction, List<Avatar> avatars) {
		ExtBTSAvatarSelectorDialog extBTSAvatarSelectorDialog = new ExtBTSAvatarSelectorDialog(
				activity);

		extBTSAvatarSelectorDialog.mDialogTitle = dialogTitle;
		extBTSAvatarSelectorDialog.mCallingAction = callingAction;
		extBTSAvatarSelectorDialog.avatars = avatars;

		return extBTSAvatarSelectorDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires the window feature request to come before setContentView and throws if
		// content has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_fragment_bts_avatar_selector);

		// The inflated layout must contain these three ids, because the views are used right away
		// without null checks.
		mButtonCloseDialog = (Button) findViewById(R.id.button_closeDialog);
		mTextViewDialogTitle = (TextView) findViewById(R.id.textView_dialogTitle);
		mGridViewAvatarContainer = (TwoWayGridView) findViewById(R.id.gridView_avatarContainer);

		mTextViewDialogTitle.setText(mDialogTitle);
		setupButtonCloseDialog();

		// Images are cached in memory and on disc and decoded with power-of-two subsampling, which
		// keeps bitmap memory down for a grid of many tiles.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		DisplayImageOptions imageOptions = builder.cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		ImageLoaderConfiguration.Builder iBuilder = new ImageLoaderConfiguration.Builder(
				this.getContext());

		// WeakMemoryCache lets the garbage collector reclaim cached bitmaps under memory pressure.
		ImageLoaderConfiguration conf = iBuilder
				.defaultDisplayImageOptions(imageOptions).writeDebugLogs()
				.memoryCache(new WeakMemoryCache())
				.build();

		// ImageLoader is a process-wide singleton, so only the first configuration applied takes
		// effect. Later dialogs reuse it and do not initialise it again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(conf);
		}

		setupLayoutAvatarContainer();
	}

	private void setupButtonCloseDialog() {
		mButtonCloseDialog.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Any action other than RECORD_ACTION goes to the listen callback, including unknown values.
	 * Dismissing afterwards means a single tap ends the selection.
	 */
	private void sendResult(String selectedAvatarId) {
		if(mCallingAction.equals(AbstractExtBTSAvatorSelectorActivity.RECORD_ACTION)) {
			AvatarSelectionAndroidBridge.OnAvatarSelectedToRecord(selectedAvatarId);
		} else {
			AvatarSelectionAndroidBridge.OnAvatarSelectedToListen(selectedAvatarId);
		}
		dismiss();
	}

	private void setupLayoutAvatarContainer() {
		final BTSAvatarAdapter adapter = new BTSAvatarAdapter(this.getContext(), avatars);
		mGridViewAvatarContainer.setAdapter(adapter);
		// A transparent selector hides the default pressed highlight on grid cells.
		mGridViewAvatarContainer.setSelector(android.R.color.transparent);
		mGridViewAvatarContainer.setSmoothScrollbarEnabled(true);

		mGridViewAvatarContainer
				.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(TwoWayAdapterView<?> parent,
							View view, int position, long id) {
						// The position indexes the adapter directly. For example, tapping the
						// third cell passes position 2 and sends that avatar's identifier.
						sendResult(((Avatar) adapter.getItem(position)).identifier);
					}
				});

	}
}
