/*
 * Binds each row of a timetable cursor to a recycled list-item layout whose child views are cached
 * in a ViewHolderTimetable stored as the view's tag. bindView appends the campus to each of the
 * row's two room strings, then branches on the day_of_week column. Value "0" shows one year-long
 * or intensive course plus an optional custom entry. Any other value fills two class slots and a
 * custom entry and chooses which blocks are visible. Both cases then parse three JSON arrays per
 * slot and call iconsetter to show cancel, extra and change badges. Subclasses must supply
 * CursorAdapter's abstract newView, which has to set the holder tag that bindView casts.
 */
package jp.braretix.android.kpku.timetable;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import jp.braretix.android.kpku.R;

import org.json.JSONArray;

public abstract class TimetableAdapter extends CursorAdapter
{
    /**
     * Set by the constructor; bindView and iconsetter use it to resolve string and color
     * resources.
     */
    public Context mContext = null;
    public String exDate = "";

    /**
     * Caches one row layout's child views. Fields ending in 2 belong to the second class slot. For
     * each slot, the icon1, icon2 and icon3 cards are the cancel, extra and change badges.
     */
    public class ViewHolderTimetable
    {
        public LinearLayout timetable_layout;
        public TextView period,time,custom_time;
        public TextView room,custom_title,kyouin,title;
        public TextView break_text;
        public LinearLayout time_table,time_table2,custom_table,blank_table;

        public LinearLayout break_layout;
        public TextView time2;
        public TextView period_bottom1,period_bottom2;
        public TextView room2,title2,kyouin2,custom_note,timeblank;
        public TextView icon1_text,icon2_text,icon3_text,custom_room,icon1_text2,icon2_text2,icon3_text2;
        public CardView icon1_layout,icon2_layout,icon3_layout,icon1_layout2,icon2_layout2,icon3_layout2;
        public View div1,div2;

    }

    public TimetableAdapter(Context ictx,Cursor cursor, boolean autoRequery, TimeTableFragment fragment, String exDate)
    {
        //コンストラクタ
        super(ictx, cursor, autoRequery);
        mContext = ictx;
        this.exDate = exDate;
    }

    //実際のUIBinder
    @Override
    public void bindView(View view, final Context context, Cursor cursor)
    {
        ViewHolderTimetable holder = (ViewHolderTimetable)view.getTag();
        int rnum = cursor.getCount();
        int current_position = cursor.getPosition();
        //カーソルアダプタで、Viewを修正する処理をここに記述する。
        String week = cursor.getString(cursor.getColumnIndex("day_of_week"));
        String time1 = cursor.getString(cursor.getColumnIndex("time_number"));    //時限
        String rr = cursor.getString(cursor.getColumnIndex("room"));        //教室
        String camp = cursor.getString(cursor.getColumnIndex("campus"));
        // The campus is appended in full-width parentheses unless it is null, empty or the literal
        // text "null"; for example, room "A101" with campus "Main" becomes "A101（Main）".
        if(camp != null){
            if(camp.equals("") || camp.equals("null")){
                //なにもしない
            }else{
                rr = rr + "（" + camp + "）";
            }
        }
        String rr2 = cursor.getString(cursor.getColumnIndex("room2"));
        String camp2 = cursor.getString(cursor.getColumnIndex("campus2"));
        if(camp2 != null){
            if(camp2.equals("") || camp2.equals("null")){
                //なにもしない
            }else{
                rr2 = rr2 + "（" + camp2 + "）";
            }
        }

        // その他の授業の時
        if (week.equals("0")) {

            // If either time_from or time_to is null, both time views are hidden rather than
            // showing a partial range.
            boolean hasTime = true;
            if(cursor.getString(cursor.getColumnIndex("time_from")) == null || cursor.getString(cursor.getColumnIndex("time_to")) == null){
                hasTime = false;
            }

            if(hasTime){
                holder.time.setVisibility(View.VISIBLE);
                holder.custom_time.setVisibility(View.VISIBLE);
                // The same range, such as "9:00〜10:30", appears in the class block and in the
                // custom block.
                holder.time.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));
                holder.custom_time.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));
            }else{
                holder.time.setVisibility(View.GONE);
                holder.custom_time.setVisibility(View.GONE);
            }

            // matches must cover the whole string, and the lazy wildcards on both sides make this
            // true whenever time_number contains 通年 anywhere; every other value is shown as 集/中.
            if(time1.matches(".*?通年.*?")){
                holder.period.setText("通");
                holder.period_bottom1.setText("");
                holder.period_bottom2.setText("年");
            }else{
                holder.period.setText("集");
                holder.period_bottom1.setText("");
                holder.period_bottom2.setText("中");
            }
            String tt = cursor.getString(cursor.getColumnIndex("class_name"));        //科目名
            holder.title.setText(tt);
            holder.custom_title.setText(cursor.getString(cursor.getColumnIndex("customtitle")));
            holder.room.setText(rr);
            holder.custom_room.setText(mContext.getString(R.string.ti_mytimetable));
            holder.kyouin.setText(cursor.getString(cursor.getColumnIndex("teacher_name")));    //教員
            holder.custom_note.setText(cursor.getString(cursor.getColumnIndex("customnote")));

            // This case shows a single class, so the break bar, blank block and second divider are
            // always hidden; this clears whatever state a recycled view still holds.
            holder.break_layout.setVisibility(View.GONE);
            holder.blank_table.setVisibility(View.GONE);
            holder.div2.setVisibility(View.GONE);

            boolean custom_table_show = false;

            // The custom block appears only if customtitle is neither null nor empty. time_table
            // stays visible either way, and div1 is shown only to separate it from the custom
            // block.
            if(cursor.getString(cursor.getColumnIndex("customtitle")) != null){
                if(!cursor.getString(cursor.getColumnIndex("customtitle")).equals("")){
                    custom_table_show = true;
                }
            }

            if(!custom_table_show){
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.GONE);
                holder.div1.setVisibility(View.GONE);
                holder.custom_table.setVisibility(View.GONE);
            }else{
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.GONE);
                holder.div1.setVisibility(View.VISIBLE);
                holder.custom_table.setVisibility(View.VISIBLE);
            }

        }

        if(!week.equals("0")) {

            String tt = cursor.getString(cursor.getColumnIndex("class_name"));                  //科目１
            String tt2 = cursor.getString(cursor.getColumnIndex("class_name2"));                //科目２
            String kyouin = cursor.getString(cursor.getColumnIndex("teacher_name"));            //教員１
            String kyouin2 = cursor.getString(cursor.getColumnIndex("teacher_name2"));          //教員２
            String customtitle = cursor.getString(cursor.getColumnIndex("customtitle"));          //カスタム科目
            String customnote = cursor.getString(cursor.getColumnIndex("customnote"));          //カスタムメモ


            // The period number comes from the cursor position, not from time_number: row 0 shows
            // "1" and row 3 shows "4". Rows must therefore arrive one per period, in order.
            holder.period.setText(String.valueOf(current_position+1));              //時限
            holder.period_bottom1.setText(mContext.getString(R.string.ti_period_ji));
            holder.period_bottom2.setText(mContext.getString(R.string.ti_period_gen));
            holder.time.setVisibility(View.VISIBLE);
            holder.custom_time.setVisibility(View.VISIBLE);
            //下に追加型のカスタムレイアウト
            holder.custom_time.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));
            holder.custom_room.setText(mContext.getString(R.string.ti_mytimetable));
            holder.custom_title.setText(customtitle);
            holder.custom_note.setText(customnote);
            //上書き型のカスタムレイアウトもあるよ。
            holder.timeblank.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));    //最初に強制割り当て
            //時間割上
            holder.time.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));    //最初に強制割り当て
            holder.room.setText(rr);
            holder.title.setText(tt);              //授業名
            holder.kyouin.setText(kyouin);     //教員
            //時間割下
            holder.time2.setText(cursor.getString(cursor.getColumnIndex("time_from")) + "〜" + cursor.getString(cursor.getColumnIndex("time_to")));    //最初に強制割り当て
            holder.room2.setText(rr2);
            holder.title2.setText(tt2);              //授業名
            holder.kyouin2.setText(kyouin2);     //教員

            // These six checks are mutually exclusive on whether tt, tt2 and customtitle are
            // empty, and each sets all six blocks. For example, tt "Math", tt2 "" and customtitle
            // "" match only the single-class check, which shows time_table alone.
            if (tt.equals("") && customtitle.equals("")) {
                holder.time_table.setVisibility(View.GONE);
                holder.time_table2.setVisibility(View.GONE);
                holder.custom_table.setVisibility(View.GONE);
                holder.blank_table.setVisibility(View.VISIBLE);
                holder.div1.setVisibility(View.GONE);
                holder.div2.setVisibility(View.GONE);
            }    //授業もカスタムもなし
            if (!tt.equals("") && tt2.equals("") && customtitle.equals("")) {
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.GONE);
                holder.custom_table.setVisibility(View.GONE);
                holder.blank_table.setVisibility(View.GONE);
                holder.div1.setVisibility(View.GONE);
                holder.div2.setVisibility(View.GONE);
            }//時間割一つのみ
            if (!tt.equals("") && !tt2.equals("") && customtitle.equals("")) {
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.VISIBLE);
                holder.custom_table.setVisibility(View.GONE);
                holder.blank_table.setVisibility(View.GONE);
                holder.div1.setVisibility(View.VISIBLE);
                holder.div2.setVisibility(View.GONE);
            }               //時間割二つ、カスタムなし
            if (!tt.equals("") && !tt2.equals("") && !customtitle.equals("")) {
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.VISIBLE);
                holder.custom_table.setVisibility(View.VISIBLE);
                holder.blank_table.setVisibility(View.GONE);
                holder.div1.setVisibility(View.VISIBLE);
                holder.div2.setVisibility(View.VISIBLE);
            }               //時間割二つとカスタム
            if (!tt.equals("") && tt2.equals("") && !customtitle.equals("")) {
                holder.time_table.setVisibility(View.VISIBLE);
                holder.time_table2.setVisibility(View.GONE);
                holder.custom_table.setVisibility(View.VISIBLE);
                holder.blank_table.setVisibility(View.GONE);
                holder.div1.setVisibility(View.VISIBLE);
                holder.div2.setVisibility(View.GONE);
            }               //時間割一つとカスタム
            if (tt.equals("") && tt2.equals("") && !customtitle.equals("")) {
                holder.time_table.setVisibility(View.GONE);
                holder.time_table2.setVisibility(View.GONE);
                holder.custom_table.setVisibility(View.VISIBLE);
                holder.blank_table.setVisibility(View.GONE);
                holder.div1.setVisibility(View.GONE);
                holder.div2.setVisibility(View.GONE);
            }               //カスタムのみ

            // Only a row whose time_number is exactly "2" shows the lunch-break bar; every other
            // row hides it, so a recycled view does not keep it.
            if(time1.equals("2")){
                holder.break_layout.setVisibility(View.VISIBLE);
                holder.break_text.setText(mContext.getString(R.string.ti_lunch_break));
            }else{
                holder.break_layout.setVisibility(View.GONE);
            }

        }

        //休講とか補講とか教室変更とかカード出すやつ
        holder.icon1_layout.setVisibility(View.GONE);
        holder.icon2_layout.setVisibility(View.GONE);
        holder.icon3_layout.setVisibility(View.GONE);
        // All three arrays are parsed before any loop runs. If any column is null or not valid
        // JSON, the exception skips all three loops and every badge for this slot stays hidden.
        try {
            JSONArray cancel = new JSONArray(cursor.getString(cursor.getColumnIndex("cancels")));    //cancel取得
            JSONArray extra = new JSONArray(cursor.getString(cursor.getColumnIndex("extras")));      //extra取得
            JSONArray change = new JSONArray(cursor.getString(cursor.getColumnIndex("changes")));      //change取得

            // One iconsetter call runs per array element, but every call targets the same card.
            // Two cancellations show one 休講 badge, so a badge marks presence, not a count.
            for (int i = 0; i < cancel.length(); i++){
                iconsetter("cancel",holder.icon1_text,holder.icon1_layout);
            }
            for (int i = 0; i < extra.length(); i++){
                iconsetter("extra",holder.icon2_text,holder.icon2_layout);
            }
            for (int i = 0; i < change.length(); i++){
                iconsetter("change",holder.icon3_text,holder.icon3_layout);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //休講とか補講とか教室変更とかカード出すやつ（二つ目の授業）
        holder.icon1_layout2.setVisibility(View.GONE);
        holder.icon2_layout2.setVisibility(View.GONE);
        holder.icon3_layout2.setVisibility(View.GONE);
        try {
            JSONArray cancel2 = new JSONArray(cursor.getString(cursor.getColumnIndex("cancels2")));    //cancel取得
            JSONArray extra2 = new JSONArray(cursor.getString(cursor.getColumnIndex("extras2")));      //extra取得
            JSONArray change2 = new JSONArray(cursor.getString(cursor.getColumnIndex("changes2")));      //change取得

            for (int i = 0; i < cancel2.length(); i++){
                iconsetter("cancel",holder.icon1_text2,holder.icon1_layout2);
            }
            for (int i = 0; i < extra2.length(); i++){
                iconsetter("extra",holder.icon2_text2,holder.icon2_layout2);
            }
            for (int i = 0; i < change2.length(); i++){
                iconsetter("change",holder.icon3_text2,holder.icon3_layout2);
            }

        }catch (Exception e){
            e.printStackTrace();
        }


    }
    //種類に応じてアイコンを表示する
    public void iconsetter(String type, TextView text, CardView layout){
        // A null or unrecognised type hides the card. Each known type uses white text on a gray
        // card with its own label: cancel 休講, extra 補講, change 教室変更.
        if(type == null){
            layout.setVisibility(View.GONE);
        }else {
            if (type.equals("cancel")) {
                text.setTextColor(ContextCompat.getColor(mContext,R.color.ku_main_text_white));
                layout.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.ku_base_gray));
                layout.setVisibility(View.VISIBLE);
                text.setText("休講");
            } else if (type.equals("extra")) {
                text.setTextColor(ContextCompat.getColor(mContext,R.color.ku_main_text_white));
                layout.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.ku_base_gray));
                layout.setVisibility(View.VISIBLE);
                text.setText("補講");
            } else if (type.equals("change")) {
                text.setTextColor(ContextCompat.getColor(mContext,R.color.ku_main_text_white));
                layout.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.ku_base_gray));
                layout.setVisibility(View.VISIBLE);
                text.setText("教室変更");
            }else{
                layout.setVisibility(View.GONE);
            }
        }
    }

}
