/*
 * Checks that TestActivity is declared in the manifest and opens with an empty content view.
 */
package com.brilevo.garlano.avatar.selection;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void opensAnEmptyWindowAsDeclared() throws PackageManager.NameNotFoundException {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);

        // Throws NameNotFoundException, and so fails the test, if the activity is not declared.
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, TestActivity.class), 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());
    }
}
