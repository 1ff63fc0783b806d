/*
 * Opens a content-reader activity from a static helper and tells Unity when the activity is
 * destroyed. StartActivity saves the Unity object name in a static field, stores the creator
 * callback and puts the paths and favourite flags into the launch intent. onDestroy reads that
 * static name, so a later StartActivity call changes which object receives the close message.
 */
package com.garlano.ferrero.kambridge;

import android.content.Context;
import android.content.Intent;

import com.garlano.ferrero.MKAppgenActivity;
import com.unity3d.player.UnityPlayer;

public class MagicKinderKAMActivity extends MKAppgenActivity
{
    private static String UnityClassName;
    
    public MagicKinderKAMActivity()
    {
        super();
    }
    
    public static void StartActivity (Context context, String unityClassName, String rootPath,
	    								String savePath, boolean isFavourite, boolean showFavourite,
					       				MKCreatorCallbackInterface creatorDelegate,
					       				MKContentsCallbackInterface contentsDelegate)
    {
        UnityClassName = unityClassName;
        
        Intent readerIntent = new Intent (context, MagicKinderKAMActivity.class);
        // Assigned from a static method without qualification, so delegate is a static field
        // inherited from the base activity. Only the creator callback is stored here.
        delegate = creatorDelegate;
        readerIntent.putExtra ("rootPath", rootPath);
        readerIntent.putExtra ("savePath", savePath);
        readerIntent.putExtra ("isFavourite", isFavourite);
        readerIntent.putExtra ("showFavourite", showFavourite);
        // This flag suppresses the onUserLeaveHint callback on the current front activity while
        // the new one comes forward.
        readerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(readerIntent);
        
    }
    
    @Override
    public void onDestroy ()
    {
        // Sends an empty argument before calling super.onDestroy, using whatever name the most
        // recent StartActivity call stored.
        UnityPlayer.UnitySendMessage(UnityClassName, "OnKAMClosed", "");
        super.onDestroy ();
    }
}
