/*
 * Lists the files in the stickers assets folder as full asset paths, shows them in a grid, and
 * returns the tapped one to the caller. stickerList holds the paths in the same order as the grid
 * cells, so a cell's position indexes it directly. Back finishes without a result, so the caller
 * gets RESULT_CANCELED.
 */
package evlario.song.videomaker.activities;

import evlario.song.videomaker.R;
import evlario.song.videomaker.adapter.EVLARIO_SONG_VIDEOMAKER_StickerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the stickers bundled in assets/stickers; a tap returns the chosen one's asset path as
 * stickerPath.
 */
public class EVLARIO_SONG_VIDEOMAKER_StickerActivity extends Activity {

    /**
     * Paths relative to the assets root, in the order the asset list returned them; the grid uses
     * the same order.
     */
    private ArrayList<String> stickerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evlario_song_videomaker_activity_sticker);
        TextView txt_header = findViewById(R.id.txt_header);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf"));
        // If listing the folder fails, the grid is shown with no stickers and the screen stays
        // usable.
        try {
            for (String name : getAssets().list("stickers")) {
                // The folder prefix is added so each entry is a full asset path, not a bare file
                // name.
                stickerList.add("stickers/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        GridView grid_stickers = findViewById(R.id.grid_stickers);
        grid_stickers.setAdapter(new EVLARIO_SONG_VIDEOMAKER_StickerAdapter(stickerList, this));
        grid_stickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position indexes stickerList because the adapter was given the same list.
                intent.putExtra("stickerPath", stickerList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
