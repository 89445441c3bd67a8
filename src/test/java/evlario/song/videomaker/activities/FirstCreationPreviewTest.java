/*
 * Robolectric tests of the first screen's options panel, share, privacy policy and rate actions,
 * the storage permission request, the My Creation list of saved videos, and the video preview
 * screen. Each test builds its activities with Robolectric and reads the intents they start from
 * the shadow activity. Videos are empty files created under SongVideoMaker/videos on the shadow
 * external storage. The creation list is sorted by file modification time and reloaded when the
 * screen resumes. The preview is driven through ShadowVideoView: its duration and prepared
 * callback are set by hand, and the looper clock is advanced so the seek bar updater runs.
 */
package evlario.song.videomaker.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import evlario.song.videomaker.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The first screen's options and permissions, My Creation, and the video preview. */
@RunWith(RobolectricTestRunner.class)
public class FirstCreationPreviewTest {

    /**
     * Shared by the share text, the market URI and the web fallback checks.
     */
    private static final String STORE = "details?id=evlario.song.videomaker";

    private static Intent next(Activity a) {
        // Taking the intent consumes it, so each call yields the next one started, or null when
        // none was.
        return shadowOf(a).getNextStartedActivity();
    }

    private static File videoDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "SongVideoMaker/videos");
        // mkdirs returns false when the folder already exists; that result is ignored because only
        // the folder's presence matters.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void firstScreenOptions() {
        Application app = RuntimeEnvironment.getApplication();
        Activity first = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_FirstActivity.class).setup().get();
        View options = first.findViewById(R.id.frame_options);
        assertEquals(View.INVISIBLE, options.getVisibility());
        first.findViewById(R.id.img_options).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        first.findViewById(R.id.img_options).performClick();
        assertEquals(View.INVISIBLE, options.getVisibility());

        first.findViewById(R.id.img_share).performClick();
        Intent chooser = next(first);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/" + STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        first.findViewById(R.id.img_options).performClick();
        // Choosing privacy also hides the options panel.
        first.findViewById(R.id.img_privacy).performClick();
        assertEquals(View.INVISIBLE, options.getVisibility());
        Intent policy = next(first);
        assertEquals(EVLARIO_SONG_VIDEOMAKER_Policy.class.getName(), policy.getComponent().getClassName());
        Activity policyScreen = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_Policy.class, policy).setup().get();
        WebView web = policyScreen.findViewById(R.id.web);
        assertEquals("file:///android_asset/Privacy_Policy.html", shadowOf(web).getLastLoadedUrl());

        first.findViewById(R.id.img_rate).performClick();
        Intent rate = next(first);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://" + STORE), rate.getData());

        // No store app: the market URI finds no activity, only a browser answers the web page.
        shadowOf(app).checkActivities(true);
        Uri web_page = Uri.parse("https://play.google.com/store/apps/" + STORE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web_page), browser);
        first.findViewById(R.id.img_rate).performClick();
        assertEquals(web_page, next(first).getData());
    }

    @Test
    public void storagePermissionRefusalCloses() {
        Activity first = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_FirstActivity.class).setup().get();
        String[] asked = shadowOf(first).getLastRequestedPermission().requestedPermissions;
        // Both storage permissions are asked in one request, read first. Request code 100 is used
        // for the result, and a denial of either one finishes the screen.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        int ok = PackageManager.PERMISSION_GRANTED;
        first.onRequestPermissionsResult(100, asked, new int[]{ok, ok});
        assertFalse(first.isFinishing());
        first.onRequestPermissionsResult(100, asked, new int[]{ok, PackageManager.PERMISSION_DENIED});
        assertTrue(first.isFinishing());
    }

    @Test
    public void myCreationListsVideosNewestFirst() throws Exception {
        // The editor's default names sort the other way round from the videos' age.
        File older = new File(videoDir(), "video_28_02_2025_10_00_00.mp4");
        File newer = new File(videoDir(), "video_03_03_2025_10_00_00.mp4");
        assertTrue(older.createNewFile() && newer.createNewFile());
        // The second timestamp is the larger one, so the file named "newer" is the more recent by
        // modification time even though its name sorts first.
        assertTrue(older.setLastModified(1740736800000L) && newer.setLastModified(1740996000000L));
        ActivityController<EVLARIO_SONG_VIDEOMAKER_CreationActivity> c =
                Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_CreationActivity.class).setup();
        Activity a = c.get();
        ListView list = a.findViewById(R.id.list_videos);
        TextView none = a.findViewById(R.id.txt_no_videos);
        // The list is filled after looper work runs, so it is idled before rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals(newer.getName(), ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(older.getName(), ((TextView) list.getChildAt(1)).getText().toString());
        assertNotEquals(View.VISIBLE, none.getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent preview = next(a);
        assertEquals(EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(older.getPath(), preview.getStringExtra("path"));
        // Opening from this list marks the preview with isCreation, which changes what delete does
        // in previewPlaysSeeksSharesDeletes.
        assertTrue(preview.getBooleanExtra("isCreation", false));

        // Back from a preview that deleted the video.
        older.delete();
        // A full stop-and-restart cycle reloads the list, picking up the deleted file.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals(newer.getName(), ((TextView) list.getChildAt(0)).getText().toString());

        newer.delete();
        // Pause and resume alone also reload it; with no videos left the empty message shows.
        // getCount is used because an empty list has no children to count.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, none.getVisibility());
    }

    @Test
    public void previewPlaysSeeksSharesDeletes() throws Exception {
        File video = new File(videoDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        Activity a = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class,
                new Intent().putExtra("path", video.getPath())).setup().get();
        VideoView videoview = a.findViewById(R.id.videoview);
        ShadowVideoView shadowVideo = shadowOf(videoview);
        assertEquals(video.getPath(), shadowVideo.getVideoPath());
        shadowVideo.setDuration(5000);
        // The shadow never prepares on its own, so the duration is set and the prepared callback
        // called by hand; playback then starts and the seek bar's maximum equals the duration.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        assertTrue(videoview.isPlaying());

        // The bar follows playback.
        SeekBar seekbar = a.findViewById(R.id.seekbar);
        assertEquals(5000, seekbar.getMax());
        shadowOf(Looper.getMainLooper()).idle();
        videoview.seekTo(1200);
        // 300 ms of looper time lets the periodic updater copy the video position into the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1200, seekbar.getProgress());

        // Dragging the bar moves the video.
        long t = SystemClock.uptimeMillis();
        // A tap at 80% of the width sets progress near 4000 of 5000, and the video must seek to
        // exactly that progress.
        float x = seekbar.getWidth() * 0.8f, y = seekbar.getHeight() / 2f;
        seekbar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        seekbar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(videoview.getCurrentPosition() > 3000);
        assertEquals(seekbar.getProgress(), videoview.getCurrentPosition());

        ImageView play = a.findViewById(R.id.btn_play);
        play.performClick();
        assertFalse(videoview.isPlaying());
        assertEquals(R.drawable.play_preview, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Time passes while paused, and then the resumed video must again drive the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        play.performClick();
        assertTrue(videoview.isPlaying());
        assertEquals(R.drawable.pause_preview, shadowOf(play.getDrawable()).getCreatedFromResId());
        // After the pause, the bar follows the video again.
        videoview.seekTo(2600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2600, seekbar.getProgress());

        a.findViewById(R.id.img_share).performClick();
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share action uses a content URI from the app's provider authority rather than a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("evlario.song.videomaker.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/SongVideoMaker/videos/clip.mp4"));

        // After a save, delete goes back to the first screen.
        a.findViewById(R.id.img_delete).performClick();
        assertFalse(video.exists());
        Intent home = next(a);
        assertEquals(EVLARIO_SONG_VIDEOMAKER_FirstActivity.class.getName(), home.getComponent().getClassName());
        // Without isCreation, delete returns to the first screen with CLEAR_TOP set, so the
        // screens above it are dropped.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // From My Creation, delete just closes the preview, back to the list.
        File saved = new File(videoDir(), "saved.mp4");
        assertTrue(saved.createNewFile());
        Activity b = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class,
                new Intent().putExtra("path", saved.getPath()).putExtra("isCreation", true)).setup().get();
        b.findViewById(R.id.img_delete).performClick();
        assertFalse(saved.exists());
        assertTrue(b.isFinishing());
        assertNull(next(b));
    }
}
