package com.brilevo.garlano.avatar.selection;

import android.app.Activity;

/**
 * Host of an ExtBTSAvatarSelectorFragment: it receives the avatar chosen there.
 */
public abstract class AbstractExtBTSAvatorSelectorActivity extends Activity {
	/** The calling action that routes a choice to OnAvatarSelectedToRecord; any other goes to listen. */
	public static final String RECORD_ACTION = "record";

	public abstract void OnAvatarSelectedToRecord(String avatarId);

	public abstract void OnAvatarSelectedToListen(String avatarId);
}
