package com.garlano.ferrero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the screens that show the content under rootPath. It reads the extras it is started
 * with and tells the creator delegate when it starts and when the user leaves it.
 */
public class MKAppgenActivity extends Activity
{
    /**
     * Static, so it must be set before the activity starts (StartActivity does).
     */
    public static MKCreatorCallbackInterface delegate;

    protected String rootPath;
    protected String savePath;
    protected boolean isFavourite;
    protected boolean showFavourite;

    public enum MKContentType
    {
    }

    public interface MKCreatorCallbackInterface
    {
        void onStart(MKAppgenActivity activity);
        void onUserLeaveHint();
    }

    public interface MKContentsCallbackInterface
    {
        void openSharingPopup(String mediaPath);
        void addRemoveToFavourites();
        void openPostRoll(MKAppgenActivity appgenActivity, MKContentType type);
        void openAvatarListenView(Context context);
        void openAvatarRecordView(Context context);
    }

    public MKAppgenActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        rootPath = intent.getStringExtra("rootPath");
        savePath = intent.getStringExtra("savePath");
        isFavourite = intent.getBooleanExtra("isFavourite", false);
        showFavourite = intent.getBooleanExtra("showFavourite", false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (delegate != null)
        {
            delegate.onStart(this);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        if (delegate != null)
        {
            delegate.onUserLeaveHint();
        }
    }
}
