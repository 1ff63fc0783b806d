// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry here serves: a small working
// replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk;

/** Names of Piwik's HTTP tracking parameters. */
public enum QueryParams {
    SESSION_START("new_visit");

    private final String mName;

    QueryParams(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
