package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;
import evlario.song.videomaker.adapter.EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.askerov.dynamicgrid.DynamicGridView;

import java.util.ArrayList;

/**
 * Shows the chosen photos in a two-column grid where a long press picks a photo up and dragging
 * moves it; each photo can be edited or removed. Done opens the editor with the photos in the
 * current order.
 */
public class EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity extends Activity {

    /**
     * Set by the editor's "add images" before it goes back here; this screen then finishes too, so
     * the user lands on photo selection.
     */
    public static boolean top;

    private DynamicGridView grid_arrange;
    private EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter adapter;
    /** The adapter's own photosList: its reorders, deletes and edits show here. */
    private ArrayList<String> imageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_photo_arrange);
        TextView txt_header = findViewById(R.id.txt_header);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf"));

        // A copy, so changes here never reach the selection screen's list.
        imageList = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("selectedImages"));
        grid_arrange = findViewById(R.id.grid_arrange);
        // The grid shows two columns.
        adapter = new EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter(this, imageList, 2);
        grid_arrange.setAdapter(adapter);
        grid_arrange.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid enters edit mode at the pressed cell, and the same touch can then drag
                // it.
                grid_arrange.startEditMode(position);
                return true;
            }
        });
        grid_arrange.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Leaving edit mode on drop means each further move needs a new long press.
                grid_arrange.stopEditMode();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.this, EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.class);
                // A copy, so rearranging after coming back here does not change the list the
                // editor already holds.
                intent.putStringArrayListExtra("selectedImageList", new ArrayList<>(imageList));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // top is static and shared by every instance, so it is cleared before finishing. Otherwise
        // the next arrange screen would close at once.
        if (top) {
            top = false;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit screen returns the edited copy and the position it was opened for.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The returned path replaces the photo at its old position, so the order is kept. A
            // missing position extra reads as 0.
            imageList.set(data.getIntExtra("position", 0), data.getStringExtra("imagePath"));
            // Gives the adapter the changed list so the grid redraws the edited photo.
            adapter.set(imageList);
        }
    }
}
