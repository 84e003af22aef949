/*
 * Binds bus timetable rows from a cursor into three-column list items showing origin, departure
 * time and destination. newView inflates the row and caches its three text views in the view's
 * tag. bindView fills them and alternates background colours by cursor position.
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

public class BusTimeContentTripleColumnAdapter extends CursorAdapter {
    public BusTimeContentTripleColumnAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder h = (ViewHolder) view.getTag();
        String origin = cursor.getString(cursor.getColumnIndex("origin"));
        String departure = cursor.getString(cursor.getColumnIndex("departure"));
        String destination = cursor.getString(cursor.getColumnIndex("destination"));
        h.left.setText(origin);
        // The first five characters form the displayed time, so "07:40:00" becomes "07:40". A null
        // or shorter value throws.
        h.center.setText(departure.substring(0, 5));
        h.right.setText(destination);
        // Even cursor positions use the white colour and odd ones gray, so row 0 is white and row
        // 1 is gray.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_main_text_white));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_base_gray));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.inflater_list_bus_triplecolumn, parent, false);
        ViewHolder h = new ViewHolder();
        // The holder's left, center and right fields map to text0, text1 and text2 of the inflated
        // layout.
        h.left = (TextView) v.findViewById(R.id.text0);
        h.center = (TextView) v.findViewById(R.id.text1);
        h.right = (TextView) v.findViewById(R.id.text2);
        v.setTag(h);
        return v;
    }

    class ViewHolder {
        TextView center;
        TextView left;
        TextView right;

        ViewHolder() {
        }
    }
}
