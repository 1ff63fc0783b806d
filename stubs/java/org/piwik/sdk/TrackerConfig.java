// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry here serves: a small working
// replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk;

/** Where a tracker sends its hits: the tracking server's URL and the site id. */
public class TrackerConfig {
    private final String mApiUrl;
    private final int mSiteId;

    private TrackerConfig(String apiUrl, int siteId) {
        mApiUrl = apiUrl;
        mSiteId = siteId;
    }

    public static TrackerConfig createDefault(String apiUrl, int siteId) {
        return new TrackerConfig(apiUrl, siteId);
    }

    String getApiUrl() {
        return mApiUrl;
    }

    int getSiteId() {
        return mSiteId;
    }
}
