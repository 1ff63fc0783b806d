// Stand-in for the Piwik Android SDK (org.piwik.sdk.extra), which no registry here serves: a small
// working replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk.extra;

import org.json.JSONArray;
import org.json.JSONObject;

/** Custom variables by index, written as Piwik's _cvar parameter: {"1":["name","value"],...}. */
public class CustomVariables {
    private final JSONObject mVariables = new JSONObject();

    public CustomVariables put(int index, String name, String value) {
        try {
            mVariables.put(String.valueOf(index), new JSONArray().put(name).put(value));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mVariables.toString();
    }
}
