// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry here serves: a small working
// replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Queues each hit as a GET request to the tracking server, with the default parameters under the
 * hit's own, and sends the queue off the main thread on dispatch() and every dispatch interval.
 * A hit that can't be sent stays first in the queue for the next dispatch.
 */
public class Tracker {
    private final String mApiUrl;
    private final TrackMe mDefaultTrackMe = new TrackMe();
    private final Queue<String> mQueue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Piwik dispatcher");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> mTimer;

    Tracker(TrackerConfig config) {
        mApiUrl = config.getApiUrl();
        mDefaultTrackMe.set("idsite", String.valueOf(config.getSiteId())).set("rec", "1").set("apiv", "1");
    }

    public TrackMe getDefaultTrackMe() {
        return mDefaultTrackMe;
    }

    public synchronized void setDispatchInterval(long milliseconds) {
        if (mTimer != null) {
            mTimer.cancel(false);
        }
        mTimer = mExecutor.scheduleWithFixedDelay(this::send, milliseconds, milliseconds, TimeUnit.MILLISECONDS);
    }

    public void track(TrackMe trackMe) {
        TrackMe hit = new TrackMe(mDefaultTrackMe);
        StringBuilder url = new StringBuilder(mApiUrl);
        char separator = '?';
        try {
            hit.mParams.putAll(trackMe.mParams);
            for (Map.Entry<String, String> param : hit.mParams.entrySet()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        mQueue.add(url.toString());
    }

    public void dispatch() {
        mExecutor.execute(this::send);
    }

    private void send() {
        for (String url = mQueue.peek(); url != null; url = mQueue.peek()) {
            Timber.d("Sending %s", url);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
            } catch (IOException e) {
                Timber.w(e, "Not sent, kept for the next dispatch: %s", url);
                return;
            }
            mQueue.remove();
        }
    }
}
