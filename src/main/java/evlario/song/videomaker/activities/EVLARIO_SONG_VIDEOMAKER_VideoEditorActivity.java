/*
 * Shows a looping preview of the user's images as animation frames, and lets the user pick an
 * animation theme, an overlay frame, a per-image duration and a music track before encoding
 * everything into an mp4 with FFmpeg. A SaveImageAsync task writes frames into an external folder
 * named after the chosen ANIMATION; animateFrames reads that folder on each tick and displays the
 * next file. The taskCompleted and imagesDone callbacks restart the preview and enable saving.
 * Duration math (usersec, seekval, call, seekaddval) and the playback flags are fields shared by
 * the tick, the click handlers and the lifecycle methods. Saving encodes directly, or first stamps
 * the overlay onto every frame in CreateVideo.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.EVLARIO_SONG_VIDEOMAKER_SaveImageAsync;
import evlario.song.videomaker.R;
import evlario.song.videomaker.adapter.EVLARIO_SONG_VIDEOMAKER_DurationAdapter;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_MyApplication;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_TaskCompleted;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

public class EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity extends Activity implements EVLARIO_SONG_VIDEOMAKER_TaskCompleted {
    /**
     * Static, so it is shared across instances. animateFrames, createVideo and CreateVideo build
     * the frame folder name from animation.name(), so it must be non-null before any of them runs.
     */
    public static ANIMATION animation;
    /**
     * Assigned from the launching intent in onCreate. Its size drives every duration and seek-bar
     * formula, so it must hold at least one path; with zero images, call becomes 0 and the
     * seekaddval division throws.
     */
    public static ArrayList<String> selectedImageList;
    /**
     * Every render task started here is added and never removed, so a theme change or back press
     * can cancel all of them, including tasks that have already finished.
     */
    public ArrayList<EVLARIO_SONG_VIDEOMAKER_SaveImageAsync> saveImageAsyncArrayList = new ArrayList<>();
    Handler handler = new Handler();
    Typeface typeface;
    Dialog fileDialog;
    Dialog saveDialog;
    /**
     * Derived from usersec and the image count with the same formula in four places. Example for
     * usersec 2 and 5 images: vMaxLength 10 seconds, seekval 10000 ms, call 10000 / 200 = 50
     * ticks, and seekaddval 10000 / 50 = 200 ms added to the seek bar per tick.
     */
    int call, seekval, seekaddval, vMaxLength;
    EVLARIO_SONG_VIDEOMAKER_DurationAdapter durationAdapter;
    /**
     * Starts true, so the first tick posted by taskCompleted advances the seek bar without a tap
     * on play.
     */
    boolean isPlay = true;
    private LinearLayout linear_duration,linear_frame;
    private TextView txt_select_duration;
    private ListView list_timer;
    private ImageView img_play_pause;
    private TextView txt_start;
    private TextView txt_end;
    private TextView txt_header;
    private TextView txt_music_end;
    private String videoName;
    /**
     * Position in the sorted frame file list of the next image to show. Resetting it to 0 makes
     * the next tick start over from the first frame.
     */
    private int lastImageIndex = 0;
    private SeekBar sbMusic;
    private SeekBar sbVideo;
    private LinearLayout linear_music_controller;
    private ImageView img_frame;
    private LinearLayout linear_animation;
    private ProgressBar progressBar;
    private String audioFilePath;
    private MediaPlayer player;
    private String videoPath;
    /**
     * Copies the player's position in milliseconds into sbMusic and the start label. It reposts
     * itself with no delay, so while music plays it runs on every pass of the main looper.
     */
    private Runnable musicPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If player is null here, the NullPointerException lands in the catch below and
                // the runnable simply stops.
                if (player.isPlaying()) {
                    sbMusic.setProgress(player.getCurrentPosition());
                    txt_music_start.setText(formatTimeUnit(player.getCurrentPosition()));
                    // This posts to musicHandler, while the slideshow tick starts the same runnable
                    // on handler. Both use the main looper, so both removeCallbacks calls only clear
                    // their own queue.
                    musicHandler.postDelayed(this, 0);
                } else {
                    // Once playback has paused or finished, the icon returns to play and no repost
                    // happens, which ends the update loop.
                    img_play_music.setImageResource(R.drawable.music_play_press_unpress);
                    musicHandler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ImageView img_play_music;
    private TextView txt_music_start;
    private TextView txt_music_name;
    private FrameLayout horizontal_frame;
    private FrameLayout frame_video;
    private ImageView btn_change_theme;
    /**
     * -1 means no overlay. Any other value indexes frameList, whose entries carry the "frame/"
     * asset prefix after onCreate.
     */
    private int frameIndex = -1;
    /**
     * Set by the imagesDone callback and cleared on every theme change. The save button uses it to
     * choose between encoding now and deferring through the save flag.
     */
    private boolean imagesDone = false;
    /**
     * One slideshow tick. It advances the seek bar and timer, shows the next frame file, and
     * reposts itself until the folder's frames run out. At that point it rewinds the state and
     * stops.
     */
    Runnable animateFrames = new Runnable() {
        @Override
        public void run() {

            if (isPlay) {
                try {
                    // seekindex moves by seekaddval per tick. With the example above, it goes 200,
                    // 400, 600 and so on.
                    seekindex = seekindex + seekaddval;
                    sbVideo.setProgress(seekindex);
                    Log.d("progress", "" + seekindex);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //timer
                try {

                    txt_start.setText(formatTimeUnit(seekindex));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // The folder is listed again on each tick, so frames that the render task writes while
            // the preview runs are picked up by later ticks.
            String sdCard = Environment.getExternalStorageDirectory().getPath();
            String path = sdCard + "/" + getResources().getString(R.string.app_name) + "/frame/" + animation.name();
            File[] arr = new File(path).listFiles();
            // File sorts by path name, so zero-padded names such as slide00001.jpg come back in
            // numeric order. listFiles is null when the folder does not exist yet, and that case
            // takes the end branch.
            if (arr != null) Arrays.sort(arr);
            Log.d("before lastImageIndex", "" + lastImageIndex);
            if (lastImageIndex < (arr != null ? arr.length : 0)) {
                ImageLoader.getInstance().displayImage("file://" + arr[lastImageIndex].getAbsolutePath(), (ImageView) findViewById(R.id.img_preview));
                lastImageIndex++;
                Log.d("after lastImageIndex", "" + lastImageIndex);
                // Music is started alongside the slideshow whenever a frame is shown and the
                // player exists but is paused. Its progress loop is kicked off here too.
                isPlay = true;
                if (player != null && !player.isPlaying() && isPlay) {
                    player.start();
                    handler.postDelayed(musicPlayerRunnable, 0);
                    img_play_music.setImageResource(R.drawable.music_pause_press_unpress);
                }

                // The double division is truncated by the int cast. Example: usersec 2 gives 200 /
                // 1.5 = 133.33, so the delay is 133 ms between frames.
                slideShowHandler.postDelayed(animateFrames, (int) (usersec * 100 / (1.5)));
            } else {
                // Reached when every frame has been shown. Music pauses and the preview state is
                // rewound to match a fresh theme selection; the user must press play to run it
                // again.
                if (player != null && player.isPlaying())
                    player.pause();
                //seek
                vMaxLength = usersec * selectedImageList.size();
                // vMaxLength * 1000 is an int, widened to float for Math.round and rounded back,
                // so it stays exact. Example: 10 seconds becomes 10000.
                seekval = Math.round((vMaxLength) * 1000);

                call = seekval / (usersec * 100);
                seekaddval = seekval / call;
                img_play_pause.setImageResource(R.drawable.play);
                seekindex = 0;
                isPlay = false;
                lastImageIndex = 0;
                sbVideo.setProgress(0);
                // Example: usersec 2 and 5 images give 200 * (4 * 22) = 17600 as the seek bar
                // maximum, the same value shown in txt_end.
                sbVideo.setMax((usersec * 100) * ((selectedImageList.size() - 1) * 22));
                txt_start.setText("00:00");
                // No repost was made in this branch, so this only drops a pending tick that was
                // queued elsewhere. After it runs, the loop is idle.
                slideShowHandler.removeCallbacks(this);

            }
        }
    };
    private Handler slideShowHandler = new Handler();
    int usersec = 2;
    int seekindex = 0;
    private String[] animationThumbs, frameList;
    private boolean save = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_video_editor);
        frame_video = findViewById(R.id.frame_video);
        // Posted so the layout params are changed after the view is laid out. Width and height
        // both become the screen width minus twice sz50, which makes the preview square.
        frame_video.postDelayed(new Runnable() {
            @Override
            public void run() {
                frame_video.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels - 2 * (getResources().getDimensionPixelSize(R.dimen.sz50));
                frame_video.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels - 2 * (getResources().getDimensionPixelSize(R.dimen.sz50));
            }
        }, 0);
        btn_change_theme = findViewById(R.id.btn_change_theme);
        txt_header = findViewById(R.id.txt_header);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf"));
        typeface = Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf");
        linear_frame = findViewById(R.id.linear_frame);
        horizontal_frame = findViewById(R.id.horizontal_frame);
        txt_music_name = findViewById(R.id.txt_music_name);
        txt_music_start = findViewById(R.id.txt_music_start);
        txt_music_end = findViewById(R.id.txt_music_end);
        img_play_music = findViewById(R.id.img_play_music);
        img_frame = findViewById(R.id.img_frame);
        sbMusic = findViewById(R.id.sbMusic);

        txt_music_name.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.otf"));
        txt_music_start.setTypeface(typeface);
        txt_music_end.setTypeface(typeface);

        // Clearing audioFilePath makes the music buttons ignore taps. It also makes createVideo
        // choose the silent command and onBackPressed skip deleting an audio file.
        findViewById(R.id.img_play_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.stop();
                player.release();
                player = null;
                audioFilePath = null;
                linear_music_controller.setVisibility(View.GONE);
                horizontal_frame.setVisibility(View.VISIBLE);
            }
        });
        sbMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The programmatic setProgress calls from
                // musicPlayerRunnable then cause no seek feedback. Progress is in milliseconds
                // because the max is set to the track duration.
                if (fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        txt_music_name.setTypeface(typeface);


        img_play_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing until a track has been picked. The play branch posts the progress
                // runnable before start, so the first pass may still see the player as stopped.
                if (audioFilePath != null) {

                    if (player.isPlaying()) {
                        img_play_music.setImageResource(R.drawable.music_play_press_unpress);
                        player.pause();
                    } else {
                        img_play_music.setImageResource(R.drawable.music_pause_press_unpress);
                        musicHandler.postDelayed(musicPlayerRunnable, 0);
                        player.start();
                    }

                }

            }
        });
        linear_music_controller = findViewById(R.id.linear_music_controller);

        findViewById(R.id.img_close_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the theme strip shows the music controller again, but only when a track
                // is loaded.
                horizontal_frame.setVisibility(View.GONE);
                btn_change_theme.setImageResource(R.drawable.theme);

                if (audioFilePath != null) {
                    linear_music_controller.setVisibility(View.VISIBLE);
                }
            }
        });
        linear_duration = findViewById(R.id.linear_duration);
        txt_select_duration = findViewById(R.id.txt_select_duration);
        txt_select_duration.setTypeface(typeface);
        list_timer = findViewById(R.id.list_timer);
        durationAdapter = new EVLARIO_SONG_VIDEOMAKER_DurationAdapter(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this);
        list_timer.setAdapter(durationAdapter);
        list_timer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 means 2 seconds per image, and each later row adds one second.
                usersec = (position) + 2;
                durationAdapter.setSelectedPosition(position);

                // Example: position 3 gives usersec 5. With 4 images that means vMaxLength 20,
                // seekval 20000, call 20000 / 500 = 40 and seekaddval 500. The end label becomes
                // 500 * (3 * 22) = 33000 ms, shown as "00:33".
                vMaxLength = usersec * selectedImageList.size();
                seekval = Math.round((vMaxLength) * 1000);

                call = seekval / (usersec * 100);
                seekaddval = seekval / call;
                try {
                    txt_end.setText(formatTimeUnit((usersec * 100) * ((selectedImageList.size() - 1) * 22)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Slides the panel down by its own height over 500 ms, then hides it when the
                // animation ends.
                linear_duration.animate().translationY(linear_duration.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linear_duration.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });


            }
        });


        //get selected images
        selectedImageList = getIntent().getStringArrayListExtra("selectedImageList");

        // Initial values use the default usersec of 2.
        vMaxLength = usersec * selectedImageList.size();
        seekval = Math.round((vMaxLength) * 1000);

        call = seekval / (usersec * 100);
        seekaddval = seekval / call;
        //set total timer to seek
        img_play_pause = findViewById(R.id.img_play_pause);

        sbVideo = findViewById(R.id.sbVideo);
        txt_start = findViewById(R.id.txt_start);
        txt_end = findViewById(R.id.txt_end);
        txt_start.setTypeface(typeface);
        txt_end.setTypeface(typeface);
        try {
            txt_end.setText(formatTimeUnit((usersec * 100) * ((selectedImageList.size() - 1) * 22)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        sbVideo.setMax((usersec * 100) * ((selectedImageList.size() - 1) * 22));


        findViewById(R.id.play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPlay) {
                    img_play_pause.setImageResource(R.drawable.play);
                    slideShowHandler.removeCallbacks(animateFrames);
                    try {

                        if (player != null && player.isPlaying())
                            player.pause();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    isPlay = false;
                } else {
                    img_play_pause.setImageResource(R.drawable.pause);
                    isPlay = true;
                    slideShowHandler.postDelayed(animateFrames, 0);
                }


            }
        });


        // Makes sure the output folder for encoded videos exists. The return value is ignored, so
        // an existing folder is fine.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/videos");


        file.mkdirs();

        progressBar = findViewById(R.id.progressBar);


        for (int i = 0; i < ANIMATION.values().length; i++) {
            Log.d("animation", ANIMATION.values()[i].name());
        }

        linear_animation = findViewById(R.id.linear_animation);
        try {
            progressBar.setIndeterminate(true);
            // The first render starts right away with its own defaults, since its animation field
            // is not set here, unlike the tasks started from theme taps.
            EVLARIO_SONG_VIDEOMAKER_SaveImageAsync saveImageAsync = new EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this, false);
            saveImageAsync.execute();
            saveImageAsyncArrayList.add(saveImageAsync);
            // animationThumbs is indexed by enum ordinal, so the thumbs asset folder must list at
            // least as many entries as ANIMATION has constants, matched in list order. A shortfall
            // throws into the outer catch, and the frame strip is then never built.
            animationThumbs = getAssets().list("thumbs");
            frameList = getAssets().list("frame");
            for (int i = 0; i < ANIMATION.values().length; i++) {
                // Each name is rewritten in place to its asset path before it is handed to
                // ImageLoader.
                animationThumbs[i] = "thumbs/" + animationThumbs[i];
                View inflate = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this).inflate(R.layout.evlario_song_videomaker_layout_theme, null);
                ImageView imageView = inflate.findViewById(R.id.img_theme);
                // Each thumbnail is a square one fifth of the screen width, with a 10 dp left
                // margin.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 5, getResources().getDisplayMetrics().widthPixels / 5);
                layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                inflate.setLayoutParams(layoutParams);
                ImageLoader.getInstance().displayImage("assets://" + animationThumbs[i], imageView);

                final int position = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while the progress bar is showing, that is, until
                        // taskCompleted hides it after a render.
                        if (progressBar.getVisibility() == View.GONE) {
                            imagesDone = false;
                            progressBar.setVisibility(View.VISIBLE);
                            animation = ANIMATION.values()[position];
                            // Cancels every render started so far before a new one begins.
                            // AsyncTask.cancel on a task that has already finished just returns
                            // false.
                            for (EVLARIO_SONG_VIDEOMAKER_SaveImageAsync saveImageAsync : saveImageAsyncArrayList) {
                                saveImageAsync.cancel(true);
                                saveImageAsync.setRunning(false);
                            }
                            // Child j of the strip matches enum ordinal j, so only the tapped
                            // theme shows its selection marker.
                            for (int j = 0; j < linear_animation.getChildCount(); j++) {
                                if (position == j) {
                                    linear_animation.getChildAt(j).findViewById(R.id.img_selected_theme).setVisibility(View.VISIBLE);
                                } else {
                                    linear_animation.getChildAt(j).findViewById(R.id.img_selected_theme).setVisibility(View.GONE);
                                }
                            }
                            // Recomputes the durations and rewinds the preview exactly as the end
                            // of animateFrames does. No old tick chain can then run against the
                            // new folder.
                            vMaxLength = usersec * selectedImageList.size();
                            seekval = Math.round((vMaxLength) * 1000);

                            call = seekval / (usersec * 100);
                            seekaddval = seekval / call;
                            //set total timer to seek
                            img_play_pause.setImageResource(R.drawable.play);
                            seekindex = 0;
                            isPlay = false;
                            lastImageIndex = 0;
                            sbVideo.setProgress(0);
                            sbVideo.setMax((usersec * 100) * ((selectedImageList.size() - 1) * 22));
                            txt_start.setText("00:00");
                            slideShowHandler.removeCallbacks(animateFrames);
                            // The new task is given the chosen animation and marked running before
                            // execute. It is also recorded so a later tap can cancel it.
                            EVLARIO_SONG_VIDEOMAKER_SaveImageAsync saveImageAsync = new EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this, false);
                            saveImageAsync.animation = animation;
                            saveImageAsync.setRunning(true);
                            saveImageAsync.execute();
                            saveImageAsyncArrayList.add(saveImageAsync);

                        }
                    }
                });
                linear_animation.addView(inflate);
            }
            // index -1 is the "no frame" entry, shown as the first child
            for (int i = -1; i < frameList.length; i++) {
                if (i + 1 < frameList.length) {
                    frameList[i+1] = "frame/" + frameList[i+1];
                }
                View inflate = LayoutInflater.from(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this).inflate(R.layout.evlario_song_videomaker_layout_theme, null);
                ImageView imageView = inflate.findViewById(R.id.img_theme);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 5, getResources().getDisplayMetrics().widthPixels / 5);
                layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                inflate.setLayoutParams(layoutParams);
                if(i==-1){
                    ImageLoader.getInstance().displayImage("assets://" + "none_bg.png", imageView);
                }else {
                    ImageLoader.getInstance().displayImage("assets://" + frameList[i], imageView);
                }
                final int position = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen overlay is previewed over the slideshow. -1 removes it, and a
                        // later save then skips the CreateVideo stamping step.
                        frameIndex = position;
                        if(frameIndex != -1) {
                            ImageLoader.getInstance().displayImage("assets://" + frameList[frameIndex], img_frame);
                        }else {
                            img_frame.setImageBitmap(null);
                        }
                        // Position j lives in child j + 1 because the "no frame" entry is child 0.
                        // The last pass asks for child childCount, which getChildAt returns null
                        // for, and the per-child catch absorbs the resulting exception.
                        for (int j = -1; j < linear_frame.getChildCount(); j++) {
                            try {
                                ImageView imageView = linear_frame.getChildAt(j+1).findViewById(R.id.img_selected_theme);
                                if (position == j) {
                                    imageView.setVisibility(View.VISIBLE);
                                } else {
                                    imageView.setVisibility(View.GONE);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
                linear_frame.addView(inflate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.btn_arrange_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_add_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static flag on the arrange screen before returning to it through the
                // normal back path.
                EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top = true;
                onBackPressed();
            }
        });
        // Request code 103 is matched in onActivityResult to load the trimmed track.
        findViewById(R.id.btn_add_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_change_theme.setImageResource(R.drawable.theme);
                Intent i = new Intent(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this, EVLARIO_SONG_VIDEOMAKER_RingdroidEditActivity.class);
                startActivityForResult(i, 103);
            }
        });
        btn_change_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_change_theme.setImageResource(R.drawable.theme_press);
                horizontal_frame.setVisibility(View.VISIBLE);
                linear_music_controller.setVisibility(View.GONE);
            }
        });
        // The panel first jumps below its own height with zero duration. It then slides back to 0
        // over 500 ms and becomes visible as that second animation starts.
        findViewById(R.id.btn_change_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linear_duration.animate().translationY(linear_duration.getHeight()).setDuration(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linear_duration.animate().translationY(0).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                linear_duration.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                Log.d("cancel", "yes");
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });


                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                });


            }
        });

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                // The default name follows video_dd_MM_yyyy_HH_mm_ss.mp4, so names made in
                // different seconds do not collide.
                SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                String date = sdf.format(c.getTime());
                // The preview is stopped so ticks do not keep running under the dialogs.
                slideShowHandler.removeCallbacks(animateFrames);
                videoName = "video_" + date + ".mp4";
                fileDialog = new Dialog(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this);
                fileDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                fileDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                fileDialog.setContentView(R.layout.evlario_song_videomaker_layout_save);
                fileDialog.setCancelable(false);
                final ImageView imgSave = fileDialog.findViewById(R.id.img_save);
                fileDialog.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileDialog.dismiss();
                    }
                });
                final EditText edt_video_name = fileDialog.findViewById(R.id.edt_video_name);
                edt_video_name.setTypeface(typeface);

                edt_video_name.setText(videoName);
                imgSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Requires the .mp4 suffix plus at least one more character, so ".mp4"
                        // alone is rejected. The isEmpty test is already covered by the length
                        // test.
                        if (!edt_video_name.getText().toString().isEmpty() && edt_video_name.getText().toString().endsWith(".mp4") && edt_video_name.getText().toString().length() > 4) {
                            videoName = edt_video_name.getText().toString();
                            fileDialog.dismiss();
                            saveDialog = new Dialog(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this);
                            saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            saveDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            saveDialog.setContentView(R.layout.evlario_song_videomaker_dialog_save_music);
                            ((TextView) saveDialog.findViewById(R.id.txt_save)).setTypeface(typeface);

                            saveDialog.setCancelable(false);
                            saveDialog.show();

                            // When frames are ready, encoding starts now; with an overlay,
                            // CreateVideo stamps the frames first in the background. Otherwise
                            // save is set so the imagesDone callback starts the same path later.
                            if (imagesDone) {
                                if(frameIndex != -1){
                                    new CreateVideo().execute();
                                }else {
                                    createVideo();
                                }
                                save = false;
                            } else {
                                save = true;
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "File Name is Not Valid", Toast.LENGTH_SHORT).show();
                        }


                    }
                });
                ((TextView) fileDialog.findViewById(R.id.txt_save)).setTypeface(typeface);
                fileDialog.show();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }

    @Override
    public void onBackPressed() {
        // The activity is finished first. The cleanup below still runs in this call: renders are
        // cancelled, and the temporary image folders and the cut audio file are deleted.
        super.onBackPressed();
        for (EVLARIO_SONG_VIDEOMAKER_SaveImageAsync saveImageAsync : saveImageAsyncArrayList) {
            saveImageAsync.cancel(true);
            saveImageAsync.setRunning(false);
        }
        try {
            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.tempphotos"));
            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/frame"));

            if (audioFilePath != null) {
                new File(audioFilePath).delete();
            }

            slideShowHandler.removeCallbacks(animateFrames);
            musicHandler.removeCallbacks(musicPlayerRunnable);
            // player is null when no music was added. The resulting exception is caught, and since
            // it is the last step, only the stop and release are skipped.
            player.stop();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an FFmpeg command from the current animation folder and starts it. The result of
     * isSupported is not checked.
     */
    private void createVideo() {
        FFmpeg ffmpeg = FFmpeg.getInstance(EVLARIO_SONG_VIDEOMAKER_MyApplication.getInstance());
        ffmpeg.isSupported();
        try {
            String[] command;
            // The output path uses the name accepted in the save dialog, inside the videos folder
            // created in onCreate.
            videoPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/videos/" + videoName;
            if (audioFilePath == null) {
                // The input rate uses integer division: 30 / usersec gives 15 for 2 seconds, 7 for
                // 4 and 4 for 7. Output is forced to 30 fps. The -t value is usersec times
                // SaveImageAsync.imageTotal minus one second, computed as a float.
                command = new String[]{"-y", "-r", "" + (30 / usersec), "-i", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/frame/" + animation.name() + "/slide%05d.jpg", "-map", "0:0", "-vcodec", "mpeg4", "-r", "" + 30, "-t", "" + (usersec * EVLARIO_SONG_VIDEOMAKER_SaveImageAsync.imageTotal - 1.0F), "-pix_fmt", "yuv420p", "-strict", "experimental", "-preset", "ultrafast", videoPath};
            } else {
                try {
                    // The preview player is stopped before the encode. Any IllegalStateException
                    // is caught, so an unprepared player does not block the save.
                    player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // The audio variant adds the track as a second input. -shortest ends the file with
                // the shorter stream, and -ac 2 writes stereo audio.
                command = new String[]{"-y", "-r", "" + (30 / usersec), "-i", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/frame/" + animation.name() + "/slide%05d.jpg", "-i", audioFilePath, "-r", "" + 30, "-t", "" + (usersec * EVLARIO_SONG_VIDEOMAKER_SaveImageAsync.imageTotal - 1.0F), "-c:v", "mpeg4", "-pix_fmt", "yuv420p", "-strict", "experimental", "-shortest", "-preset", "ultrafast", "-ac", "2", videoPath};
            }
            if (audioFilePath == null) {
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.d("success", s);
                        try {
                            // The temporary folders are removed only on success. On failure they
                            // stay, and the save dialog closes with a message.
                            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.tempphotos"));
                            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/frame"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The dialog and the preview screen are touched only through
                        // runOnUiThread, so they stay on the main thread whichever thread delivers
                        // the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDialog.dismiss();
                                Intent i = new Intent(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this, EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class);
                                i.putExtra("path", videoPath);
                                startActivity(i);
                            }
                        });
                    }

                    @Override
                    public void onProgress(String s) {
                        super.onProgress(s);
                        Log.d("progress", s);
                    }

                    @Override
                    public void onFailure(String s) {
                        super.onFailure(s);
                        Log.d("failure", s);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Video Not Saved", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        Log.d("finish", "yes");

                    }
                });
            } else {
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Log.d("success", s);
                        try {
                            // On success the cut audio file is deleted as well, although
                            // audioFilePath keeps its value.
                            new File(audioFilePath).delete();
                            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/frame"));
                            deleteFolder(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.tempphotos"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDialog.dismiss();
                                Intent i = new Intent(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.this, EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class);
                                i.putExtra("path", videoPath);
                                startActivity(i);
                            }
                        });
                    }

                    @Override
                    public void onProgress(String s) {
                        super.onProgress(s);
                        Log.d("progress", s);
                    }

                    @Override
                    public void onFailure(String s) {
                        super.onFailure(s);
                        Log.d("failure", s);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Video Not Saved", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the audio branch shows the progress bar when encoding
                                // starts.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        Log.d("finish", "yes");

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onPause() {
        // The slideshow stops and music pauses when the activity leaves the foreground. A null
        // player throws only after the earlier steps have run.
        super.onPause();


        try {
            slideShowHandler.removeCallbacks(animateFrames);
            img_play_pause.setImageResource(R.drawable.play);
            isPlay = false;
            player.pause();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Created on the main thread along with the activity, so its callbacks run on the main looper,
     * like slideShowHandler's.
     */
    private Handler musicHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume because the system can bring the bars back while the activity is
        // away.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result from the music picker started with request code 103 is handled, and only
        // when it succeeded.
        if (requestCode == 103) {

            if (resultCode == Activity.RESULT_OK) {

                // A new MediaPlayer is created for each selected track, and the previous instance
                // is released first.
                audioFilePath = data.getStringExtra("cutaudio");
                try {
                    linear_music_controller.setVisibility(View.VISIBLE);
                    if (player != null) player.release();
                    player = new MediaPlayer();
                    player.setDataSource(audioFilePath);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // When preparation finishes, the title, duration label and seek bar range are
                    // filled in. The seek bar max is set to the duration in milliseconds, so its
                    // progress lines up with seekTo.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            try {
                                horizontal_frame.setVisibility(View.GONE);
                                img_play_music.setImageResource(R.drawable.music_pause_press_unpress);
                                txt_music_name.setText(getSongTitle(audioFilePath));
                                txt_music_end.setText(formatTimeUnit(player.getDuration()));
                                sbMusic.setMax(player.getDuration());
                                sbMusic.setProgress(0);

                                musicHandler.postDelayed(musicPlayerRunnable, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // When the track ends, the player is reset and prepared again on the same file
                    // so it can be replayed. onPrepared then runs again and refreshes the labels.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            sbMusic.setProgress(0);
                            try {
                                player.reset();
                                player.setDataSource(audioFilePath);
                                player.prepareAsync();
                                txt_music_start.setText("00:00");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            img_play_music.setImageResource(R.drawable.music_play_press_unpress);
                        }
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Formats milliseconds as minutes and leftover seconds. Example: 17600 gives 0 minutes and 17
     * seconds, shown as "00:17", and 125000 gives "02:05". Minutes are not wrapped at 60, so
     * 3700000 gives "61:40".
     */
    public static String formatTimeUnit(long millis) throws Exception {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @Override
    public void taskCompleted(boolean result) {
        Log.d("completed", "true");
        slideShowHandler.removeCallbacks(animateFrames);
        lastImageIndex = 0;
        slideShowHandler.postDelayed(animateFrames, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                img_play_pause.setImageResource(R.drawable.pause);
            }
        });
    }

    @Override
    public void imagesDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btn_done).setEnabled(true);
                if (save) {

                    save = false;
                    if(frameIndex != -1){
                        new CreateVideo().execute();
                    }else {
                        createVideo();
                    }
                }
                imagesDone = true;
            }
        });
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the path and returns its title. When
     * there is no match or the query returns null, it falls back to the file name.
     */
    String getSongTitle(String path) {
        Log.d("musicPath", path);
        String title;

        ContentResolver musicResolver = EVLARIO_SONG_VIDEOMAKER_MyApplication.getInstance().getContentResolver();
        Cursor cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, MediaStore.Audio.Media.TITLE + " ASC");

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            int titleColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            title = cursor.getString(titleColumn);

            cursor.close();
            return title;
        }
        if (cursor != null) cursor.close();
        return new File(path).getName();

    }


    /**
     * Overwrites the given frame file with itself plus the selected overlay, stretched to the
     * frame's size and saved as JPEG at quality 100. It requires frameIndex to be at least 0, and
     * the CreateVideo background thread calls it once per frame file.
     */
    private void createFramedImages(String path) {
        Bitmap imageBitmap = ImageLoader.getInstance().loadImageSync("file://"+path);
        // A copy is drawn into a new bitmap so that a mutable canvas is available regardless of
        // how the loader decoded the image.
        Bitmap mutableBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), imageBitmap.getConfig());
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(imageBitmap, new Matrix(), new Paint());
        Runtime.getRuntime().gc();
        Bitmap overlayImageBitmap = ImageLoader.getInstance().loadImageSync("assets://"+frameList[frameIndex]);
        overlayImageBitmap = Bitmap.createScaledBitmap(overlayImageBitmap, imageBitmap.getWidth(), imageBitmap.getHeight(), true);
        canvas.drawBitmap(overlayImageBitmap, new Matrix(), new Paint());
        try {
            FileOutputStream out = new FileOutputStream(new File(path));
            mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, so each folder is emptied before its own delete. When the path is
     * missing or is not a folder, listFiles returns null and only the final delete is attempted.
     */
    public static void deleteFolder(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        file.delete();
    }

    /**
     * Stamps the overlay onto every frame in the current animation folder in the background. It
     * then calls createVideo from that same background thread, which only builds the command and
     * hands it to FFmpeg.
     */
    class CreateVideo extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String sdCard = Environment.getExternalStorageDirectory().getPath();
            String path = sdCard + "/" + getResources().getString(R.string.app_name) + "/frame/" + animation.name();
            File[] arr = new File(path).listFiles();
            // listFiles() returns null if the animation folder is absent, as on a second save after
            // the first one deleted the frames; the encode then fails and says so.
            if (arr != null) for(File file : arr){
                createFramedImages(file.getAbsolutePath());
            }
           // Runs after every frame has been rewritten, so the encode reads only stamped frames.
           createVideo();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        }
    }
}
