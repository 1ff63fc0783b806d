/*
 * Tests both forms of the avatar picker. The dialog sends the tapped avatar's id to Unity through
 * the bridge. The fragment calls the abstract methods of its host activity. In both, the action
 * given at creation decides the route: RECORD_ACTION leads to record, and "listen" leads to
 * listen. Taps use the grid's own item click, so positions map straight to list entries.
 */
package com.brilevo.garlano.avatar.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.brilevo.garlano.android.avatar.selection.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvatarSelectorTest {
    /**
     * Two avatars, so cell 0 is fox and cell 1 is owl; the file URIs are in the form the image
     * loader reads.
     */
    private final List<Avatar> avatars = Arrays.asList(new Avatar("fox", "file:///avatars/fox.png"),
            new Avatar("owl", "file:///avatars/owl.png"));
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(Activity.class);
        // Cleared so each test sees only the messages it caused.
        UnityPlayer.messages.clear();
    }

    private ExtBTSAvatarSelectorDialog show(String action) {
        ExtBTSAvatarSelectorDialog dialog = ExtBTSAvatarSelectorDialog.newInstance(unity, "Who speaks?", true, action, avatars);
        dialog.show();
        // Idling lets the dialog lay out its grid, so getChildAt returns real cells.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void tap(GridView grid, int position) {
        // Passes the position as the id, matching the adapter's getItemId.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDialogSendsTheTappedAvatarToUnity() {
        ExtBTSAvatarSelectorDialog dialog = show(AbstractExtBTSAvatorSelectorActivity.RECORD_ACTION);
        GridView grid = dialog.findViewById(R.id.gridView_avatarContainer);
        assertEquals("Who speaks?", ((TextView) dialog.findViewById(R.id.textView_dialogTitle)).getText().toString());
        assertEquals(2, grid.getChildCount());

        tap(grid, 1);
        // A tap alone dismisses the dialog.
        assertFalse(dialog.isShowing());
        dialog = show("listen");
        tap((GridView) dialog.findViewById(R.id.gridView_avatarContainer), 0);

        // Each message has the form object|method|argument: the tap on 1 under record gives owl,
        // and the tap on 0 under listen gives fox.
        assertEquals(Arrays.asList("AvatarSelectionAndroidBridge|OnAvatarSelectedToRecord|owl",
                "AvatarSelectionAndroidBridge|OnAvatarSelectedToListen|fox"), UnityPlayer.messages);
        dialog = show("listen");
        dialog.findViewById(R.id.button_closeDialog).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Robolectric creates this activity itself, so action is static and the test sets it before
     * each setupActivity.
     */
    public static class Host extends AbstractExtBTSAvatorSelectorActivity {
        static String action;
        final List<String> chosen = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            List<Avatar> avatars = Arrays.asList(new Avatar("fox", "file:///fox.png"), new Avatar("owl", "file:///owl.png"));
            // Adding to the window's content root lets findViewById on the activity find the
            // fragment's grid and button.
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    ExtBTSAvatarSelectorFragment.newInstance("Who listens?", false, action, avatars)).commit();
        }

        @Override
        public void OnAvatarSelectedToRecord(String avatarId) {
            chosen.add("record " + avatarId);
        }

        @Override
        public void OnAvatarSelectedToListen(String avatarId) {
            chosen.add("listen " + avatarId);
        }
    }

    @Test
    public void theFragmentTellsItsActivity() {
        Host.action = AbstractExtBTSAvatorSelectorActivity.RECORD_ACTION;
        Host record = Robolectric.setupActivity(Host.class);
        tap((GridView) record.findViewById(R.id.gridView_avatarContainer), 1);
        Host.action = "listen";
        Host listen = Robolectric.setupActivity(Host.class);
        tap((GridView) listen.findViewById(R.id.gridView_avatarContainer), 0);

        // Each host received only its own tap, routed by the action it was created with.
        assertEquals("[record owl]", record.chosen.toString());
        assertEquals("[listen fox]", listen.chosen.toString());
        listen.findViewById(R.id.button_closeDialog).performClick();
        // In fragment form, the close button finishes the host activity.
        assertTrue(listen.isFinishing());
    }
}
