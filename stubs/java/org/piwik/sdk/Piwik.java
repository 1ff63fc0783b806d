// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry here serves: a small working
// replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk;

import android.content.Context;

/** The SDK's entry point: makes the trackers. */
public class Piwik {
    private static Piwik sInstance;

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Piwik();
        }
        return sInstance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
