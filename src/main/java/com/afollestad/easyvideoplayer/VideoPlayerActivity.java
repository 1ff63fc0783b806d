/*
 * Plays a semicolon-separated list of video URLs full screen one after another, and reports
 * playback events to Unity. AGPlayFullScreenVideos starts the activity with the list and a start
 * index, onCreate splits the list into URIs, and PlayCurrentVideo loads the video at
 * currentVideoIndex. onCompletion and the next/previous callbacks move that index and reload. Each
 * event is appended to queuedMessages, and the whole queue is delivered to Unity only in
 * onDestroy. A separate static helper installs a PKCS12 client certificate as the process-wide
 * default for HttpsURLConnection.
 */
package com.afollestad.easyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VideoPlayerActivity extends Activity implements EasyVideoCallback {

    private EasyVideoPlayer player;
  	/**
  	 * Both the list and the index are read by PlayCurrentVideo through
  	 * videoURIs.get(currentVideoIndex), so the index must stay within 0 and size minus one.
  	 */
  	private ArrayList<Uri> videoURIs = new ArrayList<Uri>();
  	private int currentVideoIndex = 0; 
    /**
     * Messages are held here until onDestroy, then sent in the order they were added.
     */
    private List<UnityQueuedMessage> queuedMessages = new ArrayList<UnityQueuedMessage>();

    /**
     * The keys written here are the ones onCreate reads back; videoURLs must separate URLs with
     * ';' because that is the split character onCreate uses.
     */
    public static void AGPlayFullScreenVideos(Context context, String videoURLs, int currentVideoIndex)
    {
    	Intent intent = new Intent(context, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoURLs", videoURLs);
		bundle.putInt("currentVideoIndex", currentVideoIndex);
		intent.putExtras(bundle);

		context.startActivity(intent);
    }

    /**
     * The same password unlocks both the PKCS12 store and its keys. The default socket factory is
     * replaced only at the final step, so any exception before it is printed and leaves the
     * previous default in place.
     */
    public static void AGSetHTPPSClientCertificate(Context context, String AssetsP12FileName, String certPass) 
    {
        char[] passArray = certPass.toCharArray();
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(AssetsP12FileName);
            FileInputStream io = afd.createInputStream();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(io, passArray);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, passArray);
            KeyManager[] km = kmf.getKeyManagers();


            SSLContext sslcontext;
            sslcontext = SSLContext.getInstance("TLS");

            // Null trust managers and null random make SSLContext use the provider's defaults, so
            // only the client key side is customized.
            sslcontext.init(km, null, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
		      
        player = (EasyVideoPlayer) findViewById(R.id.uber_player);
        assert player != null;
        player.setCallback(this);

        Bundle b = getIntent().getExtras();
		String videoURLsString = b.getString("videoURLs");
		currentVideoIndex = b.getInt("currentVideoIndex");

		// For example, "a.mp4;b.mp4" gives two URIs, so the start index from the extras must be 0
		// or 1.
		String[] videoURLS = videoURLsString.split(";");

		for (String videoURL: videoURLS)
		{
			videoURIs.add(Uri.parse(videoURL));
		}

		// Set before the first source is assigned in PlayCurrentVideo.
		player.setAutoPlay(true);

		PlayCurrentVideo();
    }

    /**
     * Queues OnPlayVideo with a parameter of the form "index;utcMillis;systemMillis", then stops,
     * resets and loads the current URI. Both buttons are disabled here and re-enabled per position
     * in onPrepared.
     */
    void PlayCurrentVideo()
    {
    	Uri currentURI = videoURIs.get(currentVideoIndex);
        queuedMessages.add(new UnityQueuedMessage("Video Renderer", "OnPlayVideo", String.valueOf(currentVideoIndex) + ";" + Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() + ";" + System.currentTimeMillis()));
		player.stop();
		player.reset();		
		player.setSource(currentURI);
		player.setNextEnabled(false);
		player.setPreviousEnabled(false);
    }

    /**
     * Checks by reflection whether the UnityPlayer class can be loaded, so onDestroy can skip
     * sending when it cannot.
     */
    boolean UnityPlayerClassExists()
    {
        boolean exists;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            exists = true;  
        } catch (ClassNotFoundException e) {
            exists = false;
        }
        
        return exists;
    }

    void NotifyStop()
	{
		// The parameter is the current time in milliseconds as a decimal string.
		queuedMessages.add(new UnityQueuedMessage("Video Renderer", "OnVideoFinished", String.valueOf(Calendar.getInstance().getTimeInMillis())));
	}

	void NotifyEnd()
	{
		queuedMessages.add(new UnityQueuedMessage("Video Renderer", "OnAllVideosFinishedPlaying", ""));
	}

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
  	protected void onDestroy() {
	  		// Appended before sending so the end message follows every play and stop message in
	  		// the queue.
	  		NotifyEnd();

        if (UnityPlayerClassExists())
        {
            for (int i = 0; i < queuedMessages.size(); ++i)
            {
                UnityQueuedMessage message = queuedMessages.get(i);
                Log.e("AI", "VIDEO PLAYER : SENDING MESSAGE TO UNITY " + message.MethodName);
                UnityPlayer.UnitySendMessage(message.ClassName, message.MethodName, message.MethodParam);
            }
        }

	  	super.onDestroy();
	}

    // Implementation from EasyVideoCallback

    @Override
    public void onStarted(EasyVideoPlayer player) { }

    @Override
    public void onPaused(EasyVideoPlayer player) { }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
        Log.d("EVP-Sample", "onPreparing()");
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
        // Re-enables the next and previous buttons according to the current position, now that the
        // source is ready.
        UpdateNextPreviousButtons();
        
        Log.d("EVP-Sample", "onPrepared()");
    }

    @Override
    public void onBuffering(int percent) {
        Log.d("EVP-Sample", "onBuffering(): " + percent + "%");
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        Log.d("EVP-Sample", "onError(): " + e.getMessage());
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) 
    {
        Log.d("EVP-Sample", "onCompletion()");
        NotifyStop();

        // With three videos at index 2, 2 < 2 is false, so the activity finishes, which leads to
        // onDestroy flushing the queue.
        if (HasNextVideoToPlay())
        {
            currentVideoIndex++;
            PlayCurrentVideo();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void OnPreviousClicked(EasyVideoPlayer player, Uri vsource) {
        Log.d("EVP-Sample", "OnPreviousClicked()");
        
        // This relies on the previous button being enabled only when the index is above 0, as set
        // in UpdateNextPreviousButtons.
        currentVideoIndex--;
        NotifyStop();
        PlayCurrentVideo();
    }

    @Override
    public void OnNextClicked(EasyVideoPlayer player, Uri vsource) {
        Log.d("EVP-Sample", "OnNextClicked()");
        
        currentVideoIndex++;
        NotifyStop();
        PlayCurrentVideo();
    }

    boolean HasNextVideoToPlay()
    {
        // For a list of three, this holds for index 0 and 1 only.
        return currentVideoIndex < videoURIs.size() - 1;
    }

    boolean HasPreviousVideoToPlay()
    {
    	return currentVideoIndex > 0;
    }

    void UpdateNextPreviousButtons()
    {
    	player.setNextEnabled(HasNextVideoToPlay());
        player.setPreviousEnabled(HasPreviousVideoToPlay());
    }

    /**
     * Holds the target object name, method name and string argument that onDestroy passes to
     * UnityPlayer.UnitySendMessage.
     */
    class UnityQueuedMessage
    {
        public UnityQueuedMessage(String ClassName, String MethodName, String MethodParam)
        {
            this.ClassName = ClassName;
            this.MethodName = MethodName;
            this.MethodParam = MethodParam;
        }

        public String ClassName;
        public String MethodName;
        public String MethodParam;
    }
}
