/*
 * Robolectric tests for the music picker reached from the video editor's add-music button. setUp
 * runs ffmpeg to make a 10-second 440 Hz tone in Music/song.mp3, registers its length with the
 * shadow media player, writes three small JPEGs and opens the editor with them. Each test builds
 * the picker from the intent the editor asked to start, waits for its song list and drives it. The
 * picker's result is then handed back to the editor by hand. ffmpeg and ffprobe must be runnable
 * from the test's environment.
 */
package evlario.song.videomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import evlario.song.videomaker.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    /**
     * Generated tone file; it is rewritten before each test.
     */
    private File song;
    /**
     * Editor under test, built fresh in setUp with three photo paths.
     */
    private EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        song = new File(music, "song.mp3");
        // The lavfi sine source generates the tone, and -y overwrites any song.mp3 already
        // present.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=10", song.getPath());
        // The shadow player decodes nothing; it reports the registered 10000 ms duration for this
        // path, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File f = new File(Environment.getExternalStorageDirectory(), "p" + i + ".jpg");
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The red channel steps 0, 80, 160, so the three pictures differ.
            b.eraseColor(Color.rgb(80 * i, 100, 200));
            b.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
            photos.add(f.getPath());
        }
        editor = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.class,
                new Intent().putStringArrayListExtra("selectedImageList", photos)).setup().get();
    }

    /**
     * Runs a command with stderr merged into stdout and returns the first output line, or null if
     * there is none. The remaining output is read to the end before waitFor so the process is
     * never stuck on a full pipe. The exit code is not checked.
     */
    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String first = r.readLine();
        while (r.readLine() != null) ;
        p.waitFor();
        return first;
    }

    /**
     * Checks done up to 1200 times, about a minute, running the looper and sleeping 50 ms between
     * checks, and fails if done never became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Opens the music screen from the editor's "add music" and waits for the song list. */
    private EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity openMusic() throws Exception {
        // The picker is built from the exact intent the editor started for result, so it sees
        // whatever extras the editor sent. The single list entry is song.mp3.
        editor.findViewById(R.id.btn_add_music).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        final EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity music =
                Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity.class, request).setup().get();
        waitFor(() -> ((ListView) music.findViewById(R.id.list_music)).getCount() == 1);
        return music;
    }

    private void returnTo(Activity music) throws Exception {
        // the first frames are rendered, so the preview has started before the music comes
        waitFor(() -> editor.saveImageAsyncArrayList.get(0).getStatus() == AsyncTask.Status.FINISHED);
        // Robolectric pairs this with the editor's pending request by the intent's target, so it
        // must name the picker class.
        shadowOf(editor).receiveResult(new Intent(editor, EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity.class),
                shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cutPartOfSongPlaysInEditor() throws Exception {
        final EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity music = openMusic();
        View save = music.findViewById(R.id.btn_save_music);
        // Saving with no song chosen only shows a toast.
        save.performClick();
        assertEquals("Select a song first", ShadowToast.getTextOfLatestToast());

        ListView list = music.findViewById(R.id.list_music);
        shadowOf(list).performItemClick(0);
        assertEquals("song.mp3", ((TextView) music.findViewById(R.id.txt_song_name)).getText().toString());
        music.findViewById(R.id.img_play_song).performClick();
        assertEquals(R.drawable.pause, shadowOf(((ImageView) music.findViewById(R.id.img_play_song)).getDrawable()).getCreatedFromResId());
        SeekBar start = music.findViewById(R.id.sb_cut_start), end = music.findViewById(R.id.sb_cut_end);
        // Progress is in milliseconds. A start of 7000 after an end of 2000 is refused and the
        // picker stays open.
        start.setProgress(7000);
        end.setProgress(2000);
        save.performClick();
        assertEquals("End must be after start", ShadowToast.getTextOfLatestToast());
        assertFalse(music.isFinishing());

        start.setProgress(2000);
        end.setProgress(7000);
        // 2000 ms is shown as mm:ss, "00:02", and 7000 ms as "00:07".
        assertEquals("00:02", ((TextView) music.findViewById(R.id.txt_cut_start)).getText().toString());
        assertEquals("00:07", ((TextView) music.findViewById(R.id.txt_cut_end)).getText().toString());
        // The cut runs off the main thread, hence the polling. The result is a new file, and
        // ffprobe must measure 7000 minus 2000 ms, 5.0 s within 0.2.
        save.performClick();
        waitFor(music::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        String cut = shadowOf(music).getResultIntent().getStringExtra("cutaudio");
        assertNotEquals(song.getPath(), cut);
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", cut));
        assertEquals(5.0, seconds, 0.2);

        // The cut file is registered at 5000 ms so the editor's player can prepare it. The create
        // listener records each player made from here on, in order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cut), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ArrayList<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        returnTo(music);
        // closed music stays off while the slideshow runs on; then the song is added again
        editor.findViewById(R.id.img_play_close).performClick();
        // Fifty single tasks let the slideshow advance a bounded amount, yet the first player
        // created must stay stopped.
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(players.get(0).isPlaying());
        // Handing back the same result adds the song again, bringing back the controller and the
        // name.
        returnTo(music);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.linear_music_controller).getVisibility());
        assertEquals("song.mp3", ((TextView) editor.findViewById(R.id.txt_music_name)).getText().toString());

        // the controller: play, seek to 3 s, pause (the playing music re-posts its runnable at once,
        // so the looper is run task by task until the pause)
        ImageView play = editor.findViewById(R.id.img_play_music);
        TextView position = editor.findViewById(R.id.txt_music_start);
        play.performClick();
        assertEquals(R.drawable.music_pause_press_unpress, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar sbMusic = editor.findViewById(R.id.sbMusic);
        // The maximum matches the 5000 ms registered for the cut file.
        assertEquals(5000, sbMusic.getMax());
        // The listener is called directly with fromUser true, as a drag would, so 3000 ms should
        // read "00:03" within 50 tasks.
        shadowOf(sbMusic).getOnSeekBarChangeListener().onProgressChanged(sbMusic, 3000, true);
        for (int i = 0; i < 50 && !position.getText().toString().equals("00:03"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("00:03", position.getText().toString());
        play.performClick();
        assertEquals(R.drawable.music_play_press_unpress, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Once paused, the runnable no longer re-posts itself, so a full idle can drain the queue.
        shadowOf(Looper.getMainLooper()).idle();

        // a video saved now carries the music, and the cut file is gone
        shadowOf(editor).clearNextStartedActivities();
        // Earlier started activities were cleared, so the peek sees only what the dialog's save
        // starts. The export runs in the background, hence the polling.
        editor.findViewById(R.id.btn_done).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_save).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        String video = shadowOf(editor).getNextStartedActivity().getStringExtra("path");
        // Only audio streams are listed, so a first line of "audio" means the video has at least
        // one. The cut file is deleted once the save finishes.
        assertEquals("audio", run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_type", "-of", "csv=p=0", video));
        assertFalse(new File(cut).exists());

        // Closing the music hides the controller and shows horizontal_frame again.
        editor.findViewById(R.id.img_play_close).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.linear_music_controller).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.horizontal_frame).getVisibility());
    }

    @Test
    public void backLeavesEditorUnchanged() throws Exception {
        // Backing out after choosing a song gives RESULT_CANCELED. Handing that back leaves the
        // controller hidden, and the final back press only has to run without throwing.
        EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity music = openMusic();
        shadowOf((ListView) music.findViewById(R.id.list_music)).performItemClick(0);
        music.findViewById(R.id.btn_back).performClick();
        assertTrue(music.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(music).getResultCode());
        returnTo(music);
        assertNotEquals(View.VISIBLE, editor.findViewById(R.id.linear_music_controller).getVisibility());
        editor.onBackPressed();
    }
}
