/*
 * Plays a source on a MediaPlayer that lives as long as the view, and sends player events and
 * button taps to the callback. setSource sets the data and starts an asynchronous prepare. The
 * player's onPrepared then marks the view prepared and, with auto-play on, starts playback. The
 * mPrepared flag is shared state: it gates pause and stop, and reset clears it. The callback must
 * be set before setSource or any tap, since those paths call it. After an earlier source, reset
 * must come before the next setSource.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays one source at a time with the platform's MediaPlayer on a surface it holds, under
 * Previous and Next buttons. Everything the player and the buttons do goes to the callback.
 */
public class EasyVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        SurfaceHolder.Callback {

    /**
     * Created once with the view and released in onDetachedFromWindow; no call on it is valid
     * after that.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Button mBtnPrevious;
    private final Button mBtnNext;
    private EasyVideoCallback mCallback;
    private Uri mSource;
    private boolean mAutoPlay;
    // stop and pause are only valid on a prepared player.
    private boolean mPrepared;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes it the parent of the layout's children, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.evp_player, this, true);
        ((SurfaceView) findViewById(R.id.evp_surface)).getHolder().addCallback(this);
        mBtnPrevious = (Button) findViewById(R.id.evp_previous);
        mBtnNext = (Button) findViewById(R.id.evp_next);
        mBtnPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current source so the callback can pick a neighbour; it is null until
                // setSource runs.
                mCallback.OnPreviousClicked(EasyVideoPlayer.this, mSource);
            }
        });
        mBtnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.OnNextClicked(EasyVideoPlayer.this, mSource);
            }
        });
        // Registering this view as each listener routes every MediaPlayer event into the overrides
        // below.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
    }

    public void setCallback(EasyVideoCallback callback) {
        mCallback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * Prepares the source on a reset player; with auto-play it starts once prepared.
     */
    public void setSource(Uri source) {
        // Stored before setDataSource, so a Previous or Next tap still reports it if preparation
        // fails.
        mSource = source;
        try {
            // Valid only on an idle player; on any other state the IllegalStateException falls
            // into the catch and reaches onError.
            mPlayer.setDataSource(getContext(), source);
            mCallback.onPreparing(this);
            // Returns at once; onPrepared follows later, when the player is ready.
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // I/O failures and state errors from either call end here, and mPrepared stays false.
            mCallback.onError(this, e);
        }
    }

    public void start() {
        mPlayer.start();
        mCallback.onStarted(this);
    }

    public void pause() {
        // The isPlaying check means onPaused fires only when playback was actually running.
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            mCallback.onPaused(this);
        }
    }

    public void stop() {
        if (mPrepared) {
            mPlayer.stop();
        }
    }

    public void reset() {
        // Cleared first, so pause and stop do nothing until the next onPrepared.
        mPrepared = false;
        mPlayer.reset();
    }

    public void setNextEnabled(boolean enabled) {
        mBtnNext.setEnabled(enabled);
    }

    public void setPreviousEnabled(boolean enabled) {
        mBtnPrevious.setEnabled(enabled);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the callback runs, so a pause or stop made from inside it takes effect.
        mPrepared = true;
        mCallback.onPrepared(this);
        if (mAutoPlay) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCallback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        mCallback.onError(this, new Exception("MediaPlayer error " + what + " (" + extra + ")"));
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mCallback.onBuffering(percent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface exists only between surfaceCreated and surfaceDestroyed, so the display is
        // attached here and detached below.
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mPlayer.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mPlayer is final, so a view that is reattached after this cannot play again.
        mPlayer.release();
    }
}
