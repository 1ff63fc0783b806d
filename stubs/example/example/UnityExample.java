// The start: does the Unity game's part, as its C# scripts would, and prints what Unity is sent.
// Run it with: mvn -B test -Dtest=UnityExample
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import com.afollestad.easyvideoplayer.VideoPlayerActivity;
import com.brilevo.garlano.android.avatar.selection.R;
import com.brilevo.garlano.avatar.selection.AbstractExtBTSAvatorSelectorActivity;
import com.brilevo.garlano.avatar.selection.Avatar;
import com.brilevo.garlano.avatar.selection.ExtBTSAvatarSelectorDialog;
import com.brilevo.garlano.avatar.selection.ExtBTSAvatarSelectorFragment;
import com.brilevo.garlano.avatar.selection.TestActivity;
import com.garlano.Unzipper;
import com.garlano.audio.teststudiomodule.CustomRecorder;
import com.garlano.ferrero.accountmanager.AccountManagerSync;
import com.garlano.ferrero.kambridge.KAMActivityUnityBridge;
import com.garlano.ferrero.kambridge.MagicKinderKAMActivity;
import com.garlano.piwik.PiwikAndroidBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private ActivityController<Activity> unity;
    private Activity activity;

    @Test
    public void run() throws Exception {
        unity = Robolectric.buildActivity(Activity.class).setup();
        activity = unity.get();
        UnityPlayer.currentActivity = activity;

        unzip();
        account();
        record();
        network();
        share();
        kam();
        videos();
        avatars();
        analytics();
        System.out.println("test screen open: " + !Robolectric.setupActivity(TestActivity.class).isFinishing());
    }

    /** Lets Android run what was posted, until Unity has been sent count messages or 5 s pass. */
    private void waitForMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void unzip() throws Exception {
        File zip = new File(activity.getCacheDir(), "level.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("level/map.txt"));
            out.write("a small map".getBytes("UTF-8"));
        }
        File folder = new File(activity.getFilesDir(), "levels");
        Unzipper.unzip("LevelLoader", zip.getPath(), folder.getPath());
        waitForMessages(UnityPlayer.messages.size() + 1);
        System.out.println("unzipped: " + new File(folder, "level/map.txt").isFile());
        Unzipper.unzip("LevelLoader", zip.getPath(), new File(activity.getFilesDir(), "again").getPath());
        Unzipper.cancel("LevelLoader", zip.getPath());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void account() {
        AccountManagerSync.NativeUpdateAccount(activity, "com.garlano.account", "token", "kid@example.com", "secret");
        System.out.println("accounts: " + android.accounts.AccountManager.get(activity).getAccountsByType("com.garlano.account").length);
    }

    private void record() {
        System.out.println("sample rates: " + CustomRecorder.getMinSampleRate() + " to " + CustomRecorder.getMaxSampleRate());
        CustomRecorder.requestRecordingPermission(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("permission: " + CustomRecorder.checkPermissionResult());
        // Robolectric's microphone: half a second of a tone after one second of silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    data[offset + i] = (short) (position >= 8000 && position < 12000 ? 12000 * Math.sin(position / 4.0) : 0);
                }
                return size;
            }
        });
        if (CustomRecorder.startRecording(3, 8000)) {
            CustomRecorder.waitForUserToStart(0.2f);
            CustomRecorder.waitForUserToStop(0.2f);
            System.out.println("recorded samples: " + CustomRecorder.convertRecordedDataInt16().length
                    + " int16, " + CustomRecorder.convertRecordedDataFloat().length + " float");
        }
        CustomRecorder.releaseResources();
    }

    private void network() {
        // Android delivers this to the receiver that the manifest registers.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void share() throws Exception {
        File file = new File(activity.getFilesDir(), "drawing.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("a drawing to share".getBytes("UTF-8"));
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            System.out.println("shared " + uri + ": " + new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private void kam() {
        KAMActivityUnityBridge.StartKAMActivity("KAMScreen", activity.getFilesDir() + "/kam", activity.getFilesDir() + "/saved");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started " + started.getComponent().getShortClassName() + " on " + started.getStringExtra("rootPath"));
        // Android starts the screen; the user closes it.
        Robolectric.buildActivity(MagicKinderKAMActivity.class, started).setup().pause().stop().destroy();
    }

    private void videos() {
        // The certificate is the tests' asset, packed with the app's.
        VideoPlayerActivity.AGSetHTPPSClientCertificate(activity, "client.p12", "secret");
        System.out.println("HTTPS factory: " + javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
        // Robolectric's MediaPlayer decodes nothing: it is told each video's length.
        String[] videos = {"file:///sdcard/intro.mp4", "file:///sdcard/outro.mp4"};
        for (String video : videos) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        VideoPlayerActivity.AGPlayFullScreenVideos(activity, videos[0] + ";" + videos[1], 0);
        ActivityController<VideoPlayerActivity> player =
                Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        System.out.println("player finished: " + player.get().isFinishing());
        player.pause().stop().destroy();
    }

    private static final List<Avatar> AVATARS = Arrays.asList(
            new Avatar("star", "drawable://" + android.R.drawable.star_big_on),
            new Avatar("pen", "drawable://" + android.R.drawable.ic_menu_edit));

    private void avatars() {
        ExtBTSAvatarSelectorDialog dialog = ExtBTSAvatarSelectorDialog.newInstance(activity, "Who records?", true,
                AbstractExtBTSAvatorSelectorActivity.RECORD_ACTION, AVATARS);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = dialog.findViewById(R.id.gridView_avatarContainer);
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        AvatarScreen screen = Robolectric.setupActivity(AvatarScreen.class);
        grid = screen.findViewById(R.id.gridView_avatarContainer);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        screen.findViewById(R.id.button_closeDialog).performClick();
        System.out.println("avatar screen closed: " + screen.isFinishing());
    }

    /** A game's own screen that hosts the picker fragment. */
    public static class AvatarScreen extends AbstractExtBTSAvatorSelectorActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    ExtBTSAvatarSelectorFragment.newInstance("Who listens?", false, "listen", AVATARS)).commit();
        }

        @Override
        public void OnAvatarSelectedToRecord(String avatarId) {
            System.out.println("screen: record with " + avatarId);
        }

        @Override
        public void OnAvatarSelectedToListen(String avatarId) {
            System.out.println("screen: listen to " + avatarId);
        }
    }

    private void analytics() throws Exception {
        TrackingServer server = new TrackingServer(0);
        PiwikAndroidBridge.Init(activity, 1, server.url(), true);
        PiwikAndroidBridge.SetCustomDimension(1, "level 3");
        PiwikAndroidBridge.TrackPage("Main menu");
        PiwikAndroidBridge.TrackEvent("Game", "Finished", "Level 3", 120f);
        System.out.println("hit: " + server.nextHit());
        // The game goes to background: the queued event and a ping are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        unity.pause().stop();
        System.out.println("hit: " + server.nextHit());
        System.out.println("hit: " + server.nextHit());
        server.stop();
    }
}
