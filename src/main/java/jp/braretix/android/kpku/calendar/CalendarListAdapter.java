/*
 * Feeds a sticky-header list from a JSONArray of calendar events: each row shows an event's
 * summary and either a whole-day marker or its start and end times. Rows with the same "date_id"
 * share one header, which shows that row's "date". addDataArray appends a new batch with
 * UtilityClass.mergeJsonArray and then runs UtilityClass.convertCalendarData over the whole merged
 * array. A failure reading any element is reported through UtilityClass.connectionError, and the
 * method then returns its fallback instead of throwing.
 */
package jp.braretix.android.kpku.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CalendarListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private JSONArray dataArray;

    public CalendarListAdapter(Context context, JSONArray dataArray) {
        mContext = context;
        this.dataArray = dataArray;
    }
    /**
     * The merged array is reprocessed as a whole; no notifyDataSetChanged is called, so the list
     * redraws only when the caller triggers it.
     */
    public void addDataArray(JSONArray dataArray) throws Exception {
        this.dataArray = UtilityClass.mergeJsonArray(this.dataArray, dataArray);
        this.dataArray = UtilityClass.convertCalendarData(this.dataArray);
    }
    public JSONArray getDataArray() {
        return dataArray;
    }
    @Override
    public int getCount() {
        return dataArray.length();
    }
    @Override
    public Object getItem(int i) {
        try {
            return dataArray.get(i);
        } catch (Exception e) {
            UtilityClass.connectionError(mContext, e);
            return null;
        }
    }
    @Override
    public long getItemId(int i) {
        // The item id is just the position.
        return i;
    }

    private static class ViewHolder {
        LinearLayout wholeday;
        LinearLayout time;

        TextView fromTime;
        TextView toTime;

        TextView summary;
        TextView category;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates and fills a new row and sets a fresh holder as its tag.
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.inflater_list_calendar, null);
        ViewHolder holder = new ViewHolder();

        holder.wholeday = (LinearLayout)view.findViewById(R.id.whole_day);
        holder.time = (LinearLayout)view.findViewById(R.id.time);

        holder.fromTime = (TextView)view.findViewById(R.id.from_time);
        holder.toTime = (TextView)view.findViewById(R.id.to_time);

        holder.summary = (TextView)view.findViewById(R.id.title);
        holder.category = (TextView)view.findViewById(R.id.category);
        // サイズ自動調整
        UtilityClass.setAutoSizingTextView(holder.summary);
        view.setTag(holder);

        try {
            // A row is whole-day only when both start_flag and end_flag are true; start_flag true
            // with end_flag false shows the time block instead.
            if (dataArray.getJSONObject(position).getBoolean("start_flag") && dataArray.getJSONObject(position).getBoolean("end_flag")) {
                holder.wholeday.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.GONE);
            } else {
                holder.wholeday.setVisibility(View.GONE);
                holder.time.setVisibility(View.VISIBLE);
            }
            // The category label is always hidden in this list.
            holder.category.setVisibility(View.GONE);
            holder.summary.setText(dataArray.getJSONObject(position).getString("summary"));
            // Times are filled even for whole-day rows, where the time block is hidden.
            holder.fromTime.setText(UtilityClass.convertTimeStampToTimeString(dataArray.getJSONObject(position).getString("start_at")));
            holder.toTime.setText(UtilityClass.convertTimeStampToTimeString(dataArray.getJSONObject(position).getString("end_at")));
        } catch(Exception e) {
            // On a bad element the error is reported and the partly filled row is still returned.
            UtilityClass.connectionError(mContext, e);
        }

        return view;
    }
    private class HeaderViewHolder {
        TextView text;
    }
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        HeaderViewHolder holder;

        // Header views are reused through convertView, with their holder kept in the view's tag.
        if (convertView == null) {
            holder = new HeaderViewHolder();

            convertView = inflater.inflate(R.layout.header_calendar_sticky, parent, false);

            holder.text = (TextView) convertView.findViewById(R.id.header_text);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        try {
            holder.text.setText(dataArray.getJSONObject(position).getString("date"));
        } catch (Exception e) {
            UtilityClass.connectionError(mContext, e);
        }
        return convertView;
    }
    @Override
    public long getHeaderId(int position) {
        try {
            // The header id is the numeric value of the "date_id" string, so two adjacent rows
            // with "17" share one header; a value that does not parse is reported and grouped
            // under id 0.
            return Long.parseLong(dataArray.getJSONObject(position).getString("date_id"));
        } catch(Exception e) {
            UtilityClass.connectionError(mContext, e);
            return Long.parseLong("0");
        }
    }
}
