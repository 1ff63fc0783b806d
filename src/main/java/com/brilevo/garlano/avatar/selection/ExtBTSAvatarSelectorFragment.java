/*
 * Fragment version of the avatar picker that shares the dialog's layout. newInstance puts the
 * title, show-default flag and calling action into the argument Bundle, but sets the avatar list
 * on the field directly. onCreate reads the title and action back, onCreateView inflates and finds
 * the views, and onActivityCreated fills the title, wires the close button, sets up the image
 * loader and binds the grid. The selection goes to the hosting activity, which must be an
 * AbstractExtBTSAvatorSelectorActivity, and the close button finishes that activity.
 */
package com.brilevo.garlano.avatar.selection;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ExtBTSAvatarSelectorFragment extends Fragment {
	public static final String TAG = ExtBTSAvatarSelectorFragment.class.getSimpleName();
	
	private static final String BUNDLE_KEY_DIALOG_TITLE = "dialogTitle";
	private static final String BUNDLE_KEY_SHOW_DEFAULT_AVATAR = "showDefaultAvatar";
	private static final String BUNDLE_KEY_CALLING_ACTION = "callingActionBundle";

	public static final String EXTRA_CALLING_ACTION = "callingActionExtra";
	public static final String EXTRA_SELECTED_AVATAR_ID = "selectedAvatarId";
	public static final String DEFAULT_AVATAR_ID = "default";

	public static final int REQUEST_CODE_AVATAR_SELECTOR = -99;
	
	private ViewGroup mContentView;
	private Button mButtonCloseDialog;
	private TextView mTextViewDialogTitle;
	private TwoWayGridView mGridViewAvatarContainer;

	private String mDialogTitle;
	private String mCallingAction;
	/**
	 * Not stored in the arguments, so if the system recreates the fragment only the Bundle values
	 * come back, and this field starts again as an empty list.
	 */
	public List<Avatar> avatars = new ArrayList<Avatar>();

	/**
	 * callingAction must not be null, because sendResult calls equals on it.
	 */
	public static ExtBTSAvatarSelectorFragment newInstance(String dialogTitle, boolean showDefaultAvatar, String callingAction, List<Avatar> avatars) {
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_DIALOG_TITLE, dialogTitle);
		bundle.putBoolean(BUNDLE_KEY_SHOW_DEFAULT_AVATAR, showDefaultAvatar);
		bundle.putString(BUNDLE_KEY_CALLING_ACTION, callingAction);
		
		ExtBTSAvatarSelectorFragment extBTSAvatarSelectorFragment = new ExtBTSAvatarSelectorFragment();
		extBTSAvatarSelectorFragment.setArguments(bundle);
		extBTSAvatarSelectorFragment.avatars = avatars;
		
		return extBTSAvatarSelectorFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
    	// Arguments exist only when the fragment was built through newInstance. Otherwise bundle
    	// is null and the next line throws.
    	Bundle bundle = getArguments();
		mDialogTitle = bundle.getString(BUNDLE_KEY_DIALOG_TITLE);
		mCallingAction = bundle.getString(BUNDLE_KEY_CALLING_ACTION);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mContentView = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_bts_avatar_selector, container, false);
		mButtonCloseDialog = (Button) mContentView.findViewById(R.id.button_closeDialog);
		mTextViewDialogTitle = (TextView) mContentView.findViewById(R.id.textView_dialogTitle);
		mGridViewAvatarContainer = (TwoWayGridView) mContentView.findViewById(R.id.gridView_avatarContainer);
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreate and onCreateView, so both the argument fields and
		// the found views are ready here.
		mTextViewDialogTitle.setText(mDialogTitle);
		
		setupButtonCloseDialog();
		
		// Uses the same cache and scaling options as the dialog: memory and disc caching with
		// power-of-two subsampling.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		DisplayImageOptions imageOptions = builder
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		
		ImageLoaderConfiguration.Builder iBuilder = new ImageLoaderConfiguration.Builder(getActivity());
		
		ImageLoaderConfiguration conf = iBuilder
			.defaultDisplayImageOptions(imageOptions)
			.writeDebugLogs()
			.memoryCache(new WeakMemoryCache())
			.build();
		
		ImageLoader.getInstance().init(conf);

		setupLayoutAvatarContainer();
	}
	
	private void setupButtonCloseDialog() {
		mButtonCloseDialog.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity returns null once the fragment is detached, so a late click does
				// nothing instead of throwing.
				if(getActivity() != null) {
					// This finishes the whole host activity, not just the fragment.
					getActivity().finish();
				}
			}
		});
	}
	
	private void sendResult(String selectedAvatarId) {
		// The cast throws ClassCastException unless the host extends
		// AbstractExtBTSAvatorSelectorActivity. Any action other than RECORD_ACTION goes to the
		// listen callback. Nothing here closes the picker, so the host decides what happens next.
		if(getActivity() != null) {
			if(mCallingAction.equals(AbstractExtBTSAvatorSelectorActivity.RECORD_ACTION)) {
				((AbstractExtBTSAvatorSelectorActivity)getActivity()).OnAvatarSelectedToRecord(selectedAvatarId);
			} else {
				((AbstractExtBTSAvatorSelectorActivity)getActivity()).OnAvatarSelectedToListen(selectedAvatarId);
			}
		}
	}
	
	private void setupLayoutAvatarContainer() {
		final BTSAvatarAdapter adapter = new BTSAvatarAdapter(getActivity(), avatars);
		mGridViewAvatarContainer.setAdapter(adapter);
		mGridViewAvatarContainer.setSelector(android.R.color.transparent);
		mGridViewAvatarContainer.setSmoothScrollbarEnabled(true);

		mGridViewAvatarContainer.setOnItemClickListener(new  TwoWayAdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
		    
		    // The tapped position indexes the adapter. For example, the first cell passes position
		    // 0 and sends that avatar's identifier to sendResult.
		    sendResult(((Avatar) adapter.getItem(position)).identifier);
		  }
		});
		
	}
}
