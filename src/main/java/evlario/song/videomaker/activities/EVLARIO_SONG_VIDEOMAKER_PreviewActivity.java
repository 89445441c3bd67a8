/*
 * Plays one video file, whose path arrives in the "path" extra, inside a square frame with a
 * play/pause button and a seek bar, and lets the user share or delete that file. The prepared
 * listener starts playback on the first preparation, sizes the seek bar to the duration and posts
 * updateTimeTask, which moves the bar every 100 ms while the video plays. When playback ends, the
 * same file is loaded again so it can be replayed from the start. Back either just finishes or
 * returns to FirstActivity, depending on the "isCreation" extra.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

public class EVLARIO_SONG_VIDEOMAKER_PreviewActivity extends Activity {

    private String videoPath;
    private VideoView videoview;
    private TextView txt_header;
    private FrameLayout frame_preview;
    private ImageView btn_play;
    private Handler handler = new Handler();
    /**
     * Set to false after the first automatic start, so later preparations (such as the reload
     * after completion) leave the video paused until the user presses play.
     */
    boolean firstTime = true;
    /**
     * Read from the "isCreation" extra; it decides in onBackPressed whether back finishes this
     * screen or jumps to FirstActivity.
     */
    boolean isCreation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_preview);

        txt_header = findViewById(R.id.txt_header);
        frame_preview = findViewById(R.id.frame_preview);
        // Posting with no delay runs the resize after onCreate returns. The frame becomes a square
        // whose side is the screen width minus twice sz13; for example, a 1080 px screen with sz13
        // at 30 px gives a 1020 px square.
        frame_preview.postDelayed(new Runnable() {
            @Override
            public void run() {
                frame_preview.getLayoutParams().width = frame_preview
                        .getLayoutParams().height = getResources()
                        .getDisplayMetrics().widthPixels
                        - (getResources().getDimensionPixelOffset(R.dimen.sz13) * 2);
            }
        }, 0);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(),
                "Montserrat-Light.otf"));
        videoPath = getIntent().getStringExtra("path");
        videoview = findViewById(R.id.videoview);


        try {
            videoview.setVideoPath(videoPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        btn_play = findViewById(R.id.btn_play);


        // When the extra is missing, the default false sends back to FirstActivity.
        isCreation = getIntent().getBooleanExtra("isCreation", false);
        try {
            videoview
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if (firstTime) {
                                videoview.start();
                                firstTime = false;
                            }
                            ((SeekBar) findViewById(R.id.seekbar))
                                    .setMax(videoview.getDuration());
                            ((SeekBar) findViewById(R.id.seekbar))
                                    .setProgress(0);
                            // The seek bar max is in milliseconds, matching seekTo. updateTimeTask
                            // moves the bar with playback.
                            handler.postDelayed(updateTimeTask, 0);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reloading the path on completion rewinds to the start. The new prepared listener does
        // the same work as the first one, but because firstTime is already false it does not start
        // playback, so the button is reset to the play icon.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    videoview.setVideoPath(videoPath);
                    try {
                        videoview
                                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        if (firstTime) {
                                            videoview.start();
                                            firstTime = false;
                                        }
                                        ((SeekBar) findViewById(R.id.seekbar))
                                                .setMax(videoview.getDuration());
                                        ((SeekBar) findViewById(R.id.seekbar))
                                                .setProgress(0);
                                        handler.postDelayed(updateTimeTask, 0);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                btn_play.setImageResource(R.drawable.play_preview);
            }
        });


        // Toggles between pause and play and keeps the icon in step. Reposting updateTimeTask on
        // play is needed because the task stops reposting itself once the video is paused.
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (videoview.isPlaying()) {
                        videoview.pause();
                        btn_play.setImageResource(R.drawable.play_preview);
                    } else {
                        videoview.start();
                        btn_play.setImageResource(R.drawable.pause_preview);
                        handler.postDelayed(updateTimeTask, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Pauses before sharing so playback does not continue behind the chooser.
        findViewById(R.id.img_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoview.pause();
                btn_play.setImageResource(R.drawable.play_preview);

                Uri uri = Uri.fromFile(new File(videoPath));

                Intent share = new Intent(Intent.ACTION_SEND);
                // Add data to the intent, the receiving app will decide
                // what to do with it.

                share.setType("video/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            new File(videoPath)));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(share);
            }
        });

        findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    File file = new File(videoPath);
                    // The file is removed from disk first, then onBackPressed leaves the screen,
                    // so the preview never shows a deleted video.
                    file.delete();
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by updateTimeTask also calls this
                // listener, and seeking on those calls would jump playback back to where it
                // already is.
                if (fromUser) {
                    videoview.seekTo(seekBar.getProgress());
                }
            }
        });
        // selectedImages is a static list shared with PhotoSelectionActivity and PhotoAdapter;
        // emptying it here means the next photo selection starts with nothing ticked.
        if (EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages != null)
            EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages.clear();
    }

    // Posted whenever playback is prepared or play is pressed; while the video plays it sets the
    // seek bar to the current position and posts itself again.
    private Runnable updateTimeTask = new Runnable() {
        public void run() {
            // The task ends its own loop when the video is paused or finished; at 100 ms per post
            // the bar updates about ten times a second during playback.
            if (videoview.isPlaying()) {
                ((SeekBar) findViewById(R.id.seekbar)).setProgress(videoview.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // A preview opened right after creation just finishes and returns to its caller. Otherwise
        // FirstActivity is started with CLEAR_TOP, so if it is already lower in the task, every
        // activity above it, this one included, is removed.
        if (isCreation)
            finish();
        else {
            Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_PreviewActivity.this,
                    EVLARIO_SONG_VIDEOMAKER_FirstActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume because the system can reset the flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }
}
