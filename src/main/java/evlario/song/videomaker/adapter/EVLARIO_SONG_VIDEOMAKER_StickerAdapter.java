/*
 * Fills a three-column grid with sticker images stored in the app's assets, taking one
 * asset-relative path per cell from stickerList. Cells are squares sized from the screen width in
 * the same way as the photo grid. Images are loaded through the Universal Image Loader singleton,
 * which needs to be configured before the first cell is drawn.
 */
package evlario.song.videomaker.adapter;

import evlario.song.videomaker.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class EVLARIO_SONG_VIDEOMAKER_StickerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> stickerList;

    public EVLARIO_SONG_VIDEOMAKER_StickerAdapter(ArrayList<String> stickerList, Context context) {
        super();
        this.stickerList = stickerList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stickerList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the asset-relative path, the same string that setData loads.
        return stickerList.get(position);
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
                    R.layout.evlario_song_videomaker_grid_stickers, null);
            setView(v, viewholder);

            v.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) v.getTag();

        }

        setData(position, viewholder);
        return v;
    }

    private void setView(View v, ViewHolder viewholder) {
        // The cell side is a third of the screen width after 66 dp is taken off. For example, 1080
        // px at density 3.0 gives (1080 - 198) / 3 = 294 px.
        v.setLayoutParams(new AbsListView.LayoutParams(
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 66, context.getResources().getDisplayMetrics())) / 3f),
                (int) ((context.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 66, context.getResources().getDisplayMetrics())) / 3f)));
        viewholder.img_sticker = v.findViewById(R.id.img_sticker);
    }

    private void setData(final int position, ViewHolder viewHolder) {

        ImageLoader.getInstance().displayImage("assets://" + stickerList.get(position), viewHolder.img_sticker);
    }

    class ViewHolder {
        ImageView img_sticker;

    }
}
