/*
 * Binds bus timetable rows from a cursor into four-column list items: origin, departure time,
 * destination and arrival time. Each row is inflated once in newView, with its text views cached
 * in a holder stored as the tag. Rows alternate between two background colours by cursor position.
 */
package jp.braretix.android.kpku.bustime.content;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.braretix.android.kpku.R;

public class BusTimeContentQuadColumnAdapter extends CursorAdapter {
    Boolean rinji;

    public BusTimeContentQuadColumnAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) view.getTag();
        String origin = cursor.getString(cursor.getColumnIndex("origin"));
        String departure = cursor.getString(cursor.getColumnIndex("departure"));
        String destination = cursor.getString(cursor.getColumnIndex("destination"));
        String arrival = cursor.getString(cursor.getColumnIndex("arrival"));
        h.textView0.setText(origin);
        // Trimmed to five characters, so "08:15:00" becomes "08:15". Unlike arrival below, a short
        // or null departure is not caught and throws.
        h.textView1.setText(departure.substring(0, 5));
        h.textView2.setText(destination);
        // A null arrival, or one shorter than five characters, lands in the catch and leaves the
        // cell empty, so rows without an arrival time still bind.
        try {
            h.textView3.setText(arrival.substring(0, 5));
        } catch (Exception e) {
            h.textView3.setText("");
        }
        // Positions 0, 2 and 4 get the white colour and 1, 3 and 5 the gray one, based on the
        // cursor row rather than the on-screen slot.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_main_text_white));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_base_gray));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.inflater_list_bus_quadcolumn, parent, false);
        ViewHolder h = new ViewHolder();
        h.textView0 = (TextView) v.findViewById(R.id.text0);
        h.textView1 = (TextView) v.findViewById(R.id.text1);
        h.textView2 = (TextView) v.findViewById(R.id.text2);
        h.textView3 = (TextView) v.findViewById(R.id.text3);
        v.setTag(h);
        return v;
    }

    class ViewHolder {
        TextView textView0;
        TextView textView1;
        TextView textView2;
        TextView textView3;

        ViewHolder() {
        }
    }
}
