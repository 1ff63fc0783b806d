// Stand-in for the Piwik Android SDK (org.piwik.sdk), which no registry here serves: a small working
// replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** One hit's tracking parameters, by name; a null value removes the parameter. */
public class TrackMe {
    final Map<String, String> mParams = new LinkedHashMap<>();

    public TrackMe() {
    }

    public TrackMe(TrackMe base) {
        mParams.putAll(base.mParams);
    }

    public TrackMe set(QueryParams key, String value) {
        return set(key.toString(), value);
    }

    public TrackMe set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return this;
    }
}
