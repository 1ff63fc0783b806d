/*
 * Runs Unzipper on zips built in a temporary folder. It checks the report to Unity, the extracted
 * contents, the skipping of an escaping entry, the result for a missing zip, and cancellation.
 * Work finishes asynchronously, so awaitMessages pumps the main looper between short sleeps until
 * the expected number of reports arrives.
 */
package com.garlano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Gives Unzipper a current activity to report through.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.messages.clear();
        dir = Files.createTempDirectory("unzip").toFile();
    }

    private File zip(String name, int entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A directory entry, plus an entry that would resolve to dir/outside.txt when
            // extracted into dir/out.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("../outside.txt"));
            for (int i = 0; i < entries; i++) {
                // Each entry i holds the text "hello i", so file1 must read "hello 1".
                out.putNextEntry(new ZipEntry("docs/file" + i + ".txt"));
                out.write(("hello " + i).getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** Runs the main looper until Unity has been sent count messages. */
    private void awaitMessages(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the count assertion fails.
        for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, UnityPlayer.messages.size());
    }

    @Test
    public void unzipsIntoTheFolderAndReportsIt() throws Exception {
        File zip = zip("a.zip", 2);
        String out = new File(dir, "out").getPath();

        Unzipper.unzip("Loader", zip.getPath(), out);
        awaitMessages(1);

        // The report carries the output folder as its argument.
        assertEquals("Loader|OnUnzipFinished|" + out, UnityPlayer.messages.get(0));
        assertEquals("hello 1", new String(Files.readAllBytes(new File(out, "docs/file1.txt").toPath()), "UTF-8"));
        // An entry that would land outside the folder is skipped.
        assertTrue(!new File(dir, "outside.txt").exists());
    }

    @Test
    public void aMissingZipReportsNull() throws Exception {
        Unzipper.unzip("Loader", new File(dir, "none.zip").getPath(), dir.getPath());
        awaitMessages(1);

        // A failed unzip reports the literal text "null" as the path.
        assertEquals("Loader|OnUnzipFinished|null", UnityPlayer.messages.get(0));
    }

    @Test
    public void cancelEndsTheUnzipWithoutReport() throws Exception {
        // 2000 entries, so the cancel arrives long before extraction could end.
        File big = zip("big.zip", 2000);
        File small = zip("small.zip", 1);

        Unzipper.unzip("Loader", big.getPath(), new File(dir, "big").getPath());
        // The task to cancel is named by object name and zip path.
        Unzipper.cancel("Loader", big.getPath());
        // Tasks run one after another, so the second report comes after the cancelled task ended.
        Unzipper.unzip("Loader", small.getPath(), new File(dir, "small").getPath());
        awaitMessages(1);
        // The extra wait and idle give a late report from the cancelled task time to appear and
        // break the count.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).endsWith("/small"));
        assertTrue(new File(dir, "small/docs/file0.txt").isFile());
        // file1999 is big.zip's last entry, so its absence shows extraction stopped early.
        assertTrue(!new File(dir, "big/docs/file1999.txt").exists());
    }
}
