/*
 * Binds bus timetable rows from a cursor into two-column list items, with departure on the left
 * and arrival on the right. newView inflates the row once and caches its text views in the view's
 * tag. bindView reuses that holder each time a row is recycled.
 */
package jp.braretix.android.kpku.bustime.content;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.braretix.android.kpku.R;

public class BusTimeContentDualColumnAdapter extends CursorAdapter {
    Boolean rinji;

    public BusTimeContentDualColumnAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolderBustimeDualColumn h = (ViewHolderBustimeDualColumn) view.getTag();
        String arrival = cursor.getString(cursor.getColumnIndex("arrival"));
        // Keeps the first five characters, so "08:15:00" becomes "08:15". A null value, or one
        // shorter than five characters, throws, since nothing here catches it. The arrival value
        // is shown unchanged.
        String departure = cursor.getString(cursor.getColumnIndex("departure")).substring(0, 5);
        h.left.setText(departure);
        h.right.setText(arrival);
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_base_gray));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ku_base_gray));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.inflater_list_bus_dualcolumn, parent, false);
        ViewHolderBustimeDualColumn h = new ViewHolderBustimeDualColumn();
        h.left = (TextView) v.findViewById(R.id.idLeft);
        h.right = (TextView) v.findViewById(R.id.idRight);
        // bindView casts this tag back to the holder, so every view passed to bindView must come
        // from this method.
        v.setTag(h);
        return v;
    }

    class ViewHolderBustimeDualColumn {
        ImageButton alert;
        TextView left;
        TextView right;

        ViewHolderBustimeDualColumn() {
        }
    }
}
