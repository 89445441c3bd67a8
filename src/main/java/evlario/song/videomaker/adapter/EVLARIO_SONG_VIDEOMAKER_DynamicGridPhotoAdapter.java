/*
 * Backs a drag-to-reorder grid of chosen photo paths, laid out in two square columns, with an edit
 * and a delete button on each cell. reorderItems lets the base grid adapter move the item and
 * swaps the same two entries in photosList. Edit opens EditArrangedPhotoActivity for a result,
 * passing the path and index. Delete shortens the list but always keeps at least two photos.
 */
package evlario.song.videomaker.adapter;

import evlario.song.videomaker.R;
import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridAdapterInterface;

public class EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter extends BaseDynamicGridAdapter implements
        DynamicGridAdapterInterface {

    private Context context;
    /**
     * The caller's list, cast to ArrayList in the constructor, so callers have to pass an
     * ArrayList or construction fails with a ClassCastException.
     */
    public ArrayList<String> photosList;

    public EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter(Context context, List<String> photos, int columnCount) {

        super(context, photos, columnCount);
        this.context = context;
        photosList = (ArrayList<String>) photos;
    }

    @Override
    public void reorderItems(int origPos, int newPos) {

        // The base adapter updates its own items first; the swap below keeps photosList in the
        // same order, which is the list that setData and the buttons read from.
        super.reorderItems(origPos, newPos);

        String temp = photosList.get(newPos);
        photosList.set(newPos, photosList.get(origPos));
        photosList.set(origPos, temp);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder viewholder = new ViewHolder();

        if (v == null) {

            v = LayoutInflater.from(context).inflate(
                    R.layout.evlario_song_videomaker_grid_arranged_photos, null);
            setView(v, viewholder);

            v.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) v.getTag();

        }

        setData(position, viewholder);
        return v;
    }

    private void setView(View v, ViewHolder viewholder) {
        // Each cell is a square of half the screen width after 20 dp is taken off. For example, a
        // 1080 px screen at density 3.0 loses 60 px, giving 510 px cells.
        v.setLayoutParams(new FrameLayout.LayoutParams(
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) / 2f),
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics())) / 2f)));

        viewholder.img_images = v.findViewById(R.id.img_images);
        viewholder.img_edit = v.findViewById(R.id.img_edit);
        viewholder.img_delete = v.findViewById(R.id.img_delete);

    }

    private void setData(final int position, ViewHolder viewHolder) {

        // Glide loads the photo from its file path and cross-fades it into the cell.
        Glide.with(context).load(new File(photosList.get(position)))
                .transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.img_images);
        viewHolder.img_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The path and index are passed on so the result, delivered to the hosting
                // activity under request code 100, can be matched to this cell. The context has to
                // be an Activity for the cast below to work.
                Intent intent = new Intent(context,
                        EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.class);
                intent.putExtra("path", photosList.get(position));
                intent.putExtra("position", position);
                ((Activity) context).startActivityForResult(intent, 100);
            }
        });


        viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Removal is allowed only while more than two photos remain. With three photos a
                // delete leaves two; with two, the toast is shown and nothing is removed.
                if (photosList.size() > 2) {
                    // The shortened list is passed to the base adapter through set, then
                    // notifyDataSetChanged redraws the grid with the remaining photos.
                    photosList.remove(position);
                    set(photosList);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "Minimum 2 Images are required", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    class ViewHolder {
        ImageView img_images, img_edit, img_delete;

    }
}
