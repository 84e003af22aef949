/*
 * Binds three parallel lists to a sticky-header list: row text, header title and header id, all
 * read at the same row position. getView and getHeaderView reuse a recycled view when one is
 * passed in. They keep its TextView in a holder stored as the view's tag, so findViewById runs
 * only when a layout is newly inflated. The sticky list groups rows that share a header id under
 * one header.
 */
package jp.braretix.android.kpku.bustime.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.braretix.android.kpku.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BusStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private ArrayList<String> myListData;
    private ArrayList<String> myHeaderTitleData;
    private ArrayList<Integer> myHeaderIdData;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * The lists are stored by reference, not copied. They must have equal length, because getCount
     * uses only the row list while the header getters index the other two with the same position.
     */
    public BusStickyAdapter(Context context, ArrayList<String> listData, ArrayList<String> headerTitleData, ArrayList<Integer> headerIdData) {
        inflater = LayoutInflater.from(context);
        myListData = listData;
        myHeaderTitleData = headerTitleData;
        myHeaderIdData = headerIdData;
        mContext = context;
    }

    @Override
    public int getCount() {
        return myListData.size();
    }

    @Override
    public Object getItem(int position) {
        return myListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the header id, not a per-row value, so every row in a group shares one id.
        // BusTimeListFragment's click handler reads this id to tell apart rows that have the same
        // label.
        return myHeaderIdData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.inflater_list_bustime_sticky, parent, false);
            holder.text = (TextView) view.findViewById(R.id.bus_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.text.setText(myListData.get(position));
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.header_bus_sticky, parent, false);
            holder.text = (TextView) view.findViewById(R.id.header_text);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
            view = convertView;
        }

        String headerText = myHeaderTitleData.get(position);
        holder.text.setText(headerText);

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        return myHeaderIdData.get(position);
    }

    private class HeaderViewHolder {
        TextView text;
    }
    private class ViewHolder {
        TextView text;
    }
}
