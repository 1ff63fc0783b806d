/*
 * Lets Unity open the content activity. The static StartKAMActivity posts to the main thread,
 * where a lazily created shared instance starts the activity from Unity's current activity. The
 * instance passes itself as both the creator callback and the contents callback. Every callback
 * body is empty, so those activity events do nothing here.
 */
package com.garlano.ferrero.kambridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlano.ferrero.MKAppgenActivity;
import com.unity3d.player.UnityPlayer;

public class KAMActivityUnityBridge implements MKAppgenActivity.MKContentsCallbackInterface, MKAppgenActivity.MKCreatorCallbackInterface 
{
    /**
     * Created on first use inside the main-thread runnable, then reused for every later start.
     */
    private static KAMActivityUnityBridge instance=null;
    public KAMActivityUnityBridge(){}
    
    private static KAMActivityUnityBridge getInstance()
    {
        if(instance==null)
        {
            instance = new KAMActivityUnityBridge();
        }
        return instance;
    }
    
    private void _StartKAMActivity(String unityClassName, String contentRootPath, String savePath)
    {
    	// The two false arguments are isFavourite and showFavourite, following the order in
    	// StartActivity's parameter list.
    	MagicKinderKAMActivity.StartActivity(UnityPlayer.currentActivity, unityClassName, contentRootPath, savePath, false, false, this, this);
    }
    
    public static void StartKAMActivity(final String unityClassName, 
                                        final String contentRootPath, 
                                        final String savePath)
    {
        // Posting means the instance is created and the activity is started on the main thread,
        // whichever thread calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run() 
            {
                KAMActivityUnityBridge.getInstance()._StartKAMActivity(unityClassName, contentRootPath, savePath);
            }
        });
    }
    
    /**
     * This callback and all the ones below it are left empty, so sharing, favourites, post-roll
     * and avatar requests from the activity have no effect.
     */
    @Override
    public void openSharingPopup(String mediaPath) 
    {
        
    }

    @Override
    public void onStart(MKAppgenActivity activity) 
    {
        
    }

    @Override
    public void onUserLeaveHint() 
    {
        
    }
    
    @Override
    public void addRemoveToFavourites() 
    {
        
    }

    @Override
    public void openPostRoll(MKAppgenActivity appgenActivity, MKAppgenActivity.MKContentType type) 
    {

    }

    @Override
    public void openAvatarListenView(Context context) 
    {

    }

    @Override
    public void openAvatarRecordView(Context context) 
    {

    }

    
}
