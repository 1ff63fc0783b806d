package com.afollestad.easyvideoplayer;

import android.net.Uri;

/**
 * What an EasyVideoPlayer reports: its MediaPlayer's states and its Previous and Next buttons.
 */
public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void OnPreviousClicked(EasyVideoPlayer player, Uri source);

    void OnNextClicked(EasyVideoPlayer player, Uri source);
}
