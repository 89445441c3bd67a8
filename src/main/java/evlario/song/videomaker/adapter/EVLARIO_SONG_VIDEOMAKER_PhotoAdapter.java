/*
 * Fills a three-column grid with thumbnails of the given image files and marks the ones already
 * picked. Each cell is a square sized from the screen width. A cell shows its overlay and tick
 * when its absolute path is in PhotoSelectionActivity.selectedImages, so that static list, not
 * this adapter, holds the selection state. Any change to that list only shows up after the grid is
 * redrawn.
 */
package evlario.song.videomaker.adapter;

import evlario.song.videomaker.R;
import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.ArrayList;

public class EVLARIO_SONG_VIDEOMAKER_PhotoAdapter extends BaseAdapter {

    private ArrayList<File> photosList;
    private Context context;

    public EVLARIO_SONG_VIDEOMAKER_PhotoAdapter(ArrayList<File> photosList, Context context) {
        super();
        this.photosList = photosList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return photosList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the absolute path string rather than the File, matching the path strings stored
        // in selectedImages.
        return photosList.get(position).getAbsolutePath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder viewholder = new ViewHolder();

        if (v == null) {

            v = LayoutInflater.from(context).inflate(
                    R.layout.evlario_song_videomaker_grid_photos, null);
            setView(v, viewholder);

            v.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) v.getTag();

        }

        setData(position, viewholder);
        return v;
    }

    private void setView(View v, ViewHolder viewholder) {
        // Each cell is a square of a third of the screen width after 66 dp is taken off. For
        // example, a 1080 px screen at density 3.0 loses 198 px, so each cell is 882 / 3 = 294 px.
        v.setLayoutParams(new AbsListView.LayoutParams(
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 66, context.getResources().getDisplayMetrics())) / 3f),
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 66, context.getResources().getDisplayMetrics())) / 3f)));

        viewholder.img_images = v.findViewById(R.id.img_images);
        viewholder.img_overlay = v.findViewById(R.id.img_overlay);
        viewholder.img_tick = v.findViewById(R.id.img_tick);
    }

    private void setData(final int position, ViewHolder viewHolder) {

        Glide.with(context).load(new File(photosList.get(position).getAbsolutePath()))
                .transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.img_images);

        // Selection is matched by absolute path. A recycled view is hidden or shown in both
        // branches, so it never keeps the tick from the photo it showed before.
        if (EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages.contains(photosList.get(position).getAbsolutePath())) {
            viewHolder.img_overlay.setVisibility(View.VISIBLE);
            viewHolder.img_tick.setVisibility(View.VISIBLE);
        } else {
            viewHolder.img_overlay.setVisibility(View.GONE);
            viewHolder.img_tick.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        ImageView img_images, img_overlay, img_tick;

    }
}
