package com.garlano.piwik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.QueryParams;
import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.CustomVariables;
import org.piwik.sdk.extra.TrackHelper;

import timber.log.Timber;

/**
 * Static tracking facade. Init must run first; until then mPiwikTracker is null and every tracking
 * call fails.
 */
public class PiwikAndroidBridge {
    // Static
    private static Tracker mPiwikTracker;
    private static CustomVariables customVariables = new CustomVariables();
    /**
     * Dimensions queued for the next page or event hit only; cleared right after that hit.
     */
    private static ArrayList<MyCustomDimension> nextTrackCustomDimensions = new ArrayList<>();
    private static long pingDelayMilliseconds;
    private static boolean isAppInForeground = true;
    // Handler for the delayed lifecycle callbacks registration
    static Handler handler;
    // On very 1st page tracking always dispatch
    private static boolean forcedFirstPageDispatch = false;

    /**
     * Starts the piwik tracker instance
     * Must be called before the other tracking methods
     *
     * @param siteID        The website id as appeared in the piwik dashboard
     * @param serverURL     The server URL provided by piwik server setup
     * @param enableDebugLog If it should print debug logs
     */
    public static void Init(final Context context, int siteID, String serverURL, boolean enableDebugLog)  {
        try {
            // new Handler() binds to the calling thread's Looper, so Init must run on a thread
            // that has one.
            handler = new Handler();
            pingDelayMilliseconds = 20000; // default 20secs ping

            // An empty serverURL makes charAt(-1) throw, and that is not caught here. A URL
            // without a trailing slash gets one, then piwik.php is appended.
            if(serverURL.charAt(serverURL.length()-1) != '/')
                serverURL = serverURL + "/";

            serverURL = serverURL + "piwik.php";
            mPiwikTracker = Piwik.getInstance(context).newTracker(TrackerConfig.createDefault(serverURL, siteID));
            // Set on the default TrackMe, so every hit built from the defaults carries it.
            mPiwikTracker.getDefaultTrackMe().set(QueryParams.SESSION_START, "0");
            // Throws if package info is missing. The catch then skips the dispatch interval and
            // lifecycle registration, but the tracker already exists.
            SetTrackerVisitCustomVariables(context);

            // Dispatching interval in ms (10s)
            mPiwikTracker.setDispatchInterval(10 * 1000);
            if(enableDebugLog)
                Timber.plant(new Timber.DebugTree());

            // Registration runs 200 ms later, so the counter below assumes one activity is already
            // started by then.
            handler.postDelayed(new Runnable() {
                public void run() {
                    registerActivityLifecycleCallbacks(context);
                }
            }, 200);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    static void registerActivityLifecycleCallbacks(Context context) {
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Starts at 1 so that stopping the activity started before registration brings the
            // count to 0.
            private int numStarted = 1; // counts the activity already started before registration

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                numStarted++;
                isAppInForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                numStarted--;
                // No started activities means the app went to background, so a ping is sent and
                // dispatched at once.
                if(numStarted == 0) {
                    isAppInForeground = false;
                    TrackPing();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Update the ping delay timer
     * @param DelayInMilliseconds Minimum ping delay
     */
    public static void SetPingDelay(long DelayInMilliseconds) {
        pingDelayMilliseconds = DelayInMilliseconds;
    }

    /**
     * Set some general custom variables
     */
    static void SetTrackerVisitCustomVariables(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String appVersion = pInfo.versionName;

        customVariables.put(1, "Platform", "Android");
        customVariables.put(2, "OS version", Build.VERSION.RELEASE);
        customVariables.put(3, "App version", appVersion);
    }

    /**
     * Create the base TrackHelper to be used as a foundation for both TrackPage and TrackEvent
     */
    static TrackHelper GetBaseTrackHelper() {
        // Visit variables go on every hit. Queued dimensions are added in the order they were set.
        TrackHelper aux = TrackHelper.track().visitVariables(customVariables);
        for(int i=0; i < nextTrackCustomDimensions.size(); i++) {
            MyCustomDimension cd = nextTrackCustomDimensions.get(i);
            aux = aux.dimension(cd.DimensionIndex, cd.DimensionValue);
        }
        return aux;
    }

    /**
     * Tracks a page view
     * @param pageName The page name
     */
    public static void TrackPage(String pageName) {
        // Piwik Page name should match the screen name shown on the app
        GetBaseTrackHelper().screen(pageName).title(pageName).with(mPiwikTracker);
        // Clears only after the hit is built, so queued dimensions apply to exactly this page
        // view.
        ClearCustomDimensions();

        // Dispatches the first page view at once instead of waiting for the 10 s interval.
        if(!forcedFirstPageDispatch) {
            forcedFirstPageDispatch = true;
            mPiwikTracker.dispatch();
        }
    }

    /**
     * Generate and track an event activity
     *
     * @param theme       Event theme (normally a category)
     * @param action      Event action (used to group events)
     * @param description Event label
     * @param score       Event score
     */
    public static void TrackEvent(String theme, String action, String description, float score) {
        GetBaseTrackHelper().event(theme, action).name(description).value(score).with(mPiwikTracker);
        ClearCustomDimensions();
    }

    /**
     * Queues a dimension without deduplication; it is consumed by the next TrackPage or
     * TrackEvent.
     */
    public static void SetCustomDimension(int dimensionIndex, String dimensionValue)  {
        nextTrackCustomDimensions.add(new MyCustomDimension(dimensionIndex, dimensionValue));
    }

    static void TrackPing() {
        // A new TrackMe built from the defaults with ping=1 added. It is dispatched immediately
        // because the app is leaving the foreground.
        TrackMe trackMe = new TrackMe(mPiwikTracker.getDefaultTrackMe()).set("ping", "1");
        mPiwikTracker.track(trackMe);
        mPiwikTracker.dispatch();
    }

    private static void ClearCustomDimensions() {
        nextTrackCustomDimensions.clear();
    }

    static class MyCustomDimension {
        public int  DimensionIndex;
        public String DimensionValue;

        public MyCustomDimension(int dimensionIndex, String dimensionValue) {
            DimensionIndex = dimensionIndex;
            DimensionValue = dimensionValue;
        }
    }
}
