/*
 * Lets the user pick a song from storage, listen to it and cut one part of it. A background task
 * searches external storage and fills songList, and the list rows follow the same order. A tap
 * prepares a MediaPlayer for that song and sets both bars to its length in milliseconds. Save runs
 * FFmpeg over the range between the two bars, and only a successful run sets RESULT_OK and
 * finishes. player and songPath are shared by the play button, the save step and onDestroy.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Lists the songs on storage, plays the chosen one and cuts the part between the start and end
 * bars into a new file, returned to the editor as extra "cutaudio".
 */
public class EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity extends Activity {

    /**
     * Matched against the lowercased file name with a leading dot, so "Song.MP3" counts and "xmp3"
     * does not.
     */
    private String[] extension = {"mp3", "m4a", "aac", "wav", "ogg"};
    /**
     * Absolute paths in the same order as the list rows, so a row position indexes straight into
     * this list.
     */
    private ArrayList<String> songList = new ArrayList<>();
    private ListView list_music;
    private TextView txt_song_name, txt_cut_start, txt_cut_end;
    private SeekBar sb_cut_start, sb_cut_end;
    private ImageView img_play_song;
    /**
     * Null until a song has been prepared, and set back to null when preparing fails.
     */
    private MediaPlayer player;
    /**
     * Set only after a song has prepared without error; saveCut refuses to cut while it is null.
     */
    private String songPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_ringdroid_edit);
        list_music = findViewById(R.id.list_music);
        txt_song_name = findViewById(R.id.txt_song_name);
        txt_cut_start = findViewById(R.id.txt_cut_start);
        txt_cut_end = findViewById(R.id.txt_cut_end);
        sb_cut_start = findViewById(R.id.sb_cut_start);
        sb_cut_end = findViewById(R.id.sb_cut_end);
        img_play_song = findViewById(R.id.img_play_song);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor sees RESULT_CANCELED and gets no cut path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        list_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseSong(songList.get(position));
            }
        });

        img_play_song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is loaded before the first successful song choice, so the button does
                // nothing.
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                    img_play_song.setImageResource(R.drawable.play);
                } else {
                    player.start();
                    img_play_song.setImageResource(R.drawable.pause);
                }
            }
        });

        // One listener serves both bars and picks the label by comparing the bar object itself.
        // Progress is in milliseconds because each bar's maximum is the song's duration.
        SeekBar.OnSeekBarChangeListener timeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    (seekBar == sb_cut_start ? txt_cut_start : txt_cut_end).setText(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.formatTimeUnit(progress));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sb_cut_start.setOnSeekBarChangeListener(timeListener);
        sb_cut_end.setOnSeekBarChangeListener(timeListener);

        findViewById(R.id.btn_save_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCut(v);
            }
        });

        // Walking all of storage can be slow, so it runs on a background thread; the list stays
        // empty until the search ends.
        new LoadSongs().execute();
    }

    /**
     * The old player is released before a new one is made, so only one player holds a song at a
     * time. prepare() blocks until the file is ready, and getDuration is only valid after that.
     */
    private void chooseSong(String path) {
        if (player != null) {
            player.release();
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed song leaves no player, so the play button does nothing until another song
            // prepares.
            player = null;
            Toast.makeText(this, "Can't play this song", Toast.LENGTH_SHORT).show();
            return;
        }
        songPath = path;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                img_play_song.setImageResource(R.drawable.play);
            }
        });
        img_play_song.setImageResource(R.drawable.play);
        txt_song_name.setText(new File(path).getName());
        // Duration is in milliseconds; a 3-minute song gives a maximum of 180000 on both bars.
        sb_cut_start.setMax(player.getDuration());
        sb_cut_end.setMax(player.getDuration());
        sb_cut_start.setProgress(0);
        // The end bar starts at the full length, so saving without moving the bars cuts the whole
        // song.
        sb_cut_end.setProgress(player.getDuration());
    }

    private void saveCut(final View btn_save) {
        final int start = sb_cut_start.getProgress();
        final int end = sb_cut_end.getProgress();
        if (songPath == null) {
            Toast.makeText(this, "Select a song first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Equal positions are refused too, so a cut is never zero-length.
        if (end <= start) {
            Toast.makeText(this, "End must be after start", Toast.LENGTH_SHORT).show();
            return;
        }
        // Playback is paused so the icon and the player agree while the cut runs.
        if (player.isPlaying()) {
            player.pause();
            img_play_song.setImageResource(R.drawable.play);
        }
        // A hidden folder, so the photo and song searches skip the cut files. The cut keeps the
        // song's file name, which the editor shows as its title.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.music");
        folder.mkdirs();
        // A song with the same name that was cut earlier goes to the same path; the -y flag lets
        // FFmpeg overwrite it.
        final String cutPath = folder.getAbsolutePath() + "/" + new File(songPath).getName();
        // The positions become seconds: start 15000 and end 45000 give -ss 15.0 and -t 30.0, a
        // 30-second cut from 0:15. -vn drops any video stream, such as embedded cover art.
        String[] command = {"-y", "-i", songPath, "-ss", "" + start / 1000.0, "-t", "" + (end - start) / 1000.0, "-vn", cutPath};
        // Disabled so a second tap cannot start another run on the same output; only a failure
        // enables it again.
        btn_save.setEnabled(false);
        FFmpeg.getInstance(this).execute(command, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String s) {
                // The result is set and the screen finished on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("cutaudio", cutPath));
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled so the user can change the range and try again.
                        btn_save.setEnabled(true);
                        Toast.makeText(EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity.this, "Cutting the song failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no song was ever prepared.
        if (player != null) {
            player.release();
        }
    }

    /**
     * Records each audio file under pathFile, skipping hidden folders and "files" as the photo
     * search does.
     */
    private void search(File pathFile, ArrayList<String> found) {
        // listFiles gives null for folders that cannot be read; those are skipped rather than
        // ending the search.
        File[] files = pathFile.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            if (child.isDirectory()) {
                // Hidden folders include the app's own .music folder, so earlier cuts are not
                // listed as songs.
                if (!child.getName().startsWith(".") && !child.getName().equals("files")) {
                    search(child, found);
                }
            } else {
                for (String ext : extension) {
                    if (child.getName().toLowerCase().endsWith("." + ext)) {
                        // break stops after the first matching extension, so each file is added
                        // only once.
                        found.add(child.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }

    class LoadSongs extends AsyncTask<Void, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> found = new ArrayList<>();
            search(Environment.getExternalStorageDirectory(), found);
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<String> found) {
            // songList and nameList are filled from the same list in the same order, so row k
            // plays songList[k].
            songList.addAll(found);
            ArrayList<String> nameList = new ArrayList<>();
            for (String path : found) {
                nameList.add(new File(path).getName());
            }
            list_music.setAdapter(new ArrayAdapter<>(EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity.this, R.layout.evlario_song_videomaker_list_song, nameList));
        }
    }
}
