/*
 * Checks that a file written under the app's files directory is served through the app's
 * FileProvider: the content URI maps the file under the files path, and reading that URI gives
 * back the same bytes.
 */
package com.garlano.unity.device.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsFileProviderTest {
    @Test
    public void sharesAFileThroughAContentUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "photos/drawing.png");
        // Files.write does not create missing folders, so the photos folder is made first.
        file.getParentFile().mkdirs();
        byte[] bytes = {1, 2, 3, 4};
        Files.write(file.toPath(), bytes);

        // The authority is the package name plus .fileprovider, and it must match a provider
        // declared for the app.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);

        assertEquals("content://com.garlano.unityplugins.fileprovider/files/photos/drawing.png", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
