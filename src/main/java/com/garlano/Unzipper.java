/*
 * Extracts zip archives on background AsyncTasks and reports the result to Unity. unzip posts task
 * creation to the main looper and registers the task under its zip path in a static map. cancel
 * looks the task up by the same path. The task copies entries into the target directory and checks
 * for cancellation between entries and between chunks. On success or failure, onPostExecute sends
 * OnUnzipFinished to the object named by the static delegateName. On cancellation, onCancelled
 * runs instead, and no message is sent.
 */
package com.garlano;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
    static String TAG = "Unzipper";


    /**
     delegateName is set by the unzip function so that upon completion it can call the callback function

     ie UnityPlayer.UnitySendMessage(delegateName, "OnUnzipFinished", unzipLocation);
     */

    static int BUFFER_SIZE = 512;
    /**
     * One value is shared by all tasks, and each unzip call overwrites it, so a finishing task
     * reports to the delegate of the most recent call.
     */
    static String delegateName = null;
    /**
     * Keyed by zip file path; the entry is removed when its task finishes or is cancelled.
     */
    static HashMap<String, UnzipFileTask> unzipTasks = new HashMap<String, UnzipFileTask>();

    /**
     * Execution is posted to the main looper because AsyncTask must be executed from the UI
     * thread.
     */
    public static void unzip(final String delegate, final String zipFile, final String location) throws IOException

    {
        Log.d(TAG, "unzip called (" + delegate + "," + zipFile + "," + location + ");");
        delegateName = delegate;

        //the task is started on the main thread of Android
        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            public void run() {
                UnzipFileTask task = new UnzipFileTask();

                // A second task for the same path still executes, but only the first one stays
                // registered, so cancel reaches that one.
                if (!unzipTasks.containsKey(zipFile)) //only register the task if none is registered for this file yet
                    unzipTasks.put(zipFile, task);

                task.execute(zipFile, location);
            }


        });
    }

    /**
     * The cancel(true) call may interrupt the worker thread, and the isCancelled checks in
     * unzipInternal end extraction early, leaving files written so far on disk.
     */
    public static void cancel(final String delegate, final String zipFile) {

        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            public void run() {
                if (unzipTasks.containsKey(zipFile))
                    unzipTasks.get(zipFile).cancel(true);
            }


        });
    }
    private static class UnzipFileTask extends AsyncTask<String, Integer, String> {
        private String zipFile;

        @Override
        protected String doInBackground(String... params) {
            String location = null;
            try {
                zipFile = params[0];
                location = params[1];
                unzipInternal(zipFile, location);
            } catch (Exception e) {
                Log.e(TAG, "Exception unzipping the file " + e.toString());
                location = null;
            }
            return location;
        }


         void unzipInternal(String zipFile, String location) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            FileInputStream is;
            ZipInputStream zis;

            // The trailing slash lets entry names be appended directly; "out" and "a/b.txt" become
            // "out/a/b.txt".
            if (location.endsWith("/")) {
                //don't need to do anything
            } else {
                location = location + "/";
            }

            File f = new File(location);

            if (!f.isDirectory()) {
                f.mkdirs();
            }

            // The separator is appended so that the prefix check cannot match a sibling directory
            // such as "out2".
            String canonicalLocation = f.getCanonicalPath() + File.separator;

            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
            ZipEntry ze = null;

            try {
                while ((ze = zis.getNextEntry()) != null) {
                    if (isCancelled()) {
                        break;
                    }
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    //skip entries that would land outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        //make sure the directories exist!
                        File parentDir = unzipFile.getParentFile();
                        if (parentDir != null && !parentDir.isDirectory())
                            parentDir.mkdirs();

                        // Passing false truncates an existing file instead of appending to it.
                        FileOutputStream fout = new FileOutputStream(unzipFile, false);

                        BufferedOutputStream fNewout = new BufferedOutputStream(fout, BUFFER_SIZE);
                        try {
                            int size = 0;

                            // Copies in chunks of BUFFER_SIZE bytes; stopping on cancellation
                            // leaves the file partly written.
                            while ((size = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                if (isCancelled()) {
                                    break;
                                }
                                fNewout.write(buffer, 0, size);
                            }

                            zis.closeEntry();
                        } finally {
                            fNewout.flush();
                            fNewout.close();
                        }

                    }
                }
            } finally {
                // Closing the zip stream also closes the buffered and file streams it wraps.
                zis.close();
            }
        }

        @Override
            protected void onPostExecute(final String unzipLocation) {
                Log.d(TAG, "Finished unzipping to location " + unzipLocation);

                // Only the registered task leaves the map, so cancel still reaches it.
                if (zipFile != null && unzipTasks.get(zipFile) == this)
                {
                    unzipTasks.remove(zipFile);
                }

                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"UnityPlayer.UnitySendMessage ("+delegateName+",OnUnzipFinished,"+unzipLocation+")");
                        // unzipLocation is null after a failed extraction, and it is passed on in
                        // that form.
                        UnityPlayer.UnitySendMessage(delegateName, "OnUnzipFinished", unzipLocation);
                    }
                });
            }

            @Override
            protected void onCancelled(final String unzipLocation) {
                Log.d(TAG, "Cancelled unzipping to location " + unzipLocation);
                // Unlike onPostExecute, this removes whatever task is registered under the path,
                // without checking that it is this one.
                if (zipFile != null && unzipTasks.containsKey(zipFile))
                {
                    unzipTasks.remove(zipFile);
                }
            }


        }


}
