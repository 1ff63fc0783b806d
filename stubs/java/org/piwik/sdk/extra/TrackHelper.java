// Stand-in for the Piwik Android SDK (org.piwik.sdk.extra), which no registry here serves: a small
// working replacement written from the calls that com.garlano.piwik.PiwikAndroidBridge makes.
package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;
import org.piwik.sdk.Tracker;

/** Builds a screen view or an event on top of the visit variables and dimensions given first. */
public class TrackHelper {
    private final TrackMe mBaseTrackMe = new TrackMe();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper visitVariables(CustomVariables variables) {
        mBaseTrackMe.set("_cvar", variables.toString());
        return this;
    }

    public TrackHelper dimension(int id, String value) {
        mBaseTrackMe.set("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public class Screen {
        private final TrackMe mTrackMe = new TrackMe(mBaseTrackMe);

        Screen(String path) {
            mTrackMe.set("url", path);
        }

        public Screen title(String title) {
            mTrackMe.set("action_name", title);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(mTrackMe);
        }
    }

    public class EventBuilder {
        private final TrackMe mTrackMe = new TrackMe(mBaseTrackMe);

        EventBuilder(String category, String action) {
            mTrackMe.set("e_c", category).set("e_a", action);
        }

        public EventBuilder name(String name) {
            mTrackMe.set("e_n", name);
            return this;
        }

        public EventBuilder value(Float value) {
            mTrackMe.set("e_v", value == null ? null : value.toString());
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(mTrackMe);
        }
    }
}
