/*
 * Tests CustomRecorder's static API against a scripted audio source. The checks cover sample rate
 * probing, the permission request flow and its result codes, and recording a span of speech
 * between silences. The source gives silence, then 1.5 s of one constant sample starting at 2 s,
 * then silence. After 20 s every read returns an error. Each recording is converted both to 16-bit
 * and to float, and the two results are compared.
 */
package com.garlano.audio.teststudiomodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CustomRecorderTest {
    /**
     * At 8000 Hz, SPEECH_START is 16000 samples (2 s) and SPEECH_LENGTH is 12000 samples (1.5 s).
     */
    private static final int RATE = 8000;
    private static final int SPEECH_START = 2 * RATE;
    private static final int SPEECH_LENGTH = 3 * RATE / 2;
    private static final short LOUD = 16000;

    @Test
    public void probesTheSampleRates() {
        // The lowest and highest rates the probe accepts under Robolectric.
        assertEquals(8000, CustomRecorder.getMinSampleRate());
        assertEquals(44100, CustomRecorder.getMaxSampleRate());
    }

    @Test
    public void permissionStateFollowsTheRequest() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // As in a game that targets a recent platform, which refuses an anonymous fragment.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        // 0 before any answer; the steps below show -1 after a refusal and 1 after a grant.
        assertEquals(0, CustomRecorder.checkPermissionResult());

        // The request goes through a fragment added to the activity; the test later finds it as
        // the only fragment.
        CustomRecorder.requestRecordingPermission(activity);
        shadowOf(activity.getMainLooper()).idle();
        // The system prompt is an activity started with the requested permission names in its
        // extras.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getNextStartedActivity()
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertEquals(0, CustomRecorder.checkPermissionResult());
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);

        // An empty result array, as when the request is cancelled, counts as a refusal.
        fragment.onRequestPermissionsResult(12345, new String[]{Manifest.permission.RECORD_AUDIO}, new int[0]);
        assertEquals(-1, CustomRecorder.checkPermissionResult());
        fragment.onRequestPermissionsResult(12345, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, CustomRecorder.checkPermissionResult());
    }

    @Test
    public void recordsTheSpeechBetweenSilences() {
        // Before any recording, both conversions return null.
        assertNull(CustomRecorder.convertRecordedDataFloat());
        assertNull(CustomRecorder.convertRecordedDataInt16());
        assertSpeechRecorded(LOUD);
        // A full-scale negative sample is as loud as any.
        assertSpeechRecorded(Short.MIN_VALUE);
    }

    private static void assertSpeechRecorded(final short speechSample) {
        // Silence, then speech, then silence, as a stream that the recorder reads in chunks and
        // that ends in a read error.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // 20 s is 160000 samples; the error then ends the stream.
                if (position >= 20 * RATE) return AudioRecord.ERROR;
                for (int i = 0; i < size; i++, position++) {
                    // Speech covers samples 16000 up to 27999.
                    boolean speech = position >= SPEECH_START && position < SPEECH_START + SPEECH_LENGTH;
                    data[offset + i] = speech ? speechSample : 0;
                }
                return size;
            }
        });

        assertTrue(CustomRecorder.startRecording(5, RATE));
        CustomRecorder.waitForUserToStart(0.1f);
        CustomRecorder.waitForUserToStop(0.1f);
        short[] samples = CustomRecorder.convertRecordedDataInt16();
        float[] floats = CustomRecorder.convertRecordedDataFloat();
        CustomRecorder.releaseResources();

        assertEquals(samples.length, floats.length);
        int loud = 0, firstLoud = -1;
        for (int i = 0; i < samples.length; i++) {
            // Floats are the samples divided by 32768, so 16000 gives 0.48828125 and -32768 gives
            // exactly -1.0.
            assertEquals(samples[i] / 32768f, floats[i], 0f);
            // Counts samples equal to the speech value and keeps the index of the first one.
            if (samples[i] == speechSample && loud++ == 0) firstLoud = i;
        }
        // All 12000 speech samples must survive the trimming.
        assertEquals(SPEECH_LENGTH, loud);
        // The span opens one second before the read in which speech was heard.
        assertTrue(firstLoud > 0 && firstLoud <= RATE);
    }
}
