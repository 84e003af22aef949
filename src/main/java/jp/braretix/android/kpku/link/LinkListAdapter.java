/*
 * Feeds a flat JSONArray of link entries to a list with sticky section headers: each row shows an
 * entry's "text" field and each header its "module_name". The list library asks getHeaderId for
 * every row and places one header over each run of rows that share an id. Reused row and header
 * views keep their TextView in a tag holder so it is not looked up again. A JSON error while
 * binding a row is reported through UtilityClass.connectionError.
 */
package jp.braretix.android.kpku.link;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.util.UtilityClass;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LinkListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context mContext;
    private JSONArray dataArray;

    public LinkListAdapter(Context context, JSONArray jsonArray) {
        mContext = context;
        dataArray = jsonArray;
    }

    /**
     * Replaces the held array with the result of mergeJsonArray, so getCount and later getView
     * calls see the merged entries.
     */
    public void addDataArray(JSONArray jsonArray) throws Exception {
        dataArray = UtilityClass.mergeJsonArray(dataArray, jsonArray);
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
        }
        catch (Exception e) {
            // An index outside the array or a failed lookup is reported and yields null instead of
            // throwing into the list.
            UtilityClass.connectionError(mContext, e);
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.inflater_list_link, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject jsonObject = dataArray.getJSONObject(i);
            holder.title.setText(jsonObject.getString("text"));
        }
        catch (Exception e) {
            // A row without a "text" string keeps whatever text the reused view already showed.
            UtilityClass.connectionError(mContext, e);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_calendar_sticky, viewGroup, false);
            holder.text = (TextView) convertView.findViewById(R.id.header_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        try {
            holder.text.setText(dataArray.getJSONObject(i).getString("module_name"));
        }
        catch (Exception e) {
            // An entry without "module_name" gets a fixed label instead.
            holder.text.setText("全てのリンク");
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        try {
            // Parses the string id, so "2" gives 2; rows with equal ids next to each other share
            // one header.
            return Long.parseLong(dataArray.getJSONObject(i).getString("module_id"));
        }
        catch (Exception e) {
            // A missing or non-numeric "module_id" puts the row in group 0.
            return Long.parseLong("0");
        }
    }

    private class HeaderViewHolder {
        TextView text;
    }

    private static class ViewHolder {
        TextView title;
    }
}
