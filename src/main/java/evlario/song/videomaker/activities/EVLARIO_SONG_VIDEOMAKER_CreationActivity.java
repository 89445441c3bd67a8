/*
 * Shows the saved videos as a list of file names and opens the preview for the tapped one.
 * onCreate fixes the folder and wires the back button and the row taps. onResume fills videoNames
 * from that folder and rebuilds the list from it, so each list position is the same index into
 * videoNames. The tap handler depends on that match when it turns a position back into a file
 * inside videoDir.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the videos saved in the app's videos folder, newest first by modification time, and opens
 * the tapped one in the preview.
 */
public class EVLARIO_SONG_VIDEOMAKER_CreationActivity extends Activity {

    private ListView list_videos;
    private TextView txt_no_videos;
    /**
     * The file names only, without the folder; index k is row k of the list.
     */
    private ArrayList<String> videoNames = new ArrayList<>();
    /**
     * Set in onCreate, which runs before the first onResume reads it.
     */
    private File videoDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_creation);
        ((TextView) findViewById(R.id.txt_header)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf"));
        list_videos = findViewById(R.id.list_videos);
        txt_no_videos = findViewById(R.id.txt_no_videos);
        // The folder VideoEditorActivity saves to.
        videoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name) + "/videos");

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_CreationActivity.this, EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class);
                // The row's name is joined back onto the folder, so the preview gets the full file
                // path.
                intent.putExtra("path", new File(videoDir, videoNames.get(position)).getPath());
                // The preview then just finishes on back or delete, returning to this list.
                intent.putExtra("isCreation", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a video deleted in the preview is gone from the list.
        videoNames.clear();
        // listFiles gives null when the folder does not exist yet or cannot be read; the list then
        // stays empty and the no-videos text shows.
        File[] files = videoDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b before a gives newest first: a file changed at time 2000 and one changed
                    // at 1000 give Long.compare(1000, 2000) = -1, so the 2000 file comes first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                // Subfolders take part in the sort but are dropped here, so only files become
                // rows.
                if (file.isFile())
                    videoNames.add(file.getName());
            }
        }
        // A new adapter over the just-filled list on every resume keeps rows and videoNames in
        // step.
        list_videos.setAdapter(new ArrayAdapter<>(this, R.layout.evlario_song_videomaker_list_creation, videoNames));
        // The no-videos text shows only when no file was found, whether the folder is empty or
        // missing.
        txt_no_videos.setVisibility(videoNames.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
