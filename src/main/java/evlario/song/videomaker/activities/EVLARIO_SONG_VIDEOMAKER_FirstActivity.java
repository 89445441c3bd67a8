/*
 * Launch screen. Start and creations go through the shared onClick to photo selection and the
 * creations list. An options icon toggles a panel of rate, share and privacy actions, and each
 * action hides the panel first. On API 23 and later it asks for storage read and write access at
 * start and closes if any grant is refused. Each resume also empties the photo screen's static
 * selection, so a new project starts with no images.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import nl.bravobit.ffmpeg.FFmpeg;

public class EVLARIO_SONG_VIDEOMAKER_FirstActivity extends Activity implements View.OnClickListener {

    FFmpeg ffmpeg;
    private FrameLayout frame_options;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_first);

        frame_options = findViewById(R.id.frame_options);
        findViewById(R.id.img_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only INVISIBLE counts as hidden, so a panel in any other state, GONE included,
                // becomes INVISIBLE on the next tap.
                if (frame_options.getVisibility() == View.INVISIBLE) {
                    frame_options.setVisibility(View.VISIBLE);
                } else {
                    frame_options.setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.img_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    frame_options.setVisibility(View.INVISIBLE);
                    // The market: scheme opens a store app; if none can handle it,
                    // ActivityNotFoundException falls back to the web page of the same listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        findViewById(R.id.img_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frame_options.setVisibility(View.INVISIBLE);
                // The shared text is the app's web store link, built from the package name.
                String share = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        findViewById(R.id.img_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frame_options.setVisibility(View.INVISIBLE);
                Intent i = new Intent(EVLARIO_SONG_VIDEOMAKER_FirstActivity.this, EVLARIO_SONG_VIDEOMAKER_Policy.class);
                startActivity(i);
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_creation).setOnClickListener(this);

        // Gets the FFmpeg instance when the screen is created; the result of isSupported is not
        // used.
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        ffmpeg.isSupported();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested if either one is missing; request code 100 is matched
            // in onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // Clears the static selection kept by the photo screen whenever this screen comes back
        // into view.
        if (EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages != null) {
            EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages.clear();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_creation:
                startActivity(new Intent(this, EVLARIO_SONG_VIDEOMAKER_CreationActivity.class));
                break;

            case R.id.btn_start:
                Intent i = new Intent(this, EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.class);
                startActivity(i);
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {

            // A null array returns early; an empty one, as when the request is interrupted, passes
            // the loop and leaves the screen open.
            if (grantResults == null) {
                return;
            }
            // Any single refused permission finishes the activity.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
        }
    }
}
