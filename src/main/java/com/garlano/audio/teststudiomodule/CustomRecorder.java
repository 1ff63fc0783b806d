/*
 * Records mono 16-bit PCM from the microphone into one static circular buffer, then returns the
 * span between a detected speech start and a detected speech end. A caller asks for permission
 * with requestRecordingPermission and polls checkPermissionResult, picks a rate with
 * getMinSampleRate or getMaxSampleRate, and calls startRecording to build the recorder and size
 * the buffer. It then calls waitForUserToStart, which blocks until the amplitude crosses a
 * threshold, and waitForUserToStop, which blocks until about a second of quiet or until the buffer
 * budget is spent. Finally convertRecordedDataFloat or convertRecordedDataInt16 copies the samples
 * out. All state is static, and a single-permit fair semaphore guards the recorder, the offsets
 * and the recording flag, so releaseResources can end the wait loops between reads.
 */
package com.garlano.audio.teststudiomodule;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class CustomRecorder {
    private static final int BITS_PER_SAMPLE_INT = 16;
    private static final int CHANNELS_FORMAT = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static final String LOG_TAG = "AppGenCustomRecorder";

    // Candidate sample rates that are probed for recording support.
    private static final int[] RECORDER_SAMPLE_RATE_CONSTANTS = {44100, 32000, 37800, 44056, 22050, 16000, 11025, 8000};

    /**
     * Created by configureAudioRecorder and set back to null by releaseResources or at the end of
     * waitForUserToStop; waitForUserToStart reads it without a null check.
     */
    private static AudioRecord audioRecorder;
    /**
     * Circular capture buffer, recordSeconds * sampleRate samples long; every offset below wraps
     * modulo its length.
     */
    private static short[] rawRecordingBuffer;
    /**
     * Next index the recorder writes to; it is also passed as the end of the window whose
     * amplitude is measured.
     */
    private static int rawRecordingOffset;
    /**
     * Value from getMinBufferSize for the chosen rate, reused as the number of samples requested
     * per read.
     */
    private static int audioRecorderBufferSize;

    /**
     * 2^16 / 2 = 32768, so dividing a sample by it maps -32768..32767 onto -1.0 up to about
     * 0.99997.
     */
    private static final float SAMPLES_MAX_ABS_AMPLITUDE = (float) Math.pow(2, BITS_PER_SAMPLE_INT) / 2;
    /**
     * At 44100 Hz this window is about 5.8 ms of audio.
     */
    private static final int USER_MONITORING_SAMPLES = 256;     //window for amplitude calculation

    /**
     * Matched in onRequestPermissionsResult so results for other requests are ignored.
     */
    private final static int PERMISSIONS_REQUEST_RECORD = 12345;
    /**
     * NOT_RUNNING before any request, PENDING while the system dialog is open, then GRANTED or
     * DENIED.
     */
    private enum PermissionState {
        NOT_RUNNING(0), PENDING(1), DENIED(-1), GRANTED(2);
        private int value ;
        PermissionState(int value){
            this.value = value ;
        }
    }
    /**
     * Written by requestRecordingPermission and by the fragment callbacks, and read by
     * checkPermissionResult.
     */
    private static PermissionState fragmentPermission = PermissionState.NOT_RUNNING;

    /**
     * Used as a lock; acquireUninterruptibly means an interrupt cannot make a thread skip the lock
     * and touch shared state unguarded.
     */
    private static Semaphore s_mutex = new Semaphore(1, true);
    /**
     * Cleared by releaseResources to make a running wait loop exit at its next pass.
     */
    private static boolean s_isRecording = false;

    /**
     * Both offsets stay -1 until the wait methods set them.
     */
    private static int speechStartOffset = -1;
    private static int speechEndOffset = -1;

    // ============================= Main Methods START ================================= //

    public static int getMinSampleRate() {
        // Scans the list from its last entry (8000) toward the front and returns the first rate
        // getMinBufferSize accepts, or -1 when none is accepted; only ERROR_BAD_VALUE counts as a
        // rejection.
        for (int i = RECORDER_SAMPLE_RATE_CONSTANTS.length -1; i >= 0; i--) {
            int sampleRate = RECORDER_SAMPLE_RATE_CONSTANTS[i];

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNELS_FORMAT, AUDIO_ENCODING);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.w(LOG_TAG, String.format("getMinSampleRate() -> sampleRate=%d not supported.", sampleRate));
                continue;
            }
            Log.d(LOG_TAG, String.format("getMinSampleRate() -> accepts sampleRate=%d.", sampleRate));
            return sampleRate;
        }
        Log.e(LOG_TAG, "getMinSampleRate() -> returned -1");
        return -1;
    }

    public static int getMaxSampleRate() {
        // Scans in list order, so it returns 44100 whenever that rate is accepted; otherwise it
        // takes the next accepted entry in the order listed.
        for (int i = 0; i < RECORDER_SAMPLE_RATE_CONSTANTS.length; i++) {
            int sampleRate = RECORDER_SAMPLE_RATE_CONSTANTS[i];

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNELS_FORMAT, AUDIO_ENCODING);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.w(LOG_TAG, String.format("getMaxSampleRate() -> sampleRate=%d not supported.", sampleRate));
                continue;
            }
            Log.d(LOG_TAG, String.format("getMaxSampleRate() -> accepts sampleRate=%d.", sampleRate));
            return sampleRate;
        }
        Log.e(LOG_TAG, "getMaxSampleRate() -> returned -1");
        return -1;
    }

    // Requests the recording permission at runtime when it is not granted yet
    public static void requestRecordingPermission(Activity activity) {

        // Runtime permissions are only needed from Marshmallow (API 23) on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 the permission is granted at install, so the state is set directly and
            // checkPermissionResult returns 1 at once.
            fragmentPermission = PermissionState.GRANTED ;
            return;
        }

        boolean hasPermission = (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ;
        if (hasPermission) {
            fragmentPermission = PermissionState.GRANTED ;
            return;
        }

        // A view-less fragment is added because only a Fragment or Activity receives
        // onRequestPermissionsResult; the answer arrives asynchronously, so callers must poll
        // checkPermissionResult.
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final Fragment permissionFragment = new PermissionFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Container id 0 places the fragment in no view; it exists only to run the request.
        ft.add(0, permissionFragment);
        ft.commit();
    }

    // Public and static, so the platform accepts it and can recreate it after a configuration change.
    public static class PermissionFragment extends Fragment {

        @Override
        public void onStart() {
            // The request is made once the committed fragment starts, and the state becomes
            // PENDING only after the request is issued.
            super.onStart();
            Log.i(LOG_TAG, "CustomRecorder fragment start");

            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            Log.i(LOG_TAG, "CustomRecorder.fragment permissions => " + permissions[0]);

            requestPermissions(permissions, PERMISSIONS_REQUEST_RECORD);

            fragmentPermission = PermissionState.PENDING ;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i(LOG_TAG, "CustomRecorder.onRequestPermissionsResult");

            if (requestCode != PERMISSIONS_REQUEST_RECORD) return;

            // An empty grantResults array, which the platform delivers when the request is
            // interrupted, is treated as a denial.
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "PERMISSION_GRANTED");
                fragmentPermission = PermissionState.GRANTED ;
            } else {
                Log.i(LOG_TAG, "PERMISSION_DENIED");
                fragmentPermission = PermissionState.DENIED ;
            }

            // The fragment removes itself once it has an answer, so it does not remain attached to
            // the activity.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    public static int checkPermissionResult()
    {
        // Returns 1 for granted, -1 for denied, and 0 for both NOT_RUNNING and PENDING, so 0 means
        // keep polling.
        switch( fragmentPermission )
        {
            case GRANTED:  return  1;
            case DENIED:   return -1;
            default:       return  0;
        }
    }

    /**
     * Builds the recorder and allocates the buffer but does not start capture; capture begins in
     * waitForUserToStart. It returns false on an unaccepted rate, a failed initialization, or an
     * allocation or argument error.
     */
    public static boolean startRecording(int recordSeconds, int sampleRate)
    {
        boolean success;
        try {
            success = configureAudioRecorder(sampleRate);
            if (!success) {
                Log.e(LOG_TAG, "startRecording() configureAudioRecorder failed");
                return false;
            }
            // Sized from the rate the recorder reports; for example 5 seconds at 16000 Hz gives
            // 80000 shorts.
            rawRecordingBuffer = new short[AppgenAudioProcessing.secondsToSamples(recordSeconds, audioRecorder.getSampleRate())];
        }
        catch (OutOfMemoryError error) {
            Log.e(LOG_TAG, String.format("startRecording() pre-allocate buffer exception -> %s", error.getMessage()));
            return false;
        }
        catch (IllegalArgumentException error) {
            Log.e(LOG_TAG, String.format("startRecording() recorder exception -> %s", error.getMessage()));
            return false;
        }

        return true;
    }

    /**
     * Can be called while a wait loop runs: it blocks until the loop releases the lock between
     * passes, and the loop then sees s_isRecording false and exits. When waitForUserToStop has
     * already released the recorder, the null check skips stop and release.
     */
    public static void releaseResources() {

        Log.v(LOG_TAG, "CustomRecorder (java) - about to enter critical section");
        s_mutex.acquireUninterruptibly();
        Log.v(LOG_TAG, "CustomRecorder (java) - changing s_isRecording");
        s_isRecording = false;

        if (audioRecorder != null) {
            Log.v(LOG_TAG, "CustomRecorder (java) - calling audioRecorder.stop()");
            audioRecorder.stop();

            Log.v(LOG_TAG, "CustomRecorder (java) - calling audioRecorder.release()");
            audioRecorder.release();
            audioRecorder = null;
        }

        s_mutex.release();
    }

    /**
     * Requires a successful startRecording, because audioRecorder and rawRecordingBuffer are used
     * without null checks; on return speechStartOffset is set, unless the loop was stopped or
     * interrupted.
     */
    public static void waitForUserToStart(float confidenceUserStartedSpeaking) {

        // In order to provide a somewhat reliable responsiveness, we need high thread priority
        try {
            // THREAD_PRIORITY_URGENT_AUDIO applies to the calling thread only; a failure is logged
            // and recording continues at normal priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        catch (java.lang.SecurityException error) {
            Log.e(LOG_TAG, String.format("recordingLoop() -> failed to set high priority for thread: %s", error.getMessage()));
        }

        // The difference here (from the one in waitForUserToStop) is the breaking condition:
        // it doesn't stop when it detects silence, instead it stops when it detects an amplitude >= the given fraction of the max possible amplitude

        int soundThreshold = (int) (confidenceUserStartedSpeaking * SAMPLES_MAX_ABS_AMPLITUDE);

        s_mutex.acquireUninterruptibly();
        {
            // Writing restarts at index 0 and capture begins under the lock, so releaseResources
            // cannot interleave with it.
            rawRecordingOffset = 0;
            audioRecorder.startRecording();
            s_isRecording = true;
        }
        s_mutex.release();

        while (true) {
            s_mutex.acquireUninterruptibly();

            if (!s_isRecording) {
                // Recording has been stopped by the Java side - we shouldn't continue
                s_mutex.release();
                break;
            }

            // cannot read more data than the buffer can accept
            final int remainingSamplesToRead = audioRecorderBufferSize;
            // Caps the read at the end of the array so read never writes past it; the wrap is
            // handled after the read.
            final int samplesRemainingInBuffer = (rawRecordingBuffer.length - rawRecordingOffset);
            int samplesToRead = Math.min(remainingSamplesToRead, samplesRemainingInBuffer);

            int numberOfActualReadSamples = audioRecorder.read(rawRecordingBuffer, rawRecordingOffset, samplesToRead);

            // A zero-length read waits 25 ms and tries again.
            if (numberOfActualReadSamples == 0) {
                if (sleepAndShouldProceed() == false) {
                    s_mutex.release();
                    // Critical error - we need to stop recording
                    break;
                }
                s_mutex.release();
                continue;
            }
            else if (numberOfActualReadSamples < 0) {
                Log.v(LOG_TAG, String.format("(start) read() error => %d     rawRecordingOffset => %d",
                                             numberOfActualReadSamples, rawRecordingOffset));
                // On a read error the start is pinned to the current write position so later
                // copies begin there.
                speechStartOffset = rawRecordingOffset;
                s_mutex.release();
                // Signal consumer of error
                break;
            }

            // Wraps to 0 exactly when the read filled the buffer up to its end.
            rawRecordingOffset = (rawRecordingOffset + numberOfActualReadSamples) % rawRecordingBuffer.length;
            Log.v(LOG_TAG, String.format("(start) read(1) => %d    offset => %d", numberOfActualReadSamples, rawRecordingOffset));
            // After a wrap the chunk was cut short, so the rest is read at index 0; with a
            // 1024-sample chunk and 300 samples left, 300 are read first and then 724 at the
            // start.
            if (numberOfActualReadSamples > 0 && rawRecordingOffset == 0) {
                int leftOverSamples = audioRecorderBufferSize - numberOfActualReadSamples;
                numberOfActualReadSamples = audioRecorder.read(rawRecordingBuffer, rawRecordingOffset, leftOverSamples);
                rawRecordingOffset = (rawRecordingOffset + numberOfActualReadSamples) % rawRecordingBuffer.length;
                Log.v(LOG_TAG, String.format("(start) read(2) => %d    offset => %d", numberOfActualReadSamples, rawRecordingOffset));
            }

            // Measures the peak over the 256 samples ending at the current write offset, wrapping
            // backward across index 0 if needed.
            short lastAmplitude = AppgenAudioProcessing.computeMaxAmplitude(rawRecordingBuffer, rawRecordingOffset, USER_MONITORING_SAMPLES);

            Log.v(LOG_TAG, String.format("(start) amplitude => %d    threshold => %d", lastAmplitude, soundThreshold));

            // Actual condition here
            if (lastAmplitude >= soundThreshold) {
                // we have some sound here, the user has started talking
                Log.v(LOG_TAG, String.format("(start) SPOKE AT offset => %d", rawRecordingOffset));

                // Backs the start up by one second of samples before the detection point,
                // wrapping: at offset 10000, 16000 Hz and length 80000 it becomes 10000 - 16000 +
                // 80000 = 74000.
                speechStartOffset = rawRecordingOffset;
                int leftOverMS = 1000;
                int leftOverSamples = AppgenAudioProcessing.secondsToSamples(leftOverMS / 1000.0f, audioRecorder.getSampleRate());
                speechStartOffset = AppgenAudioProcessing.subtractSamplePointer(speechStartOffset, leftOverSamples, rawRecordingBuffer.length);

                // The recorder keeps running after this break; waitForUserToStop continues reading
                // from the same offset.
                s_mutex.release();
                break;
            }

            // The 25 ms pause happens while the lock is still held, so releaseResources waits at
            // least that long.
            if (sleepAndShouldProceed() == false) {
                s_mutex.release();
                // Critical error - we need to stop recording
                break;
            }

            s_mutex.release();
        }
    }

    /**
     * Continues filling the same buffer from where waitForUserToStart stopped, and on a normal end
     * stops and releases the recorder itself.
     */
    public static void waitForUserToStop(float confidenceUserStoppedSpeaking) {

        int soundThreshold = (int) (confidenceUserStoppedSpeaking * SAMPLES_MAX_ABS_AMPLITUDE);

        final int RECORDER_TIME_AFTER_SILENCE_TO_ABORT_RECORDING_MS = 1000;
        // 1000 * 1000000 = 1e9 fits in an int before widening to long; the counter holds one
        // second in nanoseconds.
        long secondsCounterNanos = RECORDER_TIME_AFTER_SILENCE_TO_ABORT_RECORDING_MS * 1000000;
        long previousTime = System.nanoTime();
        long currentTime = previousTime;

        // Returns at once when startRecording never succeeded or the resources were already
        // released.
        if ((rawRecordingBuffer == null) || (audioRecorder == null)) {
            return;
        }

        int leftOverSamples = AppgenAudioProcessing.secondsToSamples(1.0f, audioRecorder.getSampleRate());
        // Budget for this phase is the buffer length minus one second: starting at the detection
        // offset, writing length - 1 s samples ends at detection - 1 s, which is
        // speechStartOffset, so the kept lead-in is not overwritten. At 16000 Hz with length 80000
        // the budget is 64000 samples.
        int bufferRemainingSamples = rawRecordingBuffer.length - leftOverSamples;
        {
            // Only computed for the log message.
            int lastRelativeOffset = AppgenAudioProcessing.subtractSamplePointer(speechStartOffset, leftOverSamples, rawRecordingBuffer.length);
            Log.v(LOG_TAG, String.format("(stop) BUFFER ends at limit offset => %d", lastRelativeOffset));
        }

        // Stops on silence or on the buffer limit; stops and returns early on external stop or read error
        while (true) {

            s_mutex.acquireUninterruptibly();
            if (s_isRecording == false) {
                s_mutex.release();
                // Recording has been stopped by the Java side - we shouldn't continue
                return;
            }

            // Each read asks for no more than the recorder chunk and no more than the remaining
            // budget.
            int remainingSamplesToRead = Math.min(audioRecorderBufferSize, bufferRemainingSamples);
            int samplesRemainingInBuffer = rawRecordingBuffer.length - rawRecordingOffset;
            {
                int samplesToRead = Math.min(remainingSamplesToRead, samplesRemainingInBuffer);
                int numberOfActualReadSamples = audioRecorder.read(rawRecordingBuffer, rawRecordingOffset, samplesToRead);

                if (numberOfActualReadSamples < 0) {
                    Log.e(LOG_TAG, String.format("(stop) read() error => %d     rawRecordingOffset => %d", numberOfActualReadSamples, rawRecordingOffset));
                    speechStartOffset = rawRecordingOffset;
                    // TODO: a proper error handling is required here
                    s_mutex.release();
                    return;
                }

                rawRecordingOffset = (rawRecordingOffset + numberOfActualReadSamples) % rawRecordingBuffer.length;
                bufferRemainingSamples -= numberOfActualReadSamples;
                Log.v(LOG_TAG, String.format("(stop) read(2.0) => %d    offset => %d", numberOfActualReadSamples, rawRecordingOffset));
                // Same wrap handling as in waitForUserToStart; the leftover read also counts
                // against the budget.
                if (numberOfActualReadSamples > 0 && rawRecordingOffset == 0) {
                    int leftOverSamplesToRead = remainingSamplesToRead - numberOfActualReadSamples;
                    numberOfActualReadSamples = audioRecorder.read(rawRecordingBuffer, rawRecordingOffset, leftOverSamplesToRead);
                    rawRecordingOffset = (rawRecordingOffset + numberOfActualReadSamples) % rawRecordingBuffer.length;
                    bufferRemainingSamples -= numberOfActualReadSamples;
                    Log.v(LOG_TAG, String.format("(start) read(2.1) => %d    offset => %d", numberOfActualReadSamples, rawRecordingOffset));
                }

                // Reads stop at the budget, so it reaches 0 once the allowed samples have been
                // read. The loop then ends as if silence had been reached.
                if (bufferRemainingSamples <= 0) {
                    Log.v(LOG_TAG, "(stop) stopping due to buffer limit");
                    break;
                }
            }

            // Times are taken on every pass, so the difference is the time spent on one pass,
            // mostly the blocking read.
            previousTime = currentTime;
            currentTime = System.nanoTime();

            short lastAmplitude = AppgenAudioProcessing.computeMaxAmplitude(rawRecordingBuffer, rawRecordingOffset, USER_MONITORING_SAMPLES);
            Log.v(LOG_TAG, String.format("(stop) amplitude => %d    threshold => %d     timeCounter(ns) => %d", lastAmplitude, soundThreshold, secondsCounterNanos));

            if (lastAmplitude >= soundThreshold) {
                // Some sound detected, cancel timer
                secondsCounterNanos = RECORDER_TIME_AFTER_SILENCE_TO_ABORT_RECORDING_MS * 1000000;
            }
            else {
                long nanosDiff = (currentTime - previousTime);
                Log.v(LOG_TAG, String.format("(stop) clock  current => %d   previous => %d    diff => %d", currentTime, previousTime, nanosDiff));

                // Only a positive difference is subtracted, so the counter never grows while
                // quiet.
                if (nanosDiff > 0) {
                    secondsCounterNanos -= nanosDiff;
                }

                if (secondsCounterNanos <= 0) {
                    // the time has expired with no new amplitude data coming over the threshold
                    Log.v(LOG_TAG, "(stop) SILENCE at offset => " + rawRecordingOffset);
                    break;
                }
            }

            s_mutex.release();
        }

        // This is reached only by the silence timeout or the buffer limit, still holding the lock,
        // so releaseResources cannot stop or release the recorder meanwhile. The early returns on
        // external stop or read error leave speechEndOffset and the recorder untouched.
        audioRecorder.stop();
        // The end is the write position at the moment capture stopped.
        speechEndOffset = rawRecordingOffset;
        s_isRecording = false;

        // trim the trailing 0.75 seconds from the end of the speech
        leftOverSamples = AppgenAudioProcessing.secondsToSamples(0.75f, audioRecorder.getSampleRate());
        speechEndOffset = AppgenAudioProcessing.subtractSamplePointer(speechEndOffset, leftOverSamples, rawRecordingBuffer.length);

        audioRecorder.release();
        audioRecorder = null;
        s_mutex.release();
    }

    /**
     * Returns null before any successful startRecording; when both offsets are still -1 the range
     * is empty and an empty array is returned.
     */
    public static float[] convertRecordedDataFloat() {
        if (rawRecordingBuffer == null)
            return null;

        Log.v(LOG_TAG, String.format("convertRecordedDataFloat  start => %d    stop => %d", speechStartOffset, speechEndOffset));

        // With length 80000, start 74000 and end 20000 this gives 6000 + 20000 = 26000 samples.
        int totalSamples = calculateTotalSamples(speechStartOffset, speechEndOffset, rawRecordingBuffer.length);
        float[] outputBuffer = new float[totalSamples];

        if (speechStartOffset <= speechEndOffset) {
            convertPCM16_to_PCMFloat(rawRecordingBuffer, outputBuffer, speechStartOffset, speechEndOffset, 0);
        } else {
            // A wrapped span is copied as the tail from start to the array end, then the head from
            // 0 up to end, continuing at the returned output index.
            int floatBufferOffset = convertPCM16_to_PCMFloat(rawRecordingBuffer, outputBuffer, speechStartOffset, rawRecordingBuffer.length, 0);
            convertPCM16_to_PCMFloat(rawRecordingBuffer, outputBuffer, 0, speechEndOffset, floatBufferOffset);
        }

        return outputBuffer;
    }

    /**
     * Same span rules as the float version, but the samples are copied unscaled.
     */
    public static short[] convertRecordedDataInt16() {
        if (rawRecordingBuffer == null)
            return null;

        Log.v(LOG_TAG, String.format("convertRecordedDataInt16  start => %d    stop => %d", speechStartOffset, speechEndOffset));

        if (speechStartOffset <= speechEndOffset) {
            // copyOfRange excludes the end index, matching calculateTotalSamples.
            return Arrays.copyOfRange(rawRecordingBuffer, speechStartOffset, speechEndOffset);
        }
        else {
            int totalSamples = calculateTotalSamples(speechStartOffset, speechEndOffset, rawRecordingBuffer.length);
            short[] finalBuffer = new short[totalSamples];

            int pointer;
            int bufferOffset;
            pointer = speechStartOffset;
            bufferOffset = 0;
            while (pointer < rawRecordingBuffer.length) {
                finalBuffer[bufferOffset] = rawRecordingBuffer[pointer];
                ++pointer;
                ++bufferOffset;
            }

            pointer = 0;
            while (pointer < speechEndOffset) {
                finalBuffer[bufferOffset] = rawRecordingBuffer[pointer];
                ++pointer;
                ++bufferOffset;
            }

            return finalBuffer;
        }
    }

    // ============================= Main Methods END ================================= //

    // DEBUG  //

    public static float helloWorld(boolean recordForever, int argA, int argB) {
        // The sum is computed in int and widened to float on return; recordForever is only logged.
        Log.d(LOG_TAG, String.format("Test hello world -> entered java code with args recordForever=%s argA=%d argB=%d", recordForever ? "TRUE" : "FALSE", argA, argB));
        return (argA + argB);
    }

    // ============================= Utility Methods START ================================= //

    private static int convertPCM16_to_PCMFloat(short[] input, float[] output, int start, int end, int bufferOffset) {
        // Each sample is divided by 32768, and the returned value is the output index after the
        // last write, so a second call can continue from there.
        for (int i = start; i < end; ++i, ++bufferOffset) {
            output[bufferOffset] = input[i] / SAMPLES_MAX_ABS_AMPLITUDE;
        }
        return bufferOffset;
    }

    private static boolean sleepAndShouldProceed() {
        try {
            // Returns false when interrupted; the callers then release the lock and leave their
            // loops. The thread's interrupt status is cleared by the exception.
            Thread.sleep(25);
            return true;
        } catch (InterruptedException error) {
            Log.e(LOG_TAG, String.format("recordingLoop() -> thread was interrupted (1): %s", error.getMessage()));
            return false;
        }
    }

    private static boolean configureAudioRecorder(int sampleRate) {

        // The minimum buffer size becomes both the recorder's buffer and the per-read chunk.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNELS_FORMAT, AUDIO_ENCODING);

        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.d(LOG_TAG, "configureAudioRecorder() - device does not accept sampleRate  " + sampleRate);
            return false;
        }

        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNELS_FORMAT, AUDIO_ENCODING, minBufferSize);

        boolean successful = true;
        // A recorder that did not reach STATE_INITIALIZED is released and nulled; the log points
        // to missing permission as one cause.
        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            successful = false;
        }

        if (successful == false) {
            Log.d(LOG_TAG, "configureAudioRecorder() getState() is => " + audioRecorder.getState() + "... do you have recording permissions?");
            audioRecorder.release();
            audioRecorder = null;
        }
        // Assigned even when configuration failed, so it keeps the size from the last call.
        audioRecorderBufferSize = minBufferSize;
        return successful;
    }

    private static int calculateTotalSamples(int startOffset, int stopOffset, int bufferLength) {
        // Equal offsets give 0, and a start after the end means the span wraps past the end of the
        // array.
        if (startOffset <= stopOffset) {
            return (stopOffset - startOffset);
        } else {
            return (bufferLength - startOffset + stopOffset);
        }
    }


    // ============================= Utility Methods END ================================= //

    private static class AppgenAudioProcessing {

        static int secondsToSamples(float seconds, int sampleRate) {
            // Rounds up, so 0.75 s at 22050 Hz gives ceil(16537.5) = 16538 samples.
            return (int) Math.ceil( seconds * sampleRate );
        }

        // Max absolute amplitude over the samples ending at lastSampleIndex, wrapping around the circular buffer
        static short computeMaxAmplitude(final short[] pcm, int lastSampleIndex, int leftOverSamplesToScan) {
            int maxValue = 0;
            // When the window reaches before index 0 it scans 0..lastSampleIndex plus the tail;
            // with lastSampleIndex 100 and 256 samples, start is -155, so indexes 0..100 and
            // length-155..length-1 are scanned, 256 in all.
            int start = lastSampleIndex - leftOverSamplesToScan + 1;
            if (start < 0) {
                for (int i = 0; i <= lastSampleIndex; ++i) {
                    int sampleValue = Math.abs(pcm[i]);
                    maxValue = Math.max(maxValue, sampleValue);
                }
                int bufferStartOffset = pcm.length + start;
                for (int i = bufferStartOffset; i < pcm.length; ++i) {
                    int sampleValue = Math.abs(pcm[i]);
                    maxValue = Math.max(maxValue, sampleValue);
                }
            } else {
                // Window lies wholly inside the array: lastSampleIndex and the 255 samples before
                // it.
                for (int i = 0; i < leftOverSamplesToScan; ++i) {
                    int sampleValue = Math.abs(pcm[lastSampleIndex - i]);
                    maxValue = Math.max(maxValue, sampleValue);
                }
            }
            // A full-scale negative sample has magnitude 32768, which a short cannot hold.
            return (short) Math.min(maxValue, Short.MAX_VALUE);
        }

        static float samplesToSeconds(int samples, int sampleRate) {
            // The cast makes this a float division, so 8000 samples at 16000 Hz give 0.5 instead
            // of 0.
            return ((float) samples / sampleRate);
        }

        static int subtractSamplePointer(int pointer, int shift, int bufferLength) {
            // Adds the length once, so the result is a valid index only when shift is at most
            // pointer + bufferLength; for example pointer 100, shift 300 and length 1000 give 800.
            int newPointer = pointer - shift;
            if (newPointer < 0) {
                newPointer += bufferLength;
            }
            return newPointer;
        }
    }

}
