/*
 * Supplies the rows of a list for picking a per-image duration from 1.0 to 4.0 seconds, each row
 * showing its label and a radio icon. The row at selectedPosition gets the pressed radio, all
 * others the unpressed one. setSelectedPosition stores the choice and refreshes the list, so
 * callers read the choice back through getSelectedPosition.
 */
package evlario.song.videomaker.adapter;

import evlario.song.videomaker.R;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class EVLARIO_SONG_VIDEOMAKER_DurationAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts at 0, so the "1.0 Second" row is marked until the caller picks another.
     */
    private int selectedPosition = 0;
    private Typeface typeface;

    public EVLARIO_SONG_VIDEOMAKER_DurationAdapter(Context context) {
        super();
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Light.otf");
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws the visible rows so the radio icon moves to the new choice.
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // The list always has exactly four rows, for 1 to 4 seconds.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself boxed as an Integer; row data is derived from the index in
        // setData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.evlario_song_videomaker_list_duration,
                    null);
            setView(v, viewHolder);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        setData(position, viewHolder);

        return v;
    }

    private void setView(View v, ViewHolder viewHolder) {
        // 35 dp is turned into pixels for the row height; at a density of 3.0 this gives 105 px.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context
                .getResources().getDisplayMetrics());

        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                sizePx));

        viewHolder.txt_duration = v.findViewById(R.id.txt_duration);
        viewHolder.img_radio = v.findViewById(R.id.img_radio);
        viewHolder.txt_duration.setTypeface(typeface);
    }

    private void setData(int position, ViewHolder viewHolder) {
        // The label is the position plus one, so position 0 reads "1.0 Second" and position 3
        // reads "4.0 Second".
        viewHolder.txt_duration.setText((position + 1) + ".0 Second");
        if (position == selectedPosition)
            viewHolder.img_radio.setImageResource(R.drawable.radio_press);
        else
            viewHolder.img_radio.setImageResource(R.drawable.radio_unpress);
    }

    class ViewHolder {
        TextView txt_duration;
        ImageView img_radio;
    }
}
