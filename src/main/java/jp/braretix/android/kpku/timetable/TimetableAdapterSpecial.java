/*
 * Builds the timetable rows for classes that have no fixed weekly slot. Each cursor row is itself
 * one class, so unlike the normal adapter there is no second query. bindView labels the period
 * column with a two-character stacked tag and shows the class with its room and campus. It hides
 * the time line, because no times are known, and then appends an optional custom entry. newView
 * inflates the same row shell and tags it with a holder for bindView to reuse.
 */
package jp.braretix.android.kpku.timetable;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.braretix.android.kpku.R;

import org.json.JSONArray;

public class TimetableAdapterSpecial extends TimetableAdapter {
    public Context mContext;


    /**
     * Date string taken from the constructor and also passed to the superclass.
     */
    public String exDate = "";
    /**
     * Parent of the last newView call, replaced on every inflation.
     */
    public ViewGroup viewGroup;


    public TimetableAdapterSpecial(Context context, Cursor cursor, boolean status, TimeTableFragment mFragment, String extraDate) {
        super(context,cursor,status,mFragment,extraDate);
        mContext = context;
        exDate = extraDate;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated with attachToRoot false so that the list view can attach it while it
        // keeps the parent's layout params.
        viewGroup = parent;
        LayoutInflater inflater = LayoutInflater.from(context);

        ViewHolderTimetable holder = new ViewHolderTimetable();
        View retView = inflater.inflate(R.layout.inflater_list_timetable, parent, false);

        // 時間割本体
        holder.timetable_layout = (LinearLayout)retView.findViewById(R.id.timetable_layout);
        // コンテントの親LL
        holder.time_table_content = (LinearLayout)retView.findViewById(R.id.timetable_content_layout);
        // 時間数
        holder.period = (TextView)retView.findViewById(R.id.period_top);
        holder.period_bottom1 = (TextView)retView.findViewById(R.id.period_bottom1);
        holder.period_bottom2 = (TextView)retView.findViewById(R.id.period_bottom2);

        holder.break_text = (TextView)retView.findViewById(R.id.break_text);
        // BREAK用レイアウト
        holder.break_layout = (LinearLayout)retView.findViewById(R.id.break_layout);


        retView.setTag(holder);


        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolderTimetable holder = (ViewHolderTimetable) view.getTag();

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.timetable_content_layout);

        // Removes children left by a previous bind of a recycled row; without this, entries would
        // stack up each time the row is reused.
        layout.removeAllViews();

        String time_number = "0";
        // 時刻は未設定のまま表示し、後で非表示にする
        String time_from = null;
        String time_to = null;

        // 時間数メモリのセット
        if(time_number.matches(".*?通年.*?")) // 通年
        {
            holder.period.setText("通");
            holder.period_bottom1.setText("");
            holder.period_bottom2.setText("年");
        }
        else
        {
            holder.period.setText("集");
            holder.period_bottom1.setText("");
            holder.period_bottom2.setText("中");
        }



        View ll;
        TextView title,time,subtitle,room;
        JSONArray cancels, extras, changes;
        LayoutInflater inflater = LayoutInflater.from(context);

            // Exactly one class entry is added per cursor row; there is no loop or divider here.
            ll = inflater.inflate(R.layout.inflater_list_timetable_class, null); // 子機のコンテンツ
            layout.addView(ll);

            String roomF = cursor.getString(cursor.getColumnIndex("room"));
            String campus = cursor.getString(cursor.getColumnIndex("campus"));

            // タイトル入れ込み
            title = (TextView)ll.findViewById(R.id.title);
            title.setText(cursor.getString(cursor.getColumnIndex("class_name")));
            // 教員名
            subtitle = (TextView)ll.findViewById(R.id.kyouin);
            subtitle.setText(cursor.getString(cursor.getColumnIndex("teacher_name")));
            // 時間
            time = (TextView)ll.findViewById(R.id.time);
            time.setText(time_from + "〜" + time_to);

                // 教室
            room = (TextView) ll.findViewById(R.id.room);
            // Room and campus are joined with full-width parentheses, e.g. room "A101" and campus
            // "X" show as "A101（X）".
            room.setText(roomF+"（"+ campus +"）");
            // The time text was built from unset times, so the whole time line is hidden.
            time.setVisibility(View.GONE);

            // 授業状態
            try {
                cancels = new JSONArray(cursor.getString(cursor.getColumnIndex("cancels")));
            extras = new JSONArray(cursor.getString(cursor.getColumnIndex("extras")));
            changes = new JSONArray(cursor.getString(cursor.getColumnIndex("changes")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // カスタム時間割
        String customTitle = cursor.getString(cursor.getColumnIndex("customtitle"));
        String customNote = cursor.getString(cursor.getColumnIndex("customnote"));


        // Checks for null as well as empty, because this cursor's customtitle may be absent.
        if(!(customTitle == null) && !customTitle.equals("")) { // カスタム時間割がある場合
                // A class entry is always present above, so the divider is added unconditionally.
                layout.addView(inflater.inflate(R.layout.inflater_list_timetable_divider, null)); // 2個目以降の場合追加
            View outerView = inflater.inflate(R.layout.inflater_list_timetable_custom, null);
            layout.addView(outerView);
            TextView customTime = (TextView) outerView.findViewById(R.id.custom_time);
            customTime.setText(time_from + "〜" + time_to);

            // 教室
            TextView customRoom = (TextView) outerView.findViewById(R.id.custom_room);
            customRoom.setText(mContext.getString(R.string.ti_mytimetable));

            TextView embedTitle = (TextView) outerView.findViewById(R.id.custom_title);
            embedTitle.setText(customTitle);
            TextView embedNote = (TextView) outerView.findViewById(R.id.custom_note);
            embedNote.setText(customNote);
            // Both time lines are hidden here, since neither the class nor the custom entry has a
            // known time.
            time.setVisibility(View.GONE);
            customTime.setVisibility(View.GONE);
        }

        holder.break_layout.setVisibility(View.GONE);

    }


    /**
     * Inner rather than static, so each holder keeps a reference to its adapter; newView fills the
     * period, break and content fields.
     */
    public class ViewHolderTimetable {
        public LinearLayout timetable_layout;
        public LinearLayout time_table_content;

        public TextView period;
        public TextView period_bottom1;
        public TextView period_bottom2;
        public TextView timeblank;

        public TextView break_text;
        public LinearLayout break_layout;

        public LinearLayout blank_table;
    }

}
