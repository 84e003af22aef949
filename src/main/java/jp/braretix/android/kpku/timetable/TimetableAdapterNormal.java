/*
 * Builds the rows of a weekly timetable list, one row per period cursor row. newView inflates the
 * row shell once and tags it with a holder. bindView then clears the content area and fills it
 * from a second query on NORMAL_TIMETABLE_CONTENT for the same day and period. It adds one entry
 * per matching class, with dividers between entries, then an optional custom entry, or a blank
 * placeholder when there is neither. iconSetter turns the cancel, extra and change markers of each
 * class into coloured badges.
 */
package jp.braretix.android.kpku.timetable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.braretix.android.kpku.R;
import jp.braretix.android.kpku.databases.SQLiteProviderCurriculum;

import org.json.JSONArray;

public class TimetableAdapterNormal extends TimetableAdapter {

    public Context mContext;


    /**
     * Date string handed to the constructor; it is also passed to the superclass.
     */
    public String exDate = "";
    /**
     * Parent of the most recent newView call, overwritten on each inflation.
     */
    public ViewGroup viewGroup;


    public TimetableAdapterNormal(Context context, Cursor cursor, boolean status, TimeTableFragment mFragment, String extraDate) {
        super(context,cursor,status,mFragment,extraDate);
        mContext = context;
        exDate = extraDate;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without attaching it; the list attaches it itself.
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


        // bindView reads the holder back from the tag, so this must run before the view is
        // returned.
        retView.setTag(holder);


        return retView;
    }

    /**
     * The period cursor row supplies day, period number and times, and the content query supplies
     * the classes in that slot. For a slot holding two classes and a custom title, the content
     * area ends up as class, divider, class, divider, custom.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolderTimetable holder = (ViewHolderTimetable) view.getTag();

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.timetable_content_layout);

        // Recycled rows still hold the children added by an earlier bind, so they must be cleared
        // before new ones are added.
        layout.removeAllViews();

        // ここでCursor cursorの中身を参照しデータを取得
        String day_of_week = cursor.getString(cursor.getColumnIndex("day_of_week"));
        String time_number = cursor.getString(cursor.getColumnIndex("time_number"));
        String time_from = cursor.getString(cursor.getColumnIndex("time_from"));
        String time_to = cursor.getString(cursor.getColumnIndex("time_to"));

        // 時間数メモリのセット
        holder.period.setText(String.valueOf(time_number));

        // それに該当するデータのqueryカーソルを引っ張ってくる
        ContentResolver cr = mContext.getContentResolver();
        // LIKE with the raw values as patterns: a value containing % or _ would match more rows
        // than an exact comparison.
        String where    = "day_of_week like ? and time_number like ?";
        String[] whereP = {day_of_week,time_number};

        Cursor noticeringCr = cr.query(SQLiteProviderCurriculum.Contract.NORMAL_TIMETABLE_CONTENT.contentUri, null, where, whereP, null);

        View ll, textLL;
        TextView title,time,subtitle,room;
        JSONArray cancels, extras, changes;
        LayoutInflater inflater = LayoutInflater.from(context);
        for(int j = 0; j < noticeringCr.getCount(); j++) {
            // The divider goes before each entry except the first, so n classes get n−1 dividers.
            if(j != 0) layout.addView(inflater.inflate(R.layout.inflater_list_timetable_divider, null)); // 2個目以降の場合追加
            noticeringCr.moveToPosition(j);
            ll = inflater.inflate(R.layout.inflater_list_timetable_class, null); // 子機のコンテンツ
            layout.addView(ll);
            textLL = ll.findViewById(R.id.room_layout); // テキスト部分

            // Read before the views are filled so that an empty room can hide the whole room row
            // below.
            String roomF = noticeringCr.getString(noticeringCr.getColumnIndex("room"));

            // タイトル入れ込み
            title = (TextView)ll.findViewById(R.id.title);
            title.setText(noticeringCr.getString(noticeringCr.getColumnIndex("class_name")));
            // 教員名
            subtitle = (TextView)ll.findViewById(R.id.kyouin);
            subtitle.setText(noticeringCr.getString(noticeringCr.getColumnIndex("teacher_name")));
            // 時間
            time = (TextView)ll.findViewById(R.id.time);
            time.setText(time_from + "〜" + time_to);
            // 教室
            if(roomF.isEmpty()) {
                // Each entry is freshly inflated, so hiding here needs no matching reset for later
                // binds.
                textLL.setVisibility(View.GONE);
            }
            else {
                room = (TextView) ll.findViewById(R.id.room);
                room.setText(roomF);
            }

            // 授業状態
            try {
                cancels = new JSONArray(noticeringCr.getString(noticeringCr.getColumnIndex("cancels")));
                extras = new JSONArray(noticeringCr.getString(noticeringCr.getColumnIndex("extras")));
                changes = new JSONArray(noticeringCr.getString(noticeringCr.getColumnIndex("changes")));

                // The loop calls iconSetter once per array element with the same arguments, so any
                // non-empty array shows its badge and an empty array leaves the badge untouched.
                for (int i=0; i < cancels.length(); i++) { // cancel
                    iconSetter("cancel", (TextView)ll.findViewById(R.id.icon3_text));
                }
                for (int i=0; i < extras.length(); i++) { // extra
                    iconSetter("extra", (TextView)ll.findViewById(R.id.icon1_text));
                }
                for (int i=0; i < changes.length(); i++) { // change
                    iconSetter("change", (TextView)ll.findViewById(R.id.icon2_text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // カスタム時間割
        String customTitle = cursor.getString(cursor.getColumnIndex("customtitle"));
        String customNote = cursor.getString(cursor.getColumnIndex("customnote"));


        if(!customTitle.equals("")) { // カスタム時間割がある場合
            // Separates the custom entry from the class entries only when classes were added
            // above.
            if(noticeringCr.getCount() != 0) { // すでにお知らせが挿入されていたらライン挿入
                layout.addView(inflater.inflate(R.layout.inflater_list_timetable_divider, null)); // 2個目以降の場合追加
            }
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


        }

        // The placeholder appears only when the slot has neither a class nor a custom title, so
        // each row shows at least one entry.
        if (noticeringCr.getCount() == 0 && customTitle.equals("")) { // 何も入ってない場合
            // 空のレイアウトを挿入
            View outerView = inflater.inflate(R.layout.inflater_list_timetable_blank, null);
            layout.addView(outerView);
            TextView blankTxt = (TextView) outerView.findViewById(R.id.timeblank);
            blankTxt.setText(time_from + "〜" + time_to);
        }
        // Closed only after its count has been read for the divider and blank checks above.
        noticeringCr.close();

        holder.break_layout.setVisibility(View.GONE);

    }



    /**
     * Static, so holders keep no reference to the adapter; only the period, break and content
     * fields are filled in newView.
     */
    public static class ViewHolderTimetable {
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


    // アイコン取り付け用
    public void iconSetter(String type, TextView txtView) {
        if(type == null) {
            txtView.setVisibility(View.GONE);
        }
        else if(type.equals("cancel")) {
            txtView.setText("　休講　");
            txtView.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_red));
            // ↓バックグラウンドセット
            txtView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.red_frame_with_radius));
            txtView.setVisibility(View.VISIBLE);
        }
       else if(type.equals("extra")) {
            txtView.setText("　補講　");
            txtView.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_blue));
            // ↓バックグラウンドセット
            txtView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.blue_frame_with_radius));
            txtView.setVisibility(View.VISIBLE);
        }
        else if(type.equals("change")) {
            txtView.setText("授業変更");
           txtView.setTextColor(ContextCompat.getColor(mContext, R.color.ku_text_green));
            // ↓バックグラウンドセット
            txtView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.green_frame_with_radius));
            txtView.setVisibility(View.VISIBLE);
        }
       else {
            txtView.setVisibility(View.GONE);
        }

    }



}
